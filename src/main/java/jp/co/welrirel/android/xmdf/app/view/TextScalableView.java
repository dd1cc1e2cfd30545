/*
 * A ScalableView for vertical text that can be driven by events forwarded from another view. Its
 * own detector opens the current activity's options menu on a confirmed single tap, and then base
 * touch handling runs. Lifting the finger at a ratio of 1.1 or less closes the view.
 * onTouchFromOtherView can seed a pinch and, when the ratio is exactly 1.0, open a 1.2 zoom
 * centred on the point held in mPreviousTouchPos.
 */
package jp.co.welrirel.android.xmdf.app.view;

import app.shelf.CommonEnvironmentViewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jp.co.welrirel.android.xmdfBook.ViewerActivity;

/**
 * 縦書き用のView
 */
public class TextScalableView extends ScalableView {
    /**
     * ログ出力用タグ
     */
    private static final String TAG = "TextScalableView";

    /** タップイベント用 */
    private GestureDetector mGestureDetector;

    /** ダブルタップを行ったかのフラグ */
    private boolean mIsStartDoubleTap;

    /**
     * The ratio is reset to exactly 1.0, the value onTouchFromOtherView checks before opening a
     * new zoom.
     */
    @Override
    protected void finishView() {
        super.finishView();
        mIsStartDoubleTap = false;
        mCurrentRatio = 1.0f;
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public TextScalableView(Context context) {
        super(context);
        // This field hides the base class detector. onTouch runs this one first, and the base one
        // then runs inside super.onTouch.
        mGestureDetector = new GestureDetector(getContext().getApplicationContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Activity activity = CommonEnvironmentViewer.getCurrentActivity();
                // The current activity is cast to ViewerActivity, so this view must be shown
                // inside that activity.
                if(activity != null) {
                    ((ViewerActivity)activity).openOptionsMenu();
                    return true;
                }
                return false;
            }
        });
        setOnTouchListener(this);
    }

    /**
     * 横幅を返す
     *
     * @return 横幅
     */
    public int width() {
        return mWidth;
    }

    /**
     * 縦幅を返す
     *
     * @return 縦幅
     */
    public int height() {
        return mHeight;
    }

    /**
     * ダブルタップの開始を認識
     *
     * @param event タッチイベント
     */
    public void notifyStartDoubleTap(MotionEvent event) {
        // Sets the ratio and the touch point that resizeImage uses, in view coordinates, while the
        // double-tap flag is set.
        mIsStartDoubleTap = true;
        mCurrentRatio = 2.0f;
        mPreviousTouchPos.x = event.getX();
        mPreviousTouchPos.y = event.getY();
    }

    @Override
    public synchronized boolean onTouch(View view, MotionEvent event) {
        if(mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        boolean isDoubleTapYet = super.onTouch(view, event);
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only full release or cancel is checked, not POINTER_UP. For example, pinching
                // down to 1.05 closes the zoom view.
                if(mCurrentRatio <= 1.1f) {
                    // ほぼ等倍まで縮小されたら拡大表示を終了する
                    notifyDrawComplete();
                }
                break;
        }
        return isDoubleTapYet;
    }

    /**
     * ダブルタップ状態を他のViewから通知する
     *
     * @param v 処理要求されたView
     * @param event タッチイベント
     * @param decideEvent 自身が処理を行う主体のタッチイベント
     * @return True:タッチイベント処理を行った False:タッチイベント処理を行っていない
     */
    public synchronized boolean onTouchFromOtherView(View v, MotionEvent event
            , MotionEvent decideEvent) {
        boolean result = false;
        // A given decideEvent seeds pinch state in the same way as ACTION_POINTER_DOWN.
        if (decideEvent != null) {
            mOldDist = spacing(decideEvent);
            if(mOldDist > MINIMUN_PINCH_SPACE) {
                midPoint(decideEvent, mMidPoint);
                mTatchMode = TATCH_ZOOM;
            }
        }
        int action = event.getAction();
        // The action is not masked, so pointer-indexed actions fall through to onTouch.
        switch(action) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:

            // A ratio of exactly 1.0, as set by finishView, opens a 1.2 zoom around
            // mPreviousTouchPos.
            if(mCurrentRatio == 1.0f) {
                mIsStartDoubleTap = true;
                mCurrentRatio = 1.2f;
                resizeImage();
            }

            result = true;
            break;

        default:
            result = onTouch(v, event);
            break;
        }
        return result;
    }

    /**
     * 画像のリサイズ後のMatrixを設定する
     */
    @Override
    protected void resizeImage() {
        if(mIsStartDoubleTap) {
            mMatrix.postScale(mCurrentRatio, mCurrentRatio);
            // The stored point is moved to the view centre. For example, with point (300,400),
            // ratio 1.2 and a 1080x1920 view, diffx is 360-540 = -180 and diffy is 480-960 = -480,
            // so the translation is (180, 480). The result is then clamped.
            float diffx = mPreviousTouchPos.x * mCurrentRatio - (mWidth / 2);
            float diffy = mPreviousTouchPos.y * mCurrentRatio - (mHeight / 2);
            mMatrix.postTranslate(-diffx, -diffy);
            checkMoveAndChangeScale(getMovedAndScaledBitmapRectF());
            setImageMatrix(mMatrix);
        } else {
            super.resizeImage();
        }
    }
}
