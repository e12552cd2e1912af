// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services).
// The outcome of a Play services check or connection, with its status code.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    /**
     * No getErrorCode, unlike the real class.
     */
    private final int statusCode;
    private final String errorMessage;

    public ConnectionResult(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
