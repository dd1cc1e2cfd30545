/*
 * Adds android.util.Log style calls to LogUtil2 and reuses its debugEnabled switch, so every call
 * except e stays silent outside debug mode. Messages pass through format before they are written,
 * and markCallStack and mark read the current thread's stack to report where they were called
 * from.
 */
package app.util;

import android.util.Log;

/**
 * LogUtil2 with the android.util.Log style wrappers: v/d/i/w/e take a tag, a format and its
 * arguments, and write only in debug mode, but e, which always writes.
 */
public abstract class LogUtil extends LogUtil2 {
    private static String format(String fmt, Object... args) {
        if (fmt == null) {
            return "null";
        }
        // Without arguments fmt is written as it stands, so a lone "%" never reaches
        // String.format; with arguments, format("%d items", 3) gives "3 items".
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }

    public static void v(String tag, String fmt, Object... args) {
        if (debugEnabled) {
            Log.v(tag, format(fmt, args));
        }
    }

    public static void d(String tag, String fmt, Object... args) {
        if (debugEnabled) {
            Log.d(tag, format(fmt, args));
        }
    }

    public static void i(String tag, String fmt, Object... args) {
        if (debugEnabled) {
            Log.i(tag, format(fmt, args));
        }
    }

    public static void w(String tag, String fmt, Object... args) {
        if (debugEnabled) {
            Log.w(tag, format(fmt, args));
        }
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    /**
     * By Java's overload rules a Throwable given right after fmt binds to this method, so it is
     * logged as a stack trace rather than used as a format argument.
     */
    public static void e(String tag, String fmt, Throwable tr, Object... args) {
        Log.e(tag, format(fmt, args), tr);
    }

    public static void td(String tag, String msg) {
        logTd(tag, msg);
    }

    public static void debugWithTag(String tag, String msg) {
        logTagged(tag, msg);
    }

    public static void dumpStackTrace(String tag, Throwable tr) {
        if (debugEnabled) {
            Log.d(tag, Log.getStackTraceString(tr));
        }
    }

    /** Writes the depth frames that led to the caller. */
    public static void markCallStack(String tag, int depth) {
        if (debugEnabled) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder();
            // Starts at index 3 and stops after depth frames or at the end of the array; depth 2
            // writes frames 3 and 4 joined by " <- ", and depth 0 writes an empty line.
            for (int i = 3; i < trace.length && i < 3 + depth; i++) {
                sb.append(i == 3 ? "" : " <- ").append(trace[i]);
            }
            Log.d(tag, sb.toString());
        }
    }

    /** Writes where the caller is. */
    public static void mark() {
        if (debugEnabled) {
            Log.d(debugTag, String.valueOf(Thread.currentThread().getStackTrace()[3]));
        }
    }
}
