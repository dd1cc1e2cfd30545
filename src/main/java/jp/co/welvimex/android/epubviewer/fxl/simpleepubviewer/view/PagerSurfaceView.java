/*
 * Draws a book's pages as one long strip inside a single View and pages through it by translating
 * the canvas by mPosition; horizontally the strip runs right to left with page 0 at the far right,
 * vertically it runs top to bottom. setup picks the adapter's single or spread page list for a
 * Mode, updateLayout sizes every page and creates mPosition, and only then do jumpToPage, moveTo,
 * updatePages, onDraw and onTouchEvent act, with earlier jumps parked in mPendingPage. updatePages
 * keeps a window of up to three pages in mShowingPages, clears every other page and queues bitmap
 * loads through PageImageLoadManager, whose completion listener re-enables touch and requests a
 * redraw. Touch releases and animated jumps start a FinishDetectableScroller run that
 * computeScroll advances, and when a pager scroll ends the window is rebuilt. The same scroller
 * also moves the current page itself, switched by its scrolling-target flag.
 */
package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import jp.co.welvimex.android.epubviewer.app.AbstractEpubViewerActivity;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.adapter.FxlPagerAdapter;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.controller.PageController;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener.HorizontalAlign;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener.SimplePagerSurfaceOnGestureListener;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener.SimplePagerSurfaceScaleGestureListener;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener.UIEventListener;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener.VerticalAlign;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.support.MyViewCompat;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.Config;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.ImageLoadThread;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.Page;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.PageImageLoadManager;
import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;

public class PagerSurfaceView extends View implements PageController {

	private static final String LOG_TAG = PagerSurfaceView.class.getSimpleName();

	public enum Mode {
		PORTRAIT_STANDARD, PORTRAIT_SPREAD, LANDSCAPE_SPREAD, LANDSCAPE_ZOOM
	}

	/**
	 * Page change callbacks: onPageSelected is called from jumpToPage and from a touch release
	 * that changes the page, both times after mCurrentPage is already updated; onScrollStarted is
	 * called only through notifyScrollStarted.
	 */
	public interface OnPageChangeListener {
		public void onPageSelected(PagerSurfaceView pager, int newIndex, int previousIndex);

		public void onScrollStarted(PagerSurfaceView pager);
	}

	/**
	 * Distance, in the same units as page offsets, within which a small displacement from the
	 * current page's resting offset snaps back to the current page instead of turning; used only
	 * when the page reports shouldBoundPaging.
	 */
	private int PAGE_SCROLL_SLOP = 60;

    private AbstractEpubViewerActivity mActivity;
    private final BookshelfInterface mBookshelfInterface;

    private ReversiblePager mReversiblePager;

    private FxlPagerAdapter mAdapter;

    private Mode mMode;

    /**
     * Canvas translation of the whole strip, kept between the negative strip limit and 0 by
     * moveTo. It is null until updateLayout and after cleanup, and isSurfaceReady treats null as
     * not ready.
     */
    protected PointF mPosition;

    /**
     * Shared by strip scrolling and by scrolling of the current page's own position;
     * scrollingTargetIsChild tells computeScroll which one the running animation drives.
     */
    private FinishDetectableScroller mScroller;

    private ImageLoadThread.ImageLoadCompleteListener mCompleteListener;

    private List<Page> mPageList;

    /**
     * Window of up to three pages around the current one, filled by updatePages: the current page
     * sits in slot 0 on the first page, slot 2 on the last and slot 1 otherwise, and only these
     * pages are drawn.
     */
    private Page[] mShowingPages = new Page[3];

    private int mCurrentPage = 0;
    /**
     * Page index requested by jumpToPage before mPosition existed; -1 means none, and updateLayout
     * applies and clears it.
     */
    private int mPendingPage = -1;
    private boolean mPendingZoomAnimating; // 描画に問題がないタイミングまで伸ばされるzoom動作中状態です。
    private boolean mZoomAnimating; // 現在zoom動作中かどうかです。

    /**
     * Gap between neighbouring pages in the strip, counted into every page offset and into the
     * total strip size.
     */
    private int mPagePadding = 30;

    /**
     * One-shot flag read by the next updatePages, which always clears it; it is set when a
     * single-page index lands on a two-file spread and by setTailPageFlag.
     */
    private boolean mSinglePageIsTailPage = false;
    private boolean mOmf = true;

    private OnPageChangeListener mOnPageChangeListener;

    private Handler mHandler;

    private final SimplePagerSurfaceOnGestureListener mGestureListener;
    private final GestureDetector mGestureDetector;
    private final SimplePagerSurfaceScaleGestureListener mScaleGestureListener;
    private final ScaleGestureDetector mScaleGestureDetector;

    private boolean mTouching;
    private final PageImageLoadManager mImageLoadManager;

    /**
     * Set together with the tail flag by setTailPageFlag and cleared when the current page
     * finishes loading.
     */
    private boolean mNotReadBitmpStillAfterRotation = false;

    /**
     * Cleared by jumpToPage when mOmf is on and the target page has no bitmap yet; the load
     * completion listener sets it back, and while false a touch release does not snap to a page.
     */
    private boolean mTouchEnable = true;
	private boolean mIsForceVerticalScroll = false;
	private boolean mIsPictureMode = false;

	/**
	 * Counts draw failures; onDraw retries up to ERROR_RETRY_MAX_COUNT times, and the count goes
	 * back to zero on each touch event that passes the readiness checks.
	 */
	private int errorCnt = 0;
	private final int ERROR_RETRY_MAX_COUNT = 3;

	/**
	 * When true, onDraw ignores mPosition and draws at the current page's resting offset, so a
	 * scroll still runs but its intermediate frames are not shown.
	 */
	private boolean mDisablePaginateAnimation;

    private List<Rect> exclusionRects; // システムジェスチャーの除外領域

    long drawStartMillis = System.currentTimeMillis();
    long drawdEndMillis;

    /**
     * Touch-down coordinates; on release the sign of the drag from here decides which edge of the
     * viewport is used to pick the target page.
     */
    private float mBefTouchX = 0;
    private float mBefTouchY = 0;

	/**
	 * Builds the scroller, gesture detectors and image loader; no page list or position exists
	 * yet, so setup and updateLayout must run before the view can draw or page.
	 */
	public PagerSurfaceView(Activity activity, ReversiblePager pager, BookshelfInterface bookshelf, FxlPagerAdapter adapter, boolean isOmf) {
		super(activity);
        mActivity = (AbstractEpubViewerActivity) activity;
		mBookshelfInterface = bookshelf;
		mHandler = new Handler();
		mReversiblePager = pager;
		mAdapter = adapter;
        mOmf = isOmf;

		// Decelerating interpolator with factor 2, so page scrolls slow down toward their end.
		mScroller = new FinishDetectableScroller(activity, new DecelerateInterpolator(2));

		mGestureListener = new SimplePagerSurfaceOnGestureListener(this);
		mGestureDetector = new GestureDetector(activity, mGestureListener);
		// Long press is turned off, so a held finger produces no long-press callback on the
		// gesture listener.
		mGestureDetector.setIsLongpressEnabled(false);

        mScaleGestureListener = new SimplePagerSurfaceScaleGestureListener(this);
        mScaleGestureDetector = new ScaleGestureDetector(activity, mScaleGestureListener);

        // Runs when a page bitmap load ends; the current page is read at completion time, so a
        // page the user has already left gets its position reset even if it loaded fine.
        mCompleteListener = new ImageLoadThread.ImageLoadCompleteListener() {

            @Override
            public void onLoadComplete(Page page, boolean hasData) {
                // 現在ページ以外、または読み込み失敗時は位置を初期化
                if (page != mPageList.get(mCurrentPage)
                        || !hasData) {
                    page.initPosition();
                }
                if (page == mPageList.get(mCurrentPage)) {
                    // Only the current page's completion ends the post-rotation wait and restores
                    // touch that jumpToPage turned off; drawPostInvalidate goes through
                    // postInvalidate, which Android allows from any thread.
                    mNotReadBitmpStillAfterRotation = false;
                    mTouchEnable = true;
                    drawPostInvalidate();
                }
            }
        };
		mImageLoadManager = new PageImageLoadManager(activity, mAdapter, mCompleteListener);
	}

    /**
     * Stops all loads, resets every page, empties mPageList, drops mPosition and returns to page
     * 0; the view stays not ready until setup and updateLayout run again, which reSetup does in
     * that order.
     */
    private void cleanup() {
		LogUtil.v(LOG_TAG, "");
		mImageLoadManager.stopAllTasks();
		if (mPageList != null) {
			for (Page page : mPageList) {
				page.reset();
			}
			mPageList.clear();
		}
		mPosition = null;
		mCurrentPage = 0;
	}

    /*
     * ページ位置計算
     */
    private float getMoveTo(float base) {
        float viewSize;
        float pageSize;
        if (isVerticalScroll()) {
            viewSize = getViewHeight();
            pageSize = getPageHeight();
        } else {
            viewSize = getViewWidth();
            pageSize = getPageWidth();
        }
        // The strip may sit anywhere from 0 down to -(strip size - page size). With a 1000-wide
        // view, padding 30 and three pages the strip is 3060, so diff is -2060: base -2500 becomes
        // -2060, base 10 becomes 0 and base -1030 is kept.
        float diff = (viewSize - pageSize) * -1;

		float ret = base;
		if (base < diff) {
			ret = diff;
		} else if (base > 0) {
            ret = 0;
        }
		LogUtil.v(LOG_TAG, "base=%f, diff=%f", base, diff);
		return ret;
    }

	/**
	 * Returns -1 when the page is not in the active list.
	 */
	private int getPageIndex(Page page) {
		return mPageList.indexOf(page);
	}

	private boolean isSurfaceReady() {
		return mPosition != null;
	}

    /**
     * 表示中のページのbitmapのいずれかが読み込み済みかを返します。
     */
    private boolean oneOrMoreHasBitmap() {
        for (Page page : mShowingPages) {
            if (page != null && page.hasBitmap()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Queues a HIGH quality reload only when the page says its quality should change on zoom;
	 * otherwise nothing is loaded.
	 */
	private void replaceToHighQuality(Page page) {
		if (page.shouldReplaceQualityOnZoom()) {
			LogUtil.d(LOG_TAG, "start replacing to high quality image %s, cur=%d", page, mCurrentPage);
			mImageLoadManager.addImageLoadThread(page, Page.QualityType.HIGH);
		}
	}

	/**
	 * Counterpart of replaceToHighQuality that reloads at NEUTRAL quality under the same page
	 * check.
	 */
	private void replaceToNormalQuality(Page page) {
		if (page.shouldReplaceQualityOnZoom()) {
			LogUtil.d(LOG_TAG, "start replacing to normal quality image %s, cur=%d", page, mCurrentPage);
			mImageLoadManager.addImageLoadThread(page, Page.QualityType.NEUTRAL);
		}
	}

    /**
     * Converts a spread-list index to a single-page index by adding the file paths (center, left,
     * right) of every spread before it, plus one if the spread at that index shows its left page.
     * It reads mPageList, so it must run while the spread list is active, and spreadPageCount must
     * be a valid index.
     */
    private int singlePageCountFromSpreadPageCount(int spreadPageCount) {
		int singlePageCount = 0;
		LogUtil.v(LOG_TAG, "start spreadPageCount=%d, singlePageCount=%d", spreadPageCount, singlePageCount);

        for (int i = 0; i < spreadPageCount; i++) {
            Page page = mPageList.get(i);
            // 見開き内のファイル数を単ページ数として加算
            if (page.getCenterFilePath() != null) {
                singlePageCount++;
            }
            if (page.getLeftFilePath() != null) {
                singlePageCount++;
            }
            if (page.getRightFilePath() != null) {
                singlePageCount++;
            }
        }
        if (spreadPositionIsLeftPage(mPageList.get(spreadPageCount))) {
            // 左ページ位置の場合は1ページ加算
            singlePageCount++;
        }
		LogUtil.v(LOG_TAG, "end spreadPageCount=%d, singlePageCount=%d", spreadPageCount, singlePageCount);

        return singlePageCount;
    }

    /**
     * 単ページカウントから見開きへのカウント
     *
     * @param singlePageCount 単ページモードでの指定インデックス
     * @return 見開きモードでのインデックス
     */
    private int spreadPageCountFromSinglePageCount(int singlePageCount) {
        int spreadPageCount = 0;
		LogUtil.v(LOG_TAG, "start spreadPageCount=%d, singlePageCount=%d", spreadPageCount, singlePageCount);
        int i = 0;

        // Walks spreads, subtracting each one's file count, until the remainder is zero or
        // negative; a negative remainder means the index fell inside the last spread counted.
        while (singlePageCount > 0) {
            Page page = mPageList.get(i);
            if (page.getCenterFilePath() != null) {
                singlePageCount--;
            }
            if (page.getLeftFilePath() != null) {
                singlePageCount--;
            }
            if (page.getRightFilePath() != null) {
                singlePageCount--;
            }
            spreadPageCount++;
            i++;
        }
        // Example with spreads holding 1, 2 and 2 files: index 2 gives 1 then -1 after two
        // spreads, so the target is 2 + (-1) = 1; index 3 gives 2 then 0, so the target is 2;
        // index 0 skips the loop and targets spread 0.
        int targetIndex = spreadPageCount + singlePageCount;
        // 移動先が見開きページの場合は単ページフラグを判定
        {
            Page page = mPageList.get(targetIndex);
            // For a two-file target the tail flag is set when the remainder is 0 in reverse order
            // or -1 otherwise, as in the index 2 example above; it is never cleared here, only by
            // updatePages.
            if (page.getLeftFilePath() != null && page.getRightFilePath() != null) {
                if (mReversiblePager.isReverse()) {
                    if (singlePageCount == 0) {
                        mSinglePageIsTailPage = true;
                    }
                } else {
                    if (singlePageCount == -1) {
                        mSinglePageIsTailPage = true;
                    }
                }
            }
        }
		LogUtil.v(LOG_TAG, "end spreadPageCount=%d, singlePageCount=%d mSinglePageIsTailPage=%b", spreadPageCount, singlePageCount, mSinglePageIsTailPage);
        return targetIndex;
	}

	/**
	 * Copies the current page's zoom scale onto every page in the list, including pages outside
	 * the window.
	 */
	public void applyCurrentZoomScaleToAllPages() {
		float zoomScale = getZoomScale();
        for (Page page : mPageList) {
            page.setZoomScale(zoomScale);
        }
	}

	/**
	 * Advances the scroller and applies the new offset either to the current page's own position
	 * or to the strip, then rebuilds the page window once a strip scroll has finished.
	 */
	@Override
	public void computeScroll() {
        try {
            LogUtil.v(LOG_TAG, "scrollingTargetIsChild=%b, isFinished=%b", mScroller.scrollingTargetIsChild(), mScroller.isFinished());
            if (mScroller.scrollingTargetIsChild()) {
                if (mScroller.computeScrollOffset()) {
                    Page currentPage = getCurrentPage();
                    // Child scrolling moves only the current page and keeps frames coming with
                    // postInvalidateOnAnimation while the scroller still reports progress.
                    currentPage.setPosition(mScroller.getCurrX(), mScroller.getCurrY());
                    MyViewCompat.postInvalidateOnAnimation(this);
                }
            } else {
                if (mScroller.computeScrollOffset()) {
                    // Only the active axis is applied, and moveTo clamps it to the strip bounds.
                    if (isVerticalScroll()) {
						LogUtil.v(LOG_TAG, "moveTo toY=%d", mScroller.getCurrY());
						moveTo(mScroller.getCurrY());
                    } else {
						LogUtil.v(LOG_TAG, "moveTo toX=%d", mScroller.getCurrX());
						moveTo(mScroller.getCurrX());
                    }
					// Redraws only while the strip animation is still running.
					if (!mScroller.isFinished()) {
						drawInvalidate();
					}
				}
			}
            // 全てのアニメーションが終わった後に更新させる。
            if (mScroller.isFinishedNow() && !mScroller.scrollingTargetIsChild()) {
				// Limited to strip scrolls, so ending a pan of the current page does not rebuild
				// the window or reload bitmaps.
				updatePages();
			}
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, "unexpected error", e);
            // A runtime failure while scrolling is logged and turned into the activity dialog with
            // id -512 instead of escaping the draw pass.
            mActivity.showDialog(-512);
        }
    }

    public void destroy() {
		mImageLoadManager.stopAllTasks();
	}

	/**
	 * Toggles between single and spread layouts through spreadChange, which rebuilds and lays out
	 * the view, then jumps without animation to the matching page, reversing the index first when
	 * the new mode is reverse and vertical.
	 */
	public void doubleTapSpreadChange() {
		int jumpPage = spreadChange(false);
        if (mReversiblePager.isReverse() && isVerticalScroll()) {
            jumpPage = mReversiblePager.reversePageCount(jumpPage);
        }
		LogUtil.v(LOG_TAG, "jumpPage jumpPage=%d", jumpPage);
		jumpToPage(jumpPage, false);
    }

    /**
     * 描画を要求します。
     */
    public void drawInvalidate() {
        /*
         * 表示ページのいずれかがbitmap読み込み済みでない時にピタって戻っただけでinvalidateされるのを防ぐ為の制御
         */
        boolean hasBitmap = oneOrMoreHasBitmap();
		LogUtil.v(LOG_TAG, "hasBitmap=%b", hasBitmap);
		// With mOmf on, the redraw is skipped while none of the window pages has a bitmap; with
		// mOmf off it always invalidates.
		if (!mOmf || hasBitmap) {
            invalidate();
        }
    }

    /**
     * 描画を要求します。(postInvalidate)
     */
    public void drawPostInvalidate() {
        /*
         * 表示ページのいずれかがbitmap読み込み済みでない時にピタって戻っただけでinvalidateされるのを防ぐ為の制御
         */
        boolean hasBitmap = oneOrMoreHasBitmap();
		LogUtil.v(LOG_TAG, "hasBitmap=%b", hasBitmap);
		// Same check as drawInvalidate, but through postInvalidate, which may be called from
		// threads other than the UI thread.
		if (!mOmf || hasBitmap) {
            postInvalidate();
        }
    }

    @Override
    public void finalize() throws Throwable {
		super.finalize();
		LogUtil.i(getClass().getSimpleName(), "finalize " + this);
	}

    public AbstractEpubViewerActivity getActivity() {
        return mActivity;
    }

    /**
     * When the pager's current spread flag equals isSpread the result is the single-page mode for
     * the orientation (LANDSCAPE_ZOOM or PORTRAIT_STANDARD), otherwise the spread mode, so
     * getCorrectMode(true) yields the layout opposite to the present one.
     */
    public Mode getCorrectMode(boolean isSpread) {
        if (mReversiblePager.isLandscape()) {
            if (mReversiblePager.ismSpread() == isSpread) {
                return Mode.LANDSCAPE_ZOOM;
            } else {
                return Mode.LANDSCAPE_SPREAD;
            }
        } else {
            if (mReversiblePager.ismSpread() == isSpread) {
                return Mode.PORTRAIT_STANDARD;
            } else {
                return Mode.PORTRAIT_SPREAD;
            }
        }
    }

    public Page getCurrentPage() {
        return mPageList.get(mCurrentPage);
    }

	/**
     * ページ番号更新判定
     * 
     * @return ページ番号
     */
    public int getCurrentPageFromPositionX(float x) {
        float positionX = x;
        // x is a strip offset like mPosition.x. For pages that bound paging, a small displacement
        // from the current page's resting offset is replaced by that resting offset, so the lookup
        // returns the current page rather than a neighbour.
        if (getCurrentPage().shouldBoundPaging(mOmf)) {
            float pagePosition = getPagePositionX(mCurrentPage);
            float compareX = pagePosition + x;
			// compareX is x measured from the current page's resting offset. With slop 60 and page
			// width 1000, compareX 40 or -500 snaps back (the second test accepts any negative
			// value above -1060), while 100 or -1100 passes through unchanged.
			if ((PAGE_SCROLL_SLOP > compareX && compareX > 0) || (PAGE_SCROLL_SLOP > (compareX + getPageWidth()) * -1 && compareX < 0)) {
                positionX = pagePosition * -1;
            }
			LogUtil.v(LOG_TAG, "diff=%f, positionX=%f, pagePosition=%f", compareX, positionX, pagePosition);
		}
		return getPageFromPositionX(positionX);
	}

    /**
     * ページ番号更新判定
     * 
     * @return ページ番号
     */
    public int getCurrentPageFromPositionY(float y) {
        float positionY = y;
        if (getCurrentPage().shouldBoundPaging(mOmf)) {
            // ページ下端位置で判定
            float pagePosition = getPagePositionY(mCurrentPage) + getPageHeight();
            // compareY is y measured from the current page's bottom edge in strip coordinates; the
            // same two slop tests as the horizontal case apply, and a snap replaces y with that
            // bottom edge, which getPageFromPositionY maps back to the current page.
            float compareY = y - pagePosition;
			if ((PAGE_SCROLL_SLOP > compareY && compareY > 0) || (PAGE_SCROLL_SLOP > (compareY + getPageHeight()) * -1 && compareY < 0)) {
                positionY = pagePosition;
            }
			LogUtil.v(LOG_TAG, "diff=%f, positionY=%f, pagePosition=%f", compareY, positionY, pagePosition);
		}
		return getPageFromPositionY(positionY);
	}

	@Override
	public int getCurrentPageIndex() {
		return mCurrentPage;
	}

	@Override
	public int getPageCount() {
        return mPageList.size();
    }

	/**
	 * Walks page boundaries from the strip start, page 0's offset plus half the padding, stepping
	 * one page width plus padding while the boundary is below x. With width 1000, padding 30 and
	 * three pages the first boundary is -2045: x -2060 gives 0, and x -1030 passes -2045 but not
	 * -1015, giving 1.
	 */
	public int getPageFromPositionX(float x) {
		int index = 0;
		float position = getPagePositionX(0) * -1;
        float width = getPageWidth() + mPagePadding;
		// Integer division, so padding 30 adds 15.
		position += mPagePadding / 2;
		while (position < x) {
			position += width;
			index++;
        }
		return (int) Math.ceil((index >= 0) ? index : 0);
    }

    /**
     * Starts from the boundary at count x (height + padding) minus half the padding and steps up
     * one page until the boundary is no greater than y. With height 1000, padding 30 and three
     * pages the boundaries are 3075, 2045, 1015 and -15, so y 1000 gives 0 and y 1500 gives 1; the
     * result never goes below 0.
     */
    public int getPageFromPositionY(float y) {
		int index = getPageCount();
		float position = getPagePositionY(index);
        float height = getPageHeight() + mPagePadding;
		position -= mPagePadding / 2;
		while (position > y) {
			position -= height;
			index--;
        }
		return (int) Math.ceil((index < 0) ? 0 : index);
    }

    /**
     * Each page takes exactly the view's height, and getPageWidth likewise its width.
     */
    public float getPageHeight() {
        return getHeight();
	}

    /**
     * Horizontal offset of a page counted from the strip's right end: with width 1000, padding 30
     * and three pages (strip 3060) page 0 is at 2060, page 1 at 1030 and page 2 at 0; mPosition.x
     * takes the negated value to show that page.
     */
    public float getPagePositionX(int index) {
        float positionX = getViewWidth() - (getPageWidth() + mPagePadding) * index - getPageWidth();
		return positionX;
	}

    /**
     * Vertical offsets grow downward: with height 1000 and padding 30, page 1 starts at 1030.
     */
    public float getPagePositionY(int index) {
        return index * (getPageHeight() + mPagePadding);
    }

    public float getPageWidth() {
        return getWidth();
    }

    public PointF getPosition() {
        return mPosition;
    }

    public ReversiblePager getReversiblePager() {
        return mReversiblePager;
    }

	public FinishDetectableScroller getScroller() {
		return mScroller;
	}

    /**
     * In vertical scrolling the strip height is every page plus the gaps between them, for example
     * 3 x 1000 + 2 x 30 = 3060; otherwise it is just the view height. getViewWidth mirrors this
     * for horizontal scrolling.
     */
    public float getViewHeight() {
        if (isVerticalScroll()) {
            return (getHeight() * getPageCount()) + (mPagePadding * (getPageCount() - 1));
        } else {
            return getHeight();
        }
    }

    public float getViewWidth() {
        if (isVerticalScroll()) {
            return getWidth();
        } else {
            return (getWidth() * getPageCount()) + (mPagePadding * (getPageCount() - 1));
        }
    }

	/**
	 * Zoom of the current page only; isZoomed and the quality choices in updatePages also read
	 * just the current page.
	 */
	public float getZoomScale() {
		return getCurrentPage().getZoomScale();
	}

    public Mode getmMode() {
        return mMode;
    }

    public boolean getmNotReadBitmpStillAfterRotation() {
        return mNotReadBitmpStillAfterRotation;
    }

    public boolean getmOmf() {
        return mOmf;
    }

    public boolean getmSinglePageIsTailPage() {
        return mSinglePageIsTailPage;
    }

    public boolean getmTouchEnable() {
        return mTouchEnable;
    }

    /**
     * 座標指定で戻る時に縦ならばY、横ならばxの値が最終的に一致してるかを判定します。
     * 
     * @return 一致しない場合true
     */
    public boolean isPagePositionScrolled() {
        // 一致する場合はtouchflickが終了してピタって戻っただけのなので抜ける
        if (isVerticalScroll()) {
            // Compares mPosition on the active axis with the current page's resting offset; false
            // means the strip sits exactly on that page.
            if (mPosition.y == -getPagePositionY(mCurrentPage)) {
                return false;
            }
        } else {
            if (mPosition.x == -getPagePositionX(mCurrentPage)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Vertical scrolling applies when forced through setForceVerticalScroll, or when mOmf is on in
     * LANDSCAPE_ZOOM; every offset, size and page lookup switches axis on this result.
     */
    public boolean isVerticalScroll() {
        if (mIsForceVerticalScroll) {
			return true;
		}

		if (mOmf && mMode == Mode.LANDSCAPE_ZOOM) {
			return true;
		}

		return false;
	}

	/**
	 * ズーム状態
     * 
     * @return {@code true}ズームされている場合
	 */
	public boolean isZoomed() {
		return getCurrentPage().isZoomed();
	}

	/**
	 * 次ページ遷移
	 */
	@Override
    public void jumpNextPage(boolean animate) {
        // Does nothing on the last page; jumpPrevPage likewise does nothing on page 0.
        if (mCurrentPage < mPageList.size() - 1) {
            jumpToPage(mCurrentPage + 1, animate);
        }
    }

	/**
     * 前ページ遷移
     */
	@Override
    public void jumpPrevPage(boolean animate) {
        if (mCurrentPage > 0) {
            jumpToPage(mCurrentPage - 1, animate);
        }
    }

	/**
     * 指定ページ位置へ移動
     * 
     * @param index 移動先ページ
     * @param animate アニメーションする場合true
     */
	@Override
    public void jumpToPage(int index, boolean animate) {
		LogUtil.i(LOG_TAG, "index %d", index);
        // Before updateLayout has created mPosition the request is only stored, and a later call
        // replaces an earlier one.
        if (!isSurfaceReady()) {
            mPendingPage = index;
            return;
		}

        // Only the active axis gets values; the other stays 0, so the scroll moves along one axis.
        int fromX = 0;
        int fromY = 0;
        float toX = 0;
        float toY = 0;
        if (isVerticalScroll()) {
            fromY = (int) mPosition.y;
            toY = getPagePositionY(index) * -1;
        } else {
            fromX = (int) mPosition.x;
            toX = getPagePositionX(index) * -1;
        }
		// Jumping to the page already shown resets its position.
		if (mCurrentPage == index) {
			getCurrentPage().initPosition();
		}

        // mCurrentPage changes and the listener is told before any scroll starts, so
        // onPageSelected already sees the target page while an animated strip is still at the old
        // offset.
        int oldPage = mCurrentPage;
        mCurrentPage = index;
        mBookshelfInterface.setAutoBookmark(false);
        if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageSelected(this, mCurrentPage, oldPage);
        }
        // Touch stays off until the completion listener sees this page finish loading.
        if (mOmf && !mPageList.get(mCurrentPage).hasBitmap()) {
            mTouchEnable = false;
			LogUtil.v(LOG_TAG, "mTouchEnable=%b", mTouchEnable);
        }
        if (animate) {
            // startScroll takes a distance, so the target offset is reduced by the current
            // position: from -2060 to page 1 at -1030 gives a distance of 1030 over 250 ms.
            if (isVerticalScroll()) {
                toY -= mPosition.y;
            } else {
                toX -= mPosition.x;
            }
			mScroller.setScrollingTargetIsChild(false);
			mScroller.startScroll(fromX, fromY, (int) toX, (int) toY, 250);
        } else {
            if (isVerticalScroll()) {
                moveTo(toY);
            } else {
                moveTo(toX);
            }
            // Without animation the window is rebuilt immediately; with animation computeScroll
            // rebuilds it when the scroller finishes.
            updatePages();
        }
        // After touch was disabled for an unloaded page without animation no redraw is requested
        // here; the load listener redraws later.
        if (animate || mTouchEnable) {
            drawInvalidate();
        }
	}

	/**
	 * Sets only the active axis of mPosition, clamped by getMoveTo; a call before updateLayout is
	 * logged and ignored.
	 */
	public void moveTo(float to) {
        if (!isSurfaceReady()) {
            LogUtil.w(LOG_TAG, "surface not created. skip moveTo %f", to);
            return;
        }
        if (isVerticalScroll()) {
            mPosition.y = getMoveTo(to);
        } else {
            mPosition.x = getMoveTo(to);
        }
		LogUtil.v(LOG_TAG, "mPosition.x=%f, mPosition.y=%f", mPosition.x, mPosition.y);
	}

    public void notifyScrollStarted() {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onScrollStarted(this);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        Thread.dumpStack(); // 回数がわかるようにする為
        LogUtil.v(LOG_TAG, "Invalidate");
        super.onDraw(canvas);
        if (!isSurfaceReady()) {
            return;
        }
        long start = System.currentTimeMillis();
        canvas.save();
        if (mOmf) {
            canvas.drawColor(Config.BACK_COLOR_OMF);
        } else {
            canvas.drawColor(Config.BACK_COLOR);
        }
        float trX = mPosition.x;
        float trY = mPosition.y;


        // With paginate animation disabled the translation snaps to the current page's resting
        // offset, so intermediate scroll positions are never drawn.
        if (mDisablePaginateAnimation) {
            if (isVerticalScroll()) {
				trY = -1 * getPagePositionY(mCurrentPage);
            } else {
				trX = -1 * getPagePositionX(mCurrentPage);
            }
        }

        // After this translation each page is drawn at its own strip offset, so pages keep fixed
        // strip coordinates and only the translation moves.
        canvas.translate(trX, trY);

        float x, y;
        try {
            for (Page page : mShowingPages) {
                if (page != null) {
                    LogUtil.v(LOG_TAG, "page drawing %d", getPageIndex(page));
                    if (isVerticalScroll()) {
                        x = 0;
                        y = getPagePositionY(getPageIndex(page));
                    } else {
                        x = getPagePositionX(getPageIndex(page));
                        y = 0;
                    }
                    LogUtil.v(LOG_TAG, "x=%f, y=%f, tx=%f, ty=%f", x, y, trX, trY);
                    // The fifth argument is true while the zoom is animating, a finger is down or
                    // the scroller is still running.
                    page.drawToCanvas(canvas, x, y, true, (mZoomAnimating || mTouching || !mScroller.isFinished()), mOmf);
                }
            }
        } catch (RuntimeException e) {
			// A failed draw rebuilds the window and redraws; the first three failures retry, and a
			// fourth without an intervening touch event is rethrown.
			errorCnt++;
			if (errorCnt > ERROR_RETRY_MAX_COUNT) {
				LogUtil.e(LOG_TAG, "error_MaxRetryCount", e);
				throw e;

			} else {
				LogUtil.td(LOG_TAG, "view_retry");
				LogUtil.td(LOG_TAG, "errorCnt : " + errorCnt);
				updatePages();
				invalidate();
			}

			return;

		}
        canvas.restore();
        // zoom動作中状態の変更は描画後に反映する
        if (mPendingZoomAnimating != mZoomAnimating) {
            mZoomAnimating = mPendingZoomAnimating;
            drawInvalidate();
        }
        LogUtil.v(LOG_TAG, "drawed %dms", (System.currentTimeMillis() - start));
    }

    /**
     * レイアウト変更時にレイアウトとページを更新します。
     */
    @Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LogUtil.d(LOG_TAG, "onLayout");

        // システムジェスチャーの除外領域を設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Rect partsRect = new Rect();
            partsRect.set(left, top, right, bottom);

            exclusionRects = new ArrayList<Rect>();
            exclusionRects.add(partsRect);

            setSystemGestureExclusionRects(exclusionRects);
        }

		super.onLayout(changed, left, top, right, bottom);
		try {
			LogUtil.v(LOG_TAG, "changed %b, x=%d, y=%d, w=%d, h=%h", changed, left, top, right, bottom);
			// Relayout happens only when bounds changed and the viewer is visible; updateLayout
			// recomputes sizes and mPosition before updatePages refills the window.
			if (changed) {
				// ビューアが表示されていない場合は更新しない
				if (mBookshelfInterface.isViewerVisible()) {
					updateLayout();
					updatePages();
				}
			}
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, "unexpected error", e);
            mActivity.showDialog(-512);
        }
    }

    /**
     * Reloads the current page at HIGH quality when it is zoomed and at NEUTRAL otherwise, if the
     * page allows quality swaps.
     */
    public void onScale() {
        LogUtil.d(LOG_TAG, "");

        if (getCurrentPage().isZoomed()) {
            replaceToHighQuality(getCurrentPage());
        } else {
            replaceToNormalQuality(getCurrentPage());
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.v(LOG_TAG, "mTouchEnable=%b, action=%d", mTouchEnable, event.getAction());
		if (!isSurfaceReady()) {
			return false;
		}
		// 表示イメージnull時処理
		if (mPageList.get(mCurrentPage).getPageBitmapHolder() == null) {
			return false;
		}

		// errorCountクリア
		LogUtil.td(LOG_TAG, "ShowingPage_errorCountClear");
		errorCnt = 0;
		boolean pagerAnimated = true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				LogUtil.v(LOG_TAG, "MotionEvent DOWN");
				mTouching = true;

				mBefTouchX = event.getX();
				mBefTouchY = event.getY();
				// A new touch stops a running pan of the current page at once; a running strip
				// scroll keeps going.
				if (mScroller.scrollingTargetIsChild())
					scrollerAbortAnimation();
				break;
			case MotionEvent.ACTION_MOVE:
				LogUtil.v(LOG_TAG, "MotionEvent MOVE");
				break;
			case MotionEvent.ACTION_UP:
				LogUtil.v(LOG_TAG, "MotionEvent UP");
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// Release and cancel end scaling, page moving and touching before any snap is
				// computed.
				mScaleGestureListener.setIsScalling(false);
				mGestureListener.setIsPageMoving(false);
				mTouching = false;

				if (mTouchEnable) {
					// Snaps only when no scroller run is pending, so a release during an animation
					// leaves that animation in charge.
					if (mScroller.isFinishedAndFinishEventProcessed()) {
						LogUtil.v(LOG_TAG, "ACTION_UP mPosition.x=%f, mPosition.y=%f", mPosition.x, mPosition.y);
						int startX = 0, startY = 0, dx = 0, dy = 0;
						int toPage = mCurrentPage;

						if (isVerticalScroll()) {
                            float mDiffY = event.getY() - mBefTouchY;
                            // A downward drag looks up the page at the viewport top
                            // (-mPosition.y); otherwise at its bottom edge, one page height
                            // further.
                            if (mDiffY > 0) {
                                toPage = getCurrentPageFromPositionY(-mPosition.y);
                            } else {
                                toPage = getCurrentPageFromPositionY(-mPosition.y + getPageHeight());
                            }

                            startX = 0;
                            startY = (int) mPosition.y;
                            dx = 0;
                            dy = (int) (getPagePositionY(toPage) * (-1)) - startY;
                        } else {
                            float mDiffX = event.getX() - mBefTouchX;
                            // A rightward drag looks up the page from mPosition.x itself,
                            // otherwise from mPosition.x minus one page width; dx is then the
                            // distance from the current position to that page's resting offset.
                            if (mDiffX > 0) {
                                toPage = getCurrentPageFromPositionX(mPosition.x);
                            } else {
                                toPage = getCurrentPageFromPositionX(mPosition.x - getPageWidth());
                            }

                            startX = (int) mPosition.x;
                            startY = 0;
                            dx = (int) (getPagePositionX(toPage) * (-1)) - startX;
                            dy = 0;
						}


                        // Both deltas are zero when the strip already rests on the target page, so
                        // no page change is reported and no scroll starts.
                        if (startX == startX + dx && startY == startY + dy) {
                            // 一致する場合はtouchflickが終了してピタって戻っただけのなので抜ける
                        } else {
							LogUtil.v(LOG_TAG, "ACTION_UP startX=%d, startY=%d, dx=%d, dy=%d", startX, startY, startX + dx, startY + dy);
							int oldPage = mCurrentPage;
                            mCurrentPage = toPage;
                            mBookshelfInterface.setAutoBookmark(false);
                            if (mOnPageChangeListener != null) {
								mOnPageChangeListener.onPageSelected(this, mCurrentPage, oldPage);
                            }

							mScroller.setScrollingTargetIsChild(false);
							// Page-turn snaps run for 350 ms, longer than the 250 ms of
							// jumpToPage, and computeScroll calls updatePages when they end.
							mScroller.startScroll(startX, startY, dx, dy, 350);
                            drawInvalidate();
                        }
                    }
                }

				break;

		}

        // The scale detector only sees events while no scroller run is pending and no page drag is
        // in progress.
        if (mScroller.isFinishedAndFinishEventProcessed()) {
            if (!mGestureListener.isPageMoving()) {
                try {
                    mScaleGestureDetector.onTouchEvent(event);
                } catch (RuntimeException e) {
                    LogUtil.e(LOG_TAG, "ScaleGestureDetector.onTouchEvent unexpected error", e);
                }
            }
        }
        // スケール中でなく最初のポインタの場合のみジェスチャー検出
        pagerAnimated = !mScaleGestureListener.isIsScalling() && event.getPointerId(0) == 0 ? mGestureDetector.onTouchEvent(event) : true;
        // Returns true whenever the gesture detector is skipped, so the event still counts as
        // handled.
        return pagerAnimated;
    }

    public void postShowDialog(final int id) {
        // Posts through the Handler created in the constructor, so the dialog is shown later on
        // that Handler's looper thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mActivity.showDialog(id);
            }
        });
    }

    /**
     * cleanup drops state and mPosition, setup picks the list for mode, and updateLayout sizes
     * pages and recreates mPosition, landing on page 0 unless a jump is pending.
     */
    public void reSetup(Mode mode) {
        cleanup();
        setup(mode);
        updateLayout();
    }

	/**
	 * Aborts only a running animation and hands the scroller back to strip scrolling.
	 */
	public void scrollerAbortAnimation() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
            mScroller.setScrollingTargetIsChild(false);
        }
    }

	public void setForceVerticalScroll(boolean flag) {
		this.mIsForceVerticalScroll = flag;
	}

	public void setOnPageChangeListener(OnPageChangeListener l) {
        mOnPageChangeListener = l;
    }

    /**
     * ページをめくるアニメーションをするかを設定します。
     * 
     * @param enabled めくるアニメーションをする場合はtrue
     */
    public void setPaginateAnimationEnabled(boolean enabled) {
        mDisablePaginateAnimation = !enabled;
    }

	public void setPictureMode(boolean isPictureMode) {
		mIsPictureMode = isPictureMode;
	}

    public void setTailPageFlag(boolean isTailPage) {
        // Sets the tail flag and the post-rotation wait flag to the same value.
        mSinglePageIsTailPage = mNotReadBitmpStillAfterRotation = isTailPage;
    }

    public void setUIEventListener(UIEventListener listener) {
        mGestureListener.setUIEventListener(listener);
    }

    /**
     * Zoomアニメーション状態のセッター
     * 
     * @param zoomAnimating 開始：true　終了:false
     */
    public void setZoomAnimating(boolean zoomAnimating) {
        // Stored as pending; onDraw applies it after a finished frame and then redraws once more,
        // so the flag never changes in the middle of drawing.
        this.mPendingZoomAnimating = zoomAnimating;
    }

    /**
     * Changes the index only; mPosition and the page window stay as they are until updateLayout or
     * updatePages runs.
     */
    public void setmCurrentPage(int mCurrentPage) {
        this.mCurrentPage = mCurrentPage;
    }

	/**
	 * Selects the page list and spread flag for mode and gives every page in it the mode's fit
	 * rule and vertical alignment; it neither sizes pages nor creates mPosition, which
	 * updateLayout does.
	 */
	public void setup(Mode mode) {
		ContentMode cMode;
		VerticalAlign verticalAlign;

        mMode = mode;
        switch (mode) {

            case PORTRAIT_STANDARD:
                mPageList = mAdapter.getSinglePageList();
                mReversiblePager.setmSpread(false);
                cMode = ContentMode.ASPECT_FIT;
                verticalAlign = VerticalAlign.MIDDLE;
                break;

            case PORTRAIT_SPREAD:
                mPageList = mAdapter.getSpreadPageList();
                mReversiblePager.setmSpread(true);
                cMode = ContentMode.HEIGHT_SIDE_FIT;
                verticalAlign = VerticalAlign.MIDDLE;
                break;

            case LANDSCAPE_SPREAD:
                mPageList = mAdapter.getSpreadPageList();
                mReversiblePager.setmSpread(true);
                cMode = ContentMode.ASPECT_FIT;
                verticalAlign = VerticalAlign.MIDDLE;
                break;

            case LANDSCAPE_ZOOM:
                mPageList = mAdapter.getSinglePageList();
                mReversiblePager.setmSpread(false);
                cMode = ContentMode.WIDTH_FIT;
                verticalAlign = VerticalAlign.TOP;
                break;

            default:
                throw new IllegalArgumentException("unsupported mode:" + mMode);
		}

		for (Page page: mPageList) {
			page.setContentType(cMode, verticalAlign);
        }
	}

    public void showDialog(final int id) {
        mActivity.showDialog(id);
    }

    /**
     * 単ページ⇔見開きに変更
     * 
     * @param useRetainCache trueの場合はcleanupせずにsetupのみ行う
     * @return 変更後のページ
     */
    public int spreadChange(boolean useRetainCache) {
        // Toggles the layout and returns the page index for the new list. Each conversion must
        // read the list its index belongs to, so leaving spread it converts before rebuilding and
        // entering spread it converts after; useRetainCache only calls setup, leaving page sizes
        // and mPosition untouched.
        int changePage = mCurrentPage;
        Mode modeTarget = getCorrectMode(true);
		LogUtil.v(LOG_TAG, "start jumpPage=%d", changePage);

        if (mReversiblePager.ismSpread()) {
            // 現在作成されているリストに対するページ数なので見開きの場合はスペースも入る
            changePage = singlePageCountFromSpreadPageCount(changePage);
            if (useRetainCache) {
                setup(modeTarget);
            } else {
                reSetup(modeTarget);
            }
        } else {
            // Entering spread from a reverse vertical layout, the single index is flipped with
            // reversePageCount before files are counted.
            if (mReversiblePager.isReverse() && isVerticalScroll()) {
                changePage = mReversiblePager.reversePageCount(mCurrentPage);
            }

			LogUtil.v(LOG_TAG, "in jumpPage=%d", changePage);
			if (useRetainCache) {
				setup(modeTarget);
            } else {
                reSetup(modeTarget);
            }
            // Runs against the spread list just installed and may set the tail flag for the next
            // updatePages.
            changePage = spreadPageCountFromSinglePageCount(changePage);
        }
		LogUtil.v(LOG_TAG, "end jumpPage=%d", changePage);
		return changePage;
	}

	/**
	 * False whenever the bitmap holder or either side's bitmap is missing.
	 */
	public boolean spreadPositionIsLeftPage(Page page) {
		if (page.getPageBitmapHolder() == null || page.getLeftBitmap() == null || page.getRightBitmap() == null) {
			return false;
		}
		float width = 0;
		// Unzoomed landscape spreads answer from reading order alone: true exactly when the pager
		// is reversed.
		if (mMode == Mode.LANDSCAPE_SPREAD && !page.isZoomed()) {
			if (mReversiblePager.isReverse()) {
				return true;
			}
			return false;
		} else {
			// Displayed spread width: in zoomed LANDSCAPE_SPREAD the wider bitmap times the page
			// scale, in PORTRAIT_SPREAD the left bitmap width fitted to the view height and
			// multiplied by the zoom; any other mode leaves 0.
			switch (mMode) {
				case LANDSCAPE_SPREAD:
                    width = Math.max(page.getLeftBitmapWidth(), page.getRightBitmapWidth()) * page.getScale();
                    break;
                case PORTRAIT_SPREAD:
                    width = page.getLeftBitmapWidth() * (getHeight() / page.getLeftBitmapHeight() * page.getZoomScale());
                    break;
                default:
                    break;
            }
		}

		LogUtil.v(LOG_TAG, "pagePosition.x=%.0f, zoomScale=%.3f, fitScale=%.3f, bitmapFitWidth=%.0f,getWidth=%d, getHeight=%d", page.getPosition().x, page.getZoomScale(), page.getFitScale(), width, getWidth(),
						getHeight());
		LogUtil.v(LOG_TAG, "leftBitmapWidth=%.0f, leftBitmapHeight=%.0f,  rightBitmapWidth=%.0f, rightBitmapHeight=%.0f", page.getLeftBitmapWidth(), page.getLeftBitmapHeight(), page.getRightBitmapWidth(), page.getRightBitmapHeight());


		// True when the page's x position plus that width passes the view's middle. With view
		// width 1000 the middle is 500 (integer division): x -300 with width 900 reaches 600, so
		// true, while x -600 reaches 300, so false.
		if (page.getPosition().x + width > getWidth() / 2) {
			return true;
		}

        return false;
    }

	/**
	 * Applies a pending jump, stops all loads, resets and resizes every page to the view, and
	 * places mPosition at the current page's resting offset; this makes the view ready, but the
	 * window is filled only by a later updatePages.
	 */
	public void updateLayout() {
		LogUtil.v(LOG_TAG, "cur=%d, pending=%d", mCurrentPage, mPendingPage);
        if (mPendingPage != -1) {
			mCurrentPage = mPendingPage;
			mPendingPage = -1;
		}
		if (mPageList != null) {
			mImageLoadManager.stopAllTasks();
			final int viewWidth = getWidth();
			final int viewHeight = getHeight();
			for(Page page: mPageList) {
				page.reset();
				page.setPageSize(viewWidth, viewHeight);
			}
		}
		// Negated offset, so page 1 of a 3060-wide horizontal strip sits at x -1030.
		mPosition = isVerticalScroll() ? new PointF(0, -getPagePositionY(mCurrentPage)) : new PointF(-getPagePositionX(mCurrentPage), 0);
	}

	/**
	 * Rebuilds the three-page window around mCurrentPage, aligns those pages, frees every page
	 * outside it and queues loads for those inside.
	 */
	public void updatePages() {
        Thread.dumpStack(); // 回数がわかるようにする為
        if (!isSurfaceReady()) {
			LogUtil.w(LOG_TAG, "surface not created. skip updatePages");
			return;
		}

		LogUtil.i(LOG_TAG, "updatePages! current=%d", mCurrentPage);
        LogUtil.markCallStack(LOG_TAG, 2);
        int current;
        boolean currentPageReused = false;
        // On page 0 the current page goes to slot 0 with the next page in slot 1, and a one-page
        // list leaves only slot 0; on the last page it goes to slot 2 after the previous page,
        // otherwise to slot 1 between both neighbours.
        if (mCurrentPage == 0) {
            current = 0;
            if (mPageList.size() > 1) {
                mShowingPages[1] = mPageList.get(mCurrentPage + 1);
            } else {
                mShowingPages[1] = null;
            }
            mShowingPages[2] = null;
        } else {
            if (mCurrentPage == mPageList.size() - 1) {
                current = 2;
                mShowingPages[1] = mPageList.get(mCurrentPage - 1);
                mShowingPages[0] = null;
            } else {
                current = 1;
                mShowingPages[0] = mPageList.get(mCurrentPage - 1);
                mShowingPages[2] = mPageList.get(mCurrentPage + 1);
            }
        }
        // Identity check: if the slot already holds this page it is reused and, in horizontal
        // scrolling, its alignment is left alone.
        if (mShowingPages[current] == mPageList.get(mCurrentPage)) {
            currentPageReused = true;
        } else {
			mShowingPages[current] = mPageList.get(mCurrentPage);
		}

        // 縦スクロール時のポジション変更
		if (isVerticalScroll()) {
            // Vertical layout sets the previous page to LEFT/BOTTOM and the current and next pages
            // to RIGHT/TOP on every call.
            if (current > 0 && mShowingPages[current - 1] != null) {
                mShowingPages[current - 1].setmHorizontalAlign(HorizontalAlign.LEFT);
                mShowingPages[current - 1].setmVerticalAlign(VerticalAlign.BOTTOM);
            }
            mShowingPages[current].setmHorizontalAlign(HorizontalAlign.RIGHT);
            mShowingPages[current].setmVerticalAlign(VerticalAlign.TOP);
            if (current < 2 && mShowingPages[current + 1] != null) {
                mShowingPages[current + 1].setmHorizontalAlign(HorizontalAlign.RIGHT);
                mShowingPages[current + 1].setmVerticalAlign(VerticalAlign.TOP);
            }
        } else {
            // Horizontal layout sets the previous page to LEFT/TOP, the next to RIGHT/TOP, and a
            // newly placed current page to LEFT when reversed or RIGHT otherwise.
            if (current > 0 && mShowingPages[current - 1] != null) {
                mShowingPages[current - 1].setmHorizontalAlign(HorizontalAlign.LEFT);
                mShowingPages[current - 1].setmVerticalAlign(VerticalAlign.TOP);
            }

			if (!currentPageReused) {
                // 現在ページの配置
                mShowingPages[current].setmHorizontalAlign(mReversiblePager.isReverse() ? HorizontalAlign.LEFT : HorizontalAlign.RIGHT);
                mShowingPages[current].setmVerticalAlign(VerticalAlign.TOP);
            }
            if (current < 2 && mShowingPages[current + 1] != null) {
                mShowingPages[current + 1].setmHorizontalAlign(HorizontalAlign.RIGHT);
                mShowingPages[current + 1].setmVerticalAlign(VerticalAlign.TOP);
            }
        }
		LogUtil.v(LOG_TAG, "mSinglePageIsTailPage=%b", mSinglePageIsTailPage);
		// Only PORTRAIT_SPREAD reacts, and it is the one mode whose setup fit rule is not
		// ASPECT_FIT: the current page is pushed RIGHT in reverse order and LEFT otherwise.
		if (mSinglePageIsTailPage && mShowingPages[current].getmContentMode() != ContentMode.ASPECT_FIT) {
            switch (mMode) {

                case PORTRAIT_SPREAD:
                    if (mReversiblePager.isReverse()) {
                        mShowingPages[current].setmHorizontalAlign(HorizontalAlign.RIGHT);
                    } else {
                        mShowingPages[current].setmHorizontalAlign(HorizontalAlign.LEFT);
                    }
                    break;

				default:
					break;
			}
        }
        // Cleared on every call, so the flag affects a single window rebuild.
        mSinglePageIsTailPage = false;

        // 表示されていないページのBitmapを解放
        for (int i = 0; i < mPageList.size(); i++) {
            // Every page outside the window has its load stopped and its data cleared.
            boolean needClean = true;
            for (int s = 0; s < 3; s++) {
                if (mShowingPages[s] == mPageList.get(i)) {
                    needClean = false;
                }
            }
            if (needClean) {
                mImageLoadManager.stopImageLoadThread(mPageList.get(i));
                mPageList.get(i).clear();
            }
        }

        // The current page loads only if it has no bitmap; loaded neighbours get their position
        // reset and a quality swap, unloaded ones start a load chosen by the load type.
        for (int i = 0; i < 3; i++) {
            Page page = mShowingPages[i];
            if (page != null) {
				LogUtil.v(LOG_TAG, "hasBitmap=%b, page=%d", page.hasBitmap(), i + 1);
				if (page.getPageBitmapHolder() != null) {
					page.getPageBitmapHolder().setPictureMode(mIsPictureMode);
				}
				if (current == i) {
                    if (!page.hasBitmap()) {
                        // 現在のページは強制読込
                        if (Config.CURRENT_BITMAP_LOAD_TYPE != Config.BITMAP_LOAD_TYPE.NOMAL) {
                            // Load type NOMAL always loads the current page at HIGH; the other
                            // types pick HIGH when the current page is zoomed and NEUTRAL
                            // otherwise.
                            mImageLoadManager.addImageLoadThread(page, isZoomed() ? Page.QualityType.HIGH : Page.QualityType.NEUTRAL);
                        } else {
                            mImageLoadManager.addImageLoadThread(page, Page.QualityType.HIGH);
                        }
                    }
                } else {
                    if (page.hasBitmap()) {
                        // 読み込み済みであれば位置初期化と画質更新
                        page.initPosition();
                        // The zoom state read here is the current page's, applied to the
                        // neighbour's quality.
                        if (isZoomed()) {
                            replaceToHighQuality(page);
                        } else {
                            replaceToNormalQuality(page);
                        }

                    } else {
                        // 対象ページが読み込まれていなければ読み込み開始
                        switch (Config.CURRENT_BITMAP_LOAD_TYPE) {
                            // HIGHLOW and DOUBLE start neighbours at LOW quality, FIT follows the
                            // zoom as the current page does, and any other type loads nothing for
                            // them.
                            case HIGHLOW:
                                mImageLoadManager.addImageLoadThread(page, Page.QualityType.LOW);
                                break;
                            case FIT:
                                mImageLoadManager.addImageLoadThread(page, isZoomed() ? Page.QualityType.HIGH : Page.QualityType.NEUTRAL);
                                break;
                            case DOUBLE:
                                mImageLoadManager.addImageLoadThread(page, Page.QualityType.LOW);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

} // end of class
