/*
 * Builds a single-button AlertDialog with an id title and a message, always swallowing the search
 * key, and shows it at once unless showNow is false, in which case show() displays it later. The
 * overloads fill in cancelable and showNow, and the Boolean constructor does the building. cancel,
 * dismiss and isShowing act on the one stored dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import app.util.LogUtil2;

public class ErrorDialog {
    private AlertDialog dialog = null;

    public ErrorDialog(Context context, int titleId, int messageId, int positiveId, DialogInterface.OnClickListener onClickListener) {
        // Resolves messageId and makes the dialog non-cancelable, unlike the String-message
        // overloads, which pass cancelable true.
        this(context, titleId, context.getString(messageId), positiveId, onClickListener, null, Boolean.FALSE, Boolean.TRUE);
    }

    public ErrorDialog(Context context, int titleId, String message, int positiveId, DialogInterface.OnClickListener onClickListener) {
        this(context, titleId, message, positiveId, onClickListener, null, Boolean.TRUE, Boolean.TRUE);
    }

    public ErrorDialog(Context context, int titleId, String message, int positiveId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        this(context, titleId, message, positiveId, onClickListener, onCancelListener, Boolean.TRUE, Boolean.TRUE);
    }

    public ErrorDialog(Context context, int titleId, int messageId, int positiveId, DialogInterface.OnClickListener onClickListener, boolean cancelable, boolean showNow) {
        // Boxes the primitive flags for the main constructor.
        this(context, titleId, context.getString(messageId), positiveId, onClickListener, null, Boolean.valueOf(cancelable), Boolean.valueOf(showNow));
    }

    /**
     * cancelable and showNow are unboxed below, so a null Boolean throws.
     */
    public ErrorDialog(Context context, int titleId, String message, int positiveId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener, Boolean cancelable, Boolean showNow) {
        LogUtil2.logTagged("ErrorDialog", "## show error dialog with string [" + message + "]");
        AlertDialog.Builder createAlertDialogBuilder = DialogFactory.createAlertDialogBuilder(context);
        createAlertDialogBuilder.setTitle(titleId);
        createAlertDialogBuilder.setMessage(message);
        if (onCancelListener != null) {
            createAlertDialogBuilder.setOnCancelListener(onCancelListener);
        }
        createAlertDialogBuilder.setPositiveButton(positiveId, onClickListener);
        createAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override // android.content.DialogInterface.OnKeyListener
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // consume the search key
                return 84 == keyCode;
            }
        });
        // Only false is applied; true leaves the builder's default, which is cancelable.
        if (!cancelable.booleanValue()) {
            createAlertDialogBuilder.setCancelable(false);
        }
        this.dialog = createAlertDialogBuilder.create();
        if (showNow.booleanValue()) {
            this.dialog.show();
        }
    }

    public void cancel() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }

    /**
     * Dismisses only a showing dialog, so a second call does nothing; start and end are logged
     * when debug logging is on.
     */
    public void dismiss() {
        if (LogUtil2.debugEnabled) {
            LogUtil2.logTagged("ErrorDialog", "dismiss() start");
        }
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            if (isShowing()) {
                this.dialog.dismiss();
            }
        }
        if (LogUtil2.debugEnabled) {
            LogUtil2.logTagged("ErrorDialog", "dismiss() end");
        }
    }

    public boolean isShowing() {
        return this.dialog.isShowing();
    }

    public void show() {
        this.dialog.show();
    }
}
