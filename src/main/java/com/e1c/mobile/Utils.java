/*
 * Writes messages to the Android log under one tag at info, debug and verbose levels, and reads
 * the app's label.
 */
package com.e1c.mobile;

import android.content.Context;
import android.util.Log;

/**
 * Logging and the engine's strings.
 */
public class Utils {

    private static final String TAG = "Mobile";

    /**
     * The parts are joined with single spaces, so log("a", "b") logs "a b".
     */
    public static void log(String... parts) {
        Log.i(TAG, String.join(" ", parts));
    }

    public static void consoleLog(String... parts) {
        Log.d(TAG, String.join(" ", parts));
    }

    public static void logMessage(String message) {
        Log.i(TAG, message);
    }

    public static void traceDebug(String message) {
        Log.v(TAG, message);
    }

    /** The engine's localized string with this id. */
    public static native String NativeLoadString(String id);

    public static String getAppName(Context context) {
        // loadLabel returns a CharSequence, hence the toString.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
