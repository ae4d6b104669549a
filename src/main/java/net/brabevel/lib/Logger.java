/*
 * Writes debug messages to logcat under one fixed tag.
 */
package net.brabevel.lib;

import android.util.Log;

public class Logger {
    private static final String TAG = "Callmanager";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
