// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no Maven registry
// serves: only the members the app calls. No crash reports leave the device: log lines, keys and
// exceptions are written to the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "non-fatal exception", e);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void setDouble(String key, double value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void setFloat(String key, float value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void setLong(String key, long value) {
        Log.i(TAG, key + "=" + value);
    }
}
