// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android SDK).
// Which built-in controls the map shows; the stand-in map draws none, it keeps the choices.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;
    private boolean compassEnabled = true;
    private boolean zoomControlsEnabled = false;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
