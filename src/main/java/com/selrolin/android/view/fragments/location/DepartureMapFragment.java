/*
 * Lets the user choose a booking's departure on a map, by map position, a contact's postal address
 * or an address search result, and optionally a destination, then book now or later. Results from
 * the contact picker and address searches come back through onActivityResult. There, Google-type
 * addresses are resolved to street level in up to three steps: the device Geocoder by name, then a
 * Places fetch of the coordinates followed by reverse geocoding, then a web geocode call. The
 * pickup read back through getAddressPicked and the destination are written into the
 * BookingRequest held by the BookingManager singleton. checkBooking gates both booking buttons
 * before the home observer opens the summary or the date row.
 */
package com.selrolin.android.view.fragments.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selrolin.android.R;
import com.selrolin.android.adapter.Address;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.OptionsManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.POI;
import com.selrolin.android.model.Specific;
import com.selrolin.android.model.googleApis.ResultGeocode;
import com.selrolin.android.retrofit.GeocodeClient;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.fragments.DateFragment;
import com.selrolin.android.view.fragments.HomeFragment;
import com.selrolin.android.view.fragments.SummaryFragment;
import com.selrolin.android.view.fragments.home.HomeRow;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DepartureMapFragment extends MapFragment implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Activity request code for the contact picker started by readContacts; its result is handled
     * in the first branch of onActivityResult.
     */
    static final int PICK_CONTACT_REQUEST = 1;  // The request code

    private static final String TAG = "DepartureMapFragment";
    /**
     * Used both as the permission request code for READ_CONTACTS and as the activity request code
     * whose result carries a pickup Address extra; the two arrive in different callbacks, so they
     * do not collide.
     */
    public static final int ADDRESS_REQUEST = 2;
    /**
     * Activity request code whose result carries a destination Address extra under the "address"
     * key.
     */
    public static final int ADDRESS_REQUEST_DESTINATION = 3;

    /**
     * Each dialog field keeps the last dialog shown, so a still-visible one is dismissed before a
     * new one is created and only one of each kind is on screen.
     */
    private AlertDialog subscriberPOIDialog;

    /**
     * Every booking step here reads and writes the single BookingRequest held by this singleton.
     */
    private BookingManager bookingManager = BookingManager.getInstance();
    private PlacesClient placesClient;
    private AutocompleteSessionToken token;
    /**
     * Created in onCreate and recreated on demand by both getAddress overloads if it is null.
     */
    private Geocoder geocoder;

    View contactsButton;
    private ImageView imageViewNearMe;
    /**
     * Set through setHomeObserver and needed by validatePressed, openSummaryScreen,
     * showDialogForSubscriberLaterDate and bookingLater, so it must be set before any of those
     * run.
     */
    HomeFragment.HomeObserver homeObserver;
    AlertDialog nonSubscriberPOIDialog;
    private AlertDialog subscriberPOIDateDialog;

    private ImageView emptyDestinationAddress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Places must be initialized with the API key before createClient can build the client
        // used for place fetches.
        Places.initialize(getContext(), getString(R.string.maps_api_key));
        placesClient = Places.createClient(getContext());
        token = AutocompleteSessionToken.newInstance();
        this.geocoder = new Geocoder(getContext(), Locale.getDefault());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound first because addClickListeners attaches listeners to the fields
        // that bindVariables fills.
        bindVariables();
        addClickListeners();
    }

    @Override
    public void onResume() {
        // The validate button label and colour are reset on every resume; onActivityResult and
        // onFragmentOpened set the same state, because returning from another screen can change
        // it.
        super.onResume();
        ((MainFragmentActivity) getActivity()).enableValidateButton(StringUtils.capitalize(getString(R.string.home_options)), R.color.taxi_legal_reference_title);
    }

    private void addClickListeners() {

        contactsButton.setOnClickListener(v -> pickContact());

        imageViewNearMe.setOnClickListener((v) -> nearMe());

        // Book-now button; doBooking clears any date before running the shared checks.
        buttonCommander.setOnClickListener(v -> {
            doBooking();
        });

        // Book-later button; it can be disabled after a non-subscriber picks a POI and is
        // re-enabled on the next picker result.
        buttonCommanderLater.setOnClickListener(v -> bookingLater());

        emptyDestinationAddress.setOnClickListener(v -> emptyDestinationAddress());
    }

    /**
     * Opens the contact picker directly if READ_CONTACTS is held; otherwise it asks for the
     * permission, and onRequestPermissionsResult opens the picker once it is granted.
     */
    private void pickContact() {
        // Check whether the permission is already granted or not.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, ADDRESS_REQUEST);
        } else {
            readContacts();
        }
    }


    @Override
    protected void bindVariables() {
        super.bindVariables();
        // The view field comes from the base class, so super.bindVariables must already have set
        // it.
        contactsButton = view.findViewById(R.id.imageViewLocationAddressBook);
        imageViewNearMe = view.findViewById(R.id.imageViewNearMe);

        buttonCommander = view.findViewById(R.id.button_cmd);
        // The layout listener fires on every layout pass. It returns early until both the map
        // exists and the button has a height, so a later pass applies the padding. A 120 px button
        // gives the map 120 px of padding at both the top and the bottom.
        buttonCommander.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (map == null || buttonCommander.getHeight() == 0) {
                    return;
                }
                map.setPadding(0, buttonCommander.getHeight(), 0, buttonCommander.getHeight());
            }
        });
        buttonCommanderLater = view.findViewById(R.id.button_cmd_later);
        emptyDestinationAddress = view.findViewById(R.id.empty_destination_address);
    }

    @Override
    public void setHomeObserver(HomeFragment.HomeObserver homeObserver) {
        this.homeObserver = homeObserver;
    }

    @Override
    public HomeFragment.HomeObserver getHomeObserver() {
        return this.homeObserver;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.instance().v("Location Fragment", "Activity Result", false);
        ((MainFragmentActivity) getActivity()).enableValidateButton(StringUtils.capitalize(getString(R.string.home_options)), R.color.taxi_legal_reference_title);

        // The contact result also re-enables book-later, since a contact address is never treated
        // as a POI here.
        if (requestCode == PICK_CONTACT_REQUEST) {
            buttonCommanderLater.setEnabled(true);
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                String address = "";
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();
                // The returned URI points at the chosen postal-address row; if the cursor has no
                // row, the address stays empty and nothing is set.
                Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    // Read the formatted postal address from the "data1" column
                    int column = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.DATA);
                    address = cursor.getString(column);
                }
                cursor.close();
                // Only a non-empty address is shown, and callOnClick runs the address field's own
                // click handler with the new text.
                if (!Utilities.isNullString(address)) {
                    textViewLocationAddress.setText(address);
                    textViewLocationAddress.callOnClick();
                }
            }

        } else if (requestCode == ADDRESS_REQUEST) {
            // Re-enabled on every pickup result so that a previous non-subscriber POI choice does
            // not keep book-later disabled.
            buttonCommanderLater.setEnabled(true);
            if (resultCode == Activity.RESULT_OK) {
                Address address = data.getParcelableExtra("address");
                // Non-Google addresses already carry a model Address, so they are passed on
                // without geocoding.
                if (!address.getTypeAddress().equals(Address.TypeAddress.GOOGLE)) {

                    if (address.getAddress() instanceof POI) {
                        // A POI picked by a non-subscriber disables book-later; book-now then
                        // shows the non-subscriber POI dialog instead.
                        if (!UserManager.getInstance().isUserSubscriber()) {
                            buttonCommanderLater.setEnabled(false);
                        }
                    }
                    LatLng latLng = null;
                    // A zero latitude or longitude counts as missing. For example, latitude 0 with
                    // longitude 2.35 passes a null LatLng, and onAddressPicked gets no position.
                    if (address.getLatitude() != 0 && address.getLongitude() != 0) {
                        latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    }
                    onAddressPicked(address.getAddress(), latLng, false);
                } else {
                    // Step one is a forward geocode by the full text, accepted only when it has
                    // both a house number and a street.
                    android.location.Address googleAddress = getAddress(address.getFullText());
                    if (googleAddress != null && googleAddress.getSubThoroughfare() != null && googleAddress.getThoroughfare() != null) {
                        onAddressPicked(new com.selrolin.android.model.Address(googleAddress), new LatLng(googleAddress.getLatitude(), googleAddress.getLongitude()), false);
                    } else {
                        // Step two asks Places for the place's coordinates only and reverse
                        // geocodes them; this runs asynchronously in the success listener.
                        List<Place.Field> placeFields = Arrays.asList(Place.Field.LAT_LNG);

// Construct a request object, passing the place ID and fields array.
                        final FetchPlaceRequest request = FetchPlaceRequest.newInstance(address.getPlaceId(), placeFields);
                        placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
                                                                                  android.location.Address fullAddress = getAddress(response.getPlace().getLatLng());
                                                                                  if (fullAddress != null && fullAddress.getSubThoroughfare() != null && fullAddress.getThoroughfare() != null) {
                                                                                      onAddressPicked(new com.selrolin.android.model.Address(fullAddress), new LatLng(fullAddress.getLatitude(), fullAddress.getLongitude()), false);
                                                                                  } else {
                                                                                      // Step three is a web geocode by text, using the
                                                                                      // google_api_key resource rather than the maps key
                                                                                      // given to Places.
                                                                                      Call<ResultGeocode> geocodeCall = GeocodeClient.getInstance(getContext()).geocode(address.getFullText(), getResources().getString(R.string.google_api_key));
                                                                                      geocodeCall.enqueue(new Callback<ResultGeocode>() {
                                                                                          @Override
                                                                                          public void onResponse(Call<ResultGeocode> call, Response<ResultGeocode> response) {
                                                                                              // The first web geocode result is taken as the
                                                                                              // address; none leaves the pickup as it is.
                                                                                              if (response.body() == null || response.body().results == null || response.body().results.isEmpty()) return;
                                                                                              com.selrolin.android.model.Address address = new com.selrolin.android.model.Address(response.body().results.get(0));
                                                                                              LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                                                                                              onAddressPicked(address, latLng, false);
                                                                                          }

                                                                                          @Override
                                                                                          public void onFailure(Call<ResultGeocode> call, Throwable t) {
                                                                                              // A failed web geocode only logs, and the pickup
                                                                                              // stays as it was.
                                                                                              Log.d(TAG, "Fail address");
                                                                                          }
                                                                                      });
                                                                                  }

                                                                              }
                                                                             )
                                         .addOnFailureListener((exception) -> {

                                         });
                    }
                }
            }
        } else if (requestCode == ADDRESS_REQUEST_DESTINATION) {
            // The request is fetched before the asynchronous steps, so the callbacks write into
            // the same BookingRequest object.
            BookingRequest bookingRequest = bookingManager.getBookingRequest();
            if (resultCode == Activity.RESULT_OK) {
                Address address = data.getParcelableExtra("address");
                // The destination follows the same three-step resolution as the pickup, but each
                // step also stores the result through setAddressDestination before updating the
                // display.
                if (address.getTypeAddress().equals(Address.TypeAddress.GOOGLE)) {
                    android.location.Address googleAddress = getAddress(address.getFullText());
                    if (googleAddress != null && googleAddress.getSubThoroughfare() != null && googleAddress.getThoroughfare() != null) {
                        com.selrolin.android.model.Address addr = new com.selrolin.android.model.Address(googleAddress);
                        bookingRequest.setAddressDestination(addr);
                        onAddressDestinationPicked(addr, false);
                    } else {
                        List<Place.Field> placeFields = Arrays.asList(Place.Field.LAT_LNG);

// Construct a request object, passing the place ID and fields array.
                        final FetchPlaceRequest request = FetchPlaceRequest.newInstance(address.getPlaceId(), placeFields);
                        placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
                                                                                  android.location.Address fullAddress = getAddress(response.getPlace().getLatLng());
                                                                                  if (fullAddress != null && fullAddress.getSubThoroughfare() != null && fullAddress.getThoroughfare() != null) {
                                                                                      com.selrolin.android.model.Address addr = new com.selrolin.android.model.Address(fullAddress);
                                                                                      LatLng branch = new LatLng(fullAddress.getLatitude(), fullAddress.getLongitude());
                                                                                      bookingRequest.setAddressDestination(addr);
                                                                                      onAddressDestinationPicked(addr, false);
                                                                                  } else {
                                                                                      Call<ResultGeocode> geocodeCall = GeocodeClient.getInstance(getContext()).geocode(address.getFullText(), getResources().getString(R.string.google_api_key));
                                                                                      geocodeCall.enqueue(new Callback<ResultGeocode>() {
                                                                                          @Override
                                                                                          public void onResponse(Call<ResultGeocode> call, Response<ResultGeocode> response) {
                                                                                              if (response.body() == null || response.body().results == null || response.body().results.isEmpty()) return;
                                                                                              com.selrolin.android.model.Address addr = new com.selrolin.android.model.Address(response.body().results.get(0));
                                                                                              LatLng branch = new LatLng(addr.getLatitude(), addr.getLongitude());
                                                                                              bookingRequest.setAddressDestination(addr);
                                                                                              onAddressDestinationPicked(addr, false);
                                                                                          }

                                                                                          @Override
                                                                                          public void onFailure(Call<ResultGeocode> call, Throwable t) {

                                                                                          }
                                                                                      });
                                                                                  }

                                                                              }
                                                                             );
                    }
                } else {
                    // A non-Google destination is stored as it arrives, without any street-level
                    // check.
                    bookingRequest.setAddressDestination(address.getAddress());
                    onAddressDestinationPicked(address.getAddress(), false);
                }
            }
        }
    }

    /**
     * Clears the picked pickup, then recenters the map on the device position.
     */
    public void resetLocation() {
        setAddressPicked(null);
        centerMapOnCurrentLocation();
    }

    @Override
    public boolean validatePressed(BookingRequest request) {
        if (!onValidateButtonPressed()) {
            com.selrolin.android.model.Address address = getAddressPicked();
            if (address == null) {
                ErrorDialog.showMessageDialog(null, getString(R.string.location_valid_empty_address), getActivity());
                return false;
            }
            request.setAddress(address);
            // A non-subscriber POI pickup drops any request date, so the request carries no
            // scheduled time.
            if (!UserManager.getInstance().isUserSubscriber() && address instanceof POI) {
                // reset date
                request.setRequestDate(null);
            }
            setSearchForAddress(false);
            homeObserver.openViewAfterClosed(HomeRow.LAYOUT_OPTIONS);
            return true;
        }
        return false;
    }

    @Override
    public void onFragmentOpened(BookingRequest request) {
        // Delegates to the base overload with the request's stored address, then restores the
        // validate button and calls doTrack.
        onFragmentOpened(request.getAddress());
        ((MainFragmentActivity) getActivity()).enableValidateButton(StringUtils.capitalize(getString(R.string.home_options)), R.color.taxi_legal_reference_title);
        doTrack();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Reports a failed Google API connection both to the user and to the log.
        ErrorDialog.showMessageDialog("", getString(R.string.unableToGetGooglePlace), getActivity());
        Log.e(TAG, "fail to connect to google " + connectionResult.getErrorMessage());
    }

    @SuppressLint("StringFormatInvalid")
    private void showDialogForNonSubscriberPOI(final POI poi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.attention));
        // The message template is filled with the POI's precision text.
        builder.setMessage(String.format(getString(R.string.loc_maps_poi_nonsubscriber), poi.getPrecision()));
        builder.setPositiveButton(getString(R.string.ok),
                                  (dialog, which) -> openSummaryScreen());
        // Dismissing a dialog that is still showing keeps repeated taps from stacking dialogs.
        if (nonSubscriberPOIDialog != null && nonSubscriberPOIDialog.isShowing()) {
            nonSubscriberPOIDialog.dismiss();
        }
        nonSubscriberPOIDialog = builder.create();
        nonSubscriberPOIDialog.show();
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message and returns false.
     * Writing the address and, if needed, the cash payment happens before any check, so these side
     * effects remain even when a check fails.
     */
    private boolean checkBooking() {

        com.selrolin.android.model.Address address = getAddressPicked();
        BookingRequest bookingRequest = bookingManager.getBookingRequest();
        bookingRequest.setAddress(address);

        // With no payment specific, the request defaults to the cash option; the list stays empty
        // if OptionsManager has none.
        if (bookingRequest.getPaymentSpecific() == null) {
            selectCashSpecific();
        }

        if (bookingRequest.getAddress() == null) {
            ErrorDialog.showMessageDialog(null, getString(R.string.home_empty_address), getActivity());
            return false;
        }

        // For example, a subscriber booking a POI through book-later with a date set but no
        // comment in the options gets the later-date dialog. From doBooking the date is already
        // null, so this branch cannot fire.
        if (UserManager.getInstance().isUserSubscriber() && bookingRequest.getAddress() instanceof POI && !bookingRequest.hasCommentInOptions() && bookingRequest.getRequestDate() != null) {
            showDialogForSubscriberLaterDate();
            return false;
        }

        // A subscriber POI with no date gets the POI dialog, whose OK opens the summary directly
        // without the date and destination checks below.
        if (UserManager.getInstance().isUserSubscriber() && bookingRequest.getAddress() instanceof POI && bookingRequest.getRequestDate() == null) {
            showDialogForSubscriberPOI((POI) bookingRequest.getAddress());
            return false;
        }

        if (!BookingManager.getInstance().hasValidDate()) {
            DateFragment.showNotAllowedDateMsg(getActivity());
            return false;
        }

        // Whether the destination is acceptable, including when it is missing, is decided by
        // BookingRequest.isValidDestination.
        if (!bookingRequest.isValidDestination(bookingRequest.getAddressDestination())) {
            Toast.makeText(getContext(), "Destination obligatoire", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Book-now clears both the request date and the picked date before checking, so the booking is
     * immediate and the later-date branch of checkBooking is skipped.
     */
    private void doBooking() {
        BookingRequest bookingRequest = bookingManager.getBookingRequest();
        bookingRequest.setRequestDate(null);
        bookingRequest.setPickedDate(null);
        if (checkBooking()) {
            // Non-subscribers who pick a POI see an informational dialog first; its OK then opens
            // the summary.
            if (!UserManager.getInstance().isUserSubscriber() && getAddressPicked() instanceof POI) {
                showDialogForNonSubscriberPOI((POI) getAddressPicked());
            } else {
                openSummaryScreen();
            }
        }
    }

    private void openSummaryScreen() {
        // The summary fragment is built only after the home row has finished closing, and it reads
        // the request at that moment.
        homeObserver.onRowViewClosed(() -> {
            SummaryFragment fragment = SummaryFragment.newInstance(bookingManager.getBookingRequest());
            ((MainFragmentActivity) getActivity()).launchNewFragment(fragment, true);
        });
    }

    private void nearMe() {
        // Before the map is ready this does nothing.
        if (map != null) {
            centerMapOnCurrentLocation();
        }
    }

    private void selectCashSpecific() {
        // A new list replaces any existing specifics rather than adding to them.
        ArrayList<Specific> list = new ArrayList<>();
        if (OptionsManager.getInstance().getCashSpecific() != null) {
            list.add(OptionsManager.getInstance().getCashSpecific());
        }
        bookingManager.getBookingRequest().setRequestSpecifics(list);
    }

    private void showDialogForSubscriberLaterDate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.date_subscriber_comment));
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            // Closes the row, then posts the options-row press with zero delay, so it runs on a
            // later turn of the main loop after the close has been handled.
            homeObserver.onRowViewClosed();
            new Handler().postDelayed(() -> homeObserver.onOptionsRowPressed(), 0);
        });
        // Cancel only closes the row, and the booking stays unsubmitted.
        builder.setNegativeButton(getString(R.string.cancel),
                                  (dialog, which) -> homeObserver.onRowViewClosed());
        if (subscriberPOIDateDialog != null && subscriberPOIDateDialog.isShowing()) {
            subscriberPOIDateDialog.dismiss();
        }
        subscriberPOIDateDialog = builder.create();
        subscriberPOIDateDialog.show();
    }

    private void showDialogForSubscriberPOI(final POI poi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(String.format(getString(R.string.loc_maps_poi_subscriber), poi.getPrecision()));
        builder.setPositiveButton(getString(R.string.ok),
                                  (dialog, which) -> openSummaryScreen());
        if (subscriberPOIDialog != null && subscriberPOIDialog.isShowing()) {
            subscriberPOIDialog.dismiss();
        }
        subscriberPOIDialog = builder.create();
        subscriberPOIDialog.show();
    }

    private void bookingLater() {
        // After the shared checks pass, this opens the date row with "later" set to true.
        if (checkBooking()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("later", true);
            homeObserver.onOpenViewAndClosed(HomeRow.LAYOUT_DATE, bundle);
        }
    }

    private void emptyDestinationAddress() {
        // Clears the destination both in the request and in the displayed text.
        bookingManager.getBookingRequest().setAddressDestination(null);
        showAddressDestination("");
    }

    @Nullable
    private android.location.Address getAddress(String name) {
        if (this.geocoder == null) {
            this.geocoder = new Geocoder(getContext(), Locale.getDefault());
        }
        try {
            List<android.location.Address> addresses = this.geocoder.getFromLocationName(name, 1);
            if (addresses.size() > 0) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    private android.location.Address getAddress(final LatLng position) {
        if (this.geocoder == null) {
            this.geocoder = new Geocoder(getContext(), Locale.getDefault());
        }
        try {
            List<android.location.Address> addresses = this.geocoder.getFromLocation(position.latitude, position.longitude, 1);
            if (addresses.size() > 0) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ADDRESS_REQUEST) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Contacts permission has been granted, the contact picker can be opened
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    readContacts();
                }
            }
        }
    }

    private void readContacts() {
        // Picking by the postal content type makes the returned URI point at an address row, which
        // onActivityResult reads.
        Intent pickContactLocationIntent =
                new Intent(Intent.ACTION_PICK);
        pickContactLocationIntent.setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);
        // Verify the original intent will resolve to at least one activity
        if (pickContactLocationIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(pickContactLocationIntent, PICK_CONTACT_REQUEST);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Erreur")
                    .setMessage("Impossible d'ouvrir l'application contacts")
                    .setCancelable(false)
                    .setPositiveButton("ok", (dialog, which) -> dialog.dismiss()).show();
        }
    }

    //region Overrides

    @Override
    View getHeader() {
        // This screen supplies no header view to the base class.
        return null;
    }

    @Override
    public void hidePopup() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
    }

    //endregion


}
