/*
 * Builds an AlertDialog in each constructor from a title, a message or custom view, and two or
 * three buttons, starting from the builder DialogFactory supplies. The built dialog is kept in one
 * field so that cancel, dismiss, isShowing and hasTitle can act on it later. The overloads that
 * take resource ids or fewer arguments resolve the strings through the Context and fill in
 * defaults, then delegate to the constructors that do the building. When a dialog is not
 * cancelable, a key listener swallows the search key.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.LogUtil2;

public class ConfirmDialog {
    /**
     * Null until a constructor calls create(); every constructor chain assigns it, so the later
     * methods expect a built dialog.
     */
    private AlertDialog dialog = null;

    /**
     * Custom-view variant with an id title; unlike the String-title view constructor, it shows
     * without checking the state of the Context.
     */
    public ConfirmDialog(Context context, int titleId, View view, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, final boolean cancelable) {
        LogUtil2.logTagged("ConfirmDialog", "## show confirm  with layout " + view);
        AlertDialog.Builder createAlertDialogBuilder = DialogFactory.createAlertDialogBuilder(context);
        createAlertDialogBuilder.setTitle(titleId);
        createAlertDialogBuilder.setView(view);
        createAlertDialogBuilder.setPositiveButton(positiveId, onClickListener);
        createAlertDialogBuilder.setNegativeButton(negativeId, onClickListener2);
        // Only non-cancelable dialogs get the key listener; returning true for the search key
        // marks that event handled, and every other key falls through to the default handling.
        if (!cancelable) {
            createAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override // android.content.DialogInterface.OnKeyListener
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // consume the search key
                    return 84 == keyCode;
                }
            });
        }
        // With false, the back key no longer cancels the dialog either.
        createAlertDialogBuilder.setCancelable(cancelable);
        this.dialog = createAlertDialogBuilder.create();
        this.dialog.show();
    }

    /**
     * Displays alert with title, message, positive, and negative button.
     */
    public ConfirmDialog(Context context, String title, String message,
                         int positive, int negative,
                         DialogInterface.OnClickListener positiveListener,
                         DialogInterface.OnClickListener negativeNeutralListener,
                         boolean cancelableBeforeLogin
                         ) {
        // Text-only variant: passes a null view so the main String constructor skips setView.
        this(context, null, title, message, positive, negative, positiveListener, negativeNeutralListener, cancelableBeforeLogin
        );
    }

    /**
     * Displays alert with title, message, positive, and negative button.
     * @param view can be null if only text is desired
     */
    public ConfirmDialog(Context context, View view, String title, String message,
                         int positive, int negative,
                         DialogInterface.OnClickListener positiveListener,
                         DialogInterface.OnClickListener negativeNeutralListener,
                         final boolean cancelableBeforeLogin) {

        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);

        // A null view leaves the body to the message alone.
        if (view != null) {
            builder.setView(view);
        }
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive, positiveListener);
        builder.setNegativeButton(negative, negativeNeutralListener);
        if (!cancelableBeforeLogin) {
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (KeyEvent.KEYCODE_SEARCH == keyCode);
                }
            });
        }
        builder.setCancelable(cancelableBeforeLogin);

        this.dialog = builder.create();

        // With a null Context the dialog is built but never shown, so isShowing returns false.
        if (context != null) {
            try {
                // The show is skipped for an Activity that is finishing; any Context that is not
                // an Activity is shown without this check.
                if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    this.dialog.show();
                }
            } catch (Exception e) {
                if (context instanceof Activity) {
                    String activityName = context.getClass().getSimpleName();
                    FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                    firebaseCrashlytics.setCustomKey("ActivityName", activityName);
                }

                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.setCustomKey("title", title);
                firebaseCrashlytics.setCustomKey("message", message);
                firebaseCrashlytics.recordException(e);
            }
        }
    }

    /**
     * Delegates to the cancelable text-only constructor, which may already have shown the dialog,
     * and only then attaches the cancel listener to the built dialog.
     */
    public ConfirmDialog(Context context, String title, String message, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnCancelListener onCancelListener) {
        this(context, title, message, positiveId, negativeId, onClickListener, onClickListener2, true);
        this.dialog.setOnCancelListener(onCancelListener);
    }

    /**
     * Three-button variant: the three listeners go to the positive, neutral and negative ids in
     * that order, and a null cancel listener is simply not set.
     */
    public ConfirmDialog(final Context context, int titleId, String message, int positiveId, int neutralId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnClickListener onClickListener3, DialogInterface.OnCancelListener onCancelListener, final boolean cancelable) {
        LogUtil2.logTagged("ConfirmDialog", "## show confirm  with string [" + message + "]");
        AlertDialog.Builder createAlertDialogBuilder = DialogFactory.createAlertDialogBuilder(context);
        createAlertDialogBuilder.setTitle(titleId);
        createAlertDialogBuilder.setMessage(message);
        createAlertDialogBuilder.setPositiveButton(positiveId, onClickListener);
        createAlertDialogBuilder.setNeutralButton(neutralId, onClickListener2);
        createAlertDialogBuilder.setNegativeButton(negativeId, onClickListener3);
        if (!cancelable) {
            createAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override // android.content.DialogInterface.OnKeyListener
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // consume the search key
                    return 84 == keyCode;
                }
            });
        }
        if (onCancelListener != null) {
            createAlertDialogBuilder.setOnCancelListener(onCancelListener);
        }
        createAlertDialogBuilder.setCancelable(cancelable);
        this.dialog = createAlertDialogBuilder.create();
        // Touching outside never cancels this dialog, even when cancelable lets the back key do
        // so.
        this.dialog.setCanceledOnTouchOutside(false);

        this.dialog.show();
    }

    /**
     * Two-button text variant, also reached from the id-message overloads and
     * DialogHelper.newTwoButtonConfirm; it shows right after create.
     */
    public ConfirmDialog(final Context context, int titleId, String message, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, boolean cancelable) {
        LogUtil2.logTagged("ConfirmDialog", "## show confirm  with string [" + message + "]");
        AlertDialog.Builder createAlertDialogBuilder = DialogFactory.createAlertDialogBuilder(context);
        createAlertDialogBuilder.setTitle(titleId);
        createAlertDialogBuilder.setMessage(message);
        createAlertDialogBuilder.setPositiveButton(positiveId, onClickListener);
        createAlertDialogBuilder.setNegativeButton(negativeId, onClickListener2);
        if (!cancelable) {
            createAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override // android.content.DialogInterface.OnKeyListener
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // consume the search key
                    return 84 == keyCode;
                }
            });
        }
        createAlertDialogBuilder.setCancelable(cancelable);

        this.dialog = createAlertDialogBuilder.create();

        this.dialog.show();
    }

    /**
     * Defaults cancelable to true.
     */
    public ConfirmDialog(Context context, int titleId, int messageId, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        this(context, titleId, messageId, positiveId, negativeId, onClickListener, onClickListener2, true);
    }

    public ConfirmDialog(Context context, int titleId, int messageId, int positiveId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, boolean cancelable) {
        // context.getString runs before delegation, so a null Context throws here.
        this(context, titleId, context.getString(messageId), positiveId, negativeId, onClickListener, onClickListener2, cancelable);
    }

    public ConfirmDialog(Context context, int titleId, String message, int positiveId, int neutralId, int negativeId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnClickListener onClickListener3, boolean cancelable) {
        // Passes a null cancel listener, so the delegated constructor leaves the builder's cancel
        // listener unset.
        this(context, titleId, message, positiveId, neutralId, negativeId, onClickListener, onClickListener2, onClickListener3, null, cancelable);
    }

    /**
     * cancel fires any cancel listener attached to the dialog before it closes; the null check
     * only guards the field.
     */
    public void cancel() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }

    /**
     * Closes the dialog without going through cancel, so no cancel listener runs.
     */
    public void dismiss() {
        this.dialog.dismiss();
    }

    /**
     * Compares the text of the platform title view, found by the framework id name alertTitle in
     * the android package, with the string for titleId; e.g. a shown title "Delete" and titleId
     * resolving to "Delete" give true. A hidden dialog gives false, and any failure, such as a
     * missing title view, is logged and also gives false.
     */
    public boolean hasTitle(Context context, int titleId) {
        if (!isShowing()) {
            return false;
        }
        try {
            int identifier = context.getResources().getIdentifier("alertTitle", "id", "android");
            AlertDialog alertDialog = this.dialog;
            return ((TextView) alertDialog.findViewById(identifier)).getText().toString().equals(context.getString(titleId));
        } catch (Exception e) {
            LogUtil2.logException(e);
            return false;
        }
    }

    public boolean isShowing() {
        return this.dialog.isShowing();
    }
}
