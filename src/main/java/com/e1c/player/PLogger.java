package com.e1c.player;

import android.util.Log;

/**
 * Trace output of the Java side of the engine: one line per call.
 */
public class PLogger
{
    private static final String TAG = "PLogger";

    public static void write(String i_message)
    {
        Log.d(TAG, String.valueOf(i_message));
    }
}
