// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android).
// Records the hits it is sent, each with the screen name set at the time ("&cd"), and logs them;
// nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private String screenName;

    Tracker() {
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        sentHits.add(hit);
        Log.i(TAG, "hit " + hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sentHits));
    }
}
