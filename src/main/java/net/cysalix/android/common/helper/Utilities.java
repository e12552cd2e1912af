package net.cysalix.android.common.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.widget.Toast;

import com.selrolin.android.view.AlphaTaxiApplication;

import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers plus a singleton holding the preferences. The context is always the one of the
 * application (AlphaTaxiApplication), so the application must be created before any use.
 */
public class Utilities {

    private static Utilities _instance;

    private SharedPreferenceData shared;

    public static Utilities instance() {
        if (_instance == null)
            _instance = new Utilities();
        return _instance;
    }

    /**
     * Preferences on the application context, built on first use; null while there is no
     * application context.
     */
    public SharedPreferenceData getShared() {
        // Retried on every call until the context exists, so an early null does not stick.
        if (shared == null && AlphaTaxiApplication.getContext() != null)
            shared = new SharedPreferenceData(AlphaTaxiApplication.getContext());
        return shared;
    }

    /**
     * True for null, blank text and the text "null" (what optString and the preferences give for
     * a missing value).
     */
    public static boolean isNullString(String s) {
        // Trims before both checks: "  NULL " counts as null, "nul" does not.
        return s == null || s.trim().length() == 0 || s.trim().equalsIgnoreCase("null");
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) AlphaTaxiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        // Reports only a connected active network. It says nothing of whether the server answers.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Upper-cases the first character only: "mardi 12.12.2026" gives "Mardi 12.12.2026". Null gives
     * an empty string.
     */
    public static String getFirstLetterCapitalized(String s) {
        if (s == null || s.length() == 0)
            return "";
        // toUpperCase uses the default locale, so a Turkish default turns "i" into a dotted
        // capital I.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public static boolean isToday(Date date) {
        if (date == null)
            return false;
        // Both calendars use the default time zone. A time near midnight can be today here and not
        // in another zone.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar now = Calendar.getInstance();
        // Year and day of year must both match, so the same day of the previous year is not today.
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Screen height in pixels.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * True when no activity of the app is resumed any more.
     */
    public static boolean isApplicationSentToBackground(Context context) {
        // Also true while switching screens, in the moment after one activity pauses and before
        // the next resumes.
        return !AlphaTaxiApplication.hasActivityInFront();
    }

    public static void exit() {
        // Ends the process at once. No onStop or onDestroy runs, and unsaved state is lost.
        Process.killProcess(Process.myPid());
    }

    public static void showToastMsg(String msg, int duration) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(AlphaTaxiApplication.getContext(), msg, duration).show();
    }
}
