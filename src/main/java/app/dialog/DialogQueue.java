/*
 * Holds prepared AlertDialogs in a list, with the head as the current one, and shows them one at a
 * time. The click listener handed to each InformationDialog removes the head and calls showNext,
 * and only a dialog shown while it is the last in the list gets the caller's dismiss listener, so
 * that listener marks the end of the queue. showNext starts the sequence.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class DialogQueue {
    /**
     * Attached only to the dialog that is last in the list when showNext shows it.
     */
    DialogInterface.OnDismissListener dismissListener = null;
    private ArrayList dialogs = null;

    public enum DialogType {
        INFORMATION
    }

    public DialogQueue(DialogInterface.OnDismissListener onDismissListener) {
        this.dialogs = new ArrayList();
        this.dismissListener = onDismissListener;
    }

    /**
     * Static accessor through which the anonymous click listener reaches the private list.
     */
    static ArrayList getDialogs(DialogQueue dialogQueue) {
        return dialogQueue.dialogs;
    }

    private DialogInterface.OnClickListener createClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                // drop the answered dialog and show the next one
                if (DialogQueue.getDialogs(DialogQueue.this).size() > 0) {
                    // Removing index 0 assumes the clicked dialog is the head; the size check
                    // turns a click after cancelAll into a no-op.
                    DialogQueue.getDialogs(DialogQueue.this).remove(0);
                    DialogQueue.this.showNext();
                }
            }
        };
    }

    /**
     * Only INFORMATION builds a dialog; str and str2 go to InformationDialog unchanged, with a
     * fixed button id and both flags false, and a null dialog is not queued.
     */
    public void enqueue(Context context, DialogType dialogType, String str, String str2) {
        InformationDialog informationDialog;
        switch (dialogType) {
            case INFORMATION: {
                DialogInterface.OnClickListener createClickListener = createClickListener();
                Boolean bool = Boolean.FALSE;
                informationDialog = new InformationDialog(context, str, str2, 2131886156, createClickListener, bool, bool);
                break;
            }
            default:
                informationDialog = null;
                break;
        }
        AlertDialog dialog = informationDialog != null ? informationDialog.getDialog() : null;
        if (dialog != null) {
            this.dialogs.add(dialog);
        }
    }

    public void cancelAll() {
        // Only the head is cancelled; later entries are dropped without being shown.
        ArrayList arrayList = this.dialogs;
        if (arrayList.size() > 0 && arrayList.get(0) != null) {
            ((AlertDialog) arrayList.get(0)).cancel();
        }
        arrayList.clear();
    }

    public boolean isShowing() {
        ArrayList arrayList = this.dialogs;
        return arrayList.size() > 0 && arrayList.get(0) != null && ((AlertDialog) arrayList.get(0)).isShowing();
    }

    /**
     * With two dialogs queued, the first is shown without the dismiss listener; its click removes
     * it, then the second sees size 1, gets the listener and is shown.
     */
    public void showNext() {
        ArrayList arrayList = this.dialogs;
        if (arrayList.size() > 0 && arrayList.get(0) != null) {
            AlertDialog alertDialog = (AlertDialog) arrayList.get(0);
            // the last queued dialog reports the end of the queue
            if (arrayList.size() == 1) {
                alertDialog.setOnDismissListener(this.dismissListener);
            }
            alertDialog.show();
        }
    }

    public int size() {
        return this.dialogs.size();
    }
}
