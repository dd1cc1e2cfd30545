/*
 * Builds and shows a two-button alert straight from the constructor. The left id and listener go
 * to the positive button and the right ones to the negative. The search key is swallowed, while
 * the back key can still cancel the dialog.
 */
package app.dialog;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.KeyEvent;

import app.util.LogUtil2;

public class WhiteListMessageDialog {
    public WhiteListMessageDialog(Context context, int msgTitleId, int msgId, final int leftBtnId, final int rightBtnId, final OnClickListener leftOnClick, final OnClickListener rightOnClick) {
        // Resolves the message resource and delegates to the string form.
        this(context, msgTitleId, context.getString(msgId), leftBtnId, rightBtnId, leftOnClick, rightOnClick);
    }

    public WhiteListMessageDialog(Context context, int msgTitleId, String msg, final int leftBtnId, final int rightBtnId, final OnClickListener leftOnClick, final OnClickListener rightOnClick) {
        LogUtil2.logTagged("WhiteListDialog", "## show whitelist dialog with string [" + msg + "]");
        Builder dialogBuilder = DialogFactory.createAlertDialogBuilder(context);
        dialogBuilder.setTitle(msgTitleId);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(leftBtnId, leftOnClick);
        dialogBuilder.setNegativeButton(rightBtnId, rightOnClick);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the search key so it does nothing while the dialog is
                // up; other keys keep their default handling.
                if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        dialogBuilder.setCancelable(true);
        Builder lb = dialogBuilder;
        lb.create().show();
    }
}
