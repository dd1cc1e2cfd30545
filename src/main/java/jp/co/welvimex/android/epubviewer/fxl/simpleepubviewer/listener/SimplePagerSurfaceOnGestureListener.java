/*
 * Turns taps, flings, scrolls and double taps on a PagerSurfaceView into page navigation, panning
 * and zooming. Each handler first drops the event unless touch is enabled and the view's scroller
 * reports it is finished. The tap, fling, scroll and zoom paths also return early while moveThread
 * is non-null, so a gesture cannot start during a double-tap zoom animation. Single taps go to the
 * UIEventListener by screen area, and flings and scrolls move the current Page or the whole pager.
 * Double taps zoom around the tap point through zoomWithPoint, which queues a MoveThread that
 * steps the page to its target over several animation frames.
 */
package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.support.MyViewCompat;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.Config;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.Page;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.PagerSurfaceView;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.ReversiblePager;
import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;

public class SimplePagerSurfaceOnGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final String LOG_TAG = SimplePagerSurfaceOnGestureListener.class.getSimpleName();

    private static final int SCROLL_SLOP = 16;

    /**
     * Target zoom scale for a double tap on an unzoomed page; a double tap on a zoomed page
     * returns it to 1.0.
     */
    private static final float ZOOM_SCALE_BY_DOUBLETAP = 2.5f;

    private PagerSurfaceView mZoomView;

    /**
     * Non-null only while a zoom animation is queued or running. It is cleared when the animation
     * completes or another one replaces it, and gesture handlers use it as a busy flag.
     */
    private MoveThread moveThread;
    private UIEventListener mUIEventListener;

    /**
     * Cleared on every onDown and set again once a tap, fling or scroll passes its checks, or
     * while MoveThread steps; halt clears it.
     */
    private boolean isPageMoving;

    /**
     * ANIMATION_FPS is the number of equal steps the position and zoom are split into.
     * ANIMATION_MILLIS is the budget that MoveThread counts down by its speed each frame.
     */
    private final float ANIMATION_FPS = 10;
    private final float ANIMATION_MILLIS = 300;

    public SimplePagerSurfaceOnGestureListener(PagerSurfaceView zoomView) {
        super();
        this.mZoomView = zoomView;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        LogUtil.v(LOG_TAG, "MotionEvent");
        // A running scroller or a disabled view swallows the tap, but true is still returned so
        // the detector treats it as consumed.
        if (!mZoomView.getmTouchEnable() || !mZoomView.getScroller().isFinishedAndFinishEventProcessed()) {
            return true;
        }
        if (moveThread != null) {
            return true;
        }
        // The flag is set before the null-listener check, so a tap counts as page movement even
        // when no listener is attached.
        isPageMoving = true;

        LogUtil.d(LOG_TAG, "onSingleTapConfirmed");
        if (mUIEventListener == null) {
            return true;
        }

        int tapX = (int) e.getX();
        int tapY = (int) e.getY();
        // The view is split into thirds along the reading axis. In vertical scrolling the top
        // third reports onRightAreaTapped and the bottom third onLeftAreaTapped. For example, with
        // a height of 900, a tap at y=250 is under 300, so it is the right area, and y=700 is over
        // 600, so it is the left area.
        if (mZoomView.isVerticalScroll()) {
            if ((mZoomView.getHeight() / 3) > tapY) {
                mUIEventListener.onRightAreaTapped();
            } else if ((mZoomView.getHeight() / 3) * 2 < tapY) {
                mUIEventListener.onLeftAreaTapped();
            } else {
                mUIEventListener.onCenterAreaTapped();
            }
        } else {
            if ((mZoomView.getWidth() / 3) > tapX) {
                mUIEventListener.onLeftAreaTapped();
            } else if ((mZoomView.getWidth() / 3) * 2 < tapX) {
                mUIEventListener.onRightAreaTapped();
            } else {
                mUIEventListener.onCenterAreaTapped();
            }
        }
        // Every tap also gets an upper or lower notification from the vertical half, on top of the
        // left, center or right call above.
        if (mZoomView.getHeight() / 2 < tapY) {
            mUIEventListener.onLowerAreaTapped();
        } else {
            mUIEventListener.onUpperAreaTapped();
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        LogUtil.v(LOG_TAG, "MotionEvent");
        if (!mZoomView.getmTouchEnable() || !mZoomView.getScroller().isFinishedAndFinishEventProcessed()) {
            return true;
        }
        if (moveThread != null) {
            return true;
        }
        isPageMoving = true;
        int intVelocityX = (int) velocityX;
        int intVelocityY = (int) velocityY;

        Page currentPage = mZoomView.getCurrentPage();
        if (!currentPage.hasBitmap()) {
            return true;
        }

        // The fling is bounded by the page's scrollable range, so the scroller cannot carry the
        // page past its edges.
        int minZoomX = (int) currentPage.getCanScaleMinX();
        int maxZoomX = (int) currentPage.getCanScaleMaxX();
        int minZoomY = (int) currentPage.getCanScaleMinY();
        int maxZoomY = (int) currentPage.getCanScaleMaxY();
        int currentX = (int) currentPage.getPosition().x;
        int currentY = (int) currentPage.getPosition().y;
        // Marks the scroller as driving the page rather than the pager before fling starts.
        mZoomView.getScroller().setScrollingTargetIsChild(true);
        LogUtil.v(LOG_TAG, "posX=%d, posY=%d, minX=%d, minY=%d, maxX=%d, maxY=%d, vx=%d, vy=%d", currentX, currentY,
                minZoomX, minZoomY, maxZoomX, maxZoomY, intVelocityX, intVelocityY);
        mZoomView.getScroller().fling(currentX, currentY, intVelocityX, intVelocityY,
                                      minZoomX, maxZoomX, minZoomY, maxZoomY);
        mZoomView.drawInvalidate();
        LogUtil.v(LOG_TAG, "w=%d, h=%d", mZoomView.getWidth(), mZoomView.getHeight());
        // Detects a fling that pushes past the end of the last page, using the position and
        // velocity from before the fling.
        if (isFlingToNextPageInLastPage(minZoomX, minZoomY, maxZoomX, maxZoomY,
                currentX, currentY, intVelocityX,
                intVelocityY)) {
            // 次ページへのフリックの時、Guidanceマネージャーへ通知
            mZoomView.getActivity().getAfterReadingGuidanceManager().onFlingToNextPage();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        LogUtil.v(LOG_TAG, "MotionEvent");
        if (!mZoomView.getmTouchEnable() || !mZoomView.getScroller().isFinishedAndFinishEventProcessed()) {
            return true;
        }
        if (moveThread != null) {
            return true;
        }
        isPageMoving = true;
        Page currentPage = mZoomView.getCurrentPage();

        float useX = distanceX;
        float useY = distanceY;
        boolean useX2 = false;
        boolean useY2 = false;
        // Only a drag mostly along the reading axis, or one made while the pager already sits
        // between pages, can move the whole pager. The useX2 flag means the pager moves, and useY2
        // means the reading-axis branch was taken. The sign flip has no effect because only
        // absolute values are compared.
        if (isViewProgressionAxisScroll(-distanceX, -distanceY) || mZoomView.isPagePositionScrolled()) {
            useY2 = true;
            if (mZoomView.isVerticalScroll()) {
                // positionY2 is the current page's top edge in view coordinates, and positionY is
                // its bottom edge.
                float positionY2 = mZoomView.getPagePositionY(mZoomView.getCurrentPageIndex()) +
                                   mZoomView.getPosition().y;
                float positionY = positionY2 + mZoomView.getPageHeight();
                LogUtil.d(LOG_TAG, "onScroll pageY:" + currentPage.getPosition().y + ", distanceY:" + distanceY);
                // While the page can still scroll inside itself, the pager moves only to pull a
                // partly hidden page edge back flush with the view. Once the page is at its limit,
                // the pager takes the whole distance.
                if (currentPage.canScrollToY(currentPage.getPosition().y, distanceY)) {
                    if (distanceY > 0.0f) {
                        // The bottom edge is below the view. If the drag is larger than the
                        // overhang, it is clamped. For example, with a page height of 1000,
                        // positionY=1040 and distanceY=100, useY becomes 40 and the pager moves
                        // just enough to align the bottom.
                        if (positionY > mZoomView.getPageHeight()) {
                            //＋方向
                            if (positionY - mZoomView.getPageHeight() < distanceY) {
                                useY = positionY - mZoomView.getPageHeight();
                            }
                            useX2 = true;
                        }
                    } else {
                        // The top edge is above the view. If the drag would overshoot, the pager
                        // moves only by the overhang. For example, with positionY2=-30 and
                        // distanceY=-100, -30+100=70>0, so useY becomes -30 and the top lands at
                        // 0.
                        if (positionY2 < 0.0f) {
                            //－方向
                            if (positionY2 - distanceY > 0.0f) {
                                useY = positionY2;
                                useX2 = true;
                            } else {
                                useX2 = true;
                            }
                        }
                    }
                } else {
                    useX2 = true;
                }
            } else {
                float positionX2 = mZoomView.getPagePositionX(mZoomView.getCurrentPageIndex()) +
                                   mZoomView.getPosition().x;
                float positionX = positionX2 + mZoomView.getPageWidth();
                LogUtil.d(LOG_TAG, "pageX=%f, distanceX=%f", currentPage.getPosition().x, distanceX);
                if (currentPage.canScrollToX(currentPage.getPosition().x, distanceX)) {
                    if (distanceX > 0.0f) {
                        if (positionX > mZoomView.getPageWidth()) {
                            //＋方向
                            if (positionX - mZoomView.getPageWidth() < distanceX) {
                                useX = positionX - mZoomView.getPageWidth();
                            }
                            useX2 = true;
                        }
                    } else {
                        if (positionX2 < 0.0f) {
                            //－方向
                            if (positionX2 - distanceX > 0.0f) {
                                useX = positionX2;
                                useX2 = true;
                            } else {
                                useX2 = true;
                            }
                        }
                    }
                } else {
                    useX2 = true;
                }
            }

        }
        // The pager consumes the reading-axis distance and it is zeroed, so the page below
        // receives only the cross-axis part of the drag.
        if (useX2) {
            if (mZoomView.isVerticalScroll()) {
                mZoomView.moveTo(mZoomView.getPosition().y - useY);
                useY = 0.0f;
            } else {
                mZoomView.moveTo(mZoomView.getPosition().x - useX);
                useX = 0.0f;
            }
            mZoomView.notifyScrollStarted();
        }

        // The page scrolls unless the pager took the whole gesture on a cross-axis drag. In
        // practice useX2 is only set when useY2 is set, so this branch always runs.
        if (useY2 || !useX2) {
            currentPage.scrollTo(useX, useY);
            mZoomView.drawInvalidate();
        }
        return true;
    }

    /**
     * Returns true only on the last page, when the content already sits at the edge the reading
     * direction would leave through and the velocity points forward along the dominant axis.
     * Forward is upward (vy<0) in vertical mode, rightward (vx>0) in RTL and leftward (vx<0)
     * otherwise.
     */
    private boolean isFlingToNextPageInLastPage(int minX, int minY, int maxX, int maxY, int x,
            int y, int vx, int vy) {
        ReversiblePager reversiblePage = mZoomView.getReversiblePager();
        if (reversiblePage.isLastPage(reversiblePage.getCurrentPageIndex())) {
            if (reversiblePage.isVerticalScroll()) {
                if (vy < 0 && y == minY) {
                    if (Math.abs(vx) < Math.abs(vy)) {
                        return true;
                    }
                }
            } else if (reversiblePage.isRTL()) {
                if (vx > 0 && x == maxX) {
                    if (Math.abs(vx) > Math.abs(vy)) {
                        return true;
                    }
                }
            } else {
                if (vx < 0 && x == minX) {
                    if (Math.abs(vx) > Math.abs(vy)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isViewProgressionAxisScroll(float distanceX, float distanceY) {
        float absX = Math.abs(distanceX);
        float absY = Math.abs(distanceY);
        return mZoomView.isVerticalScroll() ? absX < absY : absX > absY;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        try {
            LogUtil.v(LOG_TAG, "MotionEvent");
            if (!mZoomView.getmTouchEnable() || !mZoomView.getScroller().isFinishedAndFinishEventProcessed()) {
                return true;
            }
            // With this flag set, a double tap changes the spread instead of zooming.
            if (mZoomView.getmOmf()) {
                mZoomView.doubleTapSpreadChange();
                return true;
            }
            if (moveThread != null) {
                return true;
            }

            Page page = mZoomView.getCurrentPage();
            if (!page.hasBitmap()) {
                LogUtil.w(LOG_TAG, "onDoubleTap bitmap is null");
                return true;
            }

            PointF touchPoint = new PointF(e.getX(), e.getY());
            // Double tap toggles: any zoomed page returns to scale 1.0, and any unzoomed page goes
            // to ZOOM_SCALE_BY_DOUBLETAP, both centred on the tap point.
            if (page.isZoomed()) {
                LogUtil.d(LOG_TAG, "onDoubleTap zoom out");
                zoomWithPoint(page, touchPoint, 1.0f);
            } else {
                LogUtil.d(LOG_TAG, "onDoubleTap zoom in");
                zoomWithPoint(page, touchPoint, ZOOM_SCALE_BY_DOUBLETAP);
            }
        } catch (RuntimeException e2) {
            // Any runtime failure during the zoom is logged and reported through the view's dialog
            // instead of propagating out of the gesture detector.
            LogUtil.e(LOG_TAG, "unexpected error", e2, new Object[0]);
            mZoomView.showDialog(-512);
        }
        return true;
    }

    private void smoothScrollPage(Page updatePage, PointF toPoint, float toZoomScale) {
        if (!updatePage.hasBitmap()) {
            return;
        }
        // A pending animation is halted before the new one is queued, so only one MoveThread ever
        // steps the page.
        if (moveThread != null) {
            moveThread.halt();
            moveThread = null;
        }
        moveThread = new MoveThread(updatePage, toZoomScale, toPoint);
        MyViewCompat.postOnAnimation(mZoomView, moveThread);
    }

    private void scrollPage(Page updatePage, PointF toPoint, float toZoomScale) {
        if (!updatePage.hasBitmap()) {
            return;
        }
        updatePage.setPosition(toPoint.x, toPoint.y);
        updatePage.setZoomScale(toZoomScale);
        if (Config.CURRENT_BITMAP_LOAD_TYPE == Config.BITMAP_LOAD_TYPE.FIT ||
                Config.CURRENT_BITMAP_LOAD_TYPE == Config.BITMAP_LOAD_TYPE.DOUBLE) {
            mZoomView.onScale();
        }
    }

    private void zoomWithPoint(Page updatePage, PointF point, float toZoomScale) {
        float beforeScale = updatePage.getScale();
        float beforeZoomScale = updatePage.getZoomScale();

        // The target zoom is applied only long enough to read the resulting scale, then restored,
        // so the animation starts from the current zoom.
        updatePage.setZoomScale(toZoomScale);

        float afterScale = updatePage.getScale();

        // Keeps the tapped point fixed on screen by scaling the page origin's offset from the tap
        // by the scale ratio. For example, with position (-100,-50), tap (200,300) and a ratio of
        // 2, the offset (-300,-350) becomes (-600,-700), giving (-400,-400) before the page's
        // getScale*position adjustment.
        PointF pagePoint = new PointF(updatePage.getPosition().x - point.x, updatePage.getPosition().y - point.y);

        float xpos = (pagePoint.x * (afterScale / beforeScale)) + point.x;
        float ypos = (pagePoint.y * (afterScale / beforeScale)) + point.y;

        float scaleXPosition = updatePage.getScaleXposition(xpos);
        float scaleYPosition = updatePage.getScaleYposition(ypos);
        PointF newPosition = new PointF(scaleXPosition, scaleYPosition);

        updatePage.setZoomScale(beforeZoomScale);
        smoothScrollPage(updatePage, newPosition, toZoomScale);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        LogUtil.v(LOG_TAG, "MotionEvent");
        // Each new touch resets the flag, so it reflects only the current gesture.
        isPageMoving = false;
        return true;
    }

    public boolean isPageMoving() {
        return isPageMoving;
    }

    public void setIsPageMoving(boolean isPageMoving) {
        this.isPageMoving = isPageMoving;
    }

    public void setUIEventListener(UIEventListener mUIEventListener) {
        this.mUIEventListener = mUIEventListener;
    }

    /**
     * MoveThread is a Runnable reposted on each animation frame rather than a separate thread. It
     * moves position and zoom scale by fixed steps until its time budget runs out, then snaps to
     * the exact target.
     */
    public class MoveThread implements Runnable {

        Page page;
        float toZoomScale;
        PointF toPoint;
        boolean isHalt = false;

        int speed;
        float remain;

        float scaleDif;
        float posX;
        float posY;

        float progressX;
        float progressY;
        float progressScale;

        public MoveThread(Page page, float toZoomScale, PointF toPoint) {
            LogUtil.d(LOG_TAG, "start toZoomScale:%f, point:%f,%f", toZoomScale, toPoint.x, toPoint.y);
            this.toPoint = toPoint;
            this.page = page;
            this.toZoomScale = toZoomScale;

            // remain=300 and speed=30 give ten runs, and each step is one tenth of the distance.
            // For example, a move from x=0 to x=-500 steps by -50 and reaches 0 remaining on the
            // tenth run, where it snaps to -500.
            speed = 30;
            remain = ANIMATION_MILLIS;

            scaleDif = toZoomScale - page.getZoomScale();
            posX = page.getPosition().x;
            posY = page.getPosition().y;

            //一回当たりのステップ数を決定する
            progressX = (this.toPoint.x - posX) / ANIMATION_FPS;
            progressY = (this.toPoint.y - posY) / ANIMATION_FPS;
            progressScale = scaleDif / ANIMATION_FPS;
        }

        /**
         * halt also pushes the page's zoom to all pages and refreshes them, so neighbouring pages
         * match the final scale.
         */
        public void halt() {
            isHalt = true;
            isPageMoving = false;
            mZoomView.applyCurrentZoomScaleToAllPages();
            mZoomView.updatePages();
        }

        @Override
        public void run() {
            try {
                // Reports the animation state before each step; a halted instance reports false
                // and stops without moving the page.
                mZoomView.setZoomAnimating(!isHalt);
                if (isHalt) {
                    return;
                }
                isPageMoving = true;
                page.setPosition(page.getPosition().x + progressX, page.getPosition().y + progressY);
                page.setZoomScale(page.getZoomScale() + progressScale);
                // The final snap removes any rounding drift from the accumulated float steps.
                remain -= speed;
                if (remain <= 0) {
                    LogUtil.d(LOG_TAG, "finish toZoomScale=%f", toZoomScale);
                    page.setPosition(toPoint.x, toPoint.y);
                    page.setZoomScale(toZoomScale);
                    if (Config.CURRENT_BITMAP_LOAD_TYPE == Config.BITMAP_LOAD_TYPE.FIT ||
                            Config.CURRENT_BITMAP_LOAD_TYPE == Config.BITMAP_LOAD_TYPE.DOUBLE) {
                        mZoomView.onScale();
                    }
                    // halt sets isHalt, so the state reported below becomes false and no further
                    // frame is posted.
                    halt();
                    moveThread = null;
                }

                mZoomView.setZoomAnimating(!isHalt);
                mZoomView.drawPostInvalidate();
                // Reposting continues the animation on the next frame until halt stops it.
                if (!isHalt) {
                    MyViewCompat.postOnAnimation(mZoomView, this);
                }
            } catch (RuntimeException e) {
                LogUtil.e(LOG_TAG, "unexpected error", e, new Object[0]);
                mZoomView.postShowDialog(-512);
            }
        }
    }
}
