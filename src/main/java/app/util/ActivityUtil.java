/*
 * Helpers that read an activity's window state: a layout mode from multi-window status, and a
 * hand-off to MainApplication to show its dialog.
 */
package app.util;

import android.app.Activity;

import jp.telbevo.reader.main.MainApplication;
import jp.telbevo.reader.shelf.ShelfUtil;

public abstract class ActivityUtil {
    /**
     * Returns 2 while ShelfUtil reports multi-window, otherwise 1.
     */
    public static int getLayoutMode(Activity activity) {
        if (ShelfUtil.isInMultiWindow(activity)) {
            return 2;
        }
        return 1;
    }

    public static void registerActivity(Activity activity, boolean isInterrupt) {
        if (activity.getApplication() instanceof MainApplication) {
            ((MainApplication) activity.getApplication()).showDialogForActivity(activity);
        }
    }
}
