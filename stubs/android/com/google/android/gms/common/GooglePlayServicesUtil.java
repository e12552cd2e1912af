// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services).
// The stand-in device has Play services: these stand-ins are them, so the check reports SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** True for the codes the user can fix: services missing (1), too old (2), disabled (3), invalid (9). */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }
}
