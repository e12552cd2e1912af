// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android SDK).
// A camera move, made by CameraUpdateFactory: it gives the new camera from the map's current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition applyTo(GoogleMap map);
}
