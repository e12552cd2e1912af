// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android SDK).
// The map behind a SupportMapFragment: it keeps its camera, markers, padding, my-location flag,
// UI settings and camera-change listener. Moving the camera sets the new camera at once and then,
// on the main thread, calls the camera-change listener with it (moves made before that call are
// reported together, with the camera where it ended).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private OnCameraChangeListener cameraChangeListener;
    private boolean cameraChangePending;
    private boolean myLocationEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The real map throws SecurityException here without the location permission; this only
        // keeps the flag.
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        // The move is immediate; the real map animates it over time.
        CameraPosition next = update.applyTo(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (!cameraChangePending) {
            cameraChangePending = true;
            mainHandler.post(() -> {
                cameraChangePending = false;
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    // Size of the part of the view left free by the map padding, in pixels. Before the view is
    // laid out, the screen size stands in for it.
    int viewWidth() {
        View view = fragment.getView();
        // Before layout this falls back to the screen size, where the real map's newLatLngBounds
        // throws IllegalStateException.
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
        return width - paddingLeft - paddingRight;
    }

    int viewHeight() {
        View view = fragment.getView();
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
        return height - paddingTop - paddingBottom;
    }

    float density() {
        return metrics().density;
    }

    private DisplayMetrics metrics() {
        View view = fragment.getView();
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
    }
}
