/*
 * Creates AlertDialog builders and logs the platform SDK level on each call; one applies a fixed
 * theme resource, the other takes the theme from the caller.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import app.util.LogUtil2;

public abstract class DialogFactory {
    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        LogUtil2.logTagged("DialogFactory", "getAlertDialogBuilder enter sdk_int = " + Build.VERSION.SDK_INT);
        // Each builder made by the dialog classes shown here comes through this method and this
        // fixed theme.
        return new AlertDialog.Builder(context, 2131952080);
    }

    public static AlertDialog.Builder createAlertDialogBuilderWithTheme(Context context, int themeResId) {
        LogUtil2.logTagged("DialogFactory", "getAlertDialogBuilder enter sdk_int = " + Build.VERSION.SDK_INT);
        return new AlertDialog.Builder(context, themeResId);
    }
}
