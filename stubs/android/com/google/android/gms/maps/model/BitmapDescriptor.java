// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android SDK).
// A marker image, here the drawable resource it is made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
