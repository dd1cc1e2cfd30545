/*
 * Helpers that either show a dialog in-process or, when asked, send its contents in a broadcast
 * whose action is the package name with a suffix appended. buildAlertBundle creates the marker
 * bundle that switches the confirm helpers into broadcast mode, and BroadcastClickListener reports
 * a button press back the same way. The ById variants resolve the message string first and
 * delegate to the String variants. createDoubleEditDialog assembles a two-field form and returns
 * it without showing it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.DownloadEntry;

public abstract class DialogHelper {
    /**
     * Padding around the whole double-edit layout on every side, in pixels as setPadding takes
     * them.
     */
    private static int layoutPadding = 10;
    /**
     * Top and bottom padding of each label; left and right get twice this, so 10 gives 20 left and
     * right and 10 top and bottom.
     */
    private static int textPadding = 10;

    /**
     * Reports a button press by sending a broadcast instead of acting on it, so whoever listens
     * for the action decides what the press means.
     */
    public static class BroadcastClickListener implements DialogInterface.OnClickListener {
        private Context context;
        private Bundle extras;

        public BroadcastClickListener(Context context, Bundle bundle) {
            this.context = context;
            this.extras = bundle;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public void onClick(DialogInterface dialogInterface, int which) {
            // The suffix is appended with no separator, e.g. package pkg gives the action
            // pkgActionDialogListener, so only a receiver for that exact string gets it.
            Intent intent = new Intent(this.context.getPackageName() + "ActionDialogListener");
            intent.putExtra("dialog_type", 2);
            // Copies the stored extras on each click so the put below never writes into the bundle
            // held by this listener.
            Bundle bundle = new Bundle(this.extras);
            // The pressed button's which value travels under alert_title_id, so receivers must
            // read the button from that key.
            bundle.putInt("alert_title_id", which);
            intent.putExtras(bundle);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Returns null when send is false, which the confirm helpers treat as showing locally;
     * otherwise marks alert_send and stores the message id plus the entry's location and publisher
     * under the contents_ keys. downloadEntry is only read when send is true.
     */
    public static Bundle buildAlertBundle(boolean send, int messageId, DownloadEntry downloadEntry) {
        if (!send) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("alert_send", true);
        bundle.putInt("alert_message_id", messageId);
        bundle.putString("contents_title_id", downloadEntry.getLocation());
        bundle.putString("contents_vol_no", downloadEntry.getPublisher());
        return bundle;
    }

    /**
     * Builds a non-cancelable dialog with a label above each edit field, added to one LinearLayout
     * in the order label, field, label, field, and returns it unshown. The fields are added as
     * passed in, so they must not already have a parent view.
     */
    public static AlertDialog createDoubleEditDialog(Context context, EditText editText, EditText editText2, int labelId, int label2Id, int titleId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog.Builder createAlertDialogBuilder = DialogFactory.createAlertDialogBuilder(context);
        editText.setInputType(33);
        editText2.setInputType(33);
        TextView textView = new TextView(context);
        textView.setText(labelId);
        int padding = textPadding;
        textView.setPadding(padding * 2, padding, padding * 2, padding);
        TextView textView2 = new TextView(context);
        textView2.setText(label2Id);
        int padding2 = textPadding;
        textView2.setPadding(padding2 * 2, padding2, padding2 * 2, padding2);
        LinearLayout linearLayout = new LinearLayout(context);
        int outerPadding = layoutPadding;
        linearLayout.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
        linearLayout.setOrientation(1);
        linearLayout.addView(textView, new LinearLayout.LayoutParams(-2, -2));
        linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -1));
        linearLayout.addView(textView2, new LinearLayout.LayoutParams(-2, -2));
        linearLayout.addView(editText2, new LinearLayout.LayoutParams(-1, -1));
        createAlertDialogBuilder.setView(linearLayout);
        createAlertDialogBuilder.setTitle(titleId);
        // Back cannot cancel and setCanceledOnTouchOutside(false) below blocks outside taps, so
        // the two buttons are the only way to close it.
        createAlertDialogBuilder.setCancelable(false);
        // The button labels are fixed resource ids rather than caller arguments.
        createAlertDialogBuilder.setPositiveButton(2131886156, onClickListener);
        createAlertDialogBuilder.setNegativeButton(2131886157, onClickListener2);
        AlertDialog create = createAlertDialogBuilder.create();
        create.setCanceledOnTouchOutside(false);
        // The window exists once create has run, so the soft input mode is set before the caller
        // shows the dialog.
        create.getWindow().setSoftInputMode(5);
        return create;
    }

    /**
     * Returns null in broadcast mode, e.g. with a bundle from buildAlertBundle(true, ...), so
     * callers must check the result before using it.
     */
    public static ConfirmDialog newTwoButtonConfirm(Context context, int titleId, String message, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, boolean cancelable, Bundle bundle) {
        // when requested, hand the dialog over to a broadcast receiver instead of showing it here
        if (bundle != null && bundle.getBoolean("alert_send", false)) {
            // Broadcast mode copies the marker bundle and adds the title, message, button ids and
            // cancelable flag; the click listeners are not used in this branch.
            Intent intent = new Intent(context.getPackageName() + "ActionShowDialog");
            // Both confirm helpers and BroadcastClickListener send dialog_type 2; newErrorDialog
            // sends 1.
            intent.putExtra("dialog_type", 2);
            Bundle bundle2 = new Bundle(bundle);
            bundle2.putInt("alert_title_id", titleId);
            bundle2.putString("alert_message", message);
            bundle2.putInt("alert_positive_id", positiveId);
            bundle2.putInt("alert_negative_id", negativeId);
            bundle2.putBoolean("alert_cancelable", cancelable);
            intent.putExtras(bundle2);
            context.sendBroadcast(intent);
            return null;
        }
        return new ConfirmDialog(context, titleId, message, positiveId, negativeId, onClickListener, onClickListener2, cancelable);
    }

    /**
     * The message is resolved before the send check, so the string lookup happens even in
     * broadcast mode.
     */
    public static ErrorDialog newErrorDialogById(Context context, int titleId, int messageId, int positiveId, boolean send) {
        return newErrorDialog(context, titleId, context.getString(messageId), positiveId, send);
    }

    /**
     * Resolves messageId, then follows newThreeButtonConfirm, including its null return in
     * broadcast mode.
     */
    public static ConfirmDialog newThreeButtonConfirmById(Context context, int titleId, int messageId, int positiveId, int neutralId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnClickListener onClickListener3, boolean cancelable, Bundle bundle) {
        return newThreeButtonConfirm(context, titleId, context.getString(messageId), positiveId, neutralId, negativeId, onClickListener, onClickListener2, onClickListener3, cancelable, bundle);
    }

    /**
     * Resolves messageId, then follows newTwoButtonConfirm, including its null return in broadcast
     * mode.
     */
    public static ConfirmDialog newTwoButtonConfirmById(Context context, int titleId, int messageId, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, boolean cancelable, Bundle bundle) {
        return newTwoButtonConfirm(context, titleId, context.getString(messageId), positiveId, negativeId, onClickListener, onClickListener2, cancelable, bundle);
    }

    /**
     * Same flow as newTwoButtonConfirm, with a neutral id added in broadcast mode and a neutral
     * listener when shown locally.
     */
    public static ConfirmDialog newThreeButtonConfirm(Context context, int titleId, String message, int positiveId, int neutralId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnClickListener onClickListener3, boolean cancelable, Bundle bundle) {
        if (bundle != null && bundle.getBoolean("alert_send", false)) {
            Intent intent = new Intent(context.getPackageName() + "ActionShowDialog");
            intent.putExtra("dialog_type", 2);
            Bundle bundle2 = new Bundle(bundle);
            bundle2.putInt("alert_title_id", titleId);
            bundle2.putString("alert_message", message);
            bundle2.putInt("alert_positive_id", positiveId);
            bundle2.putInt("alert_neutral_id", neutralId);
            bundle2.putInt("alert_negative_id", negativeId);
            bundle2.putBoolean("alert_cancelable", cancelable);
            intent.putExtras(bundle2);
            context.sendBroadcast(intent);
            return null;
        }
        return new ConfirmDialog(context, titleId, message, positiveId, neutralId, negativeId, onClickListener, onClickListener2, onClickListener3, cancelable);
    }

    /**
     * Unlike the confirm helpers, broadcast mode is chosen by the plain send flag and starts from
     * a fresh bundle carrying only title, message and positive id, returning null. Otherwise it
     * builds an ErrorDialog with no click listener, which that constructor makes cancelable and
     * shows at once.
     */
    public static ErrorDialog newErrorDialog(Context context, int titleId, String message, int positiveId, boolean send) {
        if (send) {
            Intent intent = new Intent(context.getPackageName() + "ActionShowDialog");
            intent.putExtra("dialog_type", 1);
            Bundle bundle = new Bundle();
            bundle.putInt("alert_title_id", titleId);
            bundle.putString("alert_message", message);
            bundle.putInt("alert_positive_id", positiveId);
            intent.putExtras(bundle);
            context.sendBroadcast(intent);
            return null;
        }
        return new ErrorDialog(context, titleId, message, positiveId, (DialogInterface.OnClickListener) null);
    }
}
