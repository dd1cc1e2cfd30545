package jp.co.gartevex.ttt.phoenix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import app.dialog.DialogFactory;
import app.model.PurchaseItem;
import jp.telbevo.reader.R;

/**
 * The Phoenix viewer's marker and memo dialogs: the memo editor, the confirmations around it, the
 * marker error dialogs and the overlap dialog. Each dialog is built here and shown by the caller.
 */
public final class MemoDialogs {
    /** A marker dialog was closed with OK: the marker, its list and whether the editor popped up. */
    public interface OnMarkerEditListener {
        void onEdited(PurchaseItem marker, ArrayList<PurchaseItem> list, boolean memoShown);
    }

    /** The memo editor's save button: the text typed. */
    public interface OnMemoSaveListener {
        void onSave(String memo, PurchaseItem marker, ArrayList<PurchaseItem> list, boolean popUp);
    }

    /** The memo editor's close button: memo[0] the text it opened with, memo[1] the text typed. */
    public interface OnMemoCloseListener {
        void onClose(String[] memo, PurchaseItem marker, ArrayList<PurchaseItem> list, boolean popUp);
    }

    public interface OnMemoDeleteRegisterListener {
        void onMarkerMemoDeleteRegister();
    }

    public interface OnMemoDeleteCancelListener {
        void onMarkerMemoDeleteCanceler();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    /** The overlap dialog's OK: the old marker to take away, and its list. */
    public interface OnDeleteListener {
        void onOldMarkerDelete(PurchaseItem oldMarker, ArrayList<PurchaseItem> oldMarkers);
    }

    private MemoDialogs() {
    }

    /** The memo editor, filled with text. */
    public static AlertDialog createMemoDialog(Context context, int layoutId, final PurchaseItem marker, final String text,
            final OnMemoSaveListener saveListener, final OnMemoCloseListener closeListener,
            final ArrayList<PurchaseItem> markers, final boolean editMode) {
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        final EditText edit = (EditText) view.findViewById(R.id.marker_memo_text);
        edit.setText(text);
        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);
        builder.setTitle(R.string.WD1022);
        builder.setView(view);
        builder.setPositiveButton(R.string.phoenix_memo_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveListener.onSave(edit.getText().toString(), marker, markers, editMode);
            }
        });
        builder.setNegativeButton(R.string.phoenix_memo_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeListener.onClose(new String[]{text, edit.getText().toString()}, marker, markers, editMode);
            }
        });
        return builder.create();
    }

    /** Asks whether a marker whose memo was emptied is kept without a memo. */
    public static AlertDialog createMemoDeleteDialog(Context context, String memo,
            final OnMemoDeleteRegisterListener registerListener, final OnMemoDeleteCancelListener cancelListener) {
        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);
        builder.setTitle(R.string.WD1022);
        builder.setMessage(R.string.phoenix_memo_empty_message);
        builder.setPositiveButton(R.string.WD0235, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                registerListener.onMarkerMemoDeleteRegister();
            }
        });
        builder.setNegativeButton(R.string.phoenix_memo_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelListener.onMarkerMemoDeleteCanceler();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelListener.onMarkerMemoDeleteCanceler();
            }
        });
        return builder.create();
    }

    /** A memo that can't be stored: the message; OK goes to the listener. */
    public static AlertDialog createMemoErrorDialog(Context context, int errorCode, String message,
            PurchaseItem marker, OnMarkerEditListener listener, ArrayList<PurchaseItem> list, boolean popUp) {
        return createMarkerErrorDialog(context, R.string.WD1022, message, marker, listener, list, popUp);
    }

    /** A marker error: title and message; OK goes to the listener, when there is one. */
    public static AlertDialog createMarkerErrorDialog(Context context, int titleId, String message,
            final PurchaseItem marker, final OnMarkerEditListener listener, final ArrayList<PurchaseItem> list,
            final boolean popUp) {
        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.WD0235, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onEdited(marker, list, popUp);
                }
            }
        });
        return builder.create();
    }

    /**
     * A confirmation (throwing a memo away, deleting a bookmark): OK runs okListener, back runs
     * backListener.
     */
    public static AlertDialog createConfirmDialog(Context context, int titleId, int messageId,
            DialogInterface.OnClickListener okListener, final OnConfirmListener backListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.WD0235, okListener);
        builder.setNegativeButton(R.string.phoenix_memo_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                backListener.onConfirm();
            }
        });
        builder.setOnCancelListener(cancelListener);
        return builder.create();
    }

    /**
     * A new marker overlaps one already there: OK takes the old one away (through the listener);
     * the negative button runs keepListener, or only closes the dialog when there is none.
     */
    public static AlertDialog createOverlapDialog(Context context, final OnDeleteListener deleteListener,
            final PurchaseItem marker, final ArrayList<PurchaseItem> markers,
            DialogInterface.OnClickListener keepListener) {
        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);
        builder.setTitle(R.string.WD2013);
        builder.setMessage(R.string.phoenix_marker_overlap_message);
        builder.setPositiveButton(R.string.WD0235, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteListener.onOldMarkerDelete(marker, markers);
            }
        });
        builder.setNegativeButton(R.string.phoenix_memo_back, keepListener);
        return builder.create();
    }
}
