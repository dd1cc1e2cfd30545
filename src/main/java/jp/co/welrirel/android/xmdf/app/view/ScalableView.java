/*
 * An ImageView that shows one bitmap through mMatrix and lets the user pan, pinch-zoom, fling to
 * another page or double-tap to close. onTouch first passes each event to the gesture detector;
 * otherwise ACTION_DOWN starts a drag, a second finger starts a zoom, and MOVE calls move or
 * magnify. Lifting a finger after a drag starts a Handler loop that keeps sliding the image with
 * decaying speed. Every scale or translation is followed by a clamp, so the image either covers an
 * axis edge to edge or is centred on it. mCurrentRatio must always equal the matrix scale, because
 * getMovedAndScaledBitmapRectF derives the image rectangle from the matrix translation and
 * mCurrentRatio.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.util.PageColorFilter;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;

import app.util.LogUtil;

/**
 * タッチズーム・フリック閲覧用ImageView
 */
public class ScalableView extends ImageView implements View.OnTouchListener {
    /**
     * ログ出力用タグ
     */
    private static final String TAG = "ScalableView";

    /**
     * タッチモード変更時のdefault値
     */
    protected static final int TATCH_NONE = 0;

    /**
     * タッチモード変更時の移動中の値
     */
    protected static final int TATCH_DRAG = 1;

    /**
     * タッチモード変更時の拡大中の値
     */
    protected static final int TATCH_ZOOM = 2;

    /**
     * 拡大縮小が可能になる最小2点間距離
     */
    protected static final float MINIMUN_PINCH_SPACE = 10f;

    /**
     * 最小の拡大率
     */
    private static final float MINIMUM_MAGNIFICATION = 1f;

    /**
     * 拡大時の基準拡大率
     */
    private static final float BASIC_MAGNIFICATION = 2f;

    /**
     * 最大の拡大率
     */
    private static final float MAXIMUM_MAGNIFICATION = 10f;

    /**
     * ピンチインアウト時の変化の倍率
     */
    private static final float MAGNIFY_RATIO = 0.5f;

    /**
     * 慣性の間隔
     */
    private static final int INTERTIAL_INTERVAL = 20;

    /**
     * 領域の減速比 この数値の割合の速度で領域が減速していく
     */
    private static final float SLOWDOWN_RATIO = 0.8f;

    /**
     * 縦書き閲覧のモード
     */
    public static final int MODE_TEXT = 1;

    /**
     * 画像ファイル閲覧のモード
     */
    public static final int MODE_IMAGE = 0;

    /**
     *  左に動かす指定
     */
    private static final int RIGHT_TO_LEFT = 0;

    /**
     * 右に動かす指定
     */
    private static final int LEFT_TO_RIGHT = 1;

    //Key
    /**
     * 待避復帰用のキー
     */
    private static final String SAVE_SCALABLE_KEY = "ScalableViewSaveKey";

    /**
     * タッチしている倍率
     */
    protected float mCurrentRatio;
    /**
     * 2点間距離
     */
    protected float mOldDist;

    /**
     * タッチ開始時の画像の領域
     */
    protected RectF mDownBitmapRect;
    /**
     * 表示しているビットマップ
     */
    private Bitmap mBitmap;

    /**
     * 拡大縮小用マトリックス
     */
    protected Matrix mMatrix;

    /**
     * 2点間の中点
     */
    protected PointF mMidPoint;

    /**
     * 移動スピード
     */
    protected PointF mSpeed;

    /**
     * 一つ前にタッチした位置
     */
    protected PointF mPreviousTouchPos;

    /**
     * タッチモード
     */
    protected int mTatchMode;

    /**
     * ImageViewの横幅
     */
    protected int mWidth;

    /**
     * ImageViewの縦幅
     */
    protected int mHeight;

    /**
     * Bitmapの横幅
     */
    protected int mBitmapWidth;

    /**
     * Bitmapの縦幅
     */
    protected int mBitmapHeight;

    /**
     * 縦書き
     */
    private boolean mIsVerticalReading;

    /**
     * 背景色
     */
    private int mBackgroundColor;

    /**
     * 回転状態
     */
    private boolean mIsRotate;

    /** 慣性用Handler */
    private Handler mInertialHandler;

    /** フリックなどのイベント用 **/
    protected GestureDetector mGestureDetector;

    /**
     * 慣性用描画処理
     */
    private Runnable mInertialRunnable;

    /**
     * 動いているかどうか
     */
    private boolean mIsInertial;

    /**
     * 縦書き表示かどうかを取得
     *
     * @param scrollableView ScalableView
     * @return 縦書きの場合:true 横書きの場合:false
     */
    static boolean isVerticalReading(ScalableView scrollableView) {
        return scrollableView.mIsVerticalReading;
    }

    /**
     * ページめくり判定
     *
     * @param scrollableView ScalableView
     * @param direction 判定を行う方向(RIGHT_TO_LEFT / LEFT_TO_RIGHT)
     * @return ページめくりする場合:true ページめくりなしの場合:false
     */
    static boolean checkPageChange(ScalableView scrollableView, int direction) {
        return scrollableView.isPageChange(direction);
    }

    /**
     * 慣性のスレッドを作成する
     */
    private void createInertial() {
        // The runnable is built once and reused, so removeCallbacks in startInertial can find and
        // cancel a pending post of it.
        if (mInertialRunnable != null) {
            return;
        }
        mInertialRunnable = new Runnable() {
            @Override
            public void run() {

                // While the flag is true the runnable reposts itself every INTERTIAL_INTERVAL ms;
                // once stopInertial clears it, the next tick ends the loop without reposting.
                if (isInertial(ScalableView.this)) {

                    triggerRedraw(ScalableView.this);
                    getInertialHandler(ScalableView.this).postDelayed(this, INTERTIAL_INTERVAL);
                }
            }
        };
    }

    /**
     * Handlerを取得する
     * @param scalableView ScalableView
     * @return Handlerオブジェクト
     */
    static Handler getInertialHandler(ScalableView scalableView) {
        return scalableView.mInertialHandler;
    }

    /**
     * 再描画を要求する
     * @param scalableView ScalableView
     */
    static void triggerRedraw(ScalableView scalableView) {
        scalableView.redraw();
    }

    /**
     * Order matters: the bitmap is recycled and the scroll layout shown before inertia is stopped,
     * and onDraw skips drawing once the bitmap is recycled.
     */
    protected void finishView() {
        changeScrollLayout();
        stopInertial();
    }

    /**
     * スクロール表示に切り替える
     */
    private void changeScrollLayout() {
        // The bitmap is detached and recycled before the scroll layout is shown, so this view does
        // not keep drawing a page that is being closed.
        deleteBitmap();
        AbstractXmdfActivity.getmXmdfUiBase().showScrollLayout();
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public ScalableView(Context context) {
        super(context);
        mMatrix = new Matrix();
        mOldDist = 0;
        mMidPoint = new PointF();
        mCurrentRatio = MINIMUM_MAGNIFICATION;
        mDownBitmapRect = null;
        mBitmap = null;
        mInertialHandler = new Handler();
        mIsInertial = true;
        mPreviousTouchPos = new PointF();
        mSpeed = new PointF();
        mTatchMode = TATCH_NONE;
        mWidth = 0;
        mHeight = 0;
        mBitmapWidth = 0;
        mBitmapHeight = 0;
        mIsVerticalReading = true;
        mBackgroundColor = 0;
        mIsRotate = false;


        // The view handles its own touches, so every event reaches onTouch and, through it, the
        // gesture detector.
        setOnTouchListener(this);


        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                // A mostly vertical fling returns false, so onTouch goes on to treat the event as
                // an ordinary drag step.
                if(Math.abs(velocityX) < Math.abs(velocityY)) {
                    return result;
                }
                //縦書きか横書きかでエフェクトを変える
                boolean isVertical = ScalableView.isVerticalReading(ScalableView.this);
                // A positive diffX means the finger moved right, so the right-hand check is made;
                // a diffX of exactly 0 leaves result false and changes nothing.
                float diffX = e2.getX() - e1.getX();
                if(diffX > 0){
                    boolean isChange = ScalableView.checkPageChange(ScalableView.this, LEFT_TO_RIGHT);
                    if (isChange) {
                        AbstractXmdfActivity.getmXmdfUiBase().setIsNeedAfterReadingGuidance(true);
                        // The effect argument is 2 or 0, swapped by reading direction: a rightward
                        // fling passes 2 for vertical reading and 0 for horizontal, and a leftward
                        // fling the reverse.
                        requestDrawNextPage(isVertical ? 2 : 0);
                    }
                    result = isChange;
                }else if(diffX < 0){
                    boolean isChange = ScalableView.checkPageChange(ScalableView.this, RIGHT_TO_LEFT);
                    if (isChange) {
                        AbstractXmdfActivity.getmXmdfUiBase().setIsNeedAfterReadingGuidance(true);
                        requestDrawNextPage(isVertical ? 0 : 2);
                    }
                    result = isChange;
                }
                return result;
            }

            // A double tap leaves the zoom view at once and consumes the event.
            public boolean onDoubleTap(MotionEvent e) {
                finishView();
                return true;
            }
        });

        createInertial();
    }

    /**
     * バックアップする
     *
     * @param outState バンドル
     */
    public void backup(Bundle outState) {
        // Matrix, ratio, bitmap, view size and background colour go into the Bundle. The drawable
        // is cleared, and mIsRotate keeps destroy() from recycling the bitmap that was just saved.
        outState.putParcelable(SAVE_SCALABLE_KEY, new ParcelableScalableView(
                mMatrix, mCurrentRatio, mBitmap, mWidth, mHeight, mBackgroundColor));
        setImageDrawable(null);
        mIsRotate = true;
    }

    /**
     * 破棄する
     */
    public void destroy() {
        // After backup the bitmap belongs to the saved state, so it is recycled here only when no
        // backup has happened.
        if(!mIsRotate) {
            deleteBitmap();
            setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * 切り替え表示されるViewを初期化する
     *
     * @param cache 表示するビットマップ
     * @param isVerticalReading 縦組みの場合：true 横組みの場合：false
     * @param vertialPageBackground 背景色の種類
     */
    public void initializeView(Bitmap cache, boolean isVerticalReading, int vertialPageBackground) {
        // A null or already recycled bitmap is rejected with NullPointerException before any state
        // changes.
        if(cache == null || cache.isRecycled()) {
            throw new NullPointerException();
        }
        mBackgroundColor = PageColorFilter.applyColorMode(
                vertialPageBackground);
        setBackgroundColor(mBackgroundColor);
        mIsVerticalReading = isVerticalReading;

        setBitmap(cache);
        // The matrix is reset to identity because resizeImage post-multiplies the fit scale onto
        // it, and the rectangle maths assumes the only scale in the matrix is mCurrentRatio.
        mMatrix.reset();
        setImageMatrix(mMatrix);

        // Before the first layout the size is still 0; in that case onSizeChanged performs the fit
        // later.
        if (mHeight != 0 && mWidth != 0) {
            resizeImage();
        }
        invalidate();
    }

    /**
     *バックアップデータから復帰する
     *
     * @param inState 待避バンドル
     * @return 復帰した場合:true
     */
    public boolean restore(Bundle inState) {
        // Returns true only when the saved key is present. The key is then removed, so a second
        // restore from the same Bundle does nothing. Bitmap dimensions are updated only for a live
        // bitmap, and the image is not attached here; redrawBitmap does that.
        boolean isDrawBitmap = false;
        if (inState != null) {
            ParcelableScalableView restoreData = inState.getParcelable(SAVE_SCALABLE_KEY);
            if (restoreData != null) {
                mMatrix.set(restoreData.matrix());
                mCurrentRatio = restoreData.ratio();

                mBitmap = restoreData.bitmap();
                if (mBitmap != null && !mBitmap.isRecycled()) {
                    mBitmapWidth = mBitmap.getWidth();
                    mBitmapHeight = mBitmap.getHeight();
                }

                mWidth = restoreData.width();
                mHeight = restoreData.height();
                mBackgroundColor = restoreData.backgroundColor();
                inState.remove(SAVE_SCALABLE_KEY);
                isDrawBitmap = true;
            }
        }
        return isDrawBitmap;
    }

    /**
     * 2点間距離を算出する
     *
     * @param event タッチイベント
     * @return 2点間距離
     */
    protected float spacing(MotionEvent event) {
        // With fewer than two pointers the last distance is returned, so magnify gets a ratio of 1
        // and returns early; for example, pointers at (0,0) and (30,40) give 50.
        if (event.getPointerCount() < 2) {
            return mOldDist;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * 中点を取得する
     *
     * @param event タッチイベント
     * @param point 中点を格納するオブジェクト
     */
    protected void midPoint(MotionEvent event, PointF point) {
        // With one pointer the stored midpoint is left as it is.
        if (event.getPointerCount() < 2) {
            return;
        }
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * タッチされている時の拡大を行う
     *
     * @param event タッチイベント
     */
    protected void magnify(MotionEvent event) {
        // Only half of the finger movement is applied. For example, with mOldDist 100 and a new
        // spacing of 140, newDist becomes 120 and the ratio 1.2, so 2.0 becomes 2.4. The value
        // mOldDist is never 0 here, because zoom mode starts only when the spacing is above 10.
        float newDist = spacing(event);
        float changedSpace = (newDist - mOldDist) * MAGNIFY_RATIO;
        newDist = mOldDist + changedSpace;
        float ratio = newDist / mOldDist;
        float nextRatio = mCurrentRatio * ratio;
        if(nextRatio == mCurrentRatio) {
            return;
        }
        //最大・最小の倍率を超えないようにする
        if (MINIMUM_MAGNIFICATION <= nextRatio && nextRatio <= MAXIMUM_MAGNIFICATION) {
            mCurrentRatio = nextRatio;

            // Scaling about the pinch midpoint keeps the content under the fingers in place, and
            // the following clamp pulls back any edge that now shows a gap.
            mMatrix.postScale(ratio, ratio, mMidPoint.x, mMidPoint.y);

            RectF bitmapRect = getMovedAndScaledBitmapRectF();
            checkMoveAndChangeScale(bitmapRect);
            mOldDist = newDist;
        }
    }

    /**
     * タッチされて移動している時の移動を行う
     *
     * @param event タッチイベント
     */
    protected void move(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();

        // The image follows the finger by the change since the last event and is then clamped to
        // the view bounds.
        mMatrix.postTranslate(currentX - mPreviousTouchPos.x
            , currentY - mPreviousTouchPos.y);

        RectF bitmapRect = getMovedAndScaledBitmapRectF();

        checkMoveAndChangeScale(bitmapRect);

        //移動量を加算する
        if(currentX != mPreviousTouchPos.x
                || currentY != mPreviousTouchPos.y) {
            float addMoveX = 0;
            float addMoveY = 0;
            // Speed is recorded only on axes where the image is larger than the view; on other
            // axes the clamp keeps it centred, so inertia there would do nothing.
            if(bitmapRect.width() > mWidth) {
                addMoveX = currentX - mPreviousTouchPos.x;
            }
            if(bitmapRect.height() > mHeight) {
                addMoveY = currentY - mPreviousTouchPos.y;
            }
            mSpeed.set(addMoveX, addMoveY);
        }
        // Updated after the speed is computed, because the speed is the difference from the
        // previous position.
        mPreviousTouchPos.set(currentX, currentY);
    }

    /**
     * 画像の移動・拡大を行う
     */
    protected void checkMoveAndChangeScale(RectF bitmapRect) {
        // For each axis, an image larger than the view has a gapped edge pulled back to the view
        // edge; a smaller image is centred. For example, with mWidth 1000 and an 800-wide image
        // centred at 450, addX is 500 - 450 = 50. mWidth / 2 uses integer division.
        float addX = 0;
        if(bitmapRect.width() > mWidth) {
            addX = diffX(bitmapRect);
        } else {
            addX = (mWidth / 2 - bitmapRect.centerX());
        }
        float addY = 0;
        if(bitmapRect.height() > mHeight) {
            addY = diffY(bitmapRect);
        } else {
            addY = (mHeight / 2 - bitmapRect.centerY());
        }
        mMatrix.postTranslate(addX, addY);
    }

    /**
     * X方向の移動量を計算する
     *
     * @param bitmapRect 移動後の実際のビットマップ領域
     * @return 移動量（画像左方向を-、右方向を+で返す）
     */
    private float diffX(RectF bitmapRect) {
        return diffPosition(bitmapRect.left, bitmapRect.right, 0, mWidth);
    }

    /**
     * Y方向の移動量を計算する
     *
     * @param bitmapRect 移動後の実際のビットマップ領域
     * @return 移動量（画像上方向を-、下方向を+で返す）
     */
    private float diffY(RectF bitmapRect) {
        return diffPosition(bitmapRect.top, bitmapRect.bottom, 0, mHeight);
    }

    /**
     * X方向あるいはY方向の移動量を計算する
     *
     * @param start 画像の左端あるいは上端の座標
     * @param end 画像の右端あるいは下端の座標
     * @param lower 表示領域の左端あるいは上端の座標
     * @param upper 表示領域の右端あるいは下端の座標
     * @return 移動量（画像左方向および上方向を-、右方向および下方向を+で返す）
     */
    private float diffPosition(float start, float end, float lower, float upper) {
        // Callers always pass 0 as lower, so -start moves a gapped start edge back to 0 (left 30
        // gives -30). A gap at the far end returns upper - end instead. When the image is larger
        // than the view, both gaps cannot occur at the same time.
        if(start > lower) {
            return -start;
        } else if(end < upper) {
            return upper - end;
        } else {
            return 0;
        }
    }

    /**
     * BitmapをImageViewのサイズに合うように変換する
     */
    protected void resizeImage() {
        // Scaling happens about the origin and the scaled image is then centred. For example, a
        // 400x600 bitmap at ratio 2 in a 1080x1920 view gives addX (1080-800)/2 = 140 and addY
        // (1920-1200)/2 = 360.
        calculateScalingRatio();
        //まず拡大率に合わせて拡大する
        mMatrix.postScale(mCurrentRatio, mCurrentRatio);

        //その後中心を表示座標に合わせる
        float addX = (getWidth() - (float) mBitmapWidth * mCurrentRatio) / 2;
        float addY = (getHeight() - (float) mBitmapHeight * mCurrentRatio) / 2;
        mMatrix.postTranslate(addX, addY);
        setImageMatrix(mMatrix);
    }

    /**
     * デフォルトの拡大率を設定する
     *
     * 2倍の倍率が表示領域をオーバーしない場合は2倍とし
     * はみ出す場合は表示が領域一杯になるような倍率とする
     */
    private void calculateScalingRatio() {
        float pageRatio = BASIC_MAGNIFICATION;
        int width = mBitmapWidth;
        int height = mBitmapHeight;
        // Double size is used when it fits both axes. Otherwise the smaller of the two fit ratios
        // is used, floored at 1. For example, an 800x1200 bitmap in 1080x1920 gets min(1.6, 1.35)
        // = 1.35. A bitmap larger than the view gets 1 and overflows.
        if((width * 2 <= mWidth) && (height * 2 <= mHeight)) {
            pageRatio = 2f;
        } else {
            float heightRatio = mHeight / (float) height;
            float widthRatio = mWidth / (float) width;
            pageRatio = heightRatio < widthRatio ? heightRatio : widthRatio;
            pageRatio = pageRatio < MINIMUM_MAGNIFICATION ? MINIMUM_MAGNIFICATION : pageRatio;
        }
        mCurrentRatio = pageRatio;
    }

    /**
     * ページ変更を行う必要があるかを判定する
     *
     * @param direction 判定を行う方向(RIGHT_TO_LEFT:左側方向 LEFT_TO_RIGHT:右側方向)
     * @return True:めくる処理を行う必要あり False:めくる必要なし
     */
    private boolean isPageChange(int direction) {
        boolean isChange = false;

        RectF nowBitmapRect = getMovedAndScaledBitmapRectF();
        // When the image is wider than the view, a page turns only if the edge on the side being
        // revealed was already at the view edge at touch-down and still is. This keeps a drag that
        // just reached the edge from also flipping the page. mDownBitmapRect is set by
        // ACTION_DOWN.
        if (nowBitmapRect.width() > mWidth) {
            //めくる方向の端に画像が達していなければめくらない
            if (direction == LEFT_TO_RIGHT) {
                isChange = mDownBitmapRect.left >= 0 && nowBitmapRect.left >= 0;
            } else {
                isChange = mDownBitmapRect.right <= mWidth && nowBitmapRect.right <= mWidth;
            }
        } else {
            // An image no wider than the view is centred, so any horizontal fling turns the page.
            isChange = true;
        }
        return isChange;
    }

    /**
     * 現在のImageMatrixを用いてビットマップのサイズを返す
     *
     * @return ビットマップを表す矩形
     */
    protected RectF getMovedAndScaledBitmapRectF() {
        float[]values = new float[9];
        mMatrix.getValues(values);
        // The rectangle is built from the translation and mCurrentRatio, not from the matrix
        // scale, and no rotation is assumed. For example, a translation of (-200, 50) with a
        // 400x600 bitmap at ratio 2 gives (-200, 50, 600, 1250).
        RectF rect = new RectF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]
            , values[Matrix.MTRANS_X] + mBitmapWidth * mCurrentRatio
            , values[Matrix.MTRANS_Y] + mBitmapHeight * mCurrentRatio);
        return rect;
    }

    /**
     * 画像の再表示を行う
     */
    public void redrawBitmap() {
        // restoreView reattaches the bitmap and background after restore; nothing is done when no
        // bitmap is held.
        if (mBitmap != null) {
            restoreView();
        }
    }

    /**
     * Touchイベント処理を行う
     *
     * @param view イベントを受け取ったView
     * @param event タッチイベント
     * @return True:タッチイベント処理を行った False:タッチイベント処理を行っていない
     */
    public synchronized boolean onTouch(View view, MotionEvent event) {

        // A fling that turned the page, or a double tap, consumes the event; the matrix is not
        // reapplied in that case.
        if(mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            // 1つ目のタップ時
            case MotionEvent.ACTION_DOWN: {

                // This rectangle is kept for isPageChange to compare edge positions at the start
                // of the gesture.
                mDownBitmapRect = getMovedAndScaledBitmapRectF();
                boolean bitmapRectcheck = mDownBitmapRect.width() >= mWidth
                    || mDownBitmapRect.height() >= mHeight;

                // An image smaller than the view on both axes cannot be dragged. Returning early
                // leaves the mode at NONE, so later MOVE events only log an error.
                if (!bitmapRectcheck) {
                    return true;
                }

                // Old inertial speed is cleared. While the mode is DRAG, redraw ignores ticks of
                // any running loop.
                mSpeed.set(0, 0);
                mPreviousTouchPos.set(event.getX(), event.getY());
                mTatchMode = ScalableView.TATCH_DRAG;
                break;
            }
            // 2つ目以降をタッチ時
            case MotionEvent.ACTION_POINTER_DOWN:

                mOldDist = spacing(event);
                // A second finger closer than 10 px does not start zooming, and the mode stays as
                // it was.
                if(mOldDist > ScalableView.MINIMUN_PINCH_SPACE) {
                    midPoint(event, mMidPoint);
                    mTatchMode = ScalableView.TATCH_ZOOM;
                }
                break;
            // 全指を離した時
            case MotionEvent.ACTION_UP:
                // 1つの指を離した時
            case MotionEvent.ACTION_POINTER_UP:
                // 呼び出しの可能性あり
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends both drag and zoom. Only an ended drag starts inertia,
                // so a finger left after a pinch does not pan.
                int mode = ScalableView.TATCH_NONE;
                mode = mTatchMode;
                mTatchMode = ScalableView.TATCH_NONE;
                if (mode == ScalableView.TATCH_DRAG) {
                    startInertial();
                }
                break;

                // タッチ移動時
            case MotionEvent.ACTION_MOVE:
                if(mTatchMode == ScalableView.TATCH_DRAG) {
                    move(event);
                } else if(mTatchMode == ScalableView.TATCH_ZOOM) {
                    magnify(event);
                } else {
                    LogUtil.e(TAG, "not down MOVE event");
                }
                break;
            default:
                break;
        }
        // Every event that reaches here reapplies the matrix and redraws, even when nothing
        // changed.
        setImageMatrix(mMatrix);
        invalidate();
        return true;
    }

    /**
     * 慣性を開始する
     */
    protected void startInertial() {
        // Any pending post is removed first, so only one loop runs. The runnable itself checks mIsInertial.
        mIsInertial = true;
        mInertialHandler.removeCallbacks(mInertialRunnable);
        mInertialHandler.postDelayed(mInertialRunnable, INTERTIAL_INTERVAL);
    }

    /**
     * 慣性を終了する
     */
    private void stopInertial() {
        // Only the flag is cleared; the pending post runs once more and stops reposting.
        mIsInertial = false;
    }

    /**
     * 慣性がオンかどうかを取得
     *
     * @param scalableView ScalableView
     * @return 慣性がonの場合は true off の場合は false
     */
    static boolean isInertial(ScalableView scalableView) {
        return scalableView.mIsInertial;
    }

    /**
     * 慣性による再描画処理
     */
    private void redraw() {
        // Runs only while no finger is down. mPreviousTouchPos is advanced by the same speed as
        // the image.
        if (mTatchMode == ScalableView.TATCH_NONE) {
            mPreviousTouchPos.set(mPreviousTouchPos.x + mSpeed.x
                , mPreviousTouchPos.y + mSpeed.y);
            //移動表示
            mMatrix.postTranslate(mSpeed.x, mSpeed.y);
            //画像が範囲外に行かないようにチェックを行います。
            checkInertialMoveBitmap();

            //今のスピードを次の摩擦後のスピードにする
            mSpeed.set(mSpeed.x * SLOWDOWN_RATIO, mSpeed.y * SLOWDOWN_RATIO);
            // With a 0.8 decay and the cut under 1 px, a speed of 10 reaches 0 after 11 ticks (10
            // × 0.8^11 ≈ 0.86), about 220 ms at 20 ms per tick.
            if (-1f < mSpeed.x && mSpeed.x < 1f) {
                mSpeed.x = 0;
            }
            if (-1f < mSpeed.y && mSpeed.y < 1f) {
                mSpeed.y = 0;
            }

            // When both axes reach 0, the flag is cleared so the runnable stops reposting.
            if(mSpeed.x == 0 && mSpeed.y == 0) {
                stopInertial();
            }

            setImageMatrix(mMatrix);
            invalidate();
        }
    }

    /**
     * 慣性による移動後の画像が画面内に収まるように位置を補正する
     */
    private void checkInertialMoveBitmap() {
        // Unlike checkMoveAndChangeScale, this does not re-centre smaller axes, since move records
        // no speed on those axes.
        RectF nextIconRect = getMovedAndScaledBitmapRectF();
        float moveX = 0;
        if(nextIconRect.width() > mWidth) {
            moveX = diffX(nextIconRect);
        }
        float moveY = 0;
        if(nextIconRect.height() > mHeight) {
            moveY = diffY(nextIconRect);
        }
        mMatrix.postTranslate(moveX, moveY);
    }

    /**
     * Bitmapを変更する
     *
     * @param bitmap 表示するBitmap
     */
    private void setBitmap(Bitmap bitmap) {
        // The previously held bitmap is recycled before the new one is taken. MATRIX scale type
        // makes ImageView draw through setImageMatrix.
        deleteBitmap();
        mBitmap = bitmap;
        mBitmapWidth = bitmap.getWidth();
        mBitmapHeight = bitmap.getHeight();
        setImageBitmap(bitmap);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * 表示中のビットマップを削除する
     */
    protected void deleteBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // The drawable is detached before recycle so ImageView never draws a recycled bitmap.
            setImageDrawable(null);
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * 復帰する
     */
    public void restoreView() {
        setBackgroundColor(mBackgroundColor);
        setImageBitmap(mBitmap);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * 今の表示ビットマップのキャッシュを行う
     *
     * @return ビットマップ
     */
    protected Bitmap drawCache() {
        Bitmap cache = null;
        // Returns the view's drawing cache. The caller recycles it and must call
        // destroyDrawingCache.
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        cache = getDrawingCache();
        return cache;
    }

    /**
     * 描画完了を通知する
     */
    public void notifyDrawComplete() {
        finishView();
    }

    /**
     * 次のページの描画を要求する
     * @param nextEffect エフェクト
     */
    protected void requestDrawNextPage(int nextEffect) {
        // A snapshot of the current view is handed to the UI base and then recycled. If no
        // snapshot is available, the next page is not requested at all.
        Bitmap cache = drawCache();
        if (cache != null) {
            AbstractXmdfActivity.getmXmdfUiBase().drawCache(cache);
            cache.recycle();
            cache = null;
            destroyDrawingCache();
        } else {
            LogUtil.e(TAG, "Cache is null");
            return;
        }

        AbstractXmdfActivity.getmXmdfUiBase().requestDrawNextPage(nextEffect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no live bitmap, only the background is drawn, because View.draw paints it before
        // onDraw.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w,int h,int oldw,int oldh) {
        // Zero sizes are ignored. The first real size fits the image. Later sizes, and any size
        // after restore has set mWidth and mHeight, keep the current zoom and pan and only
        // re-clamp to the new bounds.
        if (w == 0 || h == 0) {
            return;
        }
        if (mWidth == 0 || mHeight == 0) {
            mWidth = w;
            mHeight = h;
            resizeImage();
        } else {
            mWidth = w;
            mHeight = h;
            RectF nowRect = getMovedAndScaledBitmapRectF();
            checkMoveAndChangeScale(nowRect);
            setImageMatrix(mMatrix);
        }
        invalidate();
        return;
    }
}
