/*
 * Shows at construction a custom-view dialog with an id title and positive, optional neutral and
 * negative buttons, then exposes cancel and isShowing on it. The back key can cancel it but an
 * outside touch cannot, and the soft input mode is applied unless the caller passes false.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import app.util.LogUtil2;

public class EditCheckDialog {
    private AlertDialog dialog = null;

    public EditCheckDialog(final Context context, View view, int titleId, int positiveId, int neutralId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnClickListener onClickListener3) {
        this(context, view, titleId, positiveId, neutralId, negativeId, onClickListener, onClickListener2, onClickListener3, true);
    }

    public EditCheckDialog(Context context, View view, int titleId, int positiveId, int neutralId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnClickListener onClickListener3, boolean showKeyboard) {
        LogUtil2.logTagged("EditCheckDialog", "## show editcheck dialog");
        AlertDialog.Builder createAlertDialogBuilder = DialogFactory.createAlertDialogBuilder(context);
        createAlertDialogBuilder.setTitle(titleId);
        createAlertDialogBuilder.setView(view);
        createAlertDialogBuilder.setPositiveButton(positiveId, onClickListener);
        // The neutral button is added only when its listener is non-null; neutralId is ignored
        // otherwise.
        if (onClickListener2 != null) {
            createAlertDialogBuilder.setNeutralButton(neutralId, onClickListener2);
        }
        createAlertDialogBuilder.setNegativeButton(negativeId, onClickListener3);
        createAlertDialogBuilder.setCancelable(true);
        this.dialog = createAlertDialogBuilder.create();
        this.dialog.setCanceledOnTouchOutside(false);
        // Set on the window before show so it applies on first display.
        if (showKeyboard) {
            this.dialog.getWindow().setSoftInputMode(5);
        }
        this.dialog.show();
    }

    public void cancel() {
        this.dialog.cancel();
    }

    public boolean isShowing() {
        return this.dialog.isShowing();
    }
}
