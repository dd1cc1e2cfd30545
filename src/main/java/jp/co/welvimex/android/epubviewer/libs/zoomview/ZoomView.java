/*
 * Displays one bitmap, or two side by side, that the user can pan and pinch-zoom, and keeps the
 * offset and zoom inside limits derived from the bitmaps, the view size, paddings and margins. The
 * state is position, measured in unscaled bitmap units, and scale; draw translates by position
 * plus padding/scale and then scales, so a bitmap pixel b lands on screen at (position + b) *
 * scale + padding. Touches feed a ScaleGestureDetector, whose listener rescales around the pinch
 * focus, and a GestureDetector. Lifting the last finger calls validatePosition, which clamps,
 * aligns and animates back through smoothMove, a Timer whose steps are posted to a Handler.
 * setBitmap, the content-margin setters, setContentMode and every layout pass end in
 * resetPositionAndScale, which fits the content at the minimum scale.
 */
package jp.co.welvimex.android.epubviewer.libs.zoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener.HorizontalAlign;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener.VerticalAlign;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.ContentMode;
import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;

public class ZoomView extends View {

    /**
     * Answers true whenever the view is zoomed past the minimum scale, without checking bounds, so
     * any zoomed state claims the gesture. At the minimum scale it tests whether position shifted
     * by direction stays in range. A candidate below getMinX is first moved right by
     * widthPadding/scale, giving that much slack. With no bitmap it answers false.
     */
    public boolean canScrollHorizontally(int direction) {

        if (mPrimaryBitmap == null) {
            return false;
        }

        this.invalidate();

        if (getScale() > getMinimumScale()) {
            LogUtil.v("ZoomView", "canScrollHorizontally true scale="
                    + getScale() + ", minScale=" + getMinimumScale());
            return true;
        }

        // Example at scale 1 with a 1000-unit bitmap area in a 500-pixel view and no margins: the
        // range is -500 to 0. From position.x 0, a direction of 1 gives 1 and returns false, while
        // -1 gives -1 and returns true.
        float a = position.x + direction;
        if (a < getMinX()) {
            a += getWidthPadding() / getScale();
        }

        boolean res = isXPositionIsValid(a);

        LogUtil.v("ZoomView", "canScrollHorizontally dx=" + direction
                + ", a=" + a + ", res=" + res);

        return res;
    }

    /**
     * Vertical counterpart of canScrollHorizontally, using getMinY, getMaxY and heightPadding; dp
     * is added to position.y as is.
     */
    public boolean canScrollVertically(int dp) {

        if (mPrimaryBitmap == null) {
            return false;
        }

        this.invalidate();

        if (getScale() > getMinimumScale()) {
            LogUtil.v("ZoomView", "canScrollVertically true scale=" + getScale()
                    + ", minScale=" + getMinimumScale());
            return true;
        }

        float a = position.y + dp;
        if (a < getMinY()) {
            a += getHeightPadding() / getScale();
        }

        boolean res = isYPositionIsValid(a);

        LogUtil.v("ZoomView", "canScrollVertically dy=" + dp + ", a=" + a
                + ", res=" + res);

        return res;
    }

    /**
     * Recycles and drops both bitmaps, so the view owns any bitmap handed to setBitmap, and the
     * old ones are unusable after a new setBitmap call or after this one. Calling it again does
     * nothing more, since each field is nulled after recycling and already-recycled bitmaps are
     * skipped.
     */
    public void clearBitmaps() {
        LogUtil.d("View", "ZoomView finarize");
        if (mPrimaryBitmap != null) {
            if (!mPrimaryBitmap.isRecycled()) {
                mPrimaryBitmap.recycle();
            }
            mPrimaryBitmap = null;
        }
        if (mSecondaryBitmap != null) {
            if (!mSecondaryBitmap.isRecycled()) {
                mSecondaryBitmap.recycle();
            }
            mSecondaryBitmap = null;
        }
    }

    @Override
    public void computeScroll() {
        // Drives animations started on mScroller: while it runs, each frame moves position to the
        // scroller's current values and requests another frame, which calls computeScroll again.
        // The scroller values are used directly as position, so they are in bitmap units.
        if (mScroller.computeScrollOffset()) {
            LogUtil.v("ZoomView", "computeScroll");
            moveTo(mScroller.getCurrX(), mScroller.getCurrY());

            invalidate();
        }
    }

    /**
     * Passes the event on but reports it consumed even when onTouchEvent returned false, so the
     * view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {

        // Clears to white first; the shadow gradients end in white, so they fade into this
        // background.
        canvas.drawColor(0xFFFFFFFF);

        if (mPrimaryBitmap == null) {
            return;
        }

        // position is in bitmap units, so the pixel paddings are divided by scale before the
        // translate and come out as plain pixels after postScale. Example: padding 20 at scale 2
        // adds 10 units, which is 20 pixels on screen.
        float x = position.x + getWidthPadding() / getScale();
        float y = position.y + getHeightPadding() / getScale();

        matrix.setTranslate(x, y);
        matrix.postScale(getScale(), getScale());
        paint.setFilterBitmap(true);

        // The canvas matrix is combined rather than replaced, so any transform already on the
        // canvas stays in effect.
        Matrix cameramatrix = canvas.getMatrix();
        cameramatrix.preConcat(matrix);
        canvas.setMatrix(cameramatrix);
        // Bitmaps sit inside the content margins; the top offsets from setBitmap centre the
        // shorter bitmap vertically against the taller one.
        canvas.drawBitmap(mPrimaryBitmap, mContentLeftMargin, mContentTopMargin
                + mPrimaryBitmapTopOffset, paint);
        if (mSecondaryBitmap != null) {
            // The secondary bitmap starts right after the primary's width, so the two sit side by
            // side.
            canvas.drawBitmap(mSecondaryBitmap, mContentLeftMargin
                    + mPrimaryBitmap.getWidth(), mContentTopMargin
                    + mSecondaryBitmapTopOffset, paint);
        }

        // Shadows are drawn under the same matrix in bitmap coordinates, so they scale and pan
        // with the bitmaps.
        if (displayShadow && mShadows != null) {
            for (ShadowRectAndShader s : mShadows) {
                Paint paint = new Paint();
                paint.setShader(s.shader);
                canvas.drawRect(s.rect, paint);
            }
        }
    }

    /**
     * Height of the drawn content in bitmap units: the taller bitmap plus the content top and
     * bottom margins. A primary bitmap must be set. Example: heights 800 and 1000 with margins 10
     * and 10 give 1020.
     */
    public float getBitmapAreaHeight() {
        float h1 = mPrimaryBitmap.getHeight();
        float h2 = (mSecondaryBitmap != null) ? mSecondaryBitmap.getHeight()
                : h1;
        float ret;
        ret = Math.max(h1, h2);

        ret += mContentTopMargin + mContentBottomMargin;

        return ret;
    }

    /**
     * Width adds both bitmap widths, since they sit side by side, plus the left and right content
     * margins; with no secondary, only the primary counts.
     */
    public float getBitmapAreaWidth() {
        float w1 = mPrimaryBitmap.getWidth();
        float w2 = (mSecondaryBitmap != null) ? mSecondaryBitmap.getWidth() : 0;
        float ret = w1 + w2;

        ret += mContentLeftMargin + mContentRightMargin;

        return ret;
    }

    /**
     * The four screen margins, in pixels, give extra pan room beyond the bitmap edges. With
     * mMarginEnabledOnlyWhenTheScaleIsZoomed set, they read as zero at or below the minimum scale,
     * so the fitted content has no extra pan room.
     */
    public float getBottomMargin() {
        if (mMarginEnabledOnlyWhenTheScaleIsZoomed
                && getScale() <= getMinimumScale()) {
            return 0;
        }

        return mBottomMargin;
    }

    /**
     * Converts the top-left position into the center form that
     * getLeftTopPositionFromCenterPosition takes back, by subtracting half the content size in
     * bitmap units; validatePosition does the same sum inline.
     */
    public PointF getCenterPosition() {
        float x = position.x - getContentWidth() / getScale() / 2;
        float y = position.y - getContentHeight() / getScale() / 2;
        return new PointF(x, y);
    }

    public PointF getLeftTopPositionFromCenterPosition(PointF p) {
        return getLeftTopPositionFromCenterPosition(p, getScale());
    }

    /**
     * Turns a center value into a top-left position at the given scale: the point plus the left
     * margin plus half the area between the margins, all in bitmap units. A point from
     * getImagePositionFromDisplayPosition therefore ends up in the middle of that area. If, at
     * that scale, the bitmap area leaves more room than getMaxX allows, the pan result is replaced
     * by placement from mHorizontalAlign. Heights are handled the same way with mVerticalAlign.
     */
    public PointF getLeftTopPositionFromCenterPosition(PointF p, float scale) {
        float x = p.x + getLeftMargin() / getScale()
                + (getContentWidth() - getLeftMargin() - getRightMargin())
                        / scale / 2;
        float y = p.y + getTopMargin() / getScale()
                + (getContentHeight() - getTopMargin() - getBottomMargin())
                        / scale / 2;
        // Example: content 1000 pixels at scale 1, bitmap area 600, maxX 0. Then 1000 - 600 = 400
        // > 0, so CENTER gives x = 200 and RIGHT gives x = 400.
        if (getContentWidth() / scale - getBitmapAreaWidth() > getMaxX(scale)) {
            switch (mHorizontalAlign) {
            case LEFT:
                x = getMaxX(scale);
                break;
            case CENTER:
                x = (getContentWidth() / scale - getBitmapAreaWidth()) / 2;
                break;
            case RIGHT:
                x = getContentWidth() / scale - getBitmapAreaWidth();
                break;
            }
        }
        if (getContentHeight() / scale - getBitmapAreaHeight() > getMaxY(scale)) {
            switch (mVerticalAlign) {
            case TOP:
                y = getMaxY(scale);
                break;
            case MIDDLE:
                y = (getContentHeight() / scale - getBitmapAreaHeight()) / 2;
                break;
            case BOTTOM:
                y = getContentHeight() / scale - getBitmapAreaHeight();
                break;
            }
        }
        return new PointF(x, y);
    }

    public float getContentBottomMargin() {
        return mContentBottomMargin;
    }

    /**
     * View height minus the padding on both sides; the paddings are in screen pixels.
     */
    public float getContentHeight() {
        return getHeight() - getHeightPadding() * 2;
    }

    public float getContentLeftMargin() {
        return mContentLeftMargin;
    }

    public ContentMode getContentMode() {
        return contentMode;
    }

    public float getContentRightMargin() {
        return mContentRightMargin;
    }

    public float getContentTopMargin() {
        return mContentTopMargin;
    }

    public float getContentWidth() {
        return getWidth() - getWidthPadding() * 2;
    }

    /**
     * Top-left position for the fitted state at the minimum scale, set by the alignments. LEFT and
     * TOP keep 0, RIGHT and BOTTOM shift by the whole leftover space, and CENTER and MIDDLE by
     * half of it. It is only meaningful with scale at getMinimumScale, which resetPositionAndScale
     * also sets. Returns (0, 0) with no bitmap or while the content height is under one pixel.
     */
    public PointF getDefaultPosition() {
        PointF ret = new PointF(0, 0);

        if (mPrimaryBitmap == null) {
            return ret;
        }

        LogUtil.v("ZoomView", "DefaultPosition... cw=" + getContentWidth()
                + ", ch=" + getContentHeight() + ", sc=" + getMinimumScale());

        if (getContentHeight() < 1.0f) {
            return ret;
        }

        switch (mHorizontalAlign) {
        case LEFT:
            break;
        case CENTER:
            // Both branches give the same signed value: the content width in bitmap units minus
            // the bitmap area width. A negative result shifts wider content left. Example:
            // 1000-pixel content at minimum scale 0.5 shows 2000 units; with a 1600-unit area,
            // CENTER gives 200 and RIGHT gives 400.
            if (getContentWidth() / getMinimumScale() > getBitmapAreaWidth()) {
                ret.x = getContentWidth() / getMinimumScale()
                        - getBitmapAreaWidth();
            } else {
                ret.x = (getBitmapAreaWidth() - getContentWidth()
                        / getMinimumScale())
                        * -1;
            }
            ret.x /= 2;
            break;
        case RIGHT:
            if (getContentWidth() / getMinimumScale() > getBitmapAreaWidth()) {
                ret.x = getContentWidth() / getMinimumScale()
                        - getBitmapAreaWidth();
            } else {
                ret.x = (getBitmapAreaWidth() - getContentWidth()
                        / getMinimumScale())
                        * -1;
            }
            break;
        }
        switch (mVerticalAlign) {
        case TOP:
            break;
        case MIDDLE:
            if (getContentHeight() / getMinimumScale() > getBitmapAreaHeight()) {
                ret.y = getContentHeight() / getMinimumScale()
                        - getBitmapAreaHeight();
            } else {
                ret.y = (getBitmapAreaHeight() - getContentHeight()
                        / getMinimumScale())
                        * -1;
            }
            ret.y /= 2;
            break;
        case BOTTOM:
            if (getContentHeight() / getMinimumScale() > getBitmapAreaHeight()) {
                ret.y = getContentHeight() / getMinimumScale()
                        - getBitmapAreaHeight();
            } else {
                ret.y = (getBitmapAreaHeight() - getContentHeight()
                        / getMinimumScale())
                        * -1;
            }
            break;
        }

        LogUtil.v("ZoomView",
                "DefaultPosition:" + ret.x + ", " + ret.y + ", " + getWidth()
                        + ", " + getHeight());

        return ret;
    }

    public float getDefaultScale() {
        return mDefaultScale;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public float getHeightPadding() {
        return mHeightPadding;
    }

    public HorizontalAlign getHorizontalAlign() {
        return mHorizontalAlign;
    }

    /**
     * Maps a point in view pixels to the value the zoom code stores. It takes position, subtracts
     * the left margin scaled by minimum over current scale, then subtracts the point divided by
     * scale. This is the negated bitmap coordinate under the point, plus margin terms, so adding
     * display/newScale later brings the same content back under that point. Example at scale 2,
     * position -100, no margin: a touch at x 400 gives -100 - 200 = -300.
     */
    public PointF getImagePositionFromDisplayPosition(PointF displayPosition) {

        float x = position.x - getLeftMargin()
                / (getScale() / getMinimumScale()) - displayPosition.x
                / getScale();
        float y = position.y - getTopMargin()
                / (getScale() / getMinimumScale()) - displayPosition.y
                / getScale();

        return new PointF(x, y);
    }

    public float getLeftMargin() {
        if (mMarginEnabledOnlyWhenTheScaleIsZoomed
                && getScale() <= getMinimumScale()) {
            return 0;
        }

        return mLeftMargin;
    }

    public float getMaxX() {
        return getMaxX(getScale());
    }

    /**
     * Largest allowed x: the left margin in bitmap units, which lets the bitmap's left edge move
     * at most that many pixels right of the padded content start.
     */
    public float getMaxX(float scale) {
        return getLeftMargin() / scale;
    }

    public float getMaxY() {
        return getMaxY(getScale());
    }

    public float getMaxY(float scale) {
        return getTopMargin() / scale;
    }

    public float getMaximumScale() {
        return mMaximumScale;
    }

    /**
     * Smallest allowed x, usually negative, which puts the right edge of the bitmap area at the
     * view width minus the right margin. Example: a 1000-unit area, a 500-pixel view, scale 2 and
     * no margins give -(1000 - 250) = -750.
     */
    public float getMinX() {
        return (getBitmapAreaWidth() - (getWidth() - getRightMargin())
                / getScale()) * -1;
    }

    /**
     * Vertical counterpart of getMinX, using the view height and the bottom margin.
     */
    public float getMinY() {
        return (getBitmapAreaHeight() - (getHeight() - getBottomMargin())
                / getScale()) * -1;
    }

    /**
     * Scale at which the bitmap area fits the content area for contentMode, multiplied by
     * mDefaultScale. ASPECT_FIT takes the smaller of the width and height ratios, ASPECT_FILL the
     * larger, WIDTH_FIT and HEIGHT_FIT one ratio each, and NONE uses 1. Example: 1080x1920 content
     * and a 1200x1600 area give 0.9 and 1.2, so FIT is 0.9 and FILL is 1.2. It is recomputed on
     * every call, so it follows size and margin changes.
     */
    public float getMinimumScale() {
        if (mPrimaryBitmap == null) {
            LogUtil.v("ZoomView", "BitmapIsNull");
            return mDefaultScale;
        }

        float scale = 0;
        switch (contentMode) {
        case ASPECT_FIT:
            scale = Math.min(getContentWidth() / getBitmapAreaWidth(),
                    getContentHeight() / getBitmapAreaHeight());
            break;
        case ASPECT_FILL:
            scale = Math.max(getContentWidth() / getBitmapAreaWidth(),
                    getContentHeight() / getBitmapAreaHeight());
            break;
        case WIDTH_FIT:
            scale = getContentWidth() / getBitmapAreaWidth();
            break;
        case HEIGHT_FIT:
            scale = getContentHeight() / getBitmapAreaHeight();
            break;
        case NONE:
            scale = 1;
            break;
        }

        // A zero or negative ratio, as when the view has no size yet or the paddings exceed it,
        // falls back to 1, so later divisions by the scale stay finite.
        if (scale <= 0) {
            scale = 1;
        }

        scale *= mDefaultScale;

        return scale;
    }

    /**
     * Returns the live object, not a copy; changing it moves the content at the next draw.
     */
    public PointF getPosition() {
        return position;
    }

    public float getRightMargin() {
        if (mMarginEnabledOnlyWhenTheScaleIsZoomed
                && getScale() <= getMinimumScale()) {
            return 0;
        }

        return mRightMargin;
    }

    public float getScale() {
        return scale;
    }

    public Scroller getScroller() {
        return this.mScroller;
    }

    public float getShadowDecreasePercentage() {
        return this.mShadowDecreasePercentage;
    }

    public float getTopMargin() {
        if (mMarginEnabledOnlyWhenTheScaleIsZoomed
                && getScale() <= getMinimumScale()) {
            return 0;
        }

        return mTopMargin;
    }

    public VerticalAlign getVerticalAlign() {
        return mVerticalAlign;
    }

    public float getWidthPadding() {
        return mWidthPadding;
    }

    public boolean isDisplayShadow() {
        return displayShadow;
    }

    public boolean isMarginEnabledOnlyWhenTheScaleIsZoomed() {
        return this.mMarginEnabledOnlyWhenTheScaleIsZoomed;
    }

    public boolean isPositionIsValid(PointF p) {
        return isXPositionIsValid(p.x) && isYPositionIsValid(p.y);
    }

    public boolean isScaleIsValid(float scale) {
        return scale >= getMinimumScale() && scale <= getMaximumScale();
    }

    /**
     * Tells whether width is the dimension that fixes the minimum scale. With width ratio 0.9 and
     * height ratio 1.2, width is smaller, so ASPECT_FIT answers true and ASPECT_FILL, which uses
     * the larger ratio, answers false. NONE follows the ASPECT_FIT rule.
     */
    public boolean isWidthFit() {
        if (contentMode == ContentMode.WIDTH_FIT) {
            return true;
        }
        if (contentMode == ContentMode.HEIGHT_FIT) {
            return false;
        }

        boolean isWidth = getContentWidth() / getBitmapAreaWidth() < getContentHeight()
                / getBitmapAreaHeight();

        if (contentMode == ContentMode.ASPECT_FILL) {
            return !isWidth;
        }

        return isWidth;
    }

    /**
     * Inclusive range check against getMinX and getMaxX at the current scale. The log line reads
     * the primary bitmap, so one must be set. When the bitmap area is narrower than the view, min
     * can exceed max, and then every x fails.
     */
    public boolean isXPositionIsValid(float x) {
        float min = getMinX();
        float max = getMaxX();

        LogUtil.v("ZoomView", "isXPositionIsValid x=" + x + ", min=" + min
                + ", max=" + max + ", bw=" + mPrimaryBitmap.getWidth() + ", w="
                + getWidth() + " rmargin=" + getRightMargin() + ", scale="
                + getScale());

        if (x < min) {
            return false;
        }
        if (x > max) {
            return false;
        }

        return true;
    }

    public boolean isYPositionIsValid(float y) {
        float min = getMinY();
        float max = getMaxY();

        if (y < min) {
            return false;
        }
        if (y > max) {
            return false;
        }

        return true;
    }

    public boolean isZoomed() {
        if (getScale() > getMinimumScale()) {
            return true;
        }
        return false;
    }

    // 押下中のズームや固定のためタッチイベント無効化
    public void lockTouchEvent(boolean fix) {
        // The flag is cleared before the synthetic cancel is sent, so onTouchEvent gets past the
        // lock check and the detectors receive the cancel.
        if (mLockingTouchEvent && !fix) {
            // タッチ固定が解除されたら、CANCEL扱いとする。そうしないとタッチできなくなる
            long down = 0;
            long event = 0;
            int action = MotionEvent.ACTION_CANCEL;
            float x = 0;
            float y = 0;
            int metaState = 0;
            MotionEvent cancel = MotionEvent.obtain(down, event, action, x, y,
                    metaState);
            mLockingTouchEvent = false;
            onTouchEvent(cancel);
        }
        mLockingTouchEvent = fix;
    }

    /**
     * Stores the new position and redraws only if the integer part of x or y changes, so small
     * steps are dropped: a move from 10.2 to 10.9 returns false and position stays at 10.2.
     * Returns whether it moved.
     */
    public boolean moveTo(float x, float y) {
        if ((int) x == (int) position.x && (int) y == (int) position.y) {
            return false;
        }

        LogUtil.v("ZoomView", "moveTo " + x + ", " + y);
        position.x = x;
        position.y = y;
        onDraw();

        return true;
    }

    public void onDraw() {
        LogUtil.v("ZoomView", "onDraw");
        invalidate();
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        LogUtil.v("ZoomView", "onLayoutReset:" + getHeight());
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass discards the current zoom and pan and returns to the fitted default,
        // because the minimum scale and default position depend on the view size.
        resetPositionAndScale();

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.v("ZoomView", "onTouch" + event.toString());

        if (mPrimaryBitmap == null) {
            return false;
        }

        // Ends true when the event was not taken as a plain gesture; the method returns its
        // negation.
        boolean isSumFingers = true;

        filter: {
            boolean isUpLastFinger = false;

            // ACTION_UP is reported only when the last pointer leaves, whatever its id.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                isUpLastFinger = true;
            }
            // When the last finger lifts, a scale or position left out of range stops any running
            // scroller animation, and validatePosition then animates back into range. This runs
            // even while touch is locked.
            if (isUpLastFinger) {
                mScaling = false;

                if (!isXPositionIsValid(position.x)
                        || !isYPositionIsValid(position.y)
                        || !isScaleIsValid(scale)) {
                    mScroller.abortAnimation();
                }
                validatePosition();
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // スクロール中の強制アボート
                mScroller.abortAnimation();
            }
            // Locked touches still get the up and down handling above but skip both detectors.
            if (mLockingTouchEvent) {
                return false;
            }

            // Detector exceptions are logged, and the event still continues to the gesture
            // detector.
            try {
                scaleGestureDetector.onTouchEvent(event);
            } catch (Exception ex) {
                LogUtil.e("ZoomView", ex.toString());
            }

            // During a pinch, or until the last finger lifts after one, the event counts as taken
            // by scaling, so the method returns false for it.
            isSumFingers = scaleGestureDetector.isInProgress() || mScaling;

            // The gesture detector only sees events whose first pointer has id 0; if it does not
            // consume the event, isSumFingers becomes true and the method returns false.
            if (event.getPointerId(0) == 0) {
                isSumFingers |= !gestureDetector.onTouchEvent(event);
            }
        }

        return !isSumFingers;
    }

    /**
     * Discards zoom and pan; the default position is computed for the minimum scale that is set
     * here.
     */
    public void resetPositionAndScale() {
        scale = getMinimumScale();
        position = getDefaultPosition();

        onDraw();
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, null);
    }

    /**
     * Takes ownership of the new bitmaps after recycling the previous pair, then centres the
     * shorter bitmap vertically. Example: a primary 800 high and a secondary 1000 high give the
     * primary a top offset of 100. Shadows are rebuilt only after the bitmaps are stored, since
     * createShadows reads their sizes.
     */
    public void setBitmap(Bitmap first, Bitmap second) {

        LogUtil.v("ZoomView", "setBitmap:" + getHeight());

        // Failures while recycling are printed and ignored, so the new bitmaps are still
        // installed.
        try {
            clearBitmaps();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        mPrimaryBitmap = first;
        mSecondaryBitmap = second;

        mSecondaryBitmapTopOffset = 0;
        mPrimaryBitmapTopOffset = 0;
        if (mSecondaryBitmap != null) {
            float h1 = mPrimaryBitmap.getHeight();
            float h2 = mSecondaryBitmap.getHeight();
            if (h2 > h1) {
                mPrimaryBitmapTopOffset = (h2 - h1) / 2;
            } else if (h1 > h2) {
                mSecondaryBitmapTopOffset = (h1 - h2) / 2;
            }
        }

        createShadows();
        resetPositionAndScale();
    }

    public void setBottomMargin(float value) {
        mBottomMargin = value;
    }

    /**
     * Content margins change the bitmap area and where bitmaps and shadows are drawn, so each
     * content-margin setter rebuilds the shadows and returns to the fitted state.
     */
    public void setContentBottomMargin(float mContentBottomMargin) {
        this.mContentBottomMargin = mContentBottomMargin;
        createShadows();
        resetPositionAndScale();
    }

    public void setContentLeftMargin(float mContentLeftMargin) {
        this.mContentLeftMargin = mContentLeftMargin;
        createShadows();
        resetPositionAndScale();
    }

    /**
     * A new mode changes the minimum scale, so the view resets to the new fit.
     */
    public void setContentMode(ContentMode mode) {
        this.contentMode = mode;
        resetPositionAndScale();
    }

    public void setContentRightMargin(float mContentRightMargin) {
        this.mContentRightMargin = mContentRightMargin;
        createShadows();
        resetPositionAndScale();
    }

    public void setContentTopMargin(float mContentTopMargin) {
        this.mContentTopMargin = mContentTopMargin;
        createShadows();
        resetPositionAndScale();
    }

    /**
     * The current scale is left as is; getMinimumScale uses the new factor from its next call on.
     */
    public void setDefaultScale(float mDefaultScale) {
        this.mDefaultScale = mDefaultScale;
    }

    public void setDisplayShadow(boolean displayShadow) {
        this.displayShadow = displayShadow;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    /**
     * Paddings change the shadow width but not the current position or scale.
     */
    public void setHeightPadding(float mHeightPadding) {
        this.mHeightPadding = mHeightPadding;
        createShadows();
    }

    public void setHorizontalAlign(HorizontalAlign mHorizontalAlign) {
        this.mHorizontalAlign = mHorizontalAlign;
    }

    /**
     * Screen margins take effect at the next bounds check; position is not revalidated here.
     */
    public void setLeftMargin(float left) {
        mLeftMargin = left;
    }

    public void setMarginEnabledOnlyWhenTheScaleIsZoomed(
            boolean marginEnabledOnlyWhenTheScaleIsZoomed) {
        this.mMarginEnabledOnlyWhenTheScaleIsZoomed = marginEnabledOnlyWhenTheScaleIsZoomed;
    }

    public void setMaximumScale(float maximumScale) {
        this.mMaximumScale = maximumScale;
    }

    /**
     * Keeps the given object itself, so later in-place changes, such as smoothMove steps, are
     * visible to the caller's reference.
     */
    public void setPosition(PointF p) {
        position = p;
    }

    public void setRightMargin(float right) {
        mRightMargin = right;
    }

    /**
     * Sets the scale without bounds checks or redraw; validatePosition clamps it later.
     */
    public void setScale(float s) {
        scale = s;
    }

    public void setShadowDecreasePercentage(float shadowDecreasePercentage) {
        this.mShadowDecreasePercentage = shadowDecreasePercentage;
    }

    public void setTopMargin(float top) {
        mTopMargin = top;
    }

    public void setVerticalAlign(VerticalAlign mVerticalAlign) {
        this.mVerticalAlign = mVerticalAlign;
    }

    public void setWidthPadding(float mWidthPadding) {
        this.mWidthPadding = mWidthPadding;
        createShadows();
    }

    public void smoothMove(PointF p) {
        smoothMove(p, getScale());
    }

    /**
     * Animates position and scale to the target in steps of 5% of the starting distance on a 15 ms
     * Timer, about 20 steps or 300 ms, and snaps exactly to the target on the last step. Starting
     * a new move cancels the previous timer and any scroller animation. It returns at once when
     * position and scale already equal the target exactly.
     */
    public void smoothMove(final PointF p, final float toScale) {

        if (position.x == p.x && position.y == p.y && getScale() == toScale) {
            return;
        }

        if (moveTimer != null) {
            moveTimer.cancel();
        }
        mScroller.abortAnimation();

        // Example: moving x from 0 to -200 steps by -10 per tick.
        final float xSpeed = (p.x - position.x) * .05f;
        final float ySpeed = (p.y - position.y) * .05f;
        final float zSpeed = (toScale - getScale()) * .05f;

        LogUtil.v("ZoomViewer", String.format(
                "SmoothPoint:%.4f, %.4f, %.4f",
                p.x, position.x, xSpeed));

        final Timer timer = new Timer();
        moveTimer = timer;
        TimerTask timerTask = new TimerTask() {
            float remain = 1.0f;

            @Override
            public void run() {
                // This runs on the Timer thread; each step is posted through handler so position
                // and scale change only on the UI thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Runnables already posted by a cancelled timer still run, so each one
                        // checks that its timer is still the current one and that steps remain
                        // before touching shared state.
                        if (moveTimer != timer || remain <= 0) {
                            return;
                        }
                        position.x += xSpeed;
                        position.y += ySpeed;
                        scale += zSpeed;
                        remain -= 0.05f;

                        LogUtil.v("ZoomViewer", String.format(
                                "SmoothTimer:%.4f, %.4f, %.4f, %.4f",
                                p.x, xSpeed, position.x, remain));

                        // Repeated float steps of 0.05 need not reach zero exactly, so the final
                        // step assigns the target values instead of relying on the accumulated
                        // sum.
                        if (remain <= 0) {
                            position.x = p.x;
                            position.y = p.y;
                            scale = toScale;

                            timer.cancel();
                        }

                        onDraw();
                    }
                });
            }
        };
        timer.schedule(timerTask, 15, 15);
    }

    private void validatePosition() {
        validatePosition(true);
    }

    /**
     * Brings scale and position back into range, then animates there, or jumps when animated is
     * false. Above the maximum scale it keeps the view centre and recomputes the top-left at the
     * maximum. It then clamps to the pan limits, replaces everything with the default fit if the
     * scale was below the minimum, and applies the alignment when the bitmap area is smaller than
     * the view.
     */
    public void validatePosition(boolean animated) {
        PointF p = new PointF(position.x, position.y);
        float currentScale = getScale();

        if (getScale() > getMaximumScale()) {
            PointF center = new PointF();
            // The centre is taken at the over-range scale, matching what is on screen, before
            // scale is lowered, so the new top-left is computed at the maximum.
            center.x = p.x - getContentWidth() / getScale() / 2;
            center.y = p.y - getContentHeight() / getScale() / 2;
            scale = getMaximumScale();
            p = getLeftTopPositionFromCenterPosition(center);
        }

        // The limits are read after scale may have been lowered, so they describe the target
        // scale.
        float minX = getMinX();
        float minY = getMinY();
        float maxX = getMaxX();
        float maxY = getMaxY();

        LogUtil.v("ZoomView", "validatePosition minX=" + minX + ", minY="
                + minY + ", maxX=" + maxX + ", maxY=" + maxY);

        // Min is applied before max, so when min exceeds max (content smaller than the view), x
        // ends at max, and the alignment below then sets the final value.
        if (p.x < minX) {
            p.x = minX;
        }
        if (p.y < minY) {
            p.y = minY;
        }
        if (p.x > maxX) {
            p.x = maxX;
        }
        if (p.y > maxY) {
            p.y = maxY;
        }

        // currentScale holds the scale on entry, so an over-shrunk pinch returns to the fitted
        // default whatever the clamping above produced.
        if (currentScale < getMinimumScale()) {
            p = getDefaultPosition();
            scale = getMinimumScale();
        }

        if (getContentWidth() / getScale() - getBitmapAreaWidth() > maxX) {
            switch (mHorizontalAlign) {
            case LEFT:
                p.x = maxX;
                break;
            case CENTER:
                p.x = (getContentWidth() / scale - getBitmapAreaWidth()) / 2;
                break;
            case RIGHT:
                p.x = getContentWidth() / scale - getBitmapAreaWidth();
                break;
            }
        }
        if (getContentHeight() / scale - getBitmapAreaHeight() > maxY) {
            switch (mVerticalAlign) {
            case TOP:
                p.y = maxY;
                break;
            case MIDDLE:
                p.y = (getContentHeight() / scale - getBitmapAreaHeight()) / 2;
                break;
            case BOTTOM:
                p.y = getContentHeight() / scale - getBitmapAreaHeight();
                break;
            }
        }

        // restore the current scale so the move starts from it
        float newScale = scale;
        scale = currentScale;
        // smoothMove interpolates from the restored scale to newScale; the direct path sets the
        // scale and moves without animation.
        if (animated) {
            smoothMove(p, newScale);
        } else {
            setScale(newScale);
            moveTo(p.x, p.y);
        }
    }

    /**
     * Zooms to zoom_scale and centres the content that was under the display point. The point is
     * converted at the old scale, the scale is set without validation, and the top-left is rebuilt
     * so that content lands in the middle of the area between the margins. Always returns false.
     */
    public boolean zoomWithPoint(PointF point, float zoom_scale) {

        PointF imagePoint = getImagePositionFromDisplayPosition(point);
        setScale(zoom_scale);
        position = getLeftTopPositionFromCenterPosition(imagePoint);

        LogUtil.v("ZoomViewer", "TAP:" + position.x + "," + position.y);

        onDraw();
        return false;
    }

    /**
     * Builds eight gradient pieces around the bitmap area, in bitmap units: four edge strips whose
     * linear gradients run outward from each edge, and four corner squares with radial gradients
     * centred on the bitmap corners. The width is the average of the two paddings divided by the
     * minimum scale, so at the fitted scale it spans about that many screen pixels. Example:
     * paddings 20 and 20 at minimum scale 0.5 give 40 units.
     */
    private void createShadows() {
        if (mPrimaryBitmap != null) {

            int w = mPrimaryBitmap.getWidth();
            int h = mPrimaryBitmap.getHeight();
            int offset = (int) ((mWidthPadding + mHeightPadding) / 2 / getMinimumScale());
            if (mSecondaryBitmap != null) {
                w += mSecondaryBitmap.getWidth();
                h = Math.max(h, mSecondaryBitmap.getHeight());
                LogUtil.v("ZoomView", "createShadows with secondary bitmap. w="
                        + w);
            }

            // When the width or the bitmap size is zero, the previous shadows stay in place.
            if (offset > 0 && w > 0 && h > 0) {
                mShadows = new ShadowRectAndShader[] {
                        new ShadowRectAndShader(new RectF(w, 0, w + offset, h),
                                w, 0, w + offset, 0),
                        new ShadowRectAndShader(new RectF(0, h, w, h + offset),
                                0, h, 0, h + offset),
                        new ShadowRectAndShader(new RectF(-offset, 0, 0, h), 0,
                                0, -offset, 0),

                        new ShadowRectAndShader(new RectF(0, -offset, w, 0), 0,
                                0, 0, -offset),

                        new ShadowRectAndShader(new RectF(w, h, w + offset, h
                                + offset), w, h, offset),
                        new ShadowRectAndShader(new RectF(-offset, -offset, 0,
                                0), 0, 0, offset),
                        new ShadowRectAndShader(new RectF(-offset, h, 0, h
                                + offset), 0, h, offset),
                        new ShadowRectAndShader(
                                new RectF(w, -offset, w + offset, 0), w, 0,
                                offset) };
            }
        }
    }

    /**
     * Slows shrinking to one third: the span moves only a third of the way from the previous span
     * to the current one. Example: previous 300 and current 240 give 240 + 40 = 280, a factor of
     * about 0.93 instead of 0.8.
     */
    private static float getTemperedScaleFactor(ScaleGestureDetector detector) {
        float precedingSpan = detector.getPreviousSpan();
        float currentSpan = detector.getCurrentSpan();
        float temperedSpan = currentSpan - (currentSpan - precedingSpan) * 2
                / 3;

        return temperedSpan / precedingSpan;
    }

    /**
     * Default upper bound for the scale, applied by setMaximumScale in the constructor and
     * compared directly with scale.
     */
    private static final float DEFAULT_MAXIMUM_ZOOM_RATIO = 3f;

    private Bitmap mPrimaryBitmap;
    private Bitmap mSecondaryBitmap;

    private float mHeightPadding;
    private float mWidthPadding;
    private float mDefaultScale;
    private float mMaximumScale;
    private boolean mMarginEnabledOnlyWhenTheScaleIsZoomed;
    private float mTopMargin;
    private float mBottomMargin;
    private float mLeftMargin;
    private float mRightMargin;
    private float mContentTopMargin;
    private float mContentBottomMargin;
    private float mContentLeftMargin;
    private float mContentRightMargin;

    private HorizontalAlign mHorizontalAlign;
    private VerticalAlign mVerticalAlign;
    /**
     * Vertical offsets that centre the shorter bitmap; setBitmap sets them.
     */
    private float mSecondaryBitmapTopOffset;
    private float mPrimaryBitmapTopOffset;

    private boolean displayShadow;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the view;
     * smoothMove posts its steps through it.
     */
    private Handler handler;

    private final Paint paint = new Paint();
    private Matrix matrix = new Matrix();

    /**
     * Zoom factor from bitmap units to screen pixels.
     */
    private float scale = 1;
    /**
     * Top-left offset of the bitmap area in bitmap units; it is handed out and replaced by
     * reference.
     */
    private PointF position = new PointF(0, 0);

    /**
     * When true, pinching below the minimum scale continues at the tempered rate instead of
     * stopping at the minimum; validatePosition restores the fit on release.
     */
    private boolean mAllowOverShrink = true;

    private ContentMode contentMode;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    private float mShadowDecreasePercentage;
    private ShadowRectAndShader[] mShadows;

    private Scroller mScroller;

    /**
     * While set, onTouchEvent still handles finger up and down but skips gesture detection.
     */
    private boolean mLockingTouchEvent;

    /**
     * Timer of the running smoothMove; each call replaces it, and posted steps compare against it
     * to detect a cancelled move.
     */
    private Timer moveTimer;

    /**
     * Set from onScaleBegin until the last finger lifts; while set, onTouchEvent reports events as
     * not handled.
     */
    private boolean mScaling;

    public ZoomView(Context context) {
        super(context);

        setDrawingCacheEnabled(false);

        handler = new Handler();

        // A linear interpolator gives scroller animations a constant speed.
        mScroller = new Scroller(this.getContext(), new LinearInterpolator());
        // Must be set before setContentMode below, since getMinimumScale returns it while no
        // bitmap is set.
        mDefaultScale = 1f;

        gestureDetector = new GestureDetector(context,
                new SimpleZoomViewOnGestureListener(this));
        scaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    private PointF targetPoint;

                    // Multiplies the scale by the detector's factor, switching to the tempered
                    // factor once the result would reach or pass the minimum. It then rebuilds
                    // position from targetPoint so the content first under the focus follows the
                    // focus.
                    private void doScale(ScaleGestureDetector detector) {
                        float scaleFactor = detector.getScaleFactor();

                        float newScale = getScale() * scaleFactor;
                        if (newScale <= getMinimumScale()) {
                            if (mAllowOverShrink) {
                                newScale = getScale()
                                        * getTemperedScaleFactor(detector);
                            } else {
                                newScale = getMinimumScale();
                            }
                        }
                        setScale(newScale);
                        position.x = targetPoint.x + detector.getFocusX()
                                / getScale();
                        position.y = targetPoint.y + detector.getFocusY()
                                / getScale();
                        onDraw();
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        doScale(detector);
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // Records the focus once per pinch, in the form
                        // getImagePositionFromDisplayPosition returns, for doScale to reuse on
                        // each step.
                        PointF fromPoint = new PointF(detector.getFocusX(),
                                detector.getFocusY());
                        targetPoint = getImagePositionFromDisplayPosition(fromPoint);

                        LogUtil.v("ZoomView", "onScaleBegin:" + targetPoint.x
                                + "," + targetPoint.y);

                        mScaling = true;

                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                        // Clamps and animates back into range when the pinch ends; onTouchEvent
                        // does the same again when the last finger lifts.
                        validatePosition();
                    }
                });

        // These setters run after the detectors exist. setContentMode resets position and scale,
        // which with no bitmap gives scale mDefaultScale and position (0, 0).
        setDisplayShadow(true);
        setShadowDecreasePercentage(0.85f);
        setMaximumScale(DEFAULT_MAXIMUM_ZOOM_RATIO);
        setContentMode(ContentMode.ASPECT_FIT);
        setHorizontalAlign(HorizontalAlign.CENTER);
        setVerticalAlign(VerticalAlign.MIDDLE);
    }

    /**
     * One shadow piece: a rectangle and the gradient that fills it, both shifted by the content
     * left and top margins so they follow where the bitmaps are drawn. Colours run from dark grey
     * to white, evenly spaced because positions is null, and CLAMP keeps the end colours beyond
     * the gradient's ends.
     */
    protected final class ShadowRectAndShader {
        private final int[] colors = new int[] {
                0xFF333333, 0xFF999999, 0xFFCCCCCC, 0xFFFFFFFF, };
        private final float[] positions = null;

        final Shader shader;
        final RectF rect;

        /**
         * Linear form: the gradient runs from (x0, y0) to (x1, y1), so the dark end sits on the
         * bitmap edge. The passed rectangle is shifted in place and kept.
         */
        public ShadowRectAndShader(RectF rect, int x0, int y0, int x1, int y1) {
            this.rect = rect;
            rect.offset(getContentLeftMargin(), getContentTopMargin());
            this.shader = new LinearGradient((int) (x0 + getContentLeftMargin()),
                    (int) (y0 + getContentTopMargin()),
                    (int) (x1 + getContentLeftMargin()),
                    (int) (y1 + getContentTopMargin()), colors,
                    positions, Shader.TileMode.CLAMP);
        }

        /**
         * Radial form for corners: dark at the bitmap corner and white at distance radius from it.
         */
        public ShadowRectAndShader(RectF rect, int x, int y, int radius) {
            this.rect = rect;
            rect.offset(getContentLeftMargin(), getContentTopMargin());
            this.shader = new RadialGradient(
                    (int) (x + getContentLeftMargin()),
                    (int) (y + getContentTopMargin()), radius, colors,
                    positions, Shader.TileMode.CLAMP);
        }
    }
}
