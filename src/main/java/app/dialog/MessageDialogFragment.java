/*
 * Dialog fragment that inflates a caller-chosen layout and fills its title and message views from
 * arguments stored in a Bundle, so the values survive fragment re-creation. The dialog is made
 * non-cancelable, and touches outside it are ignored.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.StringUtils;

import jp.telbevo.reader.R;

public class MessageDialogFragment extends DialogFragment {
    private static String layoutKey = "layout";
    private static String titleKey = "title";
    private static String messageKey = "message";

    public static MessageDialogFragment newInstance(int layoutId) {
        // A title of 0 and an empty message make onCreateDialog hide both text views.
        return newInstanceWithArgs(layoutId, 0, "");
    }

    public static MessageDialogFragment newInstanceWithArgs(int layoutId, int title, String msg) {
        MessageDialogFragment messageDialog = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt(layoutKey, layoutId);
        args.putInt(titleKey, title);
        args.putString(messageKey, msg);
        messageDialog.setArguments(args);
        return messageDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dismisses a dialog this fragment already holds before a new one is built.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2131952082);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The inflated layout must contain TextViews with ids dialog_title and dialog_message,
        // since both branches below look them up.
        View layoutView = inflater.inflate(this.getArguments().getInt(layoutKey), null);

        // Show Title and Message
        if (this.getArguments().getInt(titleKey) != 0
                || (!StringUtils.isEmpty(this.getArguments().getString(messageKey)))) {
            ((TextView) layoutView.findViewById(R.id.dialog_title))
                    .setText(this.getArguments().getInt(titleKey));
            ((TextView) layoutView.findViewById(R.id.dialog_message))
                    .setText(this.getArguments().getString(messageKey));
        } else {
            ((TextView) layoutView.findViewById(R.id.dialog_title)).setVisibility(View.INVISIBLE);
            ((TextView) layoutView.findViewById(R.id.dialog_message)).setVisibility(View.INVISIBLE);
        }

        builder.setView(layoutView);
        // DialogFragment applies this setting to the dialog returned here, so the back key does
        // not cancel it.
        setCancelable(false);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        if (getDialog() != null) {
            // In the DialogFragment lifecycle the dialog already exists at this point, so outside
            // touches are turned off here; the null check covers a fragment that has no dialog.
            getDialog().setCanceledOnTouchOutside(false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public boolean isShowing() {
        // False both when no dialog has been created and when it is hidden.
        return getDialog() != null && getDialog().isShowing();
    }
}
