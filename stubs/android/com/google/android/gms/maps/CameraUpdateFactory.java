// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android SDK).
// Camera moves: to a given position, one zoom level in or out, or to the zoom and centre that
// show a box on the map's view (web Mercator, 256 dp wide world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition applyTo(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition applyTo(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(current.target, current.zoom + amount, current.tilt, current.bearing);
            }
        };
    }

    /** padding: pixels left free on each side of the box. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition applyTo(GoogleMap map) {
                double northY = mercatorY(bounds.northeast.latitude);
                double southY = mercatorY(bounds.southwest.latitude);
                double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
                double latSpan = (northY - southY) / (2 * Math.PI);

                float worldAtZoomZero = 256 * map.density();
                // The Maps SDK throws IllegalStateException when the map has no size yet; this
                // stub sizes from GoogleMap.viewWidth and viewHeight, which fall back to the
                // screen size before layout.
                double width = map.viewWidth() - 2.0 * padding;
                double height = map.viewHeight() - 2.0 * padding;
                double zoom = Math.min(log2(width / (worldAtZoomZero * lngSpan)),
                        log2(height / (worldAtZoomZero * latSpan)));

                LatLng centre = new LatLng(Math.toDegrees(Math.atan(Math.sinh((northY + southY) / 2))),
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                return new CameraPosition(centre, (float) zoom, 0, 0);
            }
        };
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
