/*
 * Wraps one toast's view in one of two modes. createWithView uses a view the caller supplies and
 * fills in its text and an optional child view; show and dismiss then only switch its visibility.
 * createInflated inflates its own layout and owns it: showWithDuration places the view inside an
 * Android Toast shown at the bottom center, building a new Toast on each call, and dismiss cancels
 * it. The WindowManager is static, so every instance uses the one passed most recently.
 */
package jp.telbevo.reader.toast;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class ToastView {
    /**
     * Shared by all instances and overwritten by each constructor and factory call.
     */
    private static WindowManager windowManager;
    private Context context;
    private boolean ownsView = false;
    private View view;
    private Toast toast = null;

    private ToastView(Context context2, WindowManager windowManager2, boolean z) {
        this.context = context2;
        windowManager = windowManager2;
        this.ownsView = z;
    }

    /**
     * Not owned (ownsView false): the supplied view's second child is set VISIBLE when z is true
     * and GONE otherwise.
     */
    protected static ToastView createWithView(Context context2, String str, WindowManager windowManager2, boolean z, View view2) {
        ToastView toastView = new ToastView(context2, windowManager2, false);
        ((TextView) view2.findViewById(2131297311)).setText(str);
        if (z) {
            view2.findViewById(2131297061).setVisibility(View.VISIBLE);
        } else {
            view2.findViewById(2131297061).setVisibility(View.GONE);
        }
        toastView.view = view2;
        windowManager = windowManager2;
        return toastView;
    }

    /**
     * Owned (ownsView true): the second child is hidden only when z is false and otherwise keeps
     * its inflated visibility.
     */
    protected static ToastView createInflated(Context context2, String str, WindowManager windowManager2, boolean z) {
        ToastView toastView = new ToastView(context2, windowManager2, true);
        View inflate = ((LayoutInflater) context2.getSystemService("layout_inflater")).inflate(2131493146, null);
        ((TextView) inflate.findViewById(2131297311)).setText(str);
        if (!z) {
            inflate.findViewById(2131297061).setVisibility(View.GONE);
        }
        toastView.view = inflate;
        windowManager = windowManager2;
        return toastView;
    }

    /**
     * An owned view is detached from the window if it is attached, and its Toast is cancelled. A
     * supplied view is only set INVISIBLE (4) and stays in its layout.
     */
    protected void dismiss() {
        if (isOwnsView()) {
            if (this.view.getParent() != null) {
                windowManager.removeView(this.view);
            }
            if (this.toast != null) {
                this.toast.cancel();
                this.toast = null;
            }
            return;
        }
        setViewVisibility(4);
    }

    public boolean isOwnsView() {
        return this.ownsView;
    }

    protected void setViewVisibility(int i) {
        this.view.setVisibility(i);
    }

    protected void show() {
        // 0 is View.VISIBLE.
        setViewVisibility(0);
    }

    protected void showWithDuration(int i) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // WRAP_CONTENT height (-2), MATCH_PARENT width (-1) and TRANSLUCENT format (-3).
        layoutParams.height = -2;
        layoutParams.width = -1;
        layoutParams.flags = 152;
        layoutParams.format = -3;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        if (this.view == null) {
            this.view = ((Activity) this.context).getLayoutInflater().inflate(2131493146, (ViewGroup) ((Activity) this.context).findViewById(2131297111));
        }
        // A view can have only one parent, so it is detached from any window before being handed
        // to the new Toast.
        if (this.view.getParent() != null) {
            windowManager.removeView(this.view);
        }
        // Failures while building or showing the Toast are swallowed, which can leave toast null
        // and nothing shown.
        try {
            if (this.toast != null) {
                if (this.view.getParent() != null) {
                    windowManager.removeView(this.view);
                }
                this.toast.cancel();
                this.toast = null;
            }
            this.view.setLayoutParams(layoutParams);
            // Only i == 1 gives Toast.LENGTH_LONG; any other value, such as 4000 or 3000, gives
            // LENGTH_SHORT, so i does not set the on-screen time in milliseconds.
            if (i == 1) {
                this.toast = Toast.makeText(this.context, "", 1);
            } else {
                this.toast = Toast.makeText(this.context, "", 0);
            }
            // 81 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, with no offset.
            this.toast.setGravity(81, 0, 0);
            this.toast.setView(this.view);
            this.toast.show();
        } catch (Exception e) {
        }
    }
}
