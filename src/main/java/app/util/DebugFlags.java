package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Whether the app runs as a debug build.
 */
public abstract class DebugFlags {
    /** True when the app is built debuggable. */
    public static boolean isDebugMode(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
