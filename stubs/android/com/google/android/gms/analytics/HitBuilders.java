// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics for Android).
// Builds the parameters of a hit, keyed as in the Measurement Protocol ("&t" is the hit type).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
