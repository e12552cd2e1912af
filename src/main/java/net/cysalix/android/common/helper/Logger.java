/*
 * Process-wide logging helper reached through a lazily created singleton. e writes to the error
 * log, and logFullMessage splits long messages across several verbose entries.
 */
package net.cysalix.android.common.helper;

import android.util.Log;

public class Logger {

    private static Logger _instance;

    public static Logger instance() {
        if (_instance == null)
            _instance = new Logger();
        return _instance;
    }

    public void v(String tag, Object message, boolean showDebugLog) {
    }

    public void e(String tag, Object message, boolean showDebugLog) {
        // Concatenating with "" logs a null message as the text "null".
        Log.e(tag, message + "");
    }
    public void logFullMessage(String tag, Object message, boolean showDebugLog) {
        // Logcat truncates long entries, so log the message in 4000-character chunks
        if (!Utilities.isNullString(message.toString()) && message.toString().length() > 4000) {
            // Example: 9000 characters gives chunkCount 2, so the loop logs 0 to 4000, then 4000
            // to 8000. On the last pass max is 12000, which passes the length, so the tail from
            // 8000 is logged.
            int chunkCount = message.toString().length() / 4000;     // integer division
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                if (max >= message.toString().length()) {
                    Log.v(tag, message.toString().substring(4000 * i));
                } else {
                    Log.v(tag, message.toString().substring(4000 * i, max));
                }
            }
        } else {
            Log.v(tag, message + "");
        }
    }
}
