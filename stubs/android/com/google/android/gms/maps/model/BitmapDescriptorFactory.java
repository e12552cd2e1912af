// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps Android SDK).
// Makes marker images; needs no context, so it can run while a class loads.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // The real factory throws until Maps is initialized.
        return new BitmapDescriptor(resourceId);
    }
}
