/*
 * Shows a small hint image for the current read mode on top of the viewer and removes it after a
 * timeout or on the first touch. setReadMode picks the icon inside the inflated layout. show
 * places that layout at the bottom or at one side, according to the activity's read-mode view
 * position, and starts the timer. dismiss, reached from the timer or a touch, removes the popup
 * from the activity's controller and drops its content before notifying the listener; the activity
 * must be a ViewerBaseActivity.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.telbevo.reader.R;

public class ReadModeHintPopup extends FrameLayout {
    public interface OnDismissListener {
        void onDismiss();
    }

    protected Activity activity;
    private LinearLayout container;
    private ImageView icon;

    private OnDismissListener dismissListener;

    /**
     * Used only for the dismiss timer, so clearing all of its callbacks cancels just that timer.
     */
    private final Handler dismissHandler = new Handler();

    /**
     * Margins are in pixels; sideMargin applies to left and right placement.
     */
    public final int sideMargin = 50;
    /**
     * Used only for the bottom-centre placement.
     */
    public final int bottomMargin = 75;
    public enum ReadModeType {
        VERTICAL_READ_MODE,
        SIDE_READ_MODE,
        SIDE_RIGHT_READ_MODE
    }

    public ReadModeHintPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        // Inflated without a parent so that show can attach it with its own layout params; the
        // icon must be the layout's first child.
        this.container = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.read_mode_hint, null);
        this.icon = (ImageView) this.container.getChildAt(0);
    }

    private void dismiss() {
        // The timer is cancelled first, so a timer still pending after a touch dismiss never
        // fires.
        dismissHandler.removeCallbacksAndMessages(null);
        ViewerBaseActivity viewerActivity = (ViewerBaseActivity) this.activity;
        // The popup leaves the controller's menu views before its content is detached, and the
        // listener runs last.
        viewerActivity.mController.removeMenuView(this);
        this.removeView(this.container);
        if (this.dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    private void scheduleDismiss(long delay) {
        // Any earlier timer is cancelled here, and dismiss cancels the pending timer.
        dismissHandler.removeCallbacksAndMessages(null);
        dismissHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception from dismiss is swallowed so it does not escape the handler
                // callback.
                try {
                    dismiss();
                } catch (Exception e) {
                    /* nop */
                }
            }
        }, delay);
    }

    /**
     * timeOut is unboxed when passed to scheduleDismiss, so it must not be null; it is the delay
     * in milliseconds before the automatic dismiss.
     */
    public void show(Long timeOut) {
        // ViewGroups skip onDraw by default, and this turns drawing on.
        setWillNotDraw(false);

        ViewerBaseActivity viewerActivity = (ViewerBaseActivity) this.activity;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        if (this.activity != null && this.activity instanceof ViewerBaseActivity) {
            // Vertical mode places the hint at the bottom centre, 75 px up. Right mode places it
            // at the end edge, 50 px in. Left and any other value place it at the start edge, 50
            // px in.
            switch (viewerActivity.getReadModeViewPosition()) {
                case POSITION_VERTICAL:
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    params.setMargins(0, 0, 0, this.bottomMargin);
                    break;
                case POSITION_RIGHT:
                    params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    params.setMargins(0, 0, this.sideMargin, 0);
                    break;
                case POSITION_LEFT:
                default:
                    params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    params.setMargins(this.sideMargin, 0, 0, 0);
                    break;
            }
            this.addView(this.container, params);
            // The timer starts only after the content has been added.
            this.scheduleDismiss(timeOut);
        }
    }

    /**
     * The default branch uses the same image as SIDE_READ_MODE.
     */
    public void setReadMode(ReadModeType readMode) {
        switch (readMode) {
            case VERTICAL_READ_MODE:
                this.icon.setImageResource(R.drawable.readmode_update_ver);
                break;
            case SIDE_READ_MODE:
                this.icon.setImageResource(R.drawable.readmode_update_horiz_left);
                break;
            case SIDE_RIGHT_READ_MODE:
                this.icon.setImageResource(R.drawable.readmode_update_horiz_right);
                break;
            default:
                this.icon.setImageResource(R.drawable.readmode_update_horiz_left);
                break;
        }
    }

    /**
     * Any touch dismisses the popup, and the event is consumed so it does not reach views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            dismiss();
        } catch (Exception e) {
            /* nop */
        }
        // イベント消費
        return true;
    }

    /**
     * May be null, since dismiss checks before calling.
     */
    public void setListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }
}
