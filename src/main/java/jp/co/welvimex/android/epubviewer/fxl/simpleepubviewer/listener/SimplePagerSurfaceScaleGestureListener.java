/*
 * Handles pinch zoom on the current Page of a PagerSurfaceView. onScaleBegin records the starting
 * zoom, focus and position. Each onScale frame recomputes the zoom and position from those saved
 * values, so the pinch's start point follows the moving focus. onScaleEnd ends the animating state
 * and applies the zoom to every page.
 */
package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener;

import android.graphics.PointF;
import android.view.ScaleGestureDetector;

import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.Config;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.Page;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.PagerSurfaceView;
import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;

public class SimplePagerSurfaceScaleGestureListener extends
        ScaleGestureDetector.SimpleOnScaleGestureListener {

    private static final String LOG_TAG = SimplePagerSurfaceScaleGestureListener.class.getSimpleName();

    private static final float MAX_ZOOM_SCALE = 5.0f;

    private PagerSurfaceView mZoomView;
    /**
     * Set true when a pinch begins and cleared only through setIsScalling.
     */
    private boolean mIsScalling;
    private float mBefZoomScale;
    private float mBefFocusX;
    private float mBefFocusY;
    private PointF mBefPoint;

    public SimplePagerSurfaceScaleGestureListener(PagerSurfaceView zoomView) {
        super();
        this.mZoomView = zoomView;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        LogUtil.v(LOG_TAG, "MotionEvent");
        Page page = mZoomView.getCurrentPage();
        // Returning false without a bitmap makes the detector skip the rest of this pinch.
        if (!page.hasBitmap()) {
            return false;
        }
        mBefZoomScale = page.getZoomScale();
        mBefFocusX = detector.getFocusX();
        mBefFocusY = detector.getFocusY();
        mBefPoint = new PointF(page.getPosition().x, page.getPosition().y);
        mIsScalling = true;
        mZoomView.setZoomAnimating(true);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        LogUtil.v(LOG_TAG, "MotionEvent");
        doScale(detector);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        LogUtil.v(LOG_TAG, "MotionEvent");
        Page page = mZoomView.getCurrentPage();
        if (!page.hasBitmap()) {
            return;
        }
        if (Config.CURRENT_BITMAP_LOAD_TYPE == Config.BITMAP_LOAD_TYPE.FIT ||
                Config.CURRENT_BITMAP_LOAD_TYPE == Config.BITMAP_LOAD_TYPE.DOUBLE) {
            mZoomView.onScale();
        }
        // Animation ends before the zoom is applied to all pages and they are refreshed, as in
        // MoveThread.halt.
        mZoomView.setZoomAnimating(false);
        mZoomView.drawInvalidate();
        mZoomView.applyCurrentZoomScaleToAllPages();
        mZoomView.updatePages();
    }

    public boolean isIsScalling() {
        return mIsScalling;
    }

    public void setIsScalling(boolean isScalling) {
        this.mIsScalling = isScalling;
    }

    private void doScale(ScaleGestureDetector detector) {
        Page page = mZoomView.getCurrentPage();
        if (!page.hasBitmap()) {
            return;
        }
        // The zoom is kept between 1.0 and MAX_ZOOM_SCALE. A frame that pushes further while the
        // page already sits at that bound is ignored, and one that crosses it is clamped to the
        // bound.
        float scale = page.getZoomScale() * detector.getScaleFactor();
        if (scale < 1.0f) {
            if (page.getZoomScale() <= 1.0f) {
                return;
            }
            scale = 1.0f;
        } else if (scale > MAX_ZOOM_SCALE) {
            if (page.getZoomScale() >= MAX_ZOOM_SCALE) {
                return;
            }
            scale = MAX_ZOOM_SCALE;
        }
        page.setZoomScale(scale);
        // The position is derived from the values saved at the pinch start, not the previous
        // frame. For example, with a start position x=-100, start focus 300, zoom ratio 2 and
        // current focus 320, xpos=(-400)*2+320=-480.
        float xpos = (mBefPoint.x - mBefFocusX) * (scale / mBefZoomScale) + detector.getFocusX();
        float ypos = (mBefPoint.y - mBefFocusY) * (scale / mBefZoomScale) + detector.getFocusY();
        float scaleXPosition = page.getScaleXposition(xpos);
        float scaleYPosition = page.getScaleYposition(ypos);
        page.setPosition(scaleXPosition, scaleYPosition);
        mZoomView.drawInvalidate();
    }
}
