/*
 * Reads the default display's rotation for a context by calling Display.getRotation through
 * reflection.
 */
package app.util;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public abstract class DisplayUtil {
    public static int getDisplayRotation(Context context) {
        Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        try {
            int rotation = ((Integer) Display.class.getDeclaredMethod("getRotation", new Class[0]).invoke(display, new Object[0])).intValue();
            return rotation;
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("notMethod_getRotation:");
            stringBuilder.append(e);
            LogUtil2.logForced(stringBuilder.toString());
            // -1 marks a failed lookup; rotation values from getRotation are never negative.
            return -1;
        }
    }
}
