/*
 * Sends debug output to android.util.Log only while LogUtil2.debugEnabled is set, and the flag is
 * checked on each call. The one-argument methods c, print and debug all go through log under the
 * fixed tag, while the tagged forms choose the level themselves.
 */
package app.util;

import android.util.Log;

/**
 * Debug messages of the environment, renderer and service classes; written only in debug mode
 * (LogUtil2.debugEnabled).
 */
public abstract class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String msg) {
        if (LogUtil2.debugEnabled) {
            // String.valueOf makes a null message print as "null".
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void c(String msg) {
        log(msg);
    }

    public static void print(String msg) {
        log(msg);
    }

    public static void debug(String msg) {
        log(msg);
    }

    public static void debug(String tag, String msg) {
        if (LogUtil2.debugEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (LogUtil2.debugEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void trace(String tag, String msg) {
        if (LogUtil2.debugEnabled) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    /**
     * warn keeps the fixed tag, like log, but writes at warning level.
     */
    public static void warn(String msg) {
        if (LogUtil2.debugEnabled) {
            Log.w(TAG, String.valueOf(msg));
        }
    }
}
