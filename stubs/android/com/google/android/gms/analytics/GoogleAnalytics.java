// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics for Android).
// Hands out trackers; they keep their hits on the device.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        // The tracking ID is ignored.
        return new Tracker();
    }
}
