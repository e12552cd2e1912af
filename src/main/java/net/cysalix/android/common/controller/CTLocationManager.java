/*
 * Keeps one shared location tracker for the app. getInstance creates it lazily, and each call
 * retries startListeningToLocation, which seeds location with the newest last-known fix across
 * providers and registers this object for updates on the main looper. Each update replaces the
 * stored location and is handed to a snapshot of the observer list, so observers may add or remove
 * themselves while being notified. The two static geocoding helpers do not touch that state and
 * block on the platform Geocoder, so callers should run them off the main thread.
 */
package net.cysalix.android.common.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.selrolin.android.view.AlphaTaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.cysalix.android.common.helper.Logger;

/**
 * Keeps the device's last location and tells the observers of each new one (on the main thread).
 * Updates start once the location permission is granted: on the first getInstance after that, or
 * through startListeningToLocation.
 */
public class CTLocationManager implements LocationListener {

    public interface CTLocationObserver {
        void onLocationReceived(Location location);
    }

    private static final String TAG = "CTLocationManager";
    private static final long MIN_UPDATE_TIME = 5000;
    private static final float MIN_UPDATE_DISTANCE = 10;

    private static CTLocationManager _instance;

    /**
     * Observers are held strongly until removeLocationObserver is called; addLocationObserver
     * skips one already present by equals.
     */
    private final ArrayList<CTLocationObserver> observers = new ArrayList<>();
    /**
     * Null until a last-known fix or an update arrives; hasLocation reports exactly this.
     */
    private Location location;
    /**
     * Set only after every provider is registered, so a call made without permission leaves it
     * false and a later getInstance tries again.
     */
    private boolean isListening = false;

    public static synchronized CTLocationManager getInstance() {
        if (_instance == null)
            _instance = new CTLocationManager();
        // Runs on every access, not just on creation, so a permission granted after first use
        // still starts updates; when already listening it returns at once.
        _instance.startListeningToLocation();
        return _instance;
    }

    public void addLocationObserver(CTLocationObserver observer) {
        if (!observers.contains(observer))
            observers.add(observer);
    }

    public void removeLocationObserver(CTLocationObserver observer) {
        observers.remove(observer);
    }

    public boolean hasLocation() {
        return location != null;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Asks every location provider for updates; does nothing while the permission is missing or
     * once listening.
     */
    public synchronized void startListeningToLocation() {
        Context context = AlphaTaxiApplication.getContext();
        if (isListening || context == null
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getAllProviders()) {
            Location last = locationManager.getLastKnownLocation(provider);
            // Keeps the most recent fix by timestamp whatever the provider order: with a GPS fix
            // at time 1000 and a network fix at time 2000, the network one wins.
            if (last != null && (location == null || last.getTime() > location.getTime()))
                location = last;
            // At most one update every 5 s and only after 10 m of movement, per provider; the main
            // looper makes onLocationChanged run on the UI thread.
            locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this, Looper.getMainLooper());
        }
        isListening = true;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // Iterates a copy so an observer that removes itself inside onLocationReceived does not
        // break the loop.
        for (CTLocationObserver observer : new ArrayList<>(observers))
            observer.onLocationReceived(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Blocking forward geocoding; null when nothing is found or on a network error.
     */
    public static LatLng getGeoPointFromLocation(String address, Context context) {
        try {
            // Only one match is requested, and only the first result's coordinates are used.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocationName(address, 1);
            if (addresses != null && addresses.size() > 0)
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (IOException e) {
            Logger.instance().e(TAG, e, true);
        }
        return null;
    }

    /**
     * Blocking reverse geocoding; the nearest address, or null when nothing is found or on a
     * network error.
     */
    public static Address getLocationFromGeoPoint(LatLng latLng, Context context) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && addresses.size() > 0)
                return addresses.get(0);
        } catch (IOException e) {
            Logger.instance().e(TAG, e, true);
        }
        return null;
    }
}
