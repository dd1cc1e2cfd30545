/*
 * Builds a dialog entirely in code: a white vertical layout with a centred heading showing the app
 * name and, below it, a panel holding one button that stays hidden until showBottomPanel reveals
 * it. The owning screen wires the button, dismiss and key handling through the three setters, then
 * drives display with show, showIfHidden, dismiss and refreshLayout; show does nothing once the
 * activity is finishing.
 */
package app.guidanceview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.telbevo.reader.R;

/**
 * The welcome dialog of the first-run guidance: a greeting and, in its bottom panel, the button
 * that leads on to login or sign-up.
 */
public class GuidanceDialogView {
    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout bottomPanel;
    private final Button confirmButton;

    public GuidanceDialogView(Activity activity) {
        this.activity = activity;
        this.dialog = new Dialog(activity);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside touches do not close it, so it ends only through dismiss or a
        // listener the owner installs.
        dialog.setCancelable(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // These values are raw pixels, not density-scaled units.
        root.setPadding(32, 32, 32, 32);

        TextView welcome = new TextView(activity);
        welcome.setText(activity.getString(R.string.app_name));
        welcome.setTextSize(20);
        welcome.setGravity(Gravity.CENTER);
        root.addView(welcome, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        bottomPanel = new LinearLayout(activity);
        bottomPanel.setGravity(Gravity.CENTER);
        // GONE takes no space, so until showBottomPanel runs the dialog holds only the heading.
        bottomPanel.setVisibility(View.GONE);
        confirmButton = new Button(activity);
        confirmButton.setText(R.string.ok);
        bottomPanel.addView(confirmButton);
        root.addView(bottomPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
    }

    public void show() {
        // Showing a dialog for a finishing activity can fail because its window is going away, so
        // the call is skipped then.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /** Shows the panel with the confirm button. */
    public void showBottomPanel() {
        bottomPanel.setVisibility(View.VISIBLE);
    }

    /** Shows the dialog again if it was hidden. */
    public void showIfHidden() {
        if (!dialog.isShowing()) {
            show();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        // Only a showing dialog is dismissed, so repeated calls do nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Fits the dialog to the screen again (after a rotation or a layout change). */
    public void refreshLayout() {
        Window window = dialog.getWindow();
        if (window != null) {
            // Full screen width, height fitted to the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setConfirmClickListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setKeyListener(DialogInterface.OnKeyListener listener) {
        dialog.setOnKeyListener(listener);
    }
}
