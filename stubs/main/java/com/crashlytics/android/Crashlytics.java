package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-reporting service (not served by any registry here). What
 * the app would send to the service goes to the device log under the tag "Crashlytics".
 */
public class Crashlytics extends Kit {

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user " + identifier);
    }
}
