/*
 * Wraps an AlertDialog around a caller-supplied EditText and shows it at once, with an id title,
 * an optional message and two or three buttons. No constructor lets an outside touch cancel it;
 * cancelability and the soft input mode come from flags in the fuller overloads.
 * setPositiveEnabled lets the caller toggle the positive button after showing.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import app.util.LogUtil2;

public class EditDialog {
    private AlertDialog dialog = null;

    /**
     * A negative button is added when either its listener or its id is set; with id 0 and a null
     * listener the dialog has only a positive button.
     */
    public EditDialog(Context context, EditText editText, int titleId, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, boolean cancelable, boolean showKeyboard) {
        LogUtil2.logTagged("EditDialog", "## show edit dialog");
        AlertDialog.Builder createAlertDialogBuilder = DialogFactory.createAlertDialogBuilder(context);
        createAlertDialogBuilder.setTitle(titleId);
        // The EditText becomes the whole view, so it must not already belong to another parent.
        createAlertDialogBuilder.setView(editText);
        createAlertDialogBuilder.setPositiveButton(positiveId, onClickListener);
        if (onClickListener2 != null || negativeId != 0) {
            createAlertDialogBuilder.setNegativeButton(negativeId, onClickListener2);
        }
        createAlertDialogBuilder.setCancelable(cancelable);
        this.dialog = createAlertDialogBuilder.create();
        this.dialog.setCanceledOnTouchOutside(false);
        if (showKeyboard) {
            this.dialog.getWindow().setSoftInputMode(5);
        }
        this.dialog.show();
    }

    /**
     * Full form: the neutral button is added only with a listener, the negative button always, and
     * a null cancel listener is skipped.
     */
    public EditDialog(Context context, EditText editText, int titleId, String message, int positiveId, int neutralId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnClickListener onClickListener3, DialogInterface.OnCancelListener onCancelListener, boolean cancelable, boolean showKeyboard) {
        AlertDialog.Builder createAlertDialogBuilder = DialogFactory.createAlertDialogBuilder(context);
        createAlertDialogBuilder.setTitle(titleId);
        createAlertDialogBuilder.setMessage(message);
        createAlertDialogBuilder.setView(editText);
        createAlertDialogBuilder.setPositiveButton(positiveId, onClickListener);
        if (onClickListener2 != null) {
            createAlertDialogBuilder.setNeutralButton(neutralId, onClickListener2);
        }
        createAlertDialogBuilder.setNegativeButton(negativeId, onClickListener3);
        createAlertDialogBuilder.setCancelable(cancelable);
        if (onCancelListener != null) {
            createAlertDialogBuilder.setOnCancelListener(onCancelListener);
        }
        this.dialog = createAlertDialogBuilder.create();
        this.dialog.setCanceledOnTouchOutside(false);
        if (showKeyboard) {
            this.dialog.getWindow().setSoftInputMode(5);
        }
        this.dialog.show();
    }

    /**
     * Keeps the builder's default cancelability, skips the soft input mode, and sets the cancel
     * listener even when it is null.
     */
    public EditDialog(Context context, EditText editText, int titleId, String message, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder createAlertDialogBuilder = DialogFactory.createAlertDialogBuilder(context);
        createAlertDialogBuilder.setTitle(titleId);
        createAlertDialogBuilder.setMessage(message);
        createAlertDialogBuilder.setView(editText);
        createAlertDialogBuilder.setPositiveButton(positiveId, onClickListener);
        createAlertDialogBuilder.setNegativeButton(negativeId, onClickListener2);
        createAlertDialogBuilder.setOnCancelListener(onCancelListener);
        this.dialog = createAlertDialogBuilder.create();
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
    }

    public EditDialog(Context context, EditText editText, int titleId, String message, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnCancelListener onCancelListener, boolean cancelable, boolean showKeyboard) {
        // Passes neutral id 0 with a null neutral listener, so the full constructor adds no
        // neutral button.
        this(context, editText, titleId, message, positiveId, 0, negativeId, onClickListener, null, onClickListener2, onCancelListener, cancelable, showKeyboard);
    }

    public EditDialog(Context context, EditText editText, int titleId, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        // Defaults to cancelable with the soft input mode applied.
        this(context, editText, titleId, positiveId, negativeId, onClickListener, onClickListener2, true, true);
    }

    public void cancel() {
        this.dialog.cancel();
    }

    public boolean isShowing() {
        return this.dialog.isShowing();
    }

    /**
     * Button views exist only after the dialog is shown, which each constructor does before
     * returning.
     */
    public void setPositiveEnabled(boolean enabled) {
        this.dialog.getButton(-1).setEnabled(enabled);
    }
}
