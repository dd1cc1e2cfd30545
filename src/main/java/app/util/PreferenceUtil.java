package app.util;

import android.content.Context;

/**
 * Helpers for the app's SharedPreferences files.
 */
public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    /** Removes every value of the named preferences file. */
    public static void clearPreference(Context context, String name) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
