/*
 * Abstract paging container that lays out adapter-supplied page views end to end along one axis
 * and scrolls through them by drag, fling or programmatic calls. Each page has a size and start
 * offset on the paging axis, called P below (Y when vertical, X otherwise), with Q the cross axis.
 * populate() keeps only the current page and its neighbours attached and computes their offsets,
 * and onLayout() places them and then applies any scroll saved in mNextLayoutP. Touch handling
 * scrolls freely inside a page and, on release, picks a target page and animates to its start or
 * end through mScroller, which computeScroll() advances each frame until completeScroll() settles
 * state and repopulates.
 */
package jp.co.welvimex.android.epubviewer.libs.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;
import jp.co.welvimex.android.epubviewer.libs.zoomview.ZoomView;

public abstract class AbsViewPager extends ViewGroup {
    private static final String LOG_TAG = "AbsViewPager";

    private static final int INVALID_POSITION = -1;
    private static final int CACHE_PAGES = 1;

    /**
     * Quintic ease-out curve: with t shifted to t-1, (t-1)^5+1 rises fast and flattens toward 1,
     * so animations decelerate into their target.
     */
    private static final Interpolator sInterpolator =
            new Interpolator() {
                public float getInterpolation(float t) {
                    t -= 1.0F;
                    return t * t * t * t * t + 1.0F;
                }
            };

    /**
     * スクロールのステータス: アイドル状態
     */
    public static final int SCROLL_STATE_IDLE = 0;
    /**
     * スクロールのステータス: ドラッグ中
     */
    public static final int SCROLL_STATE_DRAGGING = 1;
    /**
     * スクロールのステータス: 終了の設定中
     */
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int MIN_DISTANCE_FOR_FLING = 25;

    public interface OnPageChangeListener {
        void onScrollChanged(View pageView, int width, int height, int dx, int dy);

        void onPageSelected(int page);

        void onScrollStarted();
    }

    public static enum SnapPosition {
        START,
        END
    }

    /**
     * Placement of one page along P: size is its extent, scrollPos its start offset
     * (INVALID_POSITION while unknown), and isPositionFixed stops populate() from recomputing
     * either value.
     */
    protected static class PagePosition {
        int size = 0;
        int scrollPos = INVALID_POSITION;
        boolean isPositionFixed;

        /**
         * Offset just past the page; subtracting the screen size from it gives the last scroll
         * value that still shows only this page.
         */
        int endPos() {
            return scrollPos + size;
        }
    }

    /**
     * Chosen once per instance by the constructor; every P/Q helper branches on it.
     */
    protected final boolean VERTICAL;
    private int mScrollState = SCROLL_STATE_IDLE;
    private int mTouchSlop;
    private float mInitialMotionP;
    /**
     * Last P coordinate of the pointer; may carry a fractional remainder of the previous drag step
     * so sub-pixel movement is not lost.
     */
    private float mLastMotionP;
    private float mLastMotionQ;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private boolean mScrolling;

    /**
     * Set while an in-page fling from snapToPage() is animating; populate() is skipped and
     * completeScroll() does no final snap or repopulate until it is cleared.
     */
    private boolean mPopulatePending;
    private int mCurrentPage;
    /**
     * Scroll value to apply at the end of the next onLayout(), or INVALID_POSITION when none is
     * pending.
     */
    private int mNextLayoutP = INVALID_POSITION;
    private int mPageMargin;
    /**
     * Whether the next page change or layout should land at the start or the end of the page; null
     * after snapToCenterOf(), in which case populate() keeps the in-page offset instead.
     */
    private SnapPosition mLastSnapPosition = SnapPosition.START;
    private boolean mIsSnappedToStart;
    private boolean mIsSnappedToEnd;

    private Scroller mScroller;
    /**
     * Used only to compute where a fling would stop, clamped to the page bounds; its linear
     * interpolator never drives drawing.
     */
    private Scroller mScrollerForCalcVelocity;
    private VelocityTracker mVelocityTracker;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int mFlingDistance;

    private ViewPagerAdapter mAdapter;
    /**
     * Both lists hold one entry per adapter item, indexed by page; mViews entries stay null
     * outside the attached window.
     */
    private List<PagePosition> mPagePositions;
    private List<View> mViews;
    private OnPageChangeListener mOnPageChangeListener;
    private CanScrollDecider mCanScrollDecider;
    private boolean mFillChildrenToMargin;

    public AbsViewPager(Context context, boolean vertical) {
        super(context);
        VERTICAL = vertical;
        this.init();
    }

    public AbsViewPager(Context context, AttributeSet attrs, boolean vertical) {
        super(context, attrs);
        VERTICAL = vertical;
        this.init();
    }

    /**
     * Settles scroll state. A scroll counts as finished only when one was running and no in-page
     * fling is pending; then the animation is aborted, the view jumps to the scroller's current
     * point and populate() rebuilds the window. State flags are reset in every case, so this is
     * also safe to call when nothing is scrolling, as computeScroll() does on each idle frame.
     */
    private void completeScroll() {
        LogUtil.v(LOG_TAG, "completeScroll scroll=" + this.getScrollP() +" VERTICAL="+VERTICAL);
        boolean finished = this.mScrolling && !this.mPopulatePending;
        if (finished) {
            this.mScroller.abortAnimation();
            int oldX = this.getScrollX();
            int oldY = this.getScrollY();
            int x = this.mScroller.getCurrX();
            int y = this.mScroller.getCurrY();
            if (oldX != x || oldY != y) {
                LogUtil.v(LOG_TAG, "completeScroll scrollTo x="+x+ " y="+ y);
                this.scrollTo(x, y);
            }
        }

        this.mScrollState = SCROLL_STATE_IDLE;
        this.mPopulatePending = false;
        this.mScrolling = false;

        if (finished) {
            this.populate();
        }
    }

    /**
     * Maps a distance ratio in 0..1 to a small sine value that is negative below 0.5 and positive
     * above it, e.g. 0.5 gives 0, so longer snaps get a slightly longer effective distance in
     * smoothScrollTo().
     */
    float distanceInfluenceForSnapDuration(float f) {
        f = (float) ((f - 0.5F) * 0.4712389167638204);
        return (float) Math.sin(f);
    }

    /**
     * A fling needs both a drag longer than mFlingDistance and a speed above the system minimum. A
     * negative velocity means moving toward later content: from a page's end it targets the next
     * page, and a positive velocity from a page's start targets the previous one. Otherwise the
     * page is rounded from the offset, e.g. currentPage 2 with offset 0.6 gives (int)(3.1) = 3,
     * and offset 0.4 gives 2.
     */
    private int determineTargetPage(int currentPage, float pageOffset, int velocity, int deltaP) {
        int targetPage;
        if (Math.abs(deltaP) > this.mFlingDistance && Math.abs(velocity) > this.mMinimumVelocity) {
            // ページ終端から次方向に flingしたら、次のページを目指す
            if (mIsSnappedToEnd && velocity < 0) {
                targetPage = currentPage + 1;
            // ページ先頭から前方向に flingしたら、前のページを目指す
            } else if (mIsSnappedToStart && velocity > 0) {
                // Never goes lower than one before mCurrentPage, even if currentPage was derived
                // as a smaller index.
                targetPage = Math.max(currentPage - 1, mCurrentPage - 1);
            // それ以外は止めたところを目指す
            } else {
                targetPage = (int) (currentPage + pageOffset + 0.5F);
            }

        // flingの条件を満たさない
        } else {
            targetPage = (int) (currentPage + pageOffset + 0.5F);
        }

        LogUtil.v(LOG_TAG, String.format("determineTargetPage[%d] cur:%d, mCur:%d, scroll:%d, off:%f, vel:%d, delta:%d",
                targetPage, currentPage, mCurrentPage, getScrollP(), pageOffset, velocity, deltaP));
        return targetPage;
    }

    /**
     * P/Q helpers below map to Y/X for a vertical pager and X/Y for a horizontal one, so the rest
     * of the logic is written once for both orientations.
     */
    private float getMotionEventP(MotionEvent ev) {
        return this.VERTICAL ? ev.getY() : ev.getX();
    }

    private float getMotionEventQ(MotionEvent ev) {
        return this.VERTICAL ? ev.getX() : ev.getY();
    }

    private float getPVelocity(VelocityTracker v) {
        return this.VERTICAL ? v.getYVelocity() : v.getXVelocity();
    }

    private int getScreenSize() {
        return this.VERTICAL ? this.getHeight() : this.getWidth();
    }

    private int getScrollP() {
        return this.VERTICAL ? this.getScrollY() : this.getScrollX();
    }

    private void init() {
        this.mScroller = new Scroller(this.getContext(), sInterpolator);
        this.mScrollerForCalcVelocity = new Scroller(this.getContext(), new LinearInterpolator());
        this.mPagePositions = new ArrayList<PagePosition>();
        this.mViews = new ArrayList<View>();

        DisplayMetrics dm = new DisplayMetrics();
        // "window" is the WINDOW_SERVICE name; the display density is used below to scale the
        // fling distance.
        WindowManager wm = (WindowManager) this.getContext().getSystemService("window");
        wm.getDefaultDisplay().getMetrics(dm);

        ViewConfiguration configuration = ViewConfiguration.get(this.getContext());
        this.mTouchSlop = configuration.getScaledTouchSlop();
        this.mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        this.mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // Minimum drag length for a fling: 25 density-independent pixels converted to pixels, e.g.
        // 50 px at density 2.0.
        this.mFlingDistance = (int) (25.0F * dm.density);
        LogUtil.v(LOG_TAG, "minVelocity=" + this.mMinimumVelocity + ", flingDistance=" + this.mFlingDistance);
    }

    private void scrollByP(int delta) {
        if (this.VERTICAL) {
            this.scrollBy(0, delta);
        } else {
            this.scrollBy(delta, 0);
        }
    }

    /**
     * Aborts any running animation first so the scroller does not overwrite the jump on the next
     * computeScroll().
     */
    private void scrollToP(int destP) {
        LogUtil.v(LOG_TAG, "scrollToP " + destP);
        this.mScroller.abortAnimation();
        if (this.VERTICAL) {
            this.scrollTo(0, destP);
        } else {
            this.scrollTo(destP, 0);
        }
    }

    /**
     * 指定のページを表示する
     *
     * @param pageIndex
     */
    public void setCurrentPage(int pageIndex) {
        this.setCurrentPageInternal(pageIndex, true, true, 0);
    }

    /**
     * 指定のページを表示する
     *
     * @param pageIndex
     * @param smoothScroll true: スクロールさせて表示する
     */
    public void setCurrentPage(int pageIndex, boolean smoothScroll) {
        this.setCurrentPageInternal(pageIndex, smoothScroll, true, 0);
    }

    /**
     * Clamps page into 0..count-1 and does nothing when the adapter is missing or empty. With
     * always false, a request for the current page is ignored while the scroll already lies inside
     * that page; both public overloads pass true, so they always move. A smooth move targets the
     * page start, or its last screen when mLastSnapPosition is END; otherwise populate() plus
     * mNextLayoutP place it on the next layout. The listener is told the new page either way.
     */
    private void setCurrentPageInternal(int page, boolean smoothScroll, boolean always, int velocity) {
        LogUtil.v(LOG_TAG, "setCurrentPageInternal " + page);
        if (this.mAdapter != null && this.mAdapter.getCount() != 0) {
            if (page < 0) {
                page = 0;
            } else if (page >= this.mAdapter.getCount()) {
                page = this.mAdapter.getCount() - 1;
            }

            if (!always && page == this.mCurrentPage) {

                int curScroll = this.getScrollP();
                PagePosition curPos = this.mPagePositions.get(page);
                if (curScroll >= curPos.scrollPos && curScroll <= curPos.endPos() - this.getScreenSize()) {
                    return;
                }
            }

            this.mCurrentPage = page;
            if (smoothScroll) {
                // 直前のページの最後尾に自動スクロールされるように設定する
                int destP = this.mPagePositions.get(this.mCurrentPage).scrollPos;
                if (mLastSnapPosition == SnapPosition.END) {
                    destP = this.mPagePositions.get(this.mCurrentPage).endPos() - getScreenSize();
                }
                LogUtil.v(LOG_TAG, "smoothScrollTo destP=" + destP + " velocity=" + velocity);
                this.smoothScrollToP(destP, velocity);
            } else {
                this.populate();
            }

            if (this.mOnPageChangeListener != null) {
                this.mOnPageChangeListener.onPageSelected(this.mCurrentPage);
            }

        }
    }

    /**
     * Velocity is only passed on to choose the animation duration.
     */
    private void smoothScrollToP(int destP, int velocity) {
        if (this.VERTICAL) {
            this.smoothScrollTo(0, destP, velocity);
        } else {
            this.smoothScrollTo(destP, 0, velocity);
        }
    }

    private void smoothScrollToPWithDuration(int destP, int duration) {
        if (this.VERTICAL) {
            this.smoothScrollToWithDuration(0, destP, duration);
        } else {
            this.smoothScrollToWithDuration(destP, 0, duration);
        }
    }

    /**
     * 指定ページまでフィックスした位置へ自動スクロールする
     *
     * @param page
     * @param velocity
     */
    private void snapToPage(int page, int velocity) {
        LogUtil.v(LOG_TAG, "snapToPage  " + page);

        if (page < 0) {
            page = 0;
        } else if (page >= this.mAdapter.getCount()) {
            page = this.mAdapter.getCount() - 1;
        }

        // 同じページ内に収まっている場合は、ページ内で慣性スクロールさせる
        if (page == this.mCurrentPage) {
            int curScroll = this.getScrollP();
            PagePosition curPos = this.mPagePositions.get(page);
            if (curScroll >= curPos.scrollPos && curScroll <= curPos.endPos() - this.getScreenSize()) {
                // Blocks populate() so the window is not rebuilt mid-fling; completeScroll()
                // clears this once the animation ends.
                this.mPopulatePending = true;
                this.mScrollerForCalcVelocity.abortAnimation();
                // Flings along the scroller's X slot as a one-axis P value, negating velocity
                // because finger velocity and scroll direction are opposite, with min and max set
                // to the page's scroll range so the computed end stays inside the page.
                this.mScrollerForCalcVelocity.fling(curScroll, 0, -velocity, 0,
                        curPos.scrollPos, curPos.endPos() - this.getScreenSize(), 0, 0);
                this.smoothScrollToP(this.mScrollerForCalcVelocity.getFinalX(), velocity);
                return;
            }
        }

        int endScroll = this.mPagePositions.get(page).endPos() - this.getScreenSize();
        int dest;

        // ページを進める場合
        if (this.mCurrentPage <= page && this.getScrollP() <= endScroll) {
            this.mLastSnapPosition = SnapPosition.START;
            dest = this.mPagePositions.get(page).scrollPos;

        // ページを戻す場合
        } else {
            this.mLastSnapPosition = SnapPosition.END;
            dest = this.mPagePositions.get(page).endPos() - this.getScreenSize();
        }

        this.mCurrentPage = page;
        this.smoothScrollToP(dest, velocity);
        if (this.mOnPageChangeListener != null) {
            this.mOnPageChangeListener.onPageSelected(page);
        }
    }

    /**
     * Derives a duration from distance and speed, then delegates. Example with a 1000 px screen
     * and a 1000 px move: ratio 1, distance about 500 + 500*0.233 = 617; at 4000 px/s that is
     * 4*round(154.2) = 616 ms, capped to 600. With zero velocity and no margin it is (1+1)*100 =
     * 200 ms.
     */
    void smoothScrollTo(int x, int y, int velocity) {
        LogUtil.v(LOG_TAG, "smoothScrollTo " + x + ", " + y);

        int sx = this.getScrollX();
        int sy = this.getScrollY();
        int dx = x - sx;
        int dy = y - sy;
        if (dx == 0 && dy == 0) {
            LogUtil.v(LOG_TAG, "direct complete");
            // Already at the destination: settle immediately so populate() still runs for the new
            // page.
            this.completeScroll();
        } else {
            this.mScrolling = true;
            this.mScrollState = SCROLL_STATE_SETTLING;

            int delta = this.VERTICAL ? dy : dx;
            int screenSize = this.getScreenSize();
            int halfSize = screenSize / 2;
            float distanceRatio = Math.min(1.0F, Math.abs(delta) * 1.0F / screenSize);
            float distance = halfSize + halfSize * this.distanceInfluenceForSnapDuration(distanceRatio);
            int duration;
            velocity = Math.abs(velocity);
            if (velocity > 0) {
                duration = 4 * Math.round(1000.0F * Math.abs(distance / velocity));
            } else {
                float pageDelta = (float) Math.abs(delta) / (screenSize + this.mPageMargin);
                duration = (int) ((pageDelta + 1.0F) * 100.0F);
            }

            duration = Math.min(duration, 600);
            this.smoothScrollToWithDuration(x, y, duration);
        }
    }

    void smoothScrollToWithDuration(int x, int y, int duration) {
        int sx = this.getScrollX();
        int sy = this.getScrollY();
        int dx = x - sx;
        int dy = y - sy;
        if (dx == 0 && dy == 0) {
            LogUtil.v(LOG_TAG, "direct complete");
            this.completeScroll();
        } else {
            this.mScrolling = true;
            this.mScrollState = SCROLL_STATE_SETTLING;

            // Starts from the current scroll; computeScroll() then steps mScroller on each redraw
            // triggered by invalidate().
            this.mScroller.startScroll(sx, sy, dx, dy, duration);
            this.invalidate();
        }

    }

    private void populate() {
        this.populate(true);
    }

    /**
     * Rebuilds the attached window of current±CACHE_PAGES pages and their offsets; skipped while
     * the adapter is missing or empty, an in-page fling is pending, or the pager has no size yet.
     * With calcNewScroll true it also records in mNextLayoutP where the next layout should scroll.
     */
    private void populate(boolean calcNewScroll) {
        if (this.mAdapter != null && this.mAdapter.getCount() != 0) {
            if (this.mPopulatePending) {
                LogUtil.i(LOG_TAG, "populate pending");
            } else {
                if (this.getWidth() != 0 && this.getHeight() != 0) {
                    // old is the same object updated in the loop below, so the scroll computed
                    // afterward uses the page's new offsets, while oldOffset keeps the in-page
                    // offset measured before the update.
                    PagePosition old = this.mPagePositions.get(this.mCurrentPage);
                    int oldOffset = (old.scrollPos < 0) ?
                            0 : this.getScrollP() - old.scrollPos;

                    LogUtil.v(LOG_TAG, "populate curPage=" + mCurrentPage + ", oldScroll=" + this.getScrollP() +
                            ", offset=" + oldOffset + ", snap=" + mLastSnapPosition + ", next=" + mNextLayoutP);
                    int startNo = Math.max(this.mCurrentPage - CACHE_PAGES, 0);
                    int endNo = Math.min(this.mCurrentPage + CACHE_PAGES, this.mAdapter.getCount() - 1);
                    LogUtil.v(LOG_TAG, "populate s=" + startNo + ", e=" + endNo);

                    int pos = 0;
                    boolean fixed = false;
                    // Offsets are chained from page 0 or from a fixed predecessor; a window that
                    // starts after an unfixed page begins at 0 and stays unfixed. Example: page 3
                    // fixed at 0 with size 800 and margin 20 puts page 4 at 820.
                    if (startNo > 0 && this.mPagePositions.get(startNo - 1).isPositionFixed) {
                        LogUtil.v(LOG_TAG, "position is fixed pos=" + 0);
                        fixed = true;
                        pos = this.mPagePositions.get(startNo - 1).endPos() + this.mPageMargin;
                    }

                    for (int i = 0; i < this.mAdapter.getCount(); ++i) {
                        View view = this.mViews.get(i);
                        PagePosition pagePos = this.mPagePositions.get(i);
                        if (i >= startNo && i <= endNo) {
                            if (view == null) {
                                view = this.mAdapter.getItem(i);
                                this.mViews.set(i, view);
                            }

                            if (view.getParent() == null) {
                                // Index 0 inserts the view at the bottom of the child drawing
                                // order.
                                this.addView(view, 0);
                            }

                            if (view instanceof ZoomView) {
                                ((ZoomView) view).resetPositionAndScale();
                            }

                            LogUtil.v(LOG_TAG, " populate calculating position i=" + i
                                    + ", size=" + this.mAdapter.getViewSize(i, this.getWidth(), this.getHeight())
                                    + ", pos=" + pos + ", fixed=" + pagePos.isPositionFixed + " width=" + this.getWidth() + " height=" + this.getHeight());
                            if (!pagePos.isPositionFixed) {
                                pagePos.size = this.mAdapter.getViewSize(i, this.getWidth(), this.getHeight());
                                pagePos.scrollPos = pos;
                                // Offsets are fixed only when they are anchored to page 0 or to a
                                // fixed earlier page, so they never need to shift once the window
                                // moves.
                                pagePos.isPositionFixed = fixed || startNo == 0;
                            }

                            pos += pagePos.size + this.mPageMargin;
                        } else {
                            // Pages leaving the window are handed back to the adapter, detached
                            // and forgotten; unfixed offsets revert to INVALID_POSITION because
                            // they will be recomputed relative to a new anchor.
                            this.mAdapter.destroyItem(i, view);
                            if (view != null) {
                                this.removeView(view);
                                this.mViews.set(i, null);
                            }

                            if (!pagePos.isPositionFixed) {
                                pagePos.scrollPos = INVALID_POSITION;
                            }
                        }
                    }

                    this.requestLayout();
                    if (calcNewScroll) {
                        LogUtil.v(LOG_TAG, "calc newScroll. position=" + mLastSnapPosition + " mNextLayoutP=" + mNextLayoutP);
                        // END lands on the page's last screen, START on its first, and a null snap
                        // position keeps the previous in-page offset unless a scroll target is
                        // already pending.
                        if (mLastSnapPosition == SnapPosition.END) {
                            mNextLayoutP = old.endPos() - this.getScreenSize();
                        } else if (mLastSnapPosition == SnapPosition.START) {
                            mNextLayoutP = old.scrollPos;
                        } else if (mNextLayoutP < 0) {
                            LogUtil.v(LOG_TAG, "calc newScroll. (mNextLayoutP < 0)  old.scrollPos " + old.scrollPos + " oldOffset=" + oldOffset);
                            mNextLayoutP = old.scrollPos + oldOffset;
                        }
                    } else {
                        this.mNextLayoutP = INVALID_POSITION;
                    }
                    LogUtil.v(LOG_TAG, "newScroll=" + mNextLayoutP);
                } else {
                    LogUtil.i(LOG_TAG, "ViewPager is not layouted");
                }
            }
        }
    }

    /**
     * Records, at the start of a drag, whether the scroll sat at the current page's start or end;
     * determineTargetPage() uses this to turn a fling past that edge into a page change. A pending
     * layout scroll means the position is not final, so both flags are cleared.
     */
    private void startDrag() {
        if (this.mPagePositions.isEmpty()) {
            return;
        }

        this.mScrollState = SCROLL_STATE_DRAGGING;

        int snapStartPos = this.mPagePositions.get(this.mCurrentPage).scrollPos;
        int snapEndPos = this.mPagePositions.get(this.mCurrentPage).endPos();
        mIsSnappedToStart = getScrollP() <= snapStartPos;
        mIsSnappedToEnd = getScrollP() >= (snapEndPos - getScreenSize());

        if (mNextLayoutP >= 0) {
            mIsSnappedToStart = false;
            mIsSnappedToEnd = false;
        }

        LogUtil.v(LOG_TAG, String.format("startDrag curPage=%d, snapStart=%b snapEnd=%b scroll=%d nextScroll=%d",
                mCurrentPage, mIsSnappedToStart, mIsSnappedToEnd, getScrollP(), mNextLayoutP));

    }

    /**
     * Without a decider the child is treated as unable to scroll, so the pager may take over the
     * gesture.
     */
    protected boolean canScroll(View v, float delta) {
        if (mCanScrollDecider == null) {
            return false;
        }
        if (VERTICAL) {
            return mCanScrollDecider.canScrollVertically(v, delta);
        } else {
            return mCanScrollDecider.canScrollHorizontally(v, delta);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the scroller's current point and requests another frame; once the
        // scroller is done, completeScroll() settles.
        if (!this.mScroller.isFinished() && this.mScroller.computeScrollOffset()) {
            int oldX = this.getScrollX();
            int oldY = this.getScrollY();
            int x = this.mScroller.getCurrX();
            int y = this.mScroller.getCurrY();
            LogUtil.v(LOG_TAG, String.format("computeScroll: still scrolling x: %d => %d   y: %d => %d", oldX, x, oldY, y));
            if (oldX != x || oldY != y) {
                this.scrollTo(x, y);
            }

            this.invalidate();
        } else {
            this.completeScroll();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Multi-pointer events go straight to the current page view unless a pager drag is already
        // in progress, so the pager never intercepts them.
        if (!mIsBeingDragged && ev.getPointerCount() > 1 && getCurrentView() != null) {
            return getCurrentView().dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public ViewPagerAdapter getAdapter() {
        return this.mAdapter;
    }

    public CanScrollDecider getCanScrollDecider() {
        return mCanScrollDecider;
    }

    public int getCurrentPage() {
        return this.mCurrentPage;
    }

    /**
     * 現在表示中の Viewを取得する
     * 
     * @return Viewを取得する。 取得できない場合は nullを返す。
     */
    public View getCurrentView() {
        // Null when the lists are shorter than the current index (e.g. before layout) or when the
        // page view has not been created yet.
        return mViews.size() <= mCurrentPage ? null : mViews.get(mCurrentPage);
    }

    public OnPageChangeListener getOnPageChangeListener() {
        return this.mOnPageChangeListener;
    }

    public int getPageMargin() {
        return this.mPageMargin;
    }

    /**
     * 現在の Viewの上部/左部のどちらが表示されているかを返す
     *
     * @return SnapPosition#START: 上部/左部。 SnapPosition#END: 下部/右部
     */
    public SnapPosition getPositionInPage() {
        int startPos = this.mPagePositions.get(this.mCurrentPage).scrollPos;
        int endPos = this.mPagePositions.get(this.mCurrentPage).endPos() - getScreenSize();

        // Compares with the midpoint of the page's scroll range, e.g. start 0, size 1000 and a 400
        // px screen give range 0..600, so a scroll above 300 reports END.
        if (this.getScrollP() > (startPos + endPos) / 2) {
            return SnapPosition.END;
        } else {
            return SnapPosition.START;
        }

    }

    /**
     * 指定 indexの Viewを取得する
     * 
     * @param index 取得する Viewのインデックス。 0から始める。
     * @return Viewを取得する。 取得できない場合は nullを返す。
     */
    public View getViewAt(int index) {
        return mViews.size() <= index ? null : mViews.get(index);
    }

    /**
     * 次ページに移動する
     *
     * @return true: 移動できた。 false: 移動できなかった(ページの終端に達しているなど)
     */
    public boolean goNextPage() {
        // START makes the smooth scroll land on the next page's beginning.
        if ((this.mAdapter != null) && (this.getCurrentPage() < this.mAdapter.getCount() - 1)) {
            this.setLastSnapPosition(SnapPosition.START);
            this.setCurrentPage(this.getCurrentPage() + 1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 前ページに移動する
     * 
     * @return true: 移動できた。 false: 移動できなかった(ページの終端に達しているなど)
     */
    public boolean goPrevPage() {
        if ((this.mAdapter != null) && (this.getCurrentPage() > 0)) {
            // END makes the smooth scroll land on the previous page's last screen.
            this.setLastSnapPosition(SnapPosition.END);
            this.setCurrentPage(this.getCurrentPage() - 1);
            return true;
        } else {
            return false;
        }
    }

    public boolean isFillChildToMargin() {
        return mFillChildrenToMargin;
    }

    /**
     * ページの終端側の半分だけが表示されているかどうかを返す
     *
     * @return 判定結果。ページの終端側の半分だけが表示されていれば true。
     */
    public boolean isOnlyEndHalfAreaIsShown() {
        PagePosition old = this.mPagePositions.get(this.mCurrentPage);
        int screenSize = getScreenSize();
        // Example: a 2000 px page at 0 on a 400 px screen gives endScroll 1600, moved back by
        // 1000-400 to 1000, so this is true once the visible area starts at the page midpoint.
        int endScroll = old.endPos() - screenSize;

        // ページが画面2枚分より大きい場合は、中央に寄せた位置を基準にする
        if (old.size > screenSize * 2) {
            endScroll -= (old.size / 2) - screenSize;
        }
        return getScrollP() >= endScroll;
    }

    /**
     * ページの先頭側の半分だけが表示されているかどうかを返す
     *
     * @return 判定結果。ページの先頭側の半分だけが表示されていれば true。
     */
    public boolean isOnlyStartHalfAreaIsShown() {
        PagePosition old = this.mPagePositions.get(this.mCurrentPage);

        int screenSize = getScreenSize();
        int startScroll = old.scrollPos;

        // ページが画面2枚分より大きい場合は、中央に寄せた位置を基準にする
        if (old.size > screenSize * 2) {
            // Same example: startScroll becomes 600, so the visible area 600..1000 ends at the
            // page midpoint.
            startScroll += (old.size / 2) - screenSize;
        }
        return getScrollP() <= startScroll;
    }

    /**
     * ページの終端までスクロールしているかどうかを返す
     *
     * @return 判定結果。ページの終端までスクロールしていれば true。
     */
    public boolean isSnappedToEnd() {
        int endScroll = this.mPagePositions.get(this.mCurrentPage).endPos() - this.getScreenSize();
        return this.getScrollP() >= endScroll;
    }

    /**
     * ページの先頭までスクロールしているかどうかを返す
     *
     * @return 判定結果。ページの先頭までスクロールしていれば true。
     */
    public boolean isSnappedToStart() {
        int startScroll = this.mPagePositions.get(this.mCurrentPage).scrollPos;
        return this.getScrollP() <= startScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Masking drops the pointer index bits so secondary-pointer actions compare by type.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        LogUtil.v(LOG_TAG, "onIntercept action=" + action + ", scrollState=" + this.mScrollState);
        // Gesture ended: reset drag flags and release the velocity tracker so the next gesture
        // starts clean.
        if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
            LogUtil.v(LOG_TAG, "Intercept done");
            this.mIsBeingDragged = false;
            this.mIsUnableToDrag = false;
            if (this.mVelocityTracker != null) {
                this.mVelocityTracker.recycle();
                this.mVelocityTracker = null;
            }

            return false;

        } else {
            // Once dragging, the pager keeps every later event of the gesture.
            if ((action != MotionEvent.ACTION_DOWN) && (this.mIsBeingDragged)){
                return true;
            }

            if ((action != MotionEvent.ACTION_DOWN) && (this.mIsUnableToDrag)) {
                return false;
            }

            // タッチ開始以外の場合
            if (action != MotionEvent.ACTION_DOWN) {
                // 移動中の場合
                if (action == MotionEvent.ACTION_MOVE) {
                    final float p = this.getMotionEventP(ev);
                    final float deltaP = p - this.mLastMotionP;
                    final float absDeltaP = Math.abs(deltaP);
                    final float q = this.getMotionEventQ(ev);
                    final float deltaQ = Math.abs(q - this.mLastMotionQ);
                    // A child that can scroll in the drag direction keeps the gesture, so the
                    // pager does not start a drag.
                    if (canScroll(getCurrentView(), deltaP)) {
                        return false;
                    }

                    // 大きくQ方向に動かした場合は動かせないと判定する
                    if (absDeltaP > mTouchSlop && absDeltaP > deltaQ) {
                        mIsBeingDragged = true;
                        mLastMotionP = p;
                        startDrag();
                    } else if (deltaQ > mTouchSlop) {
                        mIsUnableToDrag = true;
                    }

                }
            } else {
                // 保存する値を更新する
                this.mInitialMotionP = this.getMotionEventP(ev);
                this.mLastMotionP = this.mInitialMotionP;
                this.mLastMotionQ = this.getMotionEventQ(ev);

                // スクロール中をタッチされた場合はドラッグ扱いにする
                if (this.mScrollState == SCROLL_STATE_SETTLING) {
                    this.mIsBeingDragged = true;
                    this.mIsUnableToDrag = false;
                    this.mScrollState = SCROLL_STATE_DRAGGING;

                // それ以外の場合はドラッグ停止状態に倒す
                } else {
                    this.completeScroll();
                    this.mIsBeingDragged = false;
                    this.mIsUnableToDrag = false;
                }
            }

            // Velocity用の MotionEventを記録しておく
            if (!this.mIsBeingDragged) {
                if (this.mVelocityTracker == null) {
                    this.mVelocityTracker = VelocityTracker.obtain();
                }

                this.mVelocityTracker.addMovement(ev);
            }

            return this.mIsBeingDragged;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LogUtil.v(LOG_TAG, "onLayout " + changed + String.format(": %d, %d, %d, %d, curPage=%d children=%d", l, t, r, b, mCurrentPage, getChildCount()));
        if (this.mAdapter == null) {
            ;
        } else {
            // サイズが変わった場合は View自体を再生成する
            if (changed) {
                this.mNextLayoutP = INVALID_POSITION;
                // An in-page fling would keep populate() blocked, so it is stopped and settled
                // before rebuilding.
                if (this.mPopulatePending) {
                    this.mScroller.abortAnimation();
                    this.completeScroll();
                }

                this.mPagePositions.clear();
                this.removeAllViews();
                mViews.clear();
                for (int i = 0; i < this.mAdapter.getCount(); ++i) {
                    this.mPagePositions.add(new PagePosition());
                    this.mViews.add(null);
                }

                this.populate();
            } else {
                this.populate();
            }

            int startNo = Math.max(this.mCurrentPage - CACHE_PAGES, 0);
            int endNo = Math.min(this.mCurrentPage + CACHE_PAGES, this.mAdapter.getCount() - 1);
            int halfMargin = mFillChildrenToMargin ? mPageMargin / 2 : 0;

            for (int i = startNo; i <= endNo; ++i) {
                PagePosition pos = this.mPagePositions.get(i);
                View view = this.mViews.get(i);

                if (this.VERTICAL) {
                    view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pos.size + (halfMargin * 2), MeasureSpec.EXACTLY));
                    view.layout(0, pos.scrollPos - halfMargin, this.getWidth(), pos.endPos() + halfMargin);
                } else {
                    view.measure(MeasureSpec.makeMeasureSpec(pos.size + (halfMargin * 2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                    view.layout(pos.scrollPos - halfMargin, 0, pos.endPos() + halfMargin, this.getHeight());
                }

                LogUtil.v(LOG_TAG, String.format("child layout i=%d, left=%d, width=%d, fixed=%b",
                        i, pos.scrollPos, pos.size, pos.isPositionFixed));
            }

            if (this.mNextLayoutP >= 0) {
                this.scrollToP(this.mNextLayoutP);
                this.mNextLayoutP = INVALID_POSITION;
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LogUtil.v(LOG_TAG, "onMeasure " + widthMeasureSpec + ", " + heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        } else if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        } else {
            this.populate();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int absolutel, int absolutet) {
        View currentView = this.getCurrentView();
        if (null != currentView) {
            if (null != this.mOnPageChangeListener) {
                int p = 0;
                int q = 0;

                PagePosition pos = this.mPagePositions.get(this.mCurrentPage);
                if (this.VERTICAL) {
                    q = this.getScrollP() - pos.scrollPos;
                } else {
                    p = this.getScrollP() - pos.scrollPos;
                }
                mOnPageChangeListener.onScrollChanged(currentView, this.getWidth(), this.getHeight(), p, q);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        LogUtil.v(LOG_TAG, "onTouchEvent action=" + ev.getAction() + ", pointer=" + ev.getPointerCount());
        // Velocity用の MotionEventを記録しておく
        if (this.mVelocityTracker == null) {
            this.mVelocityTracker = VelocityTracker.obtain();
        }

        this.mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float p = this.getMotionEventP(ev);
        final float q = this.getMotionEventQ(ev);
        // Returns true for every action so the pager keeps receiving the whole gesture.
        switch (action) {
            default:
                break;

            case MotionEvent.ACTION_CANCEL:
                if (this.mIsBeingDragged) {
                    // A cancelled drag snaps back within the current page with no velocity.
                    this.snapToPage(this.mCurrentPage, 0);
                }
                this.mIsBeingDragged = false;
                break;

            case MotionEvent.ACTION_DOWN: {
                if (!this.mScroller.isFinished()) {
                    this.mScroller.abortAnimation();
                }

                this.mInitialMotionP = p;
                this.mLastMotionP = p;
                // True only if the scroller is still running after the abort above.
                this.mIsBeingDragged = !this.mScroller.isFinished();
                break;
            }

            case MotionEvent.ACTION_MOVE:
                // スクロール中で無い場合は、Touch開始時に動かしているかを確認する
                if (!this.mIsBeingDragged) {
                    final float deltaP = Math.abs(p - this.mLastMotionP);
                    final float deltaQ = Math.abs(q - this.mLastMotionQ);

                    if (deltaP > mTouchSlop && deltaP > deltaQ) {
                        mIsBeingDragged = true;
                        mLastMotionP = p;
                        startDrag();
                    }
                }

                if (this.mIsBeingDragged) {
                    LogUtil.v(LOG_TAG, "mLastMotionX=" + mLastMotionP + ", x=" + p);
                    // Positive when the finger moves toward smaller coordinates, which scrolls
                    // forward.
                    float deltaP2 = this.mLastMotionP - p;

                    this.mLastMotionP = p;
                    int sp = this.getScrollP();
                    float deltaSP = (float)sp + deltaP2;
                    int deltaI = (int) deltaSP;

                    // スクロール位置の小数部分は次回の移動量に持ち越す
                    mLastMotionP += deltaSP - deltaI;

                    // スクロール処理判定
                    if (deltaP2 < 0) {
                        // Backward steps happen only while the resulting scroll would stay above
                        // 0, and the step is limited by Math.max(-deltaSP, deltaP2).
                        if (deltaSP > 0) {
                            int deltaISafe = (int) Math.max(-deltaSP, deltaP2);
                            LogUtil.v(LOG_TAG, "scrollBy " + deltaISafe + ", cur=" + deltaSP);
                            this.scrollByP(deltaISafe);
                            if (this.mOnPageChangeListener != null) {
                                this.mOnPageChangeListener.onScrollStarted();
                            }
                        }

                    } else if (deltaP2 > 0) {
                        if (this.mAdapter != null) {
                            // True when the current page is not the last one; on the last page,
                            // forward scrolling stops at its last screen.
                            boolean insideLastPage = this.mCurrentPage < this.mAdapter
                                    .getCount() - 1;

                            if ((insideLastPage || deltaSP < this.mPagePositions.get(this.mCurrentPage).endPos()
                                    - this.getScreenSize())) {

                                int deltaISafe = (int) deltaP2;
                                LogUtil.v(LOG_TAG, "scrollBy(2) " + deltaISafe + ", cur=" + deltaSP);
                                this.scrollByP(deltaISafe);
                                if (this.mOnPageChangeListener != null) {
                                    this.mOnPageChangeListener.onScrollStarted();
                                }
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP: {
                if (this.mIsBeingDragged) {
                    VelocityTracker velocityTracker = this.mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000, this.mMaximumVelocity);

                    int velocity = (int) this.getPVelocity(velocityTracker);
                    // Positive when the finger ended beyond its start point (toward earlier
                    // content), negative otherwise, regardless of the tracker's own sign.
                    int absVelocity = p > this.mInitialMotionP ? Math.abs(velocity) : -Math.abs(velocity);
                    int primaryPage = Math.max(this.mCurrentPage - 1, 0);

                    int last = Math.min(this.mCurrentPage + 1, this.mAdapter.getCount() - 1);
                    int page = this.mCurrentPage;

                    // 現在表示している範囲に index = lastPage 状態にならないケースがあるので
                    // なるべく最大の範囲のなかで pagePosition.scrollPos > scrollP かつ最大のものを page index とみなす
                    for (int i = primaryPage; i <= last; i++) {
                        PagePosition pagePos = mPagePositions.get(i);
                        if (pagePos.scrollPos != INVALID_POSITION && getScrollP() > pagePos.scrollPos) {
                            page = i;
                        }
                    }

                    PagePosition pos = this.mPagePositions.get(page);
                    // How far the scroll has passed the page's last screen, in screens. Example:
                    // page at 0, size 1000, screen 400: scroll 800 gives 0.5 (rounds to the next
                    // page), scroll 700 gives 0.25 (stays). Negative values are clamped to 0
                    // below.
                    float offset = (float) (this.getScrollP() - pos.endPos() + this.getScreenSize()) / this.getScreenSize();
                    LogUtil.v(LOG_TAG, String.format("offset=%f : (%d - %d) / %d", offset ,getScrollP() ,pos.scrollPos ,pos.size));

                    int deltaP = (int) (p - this.mInitialMotionP);
                    page = this.determineTargetPage(page, Math.max(offset, 0.0F), absVelocity, deltaP);
                    this.snapToPage(page, absVelocity);
                    if (this.mVelocityTracker != null) {
                        this.mVelocityTracker.recycle();
                        this.mVelocityTracker = null;

                    }
                }

                this.mIsBeingDragged = false;
            }
        }

        return true;
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        for (View v : mViews) {
            if (v != null) {
                try {
                    if (v instanceof ZoomView) {
                        ((ZoomView) v).clearBitmaps();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets to page 0 and scroll 0, sizes both lists to the adapter's count, then shows page 0
     * without animation; a null adapter just clears everything.
     */
    public void setAdapter(ViewPagerAdapter adapter) {
        this.removeAllViews();
        this.mCurrentPage = 0;
        this.mViews.clear();
        this.mPagePositions.clear();
        this.scrollTo(0, 0);
        this.mAdapter = adapter;
        if (this.mAdapter != null) {
            for (int i = 0; i < this.mAdapter.getCount(); ++i) {
                this.mPagePositions.add(new PagePosition());
                this.mViews.add(null);
            }

            this.setCurrentPage(0, false);
        }

    }

    public void setCanScrollDecider(CanScrollDecider decider) {
        this.mCanScrollDecider = decider;
    }

    public void setFillChildToMargin(boolean fill) {
        mFillChildrenToMargin = fill;
    }

    /**
     * ページ移動やレイアウト後にスナップするページ内の位置を設定する
     * @param pos
     */
    public void setLastSnapPosition(SnapPosition pos) {
        this.mLastSnapPosition = pos;
    }

    /**
     * ページ変更イベントリスナーを設定する
     * @param listener
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.mOnPageChangeListener = listener;
    }

    public void setPageMargin(int marginPixels) {
        this.mPageMargin = marginPixels;
    }

    /**
     * 指定した位置に向かってスクロールを開始させる
     * @param position
     */
    public void snapToCenterOf(SnapPosition position) {
        // Like isOnlyStart/EndHalfAreaIsShown: for pages larger than two screens the target is the
        // screen ending or starting at the page midpoint, e.g. 600 or 1000 for a 2000 px page on a
        // 400 px screen; smaller pages use the plain start or last screen.
        int screenSize = this.getScreenSize();
        PagePosition old = this.mPagePositions.get(this.mCurrentPage);
        int scrollPos;

        if (position == SnapPosition.START) {
            scrollPos = old.scrollPos;
            if (old.size > screenSize * 2) {
                scrollPos += (old.size / 2) - screenSize;
            }
        } else {
            scrollPos = old.endPos() - this.getScreenSize();
            if (old.size > screenSize * 2) {
                scrollPos -= (old.size / 2) - screenSize;
            }
        }

        // Null makes a later populate() keep the in-page offset instead of snapping to the start
        // or end.
        mLastSnapPosition = null;
        this.smoothScrollToPWithDuration(scrollPos, 1000);
    }

    /**
     * 指定したポジションにスクロールする
     *
     * @param position
     */
    public void snapToPosition(SnapPosition position) {
        // START scrolls to the page's first offset and END to its last full screen; the choice is
        // kept for later layouts.
        int destPosition = (position == SnapPosition.START) ? this.mPagePositions.get(this.mCurrentPage).scrollPos : this.mPagePositions.get(this.mCurrentPage).endPos() - this.getScreenSize();
        this.mLastSnapPosition = position;
        this.smoothScrollToPWithDuration(destPosition, 1000);
    }

    /**
     * 終端側の半分だけが表示されていたら次ページを表示する。
     * それ以外の場合は終端側の半分が表示される位置にスクロールする。
     */
    public void tryMovePageOrSnapToCenterOfNext() {
        // Two-step forward navigation for tall pages: first show the far half, then change page.
        if (isOnlyEndHalfAreaIsShown()) {
            goNextPage();
        } else {
            snapToCenterOf(SnapPosition.END);
        }
    }

    /**
     * 先頭側の半分だけが表示されていたら前ページを表示する。
     * それ以外の場合は先頭側の半分が表示される位置にスクロールする。
     */
    public void tryMovePageOrSnapToCenterOfPrev() {
        if (isOnlyStartHalfAreaIsShown()) {
            goPrevPage();
        } else {
            snapToCenterOf(SnapPosition.START);
        }
    }

    /**
     * ページの終端までスクロールしている場合は次ページを表示する。
     * それ以外の場合はページの終端にスクロールする。
     */
    public void tryMovePageOrSnapToNext() {
        // First reach the page end, then move to the next page on the following call.
        if (isSnappedToEnd()) {
            goNextPage();
        } else {
            snapToPosition(SnapPosition.END);
        }
    }

    /**
     * ページの先頭までスクロールしている場合は前ページを表示する。
     * それ以外の場合はページの先頭にスクロールする。
     *
     */
    public void tryMovePageOrSnapToPrev() {
        if (isSnappedToStart()) {
            goPrevPage();
        } else {
            snapToPosition(SnapPosition.START);
        }
    }
}
