package com.garrovik.garrovik.application;

import android.app.Application;
import android.content.Context;

import com.garrovik.garrovik.helper.GAT;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application object. It hands the application context to code that has none of its own,
 * sets up the event tracker and remembers whether a screen of the app is in the foreground.
 */
public class GarrovikApplication extends Application {

    private static Context appContext;
    private static volatile boolean applicationVisible = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        GAT.Initialize(FirebaseAnalytics.getInstance(this));
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * No time server is asked; the device clock is the current time the app has. MonotonicSyncTime
     * rejects values that would move its time backwards.
     */
    public static long getCurrentNtpTimeMs() {
        return System.currentTimeMillis();
    }

    /**
     * Set on resume and cleared on pause of the app's screens.
     */
    public static void SetApplicationVisibilityState(boolean visible) {
        applicationVisible = visible;
    }
}
