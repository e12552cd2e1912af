// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services).
// Only its connection-failure listener type is used; no client is ever built.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }
}
