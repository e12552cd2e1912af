/*
 * Map page of the booking details: a Google map with a taxi marker and a departure flag, plus car
 * type, an arrived warning and a wait-time bar. Updates come from service broadcasts while
 * resumed, and from the service's current result on resume and once the map is ready. The
 * departure point comes from the booking's coordinates, or is geocoded from its address on a
 * background task. The camera centres on the departure point until both markers exist, then fits
 * both once; the refresh button refits on demand. Until the map callback sets map, marker methods
 * draw nothing.
 */
package com.selrolin.android.view.fragments.currentBookingDetails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selrolin.android.BookingDetailLooperService;
import com.selrolin.android.R;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.fragments.location.MapManipulationDelegate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import net.cysalix.android.common.controller.CTLocationManager;

public class CurrentBookingDetailsMap extends Fragment {

    /**
     * Bundle key that keeps the timer's maximum across recreation.
     */
    final private String MAX_WAIT_TIME_KEY = "MAX_WAIT_TIME";
    private View view;
    private GoogleMap map;
    private MapManipulationDelegate delegate;
    private TimerProgressBar timerProgressBar;
    private Marker taxiMarker;
    private Marker departureMarker;
    private TextView taxiArrivedLabel;
    /**
     * True until the camera has been fitted to both markers once; zoomIfFirst clears it.
     */
    private boolean firstUpdate = true;
    private TextView carTypeLabel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same reuse as the details fragment: detach the cached view from any old parent before
        // returning it.
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent != container) ((ViewGroup) parent).removeView(view);
            return view;
        }
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_bookin_details_map, container, false);

        carTypeLabel = view.findViewById(R.id.car_type);
        UiEngine.applyCustomFont(carTypeLabel, UiEngine.Fonts.HELVETICANEUELTPRO_CN);
        ProgressBar timerBar = view.findViewById(R.id.timer);
        TextView timerText = view.findViewById(R.id.timerText);
        timerProgressBar = new TimerProgressBar(timerBar, timerText);
        // Restores the saved maximum so the bar's scale survives recreation; without it the
        // maximum starts at 0 and is raised by the first update.
        if (savedInstanceState != null) {
            timerProgressBar.setMaxWaitTime(savedInstanceState.getInt(MAX_WAIT_TIME_KEY));
        }
        ImageButton zoomButton = view.findViewById(R.id.button_refresh);
        zoomButton.setOnClickListener(v -> zoomToContainBoth());
        taxiArrivedLabel = view.findViewById(R.id.taxi_arrived_warning);
        return view;
    }

    public static CurrentBookingDetailsMap newInstance() {
        return new CurrentBookingDetailsMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(BookingDetailLooperService.INTENT_FILTER);
        ContextCompat.registerReceiver(getActivity(), responseReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Broadcasts sent while paused were missed, so the service's current result is applied
        // right away when a service instance exists.
        if (BookingDetailLooperService.service != null) onBookingDetailsUpdated(BookingDetailLooperService.service.getCurrentResult());
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(responseReceiver);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the timer maximum so onCreateView can restore it.
        outState.putInt(MAX_WAIT_TIME_KEY, timerProgressBar.getMaxWaitTime());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Reuses a map fragment restored into the child manager, so recreation does not add a
        // second one.
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_view);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_view, mapFragment).commit();
        }
        // The map arrives asynchronously; map and delegate are set here, and the service's current
        // result is replayed because updates before this point drew no markers.
        mapFragment.getMapAsync(googleMap -> {
            map = googleMap;
            BookingDetailLooperService service = BookingDetailLooperService.service;
            delegate = new MapManipulationDelegate(map);
            BookingResult result = null;
            if (service != null) result = service.getCurrentResult();
            if (result != null) {
                onBookingDetailsUpdated(result);
            }
        });
    }

    private void moveTaxiMarker(LatLng latLng) {
        if (taxiMarker != null) taxiMarker.remove();
        if (map != null) {
            taxiMarker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.greencar)).position(latLng));
            zoomIfFirst();
        }
    }

    /**
     * Applies one update: car label, timer, taxi marker, arrived warning, then the departure
     * point; a null result is ignored.
     */
    public void onBookingDetailsUpdated(BookingResult result) {
        if (result != null) {
            carTypeLabel.setText(result.getCarDescriptor());
            timerProgressBar.updateWithTime(result.getWaitingTimeInMinutes());

            // Both coordinates must be non-zero, so a location with either coordinate exactly 0 is
            // treated as no position and leaves the taxi marker as it was.
            if (result.getDriverLocation().latitude != 0d && result.getDriverLocation().longitude != 0d) {
                moveTaxiMarker(result.getDriverLocation());
            }
            // The timer is refreshed above but then hidden on every update, whatever the status.
            timerProgressBar.setVisibility(View.GONE);

            // Only ARRIVED shows the warning; every other status hides it.
            if(BookingResult.BookingStatus.ARRIVED.equals(result.getBookingStatus())){
                taxiArrivedLabel.setVisibility(View.VISIBLE);
            }else{
                taxiArrivedLabel.setVisibility(View.GONE);
            }

            // Uses stored coordinates when both exist; otherwise geocodes the address off the main
            // thread.
            if (result.getDepLatitude() != null && result.getDepLongitude() != null) {
                handleNewDepartureLocation(new LatLng(result.getDepLatitude(), result.getDepLongitude()));
            } else {
                AddressGeoPointLoader addressGeoPointLoader = new AddressGeoPointLoader(false);
                addressGeoPointLoader.execute(result.getAddress());
            }
        }
    }

    public void onError(float statusCode, String errorMessage){
        Log.e("Map", "Error in request: " + statusCode + " " + errorMessage);
    }

    BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // An "error" extra marks a failed request and is only logged; otherwise the details,
            // possibly null, go to onBookingDetailsUpdated.
            if (bundle.getString("error") != null) {
                onError(bundle.getFloat("errorCode"), bundle.getString("error"));
            } else {
                BookingResult result = (BookingResult) bundle.getSerializable("BookingDetails");
                onBookingDetailsUpdated(result);
            }
        }
    };

    private class AddressGeoPointLoader extends AsyncTask<Address, Void, LatLng> {

        boolean showErrors = true;

        AddressGeoPointLoader(boolean showErrors) {
            this.showErrors = showErrors;
        }

        @Override
        protected LatLng doInBackground(Address... addresses) {
            // Geocodes only the first address, trimmed, on a background thread; a null result
            // leaves the departure marker unchanged.
            return CTLocationManager.getGeoPointFromLocation(addresses[0].getAddressForGeoCode().trim(), getActivity());
        }

        @Override
        protected void onPostExecute(LatLng latLng) {
            super.onPostExecute(latLng);
            if (latLng != null) {
                handleNewDepartureLocation(new LatLng(latLng.latitude, latLng.longitude));
            }
        }
    }

    private void handleNewDepartureLocation(LatLng departureLatLng) {
        if (departureMarker != null) departureMarker.remove();
        if (map != null) {
            departureMarker = map.addMarker(new MarkerOptions().position(departureLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.flag)));
            zoomIfFirst();
        }
    }

    private void zoomIfFirst() {
        // Example: departure arrives first and is centred on; when the taxi arrives, both are
        // fitted and firstUpdate turns false, after which updates no longer move the camera. A NaN
        // taxi longitude keeps the centring path.
        if (departureMarker != null && taxiMarker != null && !Double.valueOf(taxiMarker.getPosition().longitude).isNaN() && firstUpdate) {
            zoomToContainBoth();
            firstUpdate = false;
        } else if (firstUpdate && departureMarker != null) {
            // Safe to use delegate here: the departure marker is added only when map is set, and
            // delegate is assigned in the same callback.
            delegate.centerMapOnLocation(departureMarker.getPosition(), true);
        }
    }

    private void zoomToContainBoth() {
        if (taxiMarker != null && departureMarker != null) {
            delegate.zoomToCenterOnLatLngContainingLatLng(departureMarker.getPosition(), taxiMarker.getPosition());
        }
    }

    /**
     * Wraps the wait-time bar and its label; the bar fills as the remaining wait shrinks.
     */
    private class TimerProgressBar {
        private ProgressBar progressBar;
        private TextView progressText;
        private int maxWaitTime;

        public TimerProgressBar(ProgressBar progressBar, TextView textView) {
            this.progressBar = progressBar;
            progressBar.setIndeterminate(false);
            progressText = textView;
        }

        public Integer getMaxWaitTime() {
            return maxWaitTime;
        }

        /**
         * Keeps the bar's max and the field equal, so progress is measured on the same scale.
         */
        public void setMaxWaitTime(Integer maxWaitTime) {
            this.progressBar.setMax(maxWaitTime);
            this.maxWaitTime = maxWaitTime;
        }

        /**
         * Example: max 10, time 4 gives progress 6 and "4 min"; time 12 raises the max to 12,
         * giving progress 0, then 1; a negative time counts as 0, filling nothing.
         */
        public void updateWithTime(int time) {
            if (time < 0) time = 0;
            if (time > maxWaitTime) setMaxWaitTime(time);
            int progress = maxWaitTime - time;
            progress = (progress == 0) ? progress + 1 : progress; // keep the bar from showing empty
            progressBar.setProgress(progress);
            progressText.setText(String.format(Locale.FRANCE, "%d min", time));
        }

        public void setVisibility(int visibility) {
            progressBar.setVisibility(visibility);
            progressText.setVisibility(visibility);
        }

    }

}
