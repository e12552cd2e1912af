// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps Android SDK).
// What GoogleMap.addMarker builds a marker from: its position and its image.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        // The real one rejects a null position.
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
