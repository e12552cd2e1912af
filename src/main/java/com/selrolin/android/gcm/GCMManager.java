/*
 * Gets a Firebase Instance ID token when Google Play services are available and hands it to
 * PushNotificationManager for delivery to the server, unless that manager reports it was already
 * sent. One shared instance from getInstance holds the last token in regid, which doRegister and
 * the background task write and getRegid reads. Private helpers save the token with the app's
 * version code in private SharedPreferences and read it back, returning an empty string when the
 * stored version differs.
 */
package com.selrolin.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.selrolin.android.controller.managers.PushNotificationManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import net.cysalix.android.common.helper.Logger;

public class GCMManager {
    private static final String TAG = "GCM-Manager";

    /**
     * Keys shared by storeRegistrationId, which writes them, and getRegistrationId, which reads
     * them back; changing one side alone loses the stored token.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final String SENDER_ID = "YOUR_SENDER_ID";

    // Singleton instance
    private static GCMManager _instance = null;

    private String regid;

    /**
     * Creates the instance lazily on first call; later calls return the same object, so every
     * caller sees the same regid.
     */
    public static GCMManager getInstance() {
        if (_instance == null)
            _instance = new GCMManager();
        return _instance;
    }

    /**
     * Returns true only for SUCCESS; every other code returns false, but only codes the user
     * cannot resolve are logged as an unsupported device.
     */
    public boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.instance().v(TAG, "This device is not supported.", false);
            }
            return false;
        }
        return true;
    }

    /**
     * Fetches the token on the calling thread and stores it in regid before deciding whether to
     * send, so getRegid reflects it even when the send is skipped.
     */
    public void doRegister(final Activity activity, boolean canRegisterOnNetworkConnected) {
        Log.i(TAG, "Do Register");
        if (checkPlayServices(activity)) {
            regid = FirebaseInstanceId.getInstance().getToken();
            if(!PushNotificationManager.getInstance().isNotificationSentToServer()){
                sendRegistrationIdToBackend(regid);
            }
        } else {
            Log.e(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Example: token saved at version 12 while the app now runs 13 gives 12 != 13, so "" comes
     * back, just as when no token was ever saved.
     */
    private String getRegistrationId(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Logger.instance().v(TAG, "Registration not found.", false);
            return "";
        }
        // A registration ID stored by another app version is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // The Integer.MIN_VALUE default above means a missing version entry never equals a real
        // version code, which Android requires to be positive.
        if (registeredVersion != currentVersion) {
            Logger.instance().v(TAG, "App version changed.", false);
            return "";
        }
        return registrationId;
    }

    /**
     * Store and read both use this file name taken from the class name, so renaming the class
     * points them at a different, empty file.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCMManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * The package queried is the running app itself, so the checked exception is rethrown
     * unchecked rather than declared.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Each call builds a new task, because an AsyncTask instance can be executed only once.
     */
    private void registerInBackground(Context context) {
        (new GCMRegisterTask(context)).execute();
    }

    private void sendRegistrationIdToBackend(String regid) {
        Logger.instance().v(TAG, "Sending GCM-ID to server", false);
        PushNotificationManager.getInstance().sendNotificationToServer(regid);
    }

    /**
     * commit() writes synchronously and blocks until saved; called from doInBackground, so the
     * disk write stays off the main thread.
     */
    private void storeRegistrationId(Context context, String regid) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Logger.instance().v(TAG, "Saving regId on app version " + appVersion, false);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Inner class so it can write the outer regid; doInBackground runs on a worker thread and
     * onPostExecute on the main thread with the returned message.
     */
    private class GCMRegisterTask extends AsyncTask<Void, Void, String> {
        Context context;

        public GCMRegisterTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            String msg;
            try {
                regid = FirebaseInstanceId.getInstance().getToken();
                msg = "Device registered";
                // Persist the regID.
                storeRegistrationId(context, regid);
                sendRegistrationIdToBackend(regid);
            } catch (Exception ex) {
                // Any failure while fetching, storing or sending ends here as a message; regid may
                // already hold the new token if the failure came later.
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            Logger.instance().v(TAG, "After-Register: " + msg, false);
        }
    }

    /**
     * Null until doRegister or the background task has run.
     */
    public String getRegid() {
        return this.regid;
    }
}
