/*
 * Returns the device's Settings.Secure ANDROID_ID, or an empty string when no context is given.
 */
package app.util;

import android.content.Context;
import android.provider.Settings;

public abstract class DeviceIds {
    public static String getAndroidId(Context context) {
        return context != null
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                : "";
    }
}
