/*
 * Shows a non-cancelable loading dialog as soon as it is constructed, with an image and a cancel
 * button whose click goes to the caller's listener. A one-time pre-draw listener then shrinks the
 * dialog window to the image's aspect ratio within the measured image view.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.ImageView;

import app.preference.AccountManager;

import jp.telbevo.reader.R;

public class LoadingDialog2 {
    private Activity activity = null;
    private AlertDialog alertDialog = null;
    private Dialog dialog = null;
    private ImageView imageView = null;
    /**
     * Set once the pre-draw listener has resized the window, so later draws skip the resize.
     */
    private Boolean imageSized = false;

    public LoadingDialog2(Activity activity, OnClickListener onClickListener) {

        this.activity = activity;

        LayoutInflater inflater = activity.getLayoutInflater();
        View layoutView = inflater.inflate(R.layout.progress_dialog2, null);
        imageView = layoutView.findViewById(R.id.loadingImage);
        AccountManager am = AccountManager.getInstance();
        am.load();
        int imageId;
        imageId = R.drawable.loadingimage;
        imageView.setImageResource(imageId);
        imageView.getViewTreeObserver().addOnPreDrawListener(new ImagePreDrawListener());
        ImageView cancelButton = layoutView.findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(onClickListener);

        // Since the dialog is not cancelable, it closes only through the cancel button's listener
        // or cancel().
        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilderWithTheme(activity, 2131952085);
        builder.setView(layoutView);
        builder.setCancelable(false);
        alertDialog = builder.create();
        // Shown here, so isShowing is true right after construction.
        alertDialog.show();
    }

    public void cancel() {
        alertDialog.cancel();
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    public boolean isShowing() {
        return (alertDialog != null && alertDialog.isShowing());
    }

    private class ImagePreDrawListener implements OnPreDrawListener {

        @Override
        public boolean onPreDraw() {
            if (!imageSized) {
                int viewWidth = imageView.getMeasuredWidth();
                int viewHeight = imageView.getMeasuredHeight();
                int imgWidth = imageView.getDrawable().getIntrinsicWidth();
                int imgHeight = imageView.getDrawable().getIntrinsicHeight();

                int newWidth = viewWidth;
                int newHeight = viewHeight;
                // Compares aspect ratios by cross-multiplying instead of dividing: a 400x300 view
                // with a 100x100 image gives 30000 <= 40000, so the width becomes 300*100/100 =
                // 300 and the window is 300x300; a 400x300 view with a 200x100 image takes the
                // else branch and gives 400x200.
                if (viewHeight * imgWidth <= viewWidth * imgHeight) {
                    newWidth = viewHeight * imgWidth / imgHeight;
                } else {
                    newHeight = viewWidth * imgHeight / imgWidth;
                }
                alertDialog.getWindow().setLayout(newWidth, newHeight);
                imageSized = true;
            }
            // Returning true lets the current frame draw; the listener stays registered but does
            // nothing after the first pass.
            return true;
        }
    }
}
