package com.selrolin.android.view.fragments.location;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.selrolin.android.R;
import com.selrolin.android.activity.GooglePlaceActivity;
import com.selrolin.android.controller.managers.FleetLocationManager;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.DestinationRequired;
import com.selrolin.android.view.fragments.TrackedFragment;
import com.selrolin.android.view.fragments.home.HomeSubFragment;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import net.cysalix.android.common.controller.CTLocationManager;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

/**
 * Classe permettant de gérer l'instance de la GoogleMap
 *
 */
public abstract class MapFragment extends TrackedFragment implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener, LocationAddressObserver, HomeSubFragment {


    public boolean isSearchForAddress() {
        return searchForAddress;
    }

    public void setSearchForAddress(boolean searchForAddress) {
        this.searchForAddress = searchForAddress;
    }

    private boolean searchForAddress = false;
    /**
     * Constante d'autorisation de l'utilisation de la localisation
     */
    public static final int PERMISSION_ACCESS_FINE_LOCATION = 1;
    public static final int PERMISSION_READ_CONTACT = 2;

    /**
     * Vue pour afficher la App
     */
    View view;

    /**
     * Vue pour afficher la Google Map
     */
    SupportMapFragment supportMapFragment;

    /**
     * Objet GoogleMap
     */
    GoogleMap map;
    private MapManipulationDelegate mapManipulationDelegate;


    TextView textViewLocationAddress;
    private TextView textViewDestination;
    private boolean isLocationReceivedBefore;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private AddressLoader addressLoader;
    private ImageView emptyDestinationAddress;

    /**
     * Adresse en cours du lieu sélectionné par l'utilisateur.
     */
    private Address addressPicked;
    private Address addressDestinationPicked;
    private FleetLocationManager taxiManager;

    /**
     * Gestionnaire de la popup de localisation
     */
    protected LocationPopupFragment fragmentPopupLocation;

    protected Button buttonCommanderLater;

    protected Button buttonCommander;


    private Address addressShown;


    private Handler handler = new Handler();


    private boolean fragmentOnScreen;
    private Address addressDestinationShown;

    public boolean isFragmentOnScreen() {
        return fragmentOnScreen;
    }

    public void setFragmentOnScreen(boolean fragmentOnScreen) {
        this.fragmentOnScreen = fragmentOnScreen;
    }

    public MapFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager childFragmentManager = getChildFragmentManager();

        //On récupère le fragment
        supportMapFragment = ((SupportMapFragment) childFragmentManager.findFragmentById(R.id.mapViewLocation));

        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();

            childFragmentManager.beginTransaction()
                    .replace(R.id.mapViewLocation, supportMapFragment)
                    .commit();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getContext() != null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());
        }

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The inflated view is kept across onCreateView calls. It must be detached from any
        // previous parent before it is returned, or adding it to the new container throws
        // IllegalStateException because a view can have only one parent.
        if (view != null) {

            ViewParent parent = view.getParent();
            if (parent != null && parent != container)
                ((ViewGroup) parent).removeView(view);
        } else {

            //Inflater du layout de la fragment
            view = LayoutInflater.from(getActivity()).
                    inflate(R.layout.map, container, false);

            //Variable pour modifier le layout
            LinearLayout layout = (LinearLayout) view;
            if (getHeader() != null)
                layout.addView(getHeader(), 0);

            bindVariables();
            // The lambdas below start activities and read text views through this fixed reference
            // to the fragment.
            final MapFragment fragment = this;
            textViewLocationAddress.setOnClickListener(view -> {
                Intent intent = new Intent(fragment.getContext(), GooglePlaceActivity.class);
                intent.putExtra(GooglePlaceActivity.HINT, fragment.getString(R.string.departure_address));
                intent.putExtra(GooglePlaceActivity.DEFAULT_ADDRESS, fragment.textViewLocationAddress.getText().toString());
                // ADDRESS_REQUEST marks the departure picker and ADDRESS_REQUEST_DESTINATION below
                // the destination picker, so results can tell the two apart.
                fragment.startActivityForResult(intent, DepartureMapFragment.ADDRESS_REQUEST);
            });

            textViewDestination.setOnClickListener(view -> {
                Intent intent = new Intent(fragment.getContext(), GooglePlaceActivity.class);
                intent.putExtra(GooglePlaceActivity.HINT, "Adresse de destination");
                intent.putExtra(GooglePlaceActivity.DEFAULT_ADDRESS, fragment.textViewDestination.getText().toString());
                intent.putExtra("isDestination", true);
                fragment.startActivityForResult(intent, DepartureMapFragment.ADDRESS_REQUEST_DESTINATION);
            });



            // The picked address is cleared before the first centering. The device location then
            // becomes the starting departure address.
            setAddressPicked(null);

            centerMapOnCurrentLocation();
        }

        return view;
    }

    /**
     * Initialise des vues
     */
    protected void bindVariables() {
        textViewLocationAddress = view.findViewById(R.id.textViewLocationAddress);
        textViewDestination = view.findViewById(R.id.textViewDestination);
        //"On cache le layout de la destination si elle est pas requise"
        if (Consts.DESTINATION.equals(DestinationRequired.DISABLED)) {
            RelativeLayout layoutDestination = view.findViewById(R.id.layoutLocationDestination);
            layoutDestination.setVisibility(View.GONE);
        }
        if (Consts.DESTINATION.equals(DestinationRequired.REQUIRED)) {
            textViewDestination.setHint(R.string.destination_address_mandatory);
        }

        fragmentPopupLocation = (LocationPopupFragment) getFragmentManager().findFragmentById(R.id.fragmentPopupLocation);
        emptyDestinationAddress = view.findViewById(R.id.empty_destination_address);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The map stays null until onMapReady runs, and onMapReady itself starts the fleet
        // manager. Either branch therefore starts it exactly once per resume, matching the stop in
        // onPause.
        if (map == null) {
            supportMapFragment.getMapAsync(this);
        } else {
            startFleetManager();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The fleet manager is stopped and released on every pause. onResume builds a fresh one.
        stopFleetManager();
    }

    private void prepareMapForFirstUse() {
        // The camera listener is attached before the first centering, so that first camera move
        // can trigger a reverse-geocoding lookup.
        map.setOnCameraChangeListener(this);

        centerMapOnCurrentLocation();

        // My-location is enabled only when the permission is already granted. Otherwise it is
        // enabled later in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Both built-in controls are turned off on the map.
        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        this.map.getUiSettings().setCompassEnabled(false);
        mapManipulationDelegate = new MapManipulationDelegate(this.map);

        prepareMapForFirstUse();
        startFleetManager();
    }

    //-------------------- LOCATION SCREEN DELEGATE ACTIONS -------------------------

    /**
     * Fonction qui est appelée quand la popup de localisation s'affiche
     *
     * @param addressPicked Adresse à afficher dans la popup
     */
    public void onFragmentOpened(final Address addressPicked) {
        setFragmentOnScreen(true);
        // This flag is reset each time the popup opens.
        isLocationReceivedBefore = false;

        // si une adresse existe mais n'est pas définitivement chargée,
        // on la charge
        if (addressPicked != null && addressShown == null) {
            onAddressPicked(addressPicked, null,false);
        }

        //demande de la permission de la localisation
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Fonction qui est appelée quand la popup de localisation se ferme
     */
    public void onFragmentClosed() {
        setFragmentOnScreen(false);
    }

    //-------------------- MAP MAIN ACTIONS -------------------------

    /**
     * Zoom sur une position
     *
     * @param latitude            Latitude de la position
     * @param longitude           Longitude de la position
     * @param useDefaultZoomLevel
     * @param searchForAddressBool
     */
    public void centerOnLocation(double latitude, double longitude, boolean useDefaultZoomLevel, boolean searchForAddressBool) {

        // This flag is read by onCameraChange. When it is false, the next camera change skips the
        // address lookup and sets it back to true. Programmatic moves can pass false to avoid
        // overwriting the address they just set.
        searchForAddress =searchForAddressBool;

        if (mapManipulationDelegate != null) {
            mapManipulationDelegate.centerMapOnLocation(latitude, longitude, useDefaultZoomLevel);
        }

        // The fleet marker follows the new center only when the radius feature is on and a fleet
        // manager is running. Between onPause and onResume the manager is null.
        if (Consts.FLEET_POSITION_RADIUS_ENABLED && taxiManager != null) {

            taxiManager.updateMarker(new LatLng(latitude, longitude));
        }
    }

    /**
     * Centre la carte sur la position GPS actuelle de l'utilisateur
     */
    public void centerMapOnCurrentLocation() {
        if (getContext() != null
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (fusedLocationProviderClient != null) {

                // getLastLocation can return null when the device has no recent fix. In that case
                // the map falls back to the same fixed coordinates used by
                // centerMapOnDefaultLocation.
                fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Logic to handle location object
                        if (location != null) {

                            centerOnLocation(location.getLatitude(), location.getLongitude(), true, true);
                            // The previous lookup is cancelled so that only the newest one
                            // reports. A task cancelled with AsyncTask.cancel does not reach
                            // onPostExecute.
                            if (addressLoader != null) {
                                addressLoader.cancel(true);
                            }
                            addressLoader = new AddressLoader(true);
                            addressLoader.execute(new LatLng(location.getLatitude(), location.getLongitude()));
                        } else {

                            centerOnLocation(Consts.MAP_LATITUDE_CURRENT, Consts.MAP_LONGITUDE_CURRENT, true, true);

                        }


                    }
                });

            }
        } else {
            // Without the permission, a request is made instead. Its result arrives in
            // onRequestPermissionsResult, which calls this method again once access is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
        }
    }

    public void centerMapOnDefaultLocation() {
        this.centerOnLocation(Consts.MAP_LATITUDE_CURRENT, Consts.MAP_LONGITUDE_CURRENT, true, true);
    }

    /**
     * Ajout du controlleur des taxis
     */
    private void startFleetManager() {
        // Each start stops the running manager and creates a new one bound to the current map. If a
        // departure coordinate is already known, it is passed on so the taxis are placed relative to it.
        stopFleetManager();
        taxiManager = new FleetLocationManager(map);

        if (addressPicked != null && addressPicked.getLatLng() != null) {
            taxiManager.setLatLngDeparture(addressPicked.getLatLng());
        }

        taxiManager.animateTaxis();
    }

    /**
     * On stoppe l'animation des taxis
     */
    private void stopFleetManager() {
        if (taxiManager != null) {
            taxiManager.stopAnimating();
        }

        taxiManager = null;
    }


    //-------------------- MAP LISTENERS -------------------------

    /**
     * Listener pour executer des tâches dès que la position de la caméra change
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        // A lookup runs only when the popup is on screen and the move was not flagged as
        // programmatic. Any pending lookup is cancelled first so stale results cannot overwrite
        // newer ones.
        if (searchForAddress && isFragmentOnScreen()) {
            if (addressLoader != null) {
                addressLoader.cancel(true);
            }

            addressLoader = new AddressLoader(true);
            addressLoader.execute(position.target);
        } else {
            // The flag is re-armed, so only the single camera change that follows a flagged move
            // is skipped.
            searchForAddress = true;
        }
    }


    /**
     * @param addressPicked
     */
    public void setAddressPicked(@Nullable Address addressPicked) {
        this.addressPicked = addressPicked;
    }



    /**
     * Fonction implémentée de l'interface LocationAddressObserver qui sert d'écouteur quand un lieu est sélectionné dans la popup de navigation.
     *
     * @param address   Adresse sélectionnée par l'utilisateur
     * @param latLng
     * @param animatePin
     */
    @Override
    public void onAddressPicked(Address address, LatLng latLng, boolean animatePin) {
        // save the last known address before loading the new one
        this.addressPicked = addressShown;

        setAddressPicked(address, latLng, true);
    }

    /**
     * Fonction qui sert d'écouteur quand un lieu de destination est sélectionné.
     *
     * @param addressDestination   Adresse de destination sélectionnée par l'utilisateur
     * @param animatePin
     */
    public void onAddressDestinationPicked(Address addressDestination,  boolean animatePin) {
        // save the last known address before loading the new one
        this.addressDestinationPicked = addressDestinationShown;

        setAddressDestinationPicked(addressDestination, addressDestination.getLatLng(), true);
    }

    /**
     * Définit l'adresse à sélectionner
     * @param address
     * @param latLng
     * @param showErrors Faut-il afficher les erreurs de géocodage
     */
    private void handleAddressPicked(Address address, LatLng latLng, boolean showErrors) {

        // With no coordinates, the address is geocoded in the background. With coordinates, the
        // camera moves there at the current zoom and without starting a reverse lookup.
        if (latLng == null) {
            new AddressGeoPointLoader(showErrors).execute(address);
        } else {
            this.centerOnLocation(latLng.latitude, latLng.longitude, false, false);
        }

        // The label is shown at once, before any background geocoding finishes.
        showAddress(address.getLabelForLocationScreen());
    }

    /**
     * Définit l'adresse de destination à sélectionner
     * @param addressDestination
     * @param latLng
     * @param showErrors Faut-il afficher les erreurs de géocodage
     */
    private void handleAddressDestinationPicked(Address addressDestination, LatLng latLng, boolean showErrors) {

        // The destination is geocoded only when no coordinates are given. Given coordinates do not
        // move the camera.
        if (latLng == null) {
            new AddressDestinationGeoPointLoader(showErrors).execute(addressDestination);
        }

        showAddressDestination(addressDestination.getLabelForLocationScreen());
    }

    /**
     * Définit l'adresse à sélectionner
     *
     * @param addressShown Adresse à sélectionner
     * @param latLng
      * @param showErrors Faut-il afficher les erreurs de géocodage
     */
    private void setAddressPicked(Address addressShown, @Nullable LatLng latLng, boolean showErrors) {
        this.addressShown = addressShown;
        this.addressPicked = addressShown;

        this.handleAddressPicked(addressShown, latLng, showErrors);
    }

    /**
     * Définit l'adresse de destination à sélectionner
     *
     * @param addressDestinationShown Adresse de destination à sélectionner
     * @param latLng
     * @param showErrors Faut-il afficher les erreurs de géocodage
     */
    private void setAddressDestinationPicked(Address addressDestinationShown, @Nullable LatLng latLng, boolean showErrors) {
        this.addressDestinationShown = addressDestinationShown;
        this.addressDestinationPicked = addressDestinationShown;

        this.handleAddressDestinationPicked(addressDestinationShown, latLng, showErrors);
    }


    /**
     * Indique si la popup de localisation est visible
     *
     * @return True si la popup est visible, false sinon
     */
    public boolean isPopupOnScreen() {
        return view.findViewById(R.id.fragmentPopupLocation).getVisibility() == View.VISIBLE;
    }

    /**
     * Affiche l'adresse de départ
     */
    public void showAddress(String addressToShow) {
        final MapFragment fragment = this;
        // The update is posted to the handler so this method can be called from any thread. The
        // views are still changed on the handler's thread.
        handler.post(() -> {
            fragment.textViewLocationAddress.setText(addressToShow);

            textViewLocationAddress.setBackgroundColor(getResources().getColor(R.color.transparent));
        });
    }

    public void showAddressDestination(String addressDestinationToShow) {
        final MapFragment fragment = this;
        handler.post(() -> {
            fragment.textViewDestination.setText(addressDestinationToShow);

            textViewDestination.setBackgroundColor(getResources().getColor(R.color.transparent));
        });
    }


    /**
     * Fonction appelée quand le bouton valider est pressé
     *
     * @return
     */
    public boolean onValidateButtonPressed() {
        Logger.instance().v("Loc-Valider-pressed", " addressShown: " + addressShown, false);

        /*
         * Si l'adresse est identique à celle choisie on ne fait rien
         */
        if (addressShownIsPicked()) {
            // Returning false means there was nothing to open, because the shown address is
            // already the picked one.
            return false;
        }

        if (addressShown != null) {
            // The popup switches to the manual-address screen, prefilled with the shown address.
            // True tells the caller the popup was reloaded.
            this.fragmentPopupLocation.reload(LocationPopupFragment.LocationPopupEnum.POPUP_ADDRESS_MANUALLY, this, addressShown.getAddressShownInAddressManuallyScreen(), true);
            return true;
        }

        return false;
    }

    public Address getAddressPicked() {
        return addressPicked;
    }

    private boolean addressShownIsPicked() {
        // This check relies on Address.equals. A null picked address always counts as different.
        return addressPicked != null && addressPicked.equals(addressShown);
    }


    @Override
    public void openPOIsPopup() {
    }

    abstract View getHeader();

    public GoogleMap getMap() {
        return this.map;
    }

    //-------------------- LOCATION ACTIONS -------------------------

    private class AddressDestinationGeoPointLoader extends AsyncTask<Address, Void, LatLng> {

        boolean showErrors = true;

        public AddressDestinationGeoPointLoader(boolean showErrors) {

            this.showErrors = showErrors;
        }

        @Override
        protected LatLng doInBackground(Address... params) {
            return CTLocationManager.getGeoPointFromLocation(
                    params[0].getAddressForGeoCode().trim(), getActivity());
        }

        @Override
        protected void onPostExecute(LatLng result) {
            super.onPostExecute(result);
            if (result != null) {
                // A found destination gets a marker. The flag is cleared so the next camera change
                // does not replace the departure address.
                MapFragment.this.searchForAddress =false ;


                map.addMarker(new MarkerOptions()
                        .position(result));




            } else if (isFragmentOnScreen() && showErrors) {
                String errMsg;
                if (Utilities.isOnline()) {
                    errMsg = getString(R.string.error_reverse_geocoding);
                } else {
                    errMsg = getString(R.string.error_reverse_geocoding_offline);
                }

                // Any open error dialog is dismissed first, so only one geocoding error is shown
                // at a time.
                ErrorDialog.dismiss();
                ErrorDialog.showMessageDialog(null, errMsg, getActivity());
            }
        }

    }

    private class AddressGeoPointLoader extends AsyncTask<Address, Void, LatLng> {

        boolean showErrors = true;

        public AddressGeoPointLoader(boolean showErrors) {

            this.showErrors = showErrors;
        }

        @Override
        protected LatLng doInBackground(Address... params) {
            return CTLocationManager.getGeoPointFromLocation(
                    params[0].getAddressForGeoCode().trim(), getActivity());
        }

        @Override
        protected void onPostExecute(LatLng result) {
            super.onPostExecute(result);
            if (result != null) {
                MapFragment.this.searchForAddress =false ;
                // The camera moves to the geocoded point at the default zoom. The flag is cleared
                // so this move does not start a reverse lookup.
                centerOnLocation(result.latitude, result.longitude, true, false);





            } else if (isFragmentOnScreen() && showErrors) {
                String errMsg;
                if (Utilities.isOnline()) {
                    errMsg = getString(R.string.error_reverse_geocoding);
                } else {
                    errMsg = getString(R.string.error_reverse_geocoding_offline);
                }

                ErrorDialog.dismiss();
                ErrorDialog.showMessageDialog(null, errMsg, getActivity());
            }
        }

    }

    private class AddressLoader extends AsyncTask<LatLng, Void, android.location.Address> {

        LatLng latlng;
        boolean isMyLocation = false;

        public AddressLoader(boolean isMyLocation) {
            this.isMyLocation = isMyLocation;
        }

        @Override
        protected android.location.Address doInBackground(LatLng... params) {
            latlng = params[0];
            return CTLocationManager.getLocationFromGeoPoint(latlng, getActivity());
        }

        @Override
        protected void onPostExecute(android.location.Address result) {
            super.onPostExecute(result);

            // get the location of GPS even if the fragment is not on screen anymore
            if (!isAdded() || result == null) {
                return;
            }

            // A successful reverse lookup enables the order-later button.
            buttonCommanderLater.setEnabled(true);

            // Only results whose country code matches the configured zone are accepted. Any other
            // result falls through to the revert branch below.
            if (getResources().getString(R.string.zone_country_code).equalsIgnoreCase(result.getCountryCode())) {

                // A value of -1 from getMaxAddressLineIndex means the result has no address lines,
                // so the raw address becomes empty.
                String adresseBrute = result.getMaxAddressLineIndex() != -1 ? result.getAddressLine(0) + " " : "";
                addressShown = new Address("", adresseBrute.trim(), result.getLocality(),
                        !Utilities.isNullString(result.getPostalCode()) ? Integer.valueOf(result.getPostalCode().replaceAll("-", "")) : 0);

                addressShown.setLatitude(result.getLatitude());
                addressShown.setLongitude(result.getLongitude());
                addressShown.setNumber(result.getSubThoroughfare());
                addressShown.setStreet(result.getThoroughfare());
                addressShown.setCity(result.getLocality());
                addressShown.setAddressLabel(addressShown.getAddressShownInAddressManuallyScreen());
                addressShown.setGoogleAddress(true);

                // The looked-up address becomes both the shown and the picked address, so
                // addressShownIsPicked then returns true.
                addressPicked = addressShown;

                if (Consts.FLEET_POSITION_RADIUS_ENABLED && taxiManager != null) {
                    taxiManager.updateMarker(new LatLng(result.getLatitude(), result.getLongitude()));
                }

                showAddress(addressShown.getAddressShownInAddressManuallyScreen());

            } else {



                Logger.instance().v("AddressLoader", ">> onPostExecute " + addressShown + " -- " + latlng, false);


                // Out of zone, the last shown address is restored and geocoded again. If nothing
                // was shown yet, the map returns to the default location after 300 ms.
                if (addressShown != null) {
                    onAddressPicked(addressShown, null, false);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            centerMapOnDefaultLocation();
                        }
                    }, 300);
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_ACCESS_FINE_LOCATION) {
            // grantResults is empty when the request was interrupted, so the length is checked
            // before index 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // The permission is checked again because setMyLocationEnabled requires it at call
                // time.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    if (map != null)
                        map.setMyLocationEnabled(true);

                    centerMapOnCurrentLocation();
                }
            }
        }
    }

}
