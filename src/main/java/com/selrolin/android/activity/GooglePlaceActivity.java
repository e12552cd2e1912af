/*
 * Lets the user pick an address by typing. Once the field holds more than two characters, a
 * debounced Places autocomplete query runs. Its success handler builds one list from matching
 * saved addresses, then matching points of interest, then Google predictions, and shows it through
 * AddressAdapter. Saved addresses come from UserManager in onResume, and points of interest come
 * from AddressesManager, fetched from the backend when that cache is empty. Tapping an entry
 * returns it with RESULT_OK and closes the screen.
 */
package com.selrolin.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrolin.android.R;
import com.selrolin.android.adapter.Address;
import com.selrolin.android.adapter.AddressAdapter;
import com.selrolin.android.controller.managers.AddressesManager;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.POI;
import com.selrolin.android.model.PreferenceAddress;
import com.selrolin.android.model.Search;
import com.selrolin.android.retrofit.AkosbookingClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GooglePlaceActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        TextWatcher, AddressAdapter.OnItemClicked {

    private static final String TAG = "GooglePlaceActivity";

    public static final String HINT="HINT";
    public static final String DEFAULT_ADDRESS="DEFAULT_ADDRESS";


    private PlacesClient placesClient;
    private List<PreferenceAddress> preferenceAddresses;
    private List<POI> pois;

    private RecyclerView recyclerView;
    private EditText editTextAddress;
    private AddressAdapter addressAdapter;
    private ArrayList<Address> addresses;
    /**
     * One session token for the activity's lifetime, shared by every query made on this screen.
     */
    private AutocompleteSessionToken token;
    private BookingManager bookingManager=BookingManager.getInstance();
    private String defaultAddress;
    private boolean isDestination=false;
    /**
     * Bias rectangle given as south-west and north-east corners, applied to every query.
     */
    private static final RectangularBounds BOUNDS_LAUSANNE = RectangularBounds.newInstance(
            new LatLng(46.494921, 6.538328),
            new LatLng(46.577617, 6.707379));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_place);

        // Places must be initialized with the key from resources before createClient is called.
        Places.initialize(getApplicationContext(), getString(R.string.maps_api_key));
        placesClient = Places.createClient(this);


        token = AutocompleteSessionToken.newInstance();

        editTextAddress = findViewById(R.id.edit_text_address);

        editTextAddress.addTextChangedListener(this);

        recyclerView = findViewById(R.id.recycler_view_places_list);
        // Created before the default-address branch below, which calls updateGoogleAddress and so
        // needs the handler.
        autocompletehandler= new Handler();
        Intent intent=getIntent();

        if(intent.hasExtra(DEFAULT_ADDRESS)){
            defaultAddress=intent.getStringExtra(DEFAULT_ADDRESS);
            // The text listener is already attached, so setText also fires afterTextChanged; with
            // the call below that queues two searches, and the debounce keeps only the last.
            editTextAddress.setText(defaultAddress);
            updateGoogleAddress(defaultAddress);
        }
        if(intent.hasExtra(HINT)){
            editTextAddress.setHint(intent.getStringExtra(HINT));
        }
        // The flag follows the presence of the extra, not its value.
        if(intent.hasExtra("isDestination"))
            isDestination=true;

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addresses = new ArrayList<>();

        // Used only for its orientation when building the divider.
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);


        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        addressAdapter=new AddressAdapter(GooglePlaceActivity.this,addresses);
        addressAdapter.setOnItemClicked(this);
        recyclerView.setAdapter(addressAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Saved addresses are refreshed only for a logged-in user; otherwise the earlier value,
        // initially null, is kept.
        if (UserManager.getInstance().isUserLoggedIn()) {
            preferenceAddresses=UserManager.getInstance().getUser().getPreferenceAddresses();
        }

        pois = AddressesManager.getInstance().getPoisList();
        // Fetches points of interest only when the cache is missing or empty.
        if (pois == null || pois.size() == 0 ) {
            updatePois();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG,"connection Failed");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // "abc" (3 characters) triggers a search and "ab" does not; shortening the text below 3
        // characters leaves the list as it is.
        if(editable.length()>2)
            updateGoogleAddress(editable.toString());
    }

    private Handler autocompletehandler;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.google_place, menu);
        return true;
    }

    private void updateGoogleAddress(final String query){
        // Debounce: a keystroke cancels the request still waiting from the previous one.
        autocompletehandler.removeCallbacksAndMessages(null);
        // A 500 ms delay: typing "abc" then "d" within that window sends only "abcd".
        autocompletehandler.postDelayed(() -> {
            FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                    // Call either setLocationBias() OR setLocationRestriction().
                    .setLocationBias(BOUNDS_LAUSANNE)
                    .setTypeFilter(TypeFilter.ADDRESS)
                    .setSessionToken(token)
                    .setQuery(query)
                    .build();
            placesClient.findAutocompletePredictions(request).addOnSuccessListener((response) -> {
                addresses.clear();

                if (preferenceAddresses != null) {
                    // findInFav returns a new list, so addresses now refers to it and the points
                    // of interest and predictions are appended to that list.
                    addresses=findInFav(query);
                }

                if (pois != null) {
                    addresses.addAll(findInPois(query));
                }

                for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                    Address address = new Address();
                    // A null style returns the text without styling spans.
                    address.setFullText(prediction.getFullText(null).toString());
                    address.setPrimaryText(prediction.getPrimaryText(null).toString());
                    address.setSecondaryText(prediction.getSecondaryText(null).toString());
                    address.setPlaceId(prediction.getPlaceId());
                    address.setTypeAddress(Address.TypeAddress.GOOGLE);

                    addresses.add(address);
                }
                // The adapter is given the current list, which may be a new object after
                // findInFav.
                addressAdapter.setAddresses(addresses);
                addressAdapter.notifyDataSetChanged();
            }).addOnFailureListener((exception) -> {

                // Failures are only printed; the shown list stays unchanged.
                System.out.println(exception);
            });
        }, 500);
    }


    @Override
    public void onItemClick(Address item) {
        Log.d(TAG,"Item click");
        Intent intent=new Intent();
        // The caller reads the chosen Address from the "address" extra of the result.
        intent.putExtra("address",item);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.google_place_delete_address:
                // Empties the list and the field; the emptied field has fewer than three
                // characters, so afterTextChanged starts no query.
                addresses.clear();;
                addressAdapter.notifyDataSetChanged();
                editTextAddress.setText("");
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private ArrayList<Address> findInPois(String query) {
        // Matching is delegated to Search over the current points of interest.
        Search<POI> poisSearch = new Search<>(pois);
        return poisSearch.searchProb(query);
    }

    private ArrayList<Address> findInFav(String query) {
        Search<PreferenceAddress> preferenceAddressSearch = new Search<>(preferenceAddresses);
        return preferenceAddressSearch.searchProb(query);
    }

    private void updatePois() {
        // Asynchronous: searches that finish before the response arrives include no points of
        // interest.
        AkosbookingClient.getInstance(this).getListPoi().enqueue(new Callback<List<POI>>() {
            @Override
            public void onResponse(Call<List<POI>> call, Response<List<POI>> response) {
                // The body is null on an HTTP error; the points already held are kept.
                if (response.body() == null) return;
                pois =response.body();
                // A copy goes into the manager's cache, so the next onResume finds it and skips
                // the fetch.
                AddressesManager.getInstance().setPoisList(new ArrayList<>(pois));
            }

            @Override
            public void onFailure(Call<List<POI>> call, Throwable t) {
                // A failure is only logged; the cache stays empty, so the next onResume tries
                // again.
                Log.d(TAG,"coucou34");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
