/*
 * Infers whether the soft keyboard is shown from how tall this layout is measured, and tells a
 * registered listener. On each measure whose height changed, it subtracts the status bar, title
 * bar and measured height from the screen height. A positive remainder means SHOWN and zero or
 * less means HIDDEN. A measure right after an orientation change reports NONE. The listener is
 * called only when the state changes, and the host context must be an Activity.
 */
package jp.telbevo.reader.util.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import app.util.LogUtil2;

/**
 * <p>キーボード検出レイアウト
 *
 */
public class DetectableKeyboardLayout extends RelativeLayout {
    private static final String LOG_TAG = "DetectableKeyboardLayout";
    public enum KEYBOARD {
        NONE,
        HIDDEN,
        SHOWN,
    }
    private KeyboardListener mKeyboardListener = null;
    private KEYBOARD mKeyboardShow = KEYBOARD.NONE;
    /**
     * Starts at 0, so the first measure with a listener set always runs detection.
     */
    private int mViewHeight = 0;
    /**
     * Starts at 0, which matches neither portrait nor landscape, so the first detection records
     * the orientation and reports NONE.
     */
    private int mOrientation = 0;

    public interface KeyboardListener {
        void onKeyboard(KEYBOARD show);
    }

    public DetectableKeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public DetectableKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DetectableKeyboardLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The do/while(false) lets each break skip detection while still reaching super.onMeasure.
        do {
            if (null == this.mKeyboardListener) {
                // リスナー未設定
                break;
            }

            int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            LogUtil2.logTagged(LOG_TAG, "mViewHeight=" + mViewHeight + " viewHeight=" + viewHeight);

            if (viewHeight == this.mViewHeight) {
                // 高さの変化なし
                break;
            }

            this.mViewHeight = viewHeight;

            // This cast requires the view to be inflated with an Activity context.
            Activity activity = (Activity) getContext();

            // ステータスバーの高さ
            Rect rect = new Rect();
            Window window = activity.getWindow();
            View decoView = window.getDecorView();
            decoView.getWindowVisibleDisplayFrame(rect);
            // The top of the visible window frame is taken as the status bar height.
            int statusBar = rect.top;
            int titleBar = 0;

            // タイトルバーの高さ
            int contentTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            // When the content view starts below y=0, the gap above it minus the status bar counts
            // as the title bar.
            if (contentTop != 0) {
                titleBar = contentTop - statusBar;
            }

            // スクリーンの高さ
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            int screenHeight = outSize.y;

            LogUtil2.logTagged(LOG_TAG, "Screen=" + screenHeight + " Bar=" + statusBar + " View=" + viewHeight);

            int orientation = activity.getResources().getConfiguration().orientation;

            // Example: screen 1920, status bar 75, title bar 0. A height of 1845 gives 0, which is
            // HIDDEN; a height of 1000 gives 845, which is SHOWN.
            int wHeight = screenHeight - statusBar - titleBar - viewHeight;
            KEYBOARD show = KEYBOARD.NONE;
            if (this.mOrientation == orientation) {
                if (wHeight > 0) {
                    // キーボード表示
                    show = KEYBOARD.SHOWN;
                } else {
                    // キーボード非表示
                    show = KEYBOARD.HIDDEN;
                }
            } else {
                // Only the new orientation is stored, so show stays NONE and the next height
                // change in this orientation decides SHOWN or HIDDEN.
                this.mOrientation = orientation;
            }

            LogUtil2.logTagged(LOG_TAG, "mKeyboardShow=" + mKeyboardShow + " show=" + show);

            if (show != mKeyboardShow) {
                mKeyboardShow = show;
                this.mKeyboardListener.onKeyboard(show);
            }
        } while (false);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setListener(KeyboardListener listener) {
        this.mKeyboardListener = listener;
    }
}
