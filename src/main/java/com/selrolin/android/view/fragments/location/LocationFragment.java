/*
 * Shows a Google Map on which the user picks a pickup address by moving the map, typing it in a
 * sliding popup, or choosing a POI, a saved address or a phone contact; in estimation mode it also
 * sends an estimation request for that address. The map is requested asynchronously only on the
 * first resume, and once it is available onMapReady starts the fleet manager, wires the buttons
 * and centers on the device location. Camera moves, location updates and centering requests each
 * cancel the running AddressLoader and start a new one, which reverse-geocodes a LatLng into
 * addressPicked. The Validate button uses addressPicked, and the estimation result comes back
 * through the RequestObserver callbacks, which open the waiting screen.
 */
package com.selrolin.android.view.fragments.location;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.EstimationOperation;
import com.selrolin.android.controller.managers.FleetLocationManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.POI;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.fragments.EstimationWaitingFragment;
import com.selrolin.android.view.fragments.HomeFragment;
import com.selrolin.android.view.fragments.SavedAddressEmptyFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;

import net.cysalix.android.common.controller.CTLocationManager;
import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.AppAnimation;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

/**
 * The fragment is its own observer for back presses, popup callbacks, the estimation request,
 * device location updates and the map-ready callback, so all these events meet on the same fields.
 */
public class LocationFragment extends Fragment implements FragmentBackObserver, LocationAddressObserver, RequestObserver, CTLocationManager.CTLocationObserver, OnMapReadyCallback {

    // Screen
    HomeFragment.HomeObserver homeObserver;
    /**
     * Argument key for the estimation flag, written by newInstance and read in onCreateView and
     * handleLayoutVisibility.
     */
    private static final String BUNDLE_KEY_ESTIMATION = "estimationKeyBundle";
    /**
     * Passed as the request id to EstimationOperation; handleRequestFinished acts only on
     * responses carrying this id.
     */
    static final int REQUEST_ID_ESTIMATION = 2;
    /**
     * Zoom used by centerAndZoomOnLocation for every programmatic centering; the zoom buttons
     * change it by one step afterwards.
     */
    private static final int MAP_DEFAULT_ZOOM_LEVEL = 17;
    /**
     * Fallback coordinates, used when CTLocationManager has no location yet and as the retry
     * target when no address has been loaded.
     */
    private static final double MAP_LATITUDE_CURRENT = 46.521485;
    private static final double MAP_LONGITUDE_CURRENT = 6.629218;

    /**
     * Request code for the contact picker; onActivityResult ignores results with any other code.
     */
    static final int PICK_CONTACT_REQUEST = 1;  // The request code
    /**
     * Static, so the value is shared by every instance of this class and outlives any single
     * fragment; it is written only through setFragmentOnScreen.
     */
    private static boolean isFragmentOnScreen = false;
    /**
     * Static and set to true by the first location callback; after that the out-of-zone dialog in
     * AddressLoader is no longer shown.
     */
    private static boolean isLocationReceivedBefore = false;

    // UI
    GoogleMap map;
    /**
     * Looked up from the fragment manager by id rather than created here; prepareMapForFirstUse
     * looks it up again if it is still null.
     */
    SupportMapFragment supportMapFragment;
    boolean isEstimation = true; // Indicates if it is used in Estimate Screen or for booking
    /**
     * Set at the end of each onResume, so prepareMapForFirstUse runs only on the first resume of
     * this instance.
     */
    boolean isUiInitialized;
    /**
     * Kept across onCreateView calls so the same inflated layout, and the map inside it, is
     * returned instead of inflating a new one.
     */
    View view;
    // UI Variables
    LinearLayout layoutLocationAddressButtonsContainer, layoutLocationAddressContainer, layoutLocationAddressXBtn, layoutLocationAddressManually, layoutEstimationLocation, layoutEstimationCurrentLocation;
    LinearLayout layoutAddressesBtns, layoutContainer;
    RelativeLayout layoutPreparingMaps;
    ImageView imageViewLocationPOI, imageViewLocationAddressBook, imageViewLocationAddresses, middleOfMapImage, imageViewZoomIn, imageViewZoomOut;
    TextView textViewLocationAddress;
    TextView textViewMapsError;
    /**
     * Slide distance for the popup animation: the popup moves between 0 and this height.
     */
    int screenHeight;
    /**
     * Replaced by a new FleetLocationManager on every startFleetManager call; onPause stops its
     * animation.
     */
    private FleetLocationManager taxiManager;


    // Variables
    Handler handler; // UI handler
    /**
     * isDraggedBefore becomes true as soon as the camera listener runs a search, after which
     * onLocationReceived stops following the device; isAddressPickedMyLocation is copied from the
     * loader's isMyLocation flag.
     */
    boolean isDragging = false, // To know if user is dragging the Google Map
            isDraggedBefore = false, // Indicates if a map was moved at least one time
    isAddressPickedMyLocation = false;
    /**
     * Null means no address is chosen; in estimation mode Validate then shows an error instead of
     * estimating.
     */
    Address addressPicked = null; // The address picked (Used also only for estimation)
    /**
     * Only one loader is kept: every new lookup cancels this one first, so a late result from an
     * older position is not delivered.
     */
    AddressLoader addressLoader; // Async task to load address infos (address picked) from location (lat/lng)
    /**
     * Popup fragment found by id in bindVariables; reload chooses which content it shows before it
     * slides in.
     */
    LocationPopupFragment fragmentPopupLocation; // Popup fragment
    boolean isRequestingCurrentLocation = false;
    LocationFragmentState locationFragmentState;
    Date requestDatePicked;

    private ScheduledExecutorService mapsPreparingScheduler;


    // Manager variables
    public static final double TAXIREFRESHDISTANCE = 0; // Distance to refresh taxis around


    /**
     * The flag is stored in the arguments bundle rather than a field, so it is still available
     * when the system recreates the fragment.
     */
    public static LocationFragment newInstance(boolean isEstimation) {
        LocationFragment fragment = new LocationFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_ESTIMATION, isEstimation);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The back observer is registered only in estimation mode, matching the registration in
        // onResume.
        if (isEstimation)
            ((MainFragmentActivity) getActivity()).removeBackObserver(this);
        // Stops the taxi animation while the fragment is not visible; onResume restarts it if the
        // map exists.
        stopFleetManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isEstimation)
            ((MainFragmentActivity) getActivity()).addBackObserver(this);
        // The map is requested only on the first resume. Later resumes reuse the map that was
        // already loaded, and start the fleet manager that onPause stopped.
        if (!isUiInitialized) { // Map/ UI Load only for the first time
            prepareMapForFirstUse();
        } else if (map != null) {
            startFleetManager();
        }
        // Set after the check, so only the very first resume prepares the map and later ones take
        // the else branch.
        isUiInitialized = true;
        // The footer buttons are set up again on every resume, and only in estimation mode.
        setFooterButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new Handler is created each time, so runnables posted afterwards run on the main
        // thread that created it.
        this.handler = new Handler();
        // A reused view may still be attached to its previous container; it is detached first
        // because an Android view can have only one parent and adding it again would throw.
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(view);
            }
            return view;
        } else { // In this part we prepare UI for the first use
            // First creation only: the flag defaults to false when there are no arguments, and the
            // location observer added here is removed in onDestroy.
            isEstimation = getArguments() != null ? getArguments().getBoolean(BUNDLE_KEY_ESTIMATION) : false;
            view = LayoutInflater.from(getActivity()).inflate(R.layout.location, container, false);
            CTLocationManager.getInstance().addLocationObserver(this);
            bindVariables();
            // Starts with the popup slid down and hidden; this call also hides the keyboard and
            // enables Validate.
            handlePopupsVisibility(false);
            handleLayoutVisibility();
            applyFonts();
        }
        return view;
    }

    /**
     * Binds every view field from the inflated layout; the map and popup are fragments, so they
     * are found through the fragment manager, not the view.
     */
    private void bindVariables() {
        supportMapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapViewLocation);
        screenHeight = Utilities.getScreenHeight(getActivity());
        layoutLocationAddressManually = view.findViewById(R.id.layoutLocationAddressManually);
        layoutLocationAddressXBtn = view.findViewById(R.id.layoutLocationAddressXBtn);
        layoutLocationAddressContainer = view.findViewById(R.id.layoutLocationAddressContainer);
        layoutLocationAddressButtonsContainer = view.findViewById(R.id.layoutLocationAddressButtonsContainer);
        layoutEstimationLocation = view.findViewById(R.id.layoutEstimationLocation);
        layoutAddressesBtns = view.findViewById(R.id.layoutAddressesBtns);
        layoutContainer = view.findViewById(R.id.layoutContainer);
        layoutEstimationCurrentLocation = view.findViewById(R.id.layoutEstimationCurrentLocation);
        layoutPreparingMaps = view.findViewById(R.id.layoutPreparingMaps);

        imageViewLocationPOI = view.findViewById(R.id.imageViewLocationPOI);
        imageViewLocationAddressBook = view.findViewById(R.id.imageViewLocationAddressBook);
        imageViewLocationAddresses = view.findViewById(R.id.imageViewLocationAddresses);
        middleOfMapImage = view.findViewById(R.id.middleOfMapImage);
        imageViewZoomIn = view.findViewById(R.id.imageViewZoomIn);
        imageViewZoomOut = view.findViewById(R.id.imageViewZoomOut);
        textViewLocationAddress = view.findViewById(R.id.textViewLocationAddress);
        textViewMapsError = view.findViewById(R.id.textViewMapsError);

        fragmentPopupLocation = (LocationPopupFragment) getFragmentManager().findFragmentById(R.id.fragmentPopupLocation);

    }

    /**
     * true shows the map and hides the error text; false hides the map and shows the error text.
     */
    private void handleMapsVisibility(boolean success) {
        if (success) {
            view.findViewById(R.id.mapViewLocation).setVisibility(View.VISIBLE);
            textViewMapsError.setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.mapViewLocation).setVisibility(View.GONE);
            textViewMapsError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two paths: with no map, the preparing overlay is shown and the async request continues in
     * onMapReady; with a map, the same setup as onMapReady runs, but hiding the overlay and
     * centering happen 200 ms later on the handler.
     */
    private void prepareMapForFirstUse() {
        // We make sure that the map is prepared and loaded
        if (supportMapFragment == null) {
            supportMapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapViewLocation);
        }
        if (map == null) {
            layoutPreparingMaps.setVisibility(View.VISIBLE);
            supportMapFragment.getMapAsync(this);
        } else { // If map already loaded, we put center again to current location
            handler.postDelayed(() -> {
                layoutPreparingMaps.setVisibility(View.GONE);
                map.getUiSettings().setZoomControlsEnabled(false); // Remove zoom controls on the map
                if (isFragmentOnScreen || isEstimation) { // In case this fragment takes a while to load, the user can click on Validate at any time... so we put center to current location if estimation
                    addCurrentLocationMarker();
                    centerMapOnCurrentLocation();
                }
            }, 200);
            // The fleet manager and button listeners are set up at once, outside the delayed
            // block.
            startFleetManager();
            handleButtonsEvents();
        }


    }

    /**
     * Needs a non-null map, so it is called only from onMapReady, from the reuse branch above, or
     * from onResume after a null check.
     */
    private void startFleetManager() {
        // Start Manager (We have to pass the map as soon as it's loaded)
        taxiManager = new FleetLocationManager(map);
        taxiManager.animateTaxis();
    }

    /**
     * Estimation mode shows the estimation panels, hides the address buttons and sets the
     * container's top margin to 0; the cast assumes the container sits in a RelativeLayout.
     */
    private void handleLayoutVisibility() {
        isEstimation = getArguments() != null ? getArguments().getBoolean(BUNDLE_KEY_ESTIMATION) : false;
        if (isEstimation) {
            layoutEstimationLocation.setVisibility(View.VISIBLE);
            layoutEstimationCurrentLocation.setVisibility(View.VISIBLE);
            layoutAddressesBtns.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutContainer.getLayoutParams();
            params.topMargin = 0;
            layoutContainer.setLayoutParams(params);
        } else {
            layoutEstimationLocation.setVisibility(View.GONE);
            layoutAddressesBtns.setVisibility(View.VISIBLE);
        }
    }

    /* --------------------------------------------------------------------------------------------------
        Section UI */

    public void handlePopupsVisibility(boolean isShowing) {
        ((MainFragmentActivity) getActivity()).hideKeyboard();
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.findViewById(R.id.fragmentPopupLocation).setVisibility(View.GONE);
            }
        };
        if (isShowing) {
            view.findViewById(R.id.fragmentPopupLocation).setVisibility(View.VISIBLE);
            AppAnimation.animateVerticallySliding(view.findViewById(R.id.fragmentPopupLocation), screenHeight, 0, null);
        } else {
            AppAnimation.animateVerticallySliding(view.findViewById(R.id.fragmentPopupLocation), 0, screenHeight, listener);
        }

        // Validate is enabled again every time the popup is asked to hide, even before the
        // animation finishes.
        if (!isShowing) {
            ((MainFragmentActivity) getActivity()).enableValidateButton();
        }

    }

    /**
     * Reads visibility only, so it also returns true while the hide animation is still running.
     */
    public boolean isPopupOnScreen() {
        return view.findViewById(R.id.fragmentPopupLocation).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when the press was handled: an open popup takes it first; in estimation mode a
     * null address shows an error, a device-location address opens the manual popup prefilled for
     * confirmation, and any other address starts the estimation. Booking mode without a popup
     * returns false.
     */
    public boolean onValidateButtonPressed() {
        Logger.instance().v("Loc-Valider-pressed", "isPop? " + isPopupOnScreen() + " addressPicked: " + addressPicked + " isAddressPickedMyLocation: " + isAddressPickedMyLocation, false);

        if (isPopupOnScreen()) {
            return fragmentPopupLocation.onValidateButtonPressed();
        } else if (isEstimation) {
            if (addressPicked != null) {
                if (isAddressPickedMyLocation) { // When centered on myself and we click on validate, we show the popup to enter the address manually
                    fragmentPopupLocation.reload(LocationPopupFragment.LocationPopupEnum.POPUP_ADDRESS_MANUALLY, this, addressPicked.getAddressShownInAddressManuallyScreen(), true);
                    handlePopupsVisibility(true);
                } else {
                    doEstimation();
                }
            } else {
                ErrorDialog.showMessageDialog(null, getString(R.string.error_estimation_address_empty), getActivity());
            }
            return true;
        }
        return false;
    }

    /**
     * This fragment observes the operation, and the request id ties the response to
     * handleRequestFinished.
     */
    private void doEstimation() {
        EstimationOperation estimationOperation = new EstimationOperation(addressPicked, REQUEST_ID_ESTIMATION, true, getActivity());
        estimationOperation.addRequestObserver(this);
        estimationOperation.execute();
    }

    /**
     * Used for Cancel and for back: an open popup is closed first, and only a second press returns
     * to the home screen.
     */
    void goBack() {
        if (view.findViewById(R.id.fragmentPopupLocation).getVisibility() == View.VISIBLE) {
            handlePopupsVisibility(false);
        } else {
            ((MainFragmentActivity) getActivity()).popToHome(getActivity());
        }
    }

    /**
     * The null check covers a pause that comes before the map was ready, when no manager exists
     * yet.
     */
    private void stopFleetManager() {
        if (taxiManager != null) {
            taxiManager.stopAnimating();
        }
    }

    /* --------------------------------------------------------------------------------------------------
        Section Map */

    public void addCurrentLocationMarker() {
        double latitude, longitude;
        if (CTLocationManager.getInstance().hasLocation()) {
            latitude = CTLocationManager.getInstance().getLocation().getLatitude();
            longitude = CTLocationManager.getInstance().getLocation().getLongitude();
        } else {
            latitude = MAP_LATITUDE_CURRENT;
            longitude = MAP_LONGITUDE_CURRENT;
        }
        addMarkerToMap(latitude, longitude, true);
        if (addressLoader != null) {
            addressLoader.cancel(true);
        }
        addressLoader = new AddressLoader(true, true);
        addressLoader.execute(new LatLng(latitude, longitude));
    }

    /**
     * Listen to map moves to search the address, and optionally center the map on a location
     *
     * @param latitude
     * @param longitude
     * @param center    (true to center map on this location, false otherwise)
     */
    public void addMarkerToMap(double latitude, double longitude, boolean center) {
        addMarkerToMap(latitude, longitude, center, true);
    }

    /**
     * Listen to map moves to search the address (skipping the first move if searchAfterAdding is false),
     * and optionally center the map on a location
     *
     * @param latitude
     * @param longitude
     * @param center    (true to center map on this location, false otherwise)
     */
    public void addMarkerToMap(final double latitude, final double longitude, boolean center, final boolean searchAfterAdding) {
        if (map == null) {
            return;
        }
        // Replaces any earlier camera listener; its own search flag starts as searchAfterAdding,
        // so with false the next camera change, such as the centering animation below, is skipped
        // and only later moves start a lookup.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            boolean search = searchAfterAdding;

            @Override
            public void onCameraChange(CameraPosition position) {
                if (search) {
                    if (addressLoader != null) {
                        addressLoader.cancel(true);
                    }
                    // Set on every camera-change search, whatever moved the camera.
                    isDraggedBefore = true;
                    addressLoader = new AddressLoader(true, false);
                    addressLoader.execute(position.target);
                } else {
                    search = true;
                }
            }
        });
        // With center false only the listener changes and the camera stays where it is.
        if (center) {
            centerAndZoomOnLocation(latitude, longitude);
        }

    }

    /**
     * Posted to the handler, so it can be called from any thread; it swaps the button row for the
     * address row.
     */
    public void showAddress(final String address) {
        handler.post(() -> {
            textViewLocationAddress.setText(address);
            layoutLocationAddressButtonsContainer.setVisibility(View.GONE);
            layoutLocationAddressContainer.setVisibility(View.VISIBLE);
        });
    }

    /**
     * The picked address and the my-location flag are cleared inside the posted runnable, so they
     * stay set until it runs.
     */
    public void hideAddress() {
        handler.post(() -> {
            addressPicked = null;
            isAddressPickedMyLocation = false;
            textViewLocationAddress.setText("");
            layoutLocationAddressButtonsContainer.setVisibility(View.VISIBLE);
            layoutLocationAddressContainer.setVisibility(View.GONE);
        });
    }

    /**
     * With a device location it animates there and starts a reverse lookup; without one it only
     * centers on the fallback coordinates and no address is looked up.
     */
    public void centerMapOnCurrentLocation() {
        if (CTLocationManager.getInstance().hasLocation()) {
            Location location = CTLocationManager.getInstance().getLocation();
            centerAndZoomOnLocation(location.getLatitude(), location.getLongitude());
            if (addressLoader != null) {
                addressLoader.cancel(true);
            }
            addressLoader = new AddressLoader(true, true);
            addressLoader.execute(new LatLng(location.getLatitude(), location.getLongitude()));
            isRequestingCurrentLocation = true;
        } else {
            centerAndZoomOnLocation(MAP_LATITUDE_CURRENT, MAP_LONGITUDE_CURRENT);
        }
    }

    /**
     * Builds a camera at zoom 17, facing north, tilted 30 degrees, and animates to it; nothing
     * happens without a map.
     */
    public void centerAndZoomOnLocation(final double latitude, final double longitude) {
        if (map == null) {
            return;
        }
        CameraPosition target = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))      // Sets the center of the map
                .zoom(MAP_DEFAULT_ZOOM_LEVEL)                   // Sets the zoom
                .bearing(0)                // Sets the orientation of the camera to north
                .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                .build();                   // Creates a CameraPosition from the builder
        map.animateCamera(CameraUpdateFactory.newCameraPosition(target));
    }


    /* --------------------------------------------------------------------------------------------------
        Section Events */

    private void handleButtonsEvents() {

        layoutEstimationCurrentLocation.setOnClickListener(view -> centerMapOnCurrentLocation());

        layoutLocationAddressButtonsContainer.setOnClickListener(view -> {
            // The manual-entry popup is prefilled with the current address text, or empty when
            // nothing is picked.
            fragmentPopupLocation.reload(LocationPopupFragment.LocationPopupEnum.POPUP_ADDRESS_MANUALLY, LocationFragment.this, addressPicked != null ? addressPicked.getAddressShownInAddressManuallyScreen() : "", false);
            handlePopupsVisibility(true);
        });

        // The popup is shown here and again in openPOIs, which then loads the POI content 200 ms
        // later.
        imageViewLocationPOI.setOnClickListener(view -> {
            handlePopupsVisibility(true);
            openPOIs();
        });

        imageViewLocationAddressBook.setOnClickListener(view -> pickContact());

        layoutLocationAddressXBtn.setOnClickListener(view -> hideAddress());

        // Logged-out users go to the login screen; logged-in users with no saved addresses get the
        // empty-state screen; otherwise the saved-address popup opens.
        imageViewLocationAddresses.setOnClickListener(view -> {
            if (UserManager.getInstance().isUserLoggedIn()) {
                if (UserManager.getInstance().getUser().getPreferenceAddresses() != null && UserManager.getInstance().getUser().getPreferenceAddresses().size() > 0) {
                    fragmentPopupLocation.reload(LocationPopupFragment.LocationPopupEnum.POPUP_SAVED_ADDRESSES, LocationFragment.this, addressPicked != null ? addressPicked.getAddressShownInAddressManuallyScreen() : "", false);
                    handlePopupsVisibility(true);
                } else {
                    SavedAddressEmptyFragment savedAddressEmptyFragment = new SavedAddressEmptyFragment();
                    savedAddressEmptyFragment.setHomeObserver(homeObserver);
                    ((MainFragmentActivity) getActivity()).launchNewFragment(savedAddressEmptyFragment, false);
                }
            } else {
                UserManager.getInstance().openLoginScreen(getActivity());
            }
        });

        imageViewZoomIn.setOnClickListener(view -> mapZoomIn());
        imageViewZoomOut.setOnClickListener(view -> mapZoomOut());

        // Tapping the address row opens manual editing for plain addresses and for no address; a
        // POI tap does nothing.
        layoutLocationAddressContainer.setOnClickListener(view -> {
            if (addressPicked == null || (!(addressPicked instanceof POI))) {
                fragmentPopupLocation.reload(LocationPopupFragment.LocationPopupEnum.POPUP_ADDRESS_MANUALLY, LocationFragment.this, addressPicked != null ? addressPicked.getAddressShownInAddressManuallyScreen() : "", false);
                handlePopupsVisibility(true);
            }
        });
    }

    /**
     * Zooms in by one step; ignored until the map exists.
     */
    private void mapZoomIn() {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    /**
     * Zooms out by one step; ignored until the map exists.
     */
    private void mapZoomOut() {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    /**
     * Only in estimation mode: shows the menu, hides messages, maps Cancel to goBack and Validate
     * to onValidateButtonPressed.
     */
    private void setFooterButtons() {
        if (isEstimation) {
            MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) getActivity();
            mainFragmentActivity.enableMenuButton(null);
            mainFragmentActivity.disableMessagesButton();
            mainFragmentActivity.enableCancelButton((button) -> {
                goBack();
            });
            mainFragmentActivity.enableValidateButton(getString(R.string.estimation_btn), (button) -> {
                onValidateButtonPressed();
            });
        }
    }

    public Address getAddressPicked() {
        return addressPicked;
    }

    /* --------------------------------------------------------------------------------------------------
        Section Adresse */

    private void pickContact() {
        // The result comes back to onActivityResult with PICK_CONTACT_REQUEST.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        pickContactIntent.setType("vnd.android.cursor.dir/postal-address_v2"); // Show user only contacts with postal addresses
        startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
    }

    public void setHomeObserver(HomeFragment.HomeObserver homeObserver) {
        this.homeObserver = homeObserver;
    }

    /**
     * Called by the popup and by AddressLoader; when isCenterMap is true the address is treated as
     * the user's own choice, so the my-location flag is cleared and the popup closed.
     */
    @Override
    public void onAddressPicked(Address address, LatLng latLng, boolean isCenterMap) {
        if (isCenterMap) {
            isAddressPickedMyLocation = false;
            handlePopupsVisibility(false);
        }
        setAddressPicked(address, latLng, true);
    }

    /**
     * Stores the address before handling it, so Validate can use it at once even while geocoding
     * is still running.
     */
    private void setAddressPicked(Address address, LatLng position, boolean showErrors) {
        addressPicked = address;
        handleAddressPicked(address, position, showErrors);
    }

    /**
     * Three cases: a POI with coordinates centers there; no position starts a forward geocode that
     * centers on its result; a given position only reinstalls the listener without moving the
     * camera. Each case skips the first camera-change search, so the chosen address is not
     * overwritten.
     */
    private void handleAddressPicked(Address address, LatLng position, boolean showErrors) {
        POI poi;
        if (address instanceof POI && (poi = (POI) address).hasLocation()) { // If POI, we have already lat/lng
            addMarkerToMap(poi.getLatitude(), poi.getLongitude(), true, false);
        } else if (position == null) {
            new AddressGeoPointLoader(showErrors).execute(address);
        } else {
            addMarkerToMap(position.latitude, position.longitude, false, false);
        }
        // The label is shown at once in every case, even before geocoding finishes.
        showAddress(address.getLabelForLocationScreen());
    }


    private void openPOIs() {
        handlePopupsVisibility(true);
        // The POI list is loaded 200 ms after the popup starts to slide in.
        handler.postDelayed(() -> fragmentPopupLocation.reload(LocationPopupFragment.LocationPopupEnum.POPUP_POI, LocationFragment.this, addressPicked != null ? addressPicked.getAddressShownInAddressManuallyScreen() : "", false), 200);
    }

    /**
     * Popup callback: slides the popup away and enables Validate.
     */
    @Override
    public void hidePopup() {
        handlePopupsVisibility(false);
    }

    @Override
    public void openPOIsPopup() {
        handlePopupsVisibility(false);
        // The popup is hidden first and reopened with POI content 600 ms later.
        handler.postDelayed(() -> openPOIs(), 600);
    }

    @Override
    public void onBack() {
        // Back presses arrive here only in estimation mode, when this fragment is registered as a
        // back observer.
        Logger.instance().v("Location Fragment", "OnBack", false);
        goBack();
    }

    /* --------------------------------------------------------------------------------------------------
        Section Contact */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.instance().v("Location Fragment", "Activity Result", false);
        if (requestCode == PICK_CONTACT_REQUEST) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                String completeAddress = "";
                String street = "";
                String zip = "";
                String city = "";
                // Get the information address
                Uri uri = data.getData();
                // The URI returned by the picker is queried for all columns of the chosen postal
                // address.
                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                // A missing or empty cursor leaves completeAddress empty, so nothing is shown.
                if (cursor != null && cursor.moveToFirst()) {
                    completeAddress = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("data1"));
                    street = cursor.getString(cursor
                            .getColumnIndex("data4"));
                    zip = cursor.getString(cursor
                            .getColumnIndex("data9"));
                    city = cursor.getString(cursor
                            .getColumnIndex("data7"));
                }
                // The cursor is closed once the first row has been read, or when it had no rows.
                if (cursor != null)
                    cursor.close();
                if (!Utilities.isNullString(completeAddress)) {
                    // Make sure it is displayed correctly in the address bar
                    completeAddress = completeAddress.replace("\n", ", ");


                    // Show popup
                    fragmentPopupLocation.reload(LocationPopupFragment.LocationPopupEnum.POPUP_ADDRESS_MANUALLY, LocationFragment.this, completeAddress, false);
                    handlePopupsVisibility(true);
                }
                Logger.instance().v("Contact-Picked", completeAddress + " " + street + " " + zip + " " + city, false);
            }
        }
    }

    /* --------------------------------------------------------------------------------------------------
            Section Google Maps */

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.map.getUiSettings().setZoomControlsEnabled(false);
        layoutPreparingMaps.setVisibility(View.GONE);
        startFleetManager();
        handleButtonsEvents();
        // Centering happens only when the fragment is marked on screen or in estimation mode.
        if (isFragmentOnScreen || isEstimation) {
            addCurrentLocationMarker();
            centerMapOnCurrentLocation();
        }
    }

    /**
     * addressPicked is cleared right away here; hideAddress clears it again when its posted
     * runnable runs.
     */
    public void resetLocation() {
        addressPicked = null;
        hideAddress();
    }

    /**
     * Async task to get Address info from Latitude/Longitude
     */
    private class AddressLoader extends AsyncTask<LatLng, Void, android.location.Address> {

        LatLng latlng;
        boolean isMyLocation = false;
        boolean isAddMarkerAfterLoad = false;

        public AddressLoader(boolean isMyLocation, boolean isAddMarkerAfterLoad) {
            this.isMyLocation = isMyLocation;
            this.isAddMarkerAfterLoad = isAddMarkerAfterLoad;
        }

        @Override
        protected android.location.Address doInBackground(LatLng... params) { // params = LatLng
            // The position is kept so onPostExecute can pass it on to onAddressPicked.
            latlng = params[0];
            return CTLocationManager.getLocationFromGeoPoint(latlng, getActivity());
        }

        @Override
        protected void onPostExecute(android.location.Address result) {
            super.onPostExecute(result);

            // Null results and results that arrive while dragging are dropped without changing
            // anything.
            if (result != null && !isDragging) {
                // Only addresses whose country code matches the app's zone code, ignoring case,
                // are accepted; any other country goes to the out-of-zone branch.
                if (getResources().getString(R.string.zone_country_code).equalsIgnoreCase(result.getCountryCode())) {


                    String address = result.getMaxAddressLineIndex() >= 1 ? result.getAddressLine(0) + " " : "";
                    // Dashes are removed before parsing the postal code, so "1000-12" becomes
                    // 100012; an empty or null code gives 0.
                    addressPicked = new Address("", address.trim(), result.getCountryName(), !Utilities.isNullString(result.getPostalCode()) ? Integer.valueOf(result.getPostalCode().replaceAll("-", "")) : 0);
                    isAddressPickedMyLocation = isMyLocation;

                    if (isAddMarkerAfterLoad) {
                        onAddressPicked(addressPicked, latlng, false);
                    } else {
                        showAddress(addressPicked.getLabelForLocationScreen());
                    }
                } else {
                    // Shown only before the first location fix and while no popup is open; any
                    // open dialog is dismissed first so only one is visible.
                    if (!isLocationReceivedBefore && !isPopupOnScreen()) { // To show the error only one time at the beginning
                        ErrorDialog.dismiss();
                        ErrorDialog.showMessageDialog(null, getString(R.string.error_out_of_zone), getActivity());
                    }

                    Logger.instance().v("AddressLoader", ">> onPostExecute " + addressPicked + " -- " + latlng + " isAddMarkerAfterLoad? " + isAddMarkerAfterLoad, false);
                    // With an earlier address, it is applied again without a position, so
                    // AddressGeoPointLoader geocodes it and the map moves back onto it; with none,
                    // the lookup is retried after 300 ms at the fallback coordinates.
                    if (addressPicked != null) {
                        onAddressPicked(addressPicked, null, false);
                    } else { // No address loaded yet: retry with the default location
                        handler.postDelayed(() -> {
                            if (addressLoader != null) {
                                addressLoader.cancel(true);
                            }
                            addressLoader = new AddressLoader(true, isAddMarkerAfterLoad);
                            addressLoader.execute(new LatLng(MAP_LATITUDE_CURRENT, MAP_LONGITUDE_CURRENT));
                        }, 300);
                    }
                }
            }

        }
    }

    /**
     * Async task to get Latitude / longitude from an address
     */
    private class AddressGeoPointLoader extends AsyncTask<Address, Void, LatLng> {

        boolean showErrors = true;

        /**
         * The no-argument constructor keeps showErrors at its default of true.
         */
        public AddressGeoPointLoader() {
        }

        public AddressGeoPointLoader(boolean showErrors) {
            this.showErrors = showErrors;
        }

        @Override
        protected LatLng doInBackground(Address... address) {
            // Geocodes the address's geocoding text, trimmed.
            return CTLocationManager.getGeoPointFromLocation(address[0].getAddressForGeoCode().trim(), getActivity());
        }

        @Override
        protected void onPostExecute(LatLng result) {
            super.onPostExecute(result);

            // The geocoder may return null data (e.g. on a network problem), in which case an error is shown
            if (result != null) {
                addMarkerToMap(result.latitude, result.longitude, true, false);
            } else {
                // The error is shown only while the fragment is marked on screen and errors were
                // requested; the message depends on whether the device is online.
                if (isFragmentOnScreen && showErrors) {
                    String error = Utilities.isOnline() ? getString(R.string.error_reverse_geocoding) : getString(R.string.error_reverse_geocoding_offline);
                    ErrorDialog.dismiss();
                    ErrorDialog.showMessageDialog(null, error, getActivity());
                }
            }
        }
    }

    /**
     * Applies the custom fonts to the four title and description texts of the layout.
     */
    private void applyFonts() {
        UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewLocStartTitle), UiEngine.Fonts.HELVETICANEUELTPRO_TH_CN);
        UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewLocStartDesc), UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
        UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewEstimationTitle), UiEngine.Fonts.HELVETICANEUELTPRO_TH_CN);
        UiEngine.applyCustomFont((TextView) view.findViewById(R.id.textViewEstimationDesc), UiEngine.Fonts.HELVETICANEUELTPRO_LTCN);
    }

    public void setFragmentOnScreen(boolean fragmentOnScreen) {
        // Writes the static field, so the change is seen by every instance of this class.
        isFragmentOnScreen = fragmentOnScreen;
    }

    public boolean isFragmentOnScreen() {
        return isFragmentOnScreen;
    }

    /* --------------------------------------------------------------------------------------------------
        Section Estimation */

    @Override
    public void updateStatus(Integer majorID, String status) {
        // Progress updates are only logged.
        Logger.instance().v("Estimation-Update Status", majorID + " " + status, false);
    }

    @Override
    public void handleRequestFinished(Integer majorID, Throwable error, Object object) {
        Logger.instance().v("Estimation-Request Finished", majorID + " " + error + object, false);

        if (REQUEST_ID_ESTIMATION == majorID.intValue()) {

            if ((error != null) && (error instanceof CTHttpError)) {
                CTHttpError httpError = (CTHttpError) error;
                int statusCode = httpError.getStatusCode();
                String msg = httpError.getErrorMsg();

                if (RequestHandler.isRequestTimedOut(statusCode)) {
                    ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
                } else if (statusCode == -1) {
                    ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
                } else if (!Utilities.isNullString(msg)) {
                    ErrorDialog.showMessageDialog(null, msg.contains("wrong address") ? getString(R.string.error_wrong_address_estim) : msg, getActivity());
                }
            } else if (object != null) {
                // The result's text is parsed as the estimation id, for example "57" becomes 57,
                // and the waiting screen opens with that id.
                int idEstimation = Integer.valueOf(object.toString());
                ((MainFragmentActivity) getActivity()).launchNewFragment(EstimationWaitingFragment.newInstance(idEstimation), false);
            }
        }
    }

    @Override
    public void requestCanceled(Integer majorID, Throwable error) {
        // Cancellation is only logged; no dialog is shown.
        Logger.instance().v("Estimation-Request Canceled", majorID + " " + error, false);
    }

    /* --------------------------------------------------------------------------------------------------
        CLEANING */

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the observer added in onCreateView; cancelling the loader keeps its
        // onPostExecute from running after destruction.
        CTLocationManager.getInstance().removeLocationObserver(this);
        if (addressLoader != null) {
            addressLoader.cancel(true);
        }
    }

    /* --------------------------------------------------------------------------------------------------
        Location */

    @Override
    public void onLocationReceived(Location location) {
        Logger.instance().v("onLocationReceived", "^^ onLocationReceived ^^ " + isFragmentOnScreen + " Picked? " + addressPicked + " MyLoc: " + isAddressPickedMyLocation + " isDragging? " + isDragging, false);

        // The device location is followed only while the fragment is on screen, no address or only
        // a device-location address is picked, nothing is dragging, no popup is open and the map
        // has never been searched from a camera move.
        if (isFragmentOnScreen && (addressPicked == null || isAddressPickedMyLocation) && !isDragging && !isPopupOnScreen() && !isDraggedBefore) {
            if (addressLoader != null) {
                addressLoader.cancel(true);
            }
            addressLoader = new AddressLoader(true, true);
            addressLoader.execute(new LatLng(location.getLatitude(), location.getLongitude()));
        }

        // Set after every update, so the out-of-zone dialog can appear only before the first
        // location fix.
        isLocationReceivedBefore = true;
    }

}
