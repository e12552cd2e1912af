package com.selrolin.android.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.selrolin.android.BuildConfig;

/**
 * The application (the manifest's android:name). Its context is kept for the classes that have
 * none (Utilities, UiEngine.Fonts, CTLocationManager, the managers); it is set in onCreate, before
 * any activity or receiver runs, so the saved user can be restored from the preferences.
 */
public class AlphaTaxiApplication extends Application {

    /**
     * Static so code without a Context can reach it. It is null until onCreate runs.
     */
    private static Context context;

    /**
     * Activities between onResume and onPause; zero means the app is in the background.
     */
    private static int resumedActivities = 0;

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // A new application has no activity in front yet (a host may create several in one JVM).
        resumedActivities = 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Lifecycle callbacks run on the main thread, so the count only changes there.
                // Each resume is matched by a pause, so the count is back at zero once every
                // activity has paused.
                resumedActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static boolean hasActivityInFront() {
        return resumedActivities > 0;
    }

    /**
     * The screen-view tracker, created on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        // The check sits inside the synchronized method, so parallel first calls share one
        // tracker. The tracker is created with the application id.
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(this).newTracker(BuildConfig.APPLICATION_ID);
        return tracker;
    }
}
