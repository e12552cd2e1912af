// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android SDK).
// A marker on a map: its position and image can change; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private LatLng position;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker, which passes the list of markers the map keeps. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.position = options.position;
        this.icon = options.icon;
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
