// Stand-in for com.google.android.libraries.places.api.model.Place (Google Places SDK for Android):
// a place with the fields that were asked for (null for the others).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    public enum Field {
        /**
         * Only LAT_LNG exists here; the SDK's Place.Field has many more, such as NAME and ADDRESS.
         */
        LAT_LNG
    }

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
