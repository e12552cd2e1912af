package net.cysalix.android.common.controller.backend;

public class RequestHandler {

    /**
     * ServerConnection reports a connect timeout as 408; -1 (no connection) is not a timeout.
     */
    public static boolean isRequestTimedOut(int statusCode) {
        // Only 408 counts. A 504 or any other error code returns false.
        return statusCode == 408;
    }
}
