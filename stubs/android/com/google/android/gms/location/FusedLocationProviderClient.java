// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services location).
// Answers from android.location.LocationManager: the last location is the newest last-known fix of
// the enabled providers, or null when none has one. Needs the location permission, as the real one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        // Runs at once on the calling thread, unlike the real client; listeners still come via the
        // main thread.
        return Tasks.call(Runnable::run, () -> {
            Location newest = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        });
    }
}
