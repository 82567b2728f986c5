// Stand-in for the Crashlytics crash-reporting SDK, which no registry serves: logs to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Each method here only writes to logcat, whereas the real SDK also records and uploads crash
 * reports.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context cxt) {
        Log.i(TAG, "start");
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void log(int priority, String tag, String msg) {
        Log.i(TAG, priority + " " + tag + ": " + msg);
    }

    public static void logException(Throwable ex) {
        Log.w(TAG, "exception", ex);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setBool(String key, boolean value) {
        Log.d(TAG, key + " = " + value);
    }
}
