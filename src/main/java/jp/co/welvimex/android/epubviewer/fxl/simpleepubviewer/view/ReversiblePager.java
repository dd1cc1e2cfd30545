/*
 * Presents the fixed-layout pages of a PagerSurfaceView in normal or reversed spread order, so
 * that callers see the book's own page order. When the reverse flag is set and the view is not in
 * vertical scroll mode, the adapter wrapper built in the constructor reverses each page list
 * before the view sees it. In that same case convertedPage maps every index that crosses the
 * boundary with count - index - 1, and next and previous moves are swapped. Tap handlers choose
 * between scrolling inside a partly visible spread and turning the page. A delayed Handler
 * callback clears a flag that stops centre taps from opening the options menu.
 */
package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import jp.telbevo.reader.viewer.config.ViewerSettings.Navigation;
import jp.co.welvimex.android.epubviewer.app.AbstractEpubViewerActivity;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.adapter.FxlPagerAdapter;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.controller.PageController;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.exception.BookshelfMenuException;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener.UIEventListener;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.ImageInfo;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.Page;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.PagerSurfaceView.Mode;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.PagerSurfaceView.OnPageChangeListener;
import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;
import jp.co.welvimex.android.epubviewer.libs.util.OrientationUtil;

/**
 * 見開き配置逆順のページ表示
 */
public class ReversiblePager implements PageController, UIEventListener {

    /** ログタグ */
    private static final String LOG_TAG = "ReversiblePager";

    /** ViewPagerの逆転フラグ */
    private final boolean REVERSE;

    /** Activityのインスタンス */
    private final Activity mActivity;

    /** ハンドラー */
    private final Handler mHandler;

    /** 見開きフラグ */
    private boolean mSpread = false;

    /** オプションメニュー開閉を保留するフラグ */
    private boolean mPendingOptionsMenu;

    /** ViewPager */
    private final PagerSurfaceView mViewPager;

    /** 設定のタップ操作の動作モード */
    private Navigation mTap = Navigation.FLICK;

    /**
     * コンストラクタ。
     * 
     * @param activity {@link Activity} インスタンス
     * @param bookshelfInterface {@link BookshelfInterface} インスタンス
     * @param adapter {@link FxlPagerAdapter} インスタンス
     * @param reverse 順序を逆に見開き表示をする場合はtrue
     * @param rotatable 強制固定設定
     */
    public ReversiblePager(
        Activity activity,
        final BookshelfInterface bookshelfInterface,
        final FxlPagerAdapter adapter,
        final boolean reverse,
        final boolean rotatable) {

        // Assigned before the adapter wrapper is built because the wrapper's list methods read it;
        // they also read mViewPager, which is only set further down, at the time they are called.
        REVERSE = reverse;

        mActivity = activity;
        // The no-argument Handler binds to the Looper of the constructing thread, so the delayed
        // menu-flag reset runs on that thread.
        mHandler = new Handler();

        // Delegates every call to the given adapter, but reorders page lists when the pager is
        // reversed and scrolls horizontally, so the view lays out pages in the swapped order.
        final FxlPagerAdapter pagerAdapter = new FxlPagerAdapter() {

            @Override
            public void close() {
                adapter.close();
            }

            @Override
            public InputStream getInputStream(ImageInfo imageInfo) {
                return adapter.getInputStream(imageInfo);
            }

            @Override
            public List<Page> getSinglePageList() {
                List<Page> pageList = adapter.getSinglePageList();
                // Collections.reverse works in place, so the list returned by the wrapped adapter
                // is itself reordered; pages 0,1,2 come back as 2,1,0.
                if (REVERSE && !mViewPager.isVerticalScroll()) {
                    // 順序を逆にする
                    Collections.reverse(pageList);
                }
                return pageList;
            }

            @Override
            public List<Page> getSpreadPageList() {
                List<Page> pageList = adapter.getSpreadPageList();
                // Same rule as for single pages, applied to the list of spread pages.
                if (REVERSE && !mViewPager.isVerticalScroll()) {
                    // 順序を逆にする
                    Collections.reverse(pageList);
                }
                return pageList;
            }

        };

        // The view receives this object as its controller and the wrapper as its adapter; taps it
        // detects come back through the UIEventListener methods below.
        mViewPager =
            new PagerSurfaceView(activity, this, bookshelfInterface, pagerAdapter, rotatable);
        mViewPager.setUIEventListener(this);
    }

    /**
     * モード変更を行う。
     * 
     * @param mode 変更先のモード
     */
    public void changeMode(final Mode mode) {
        // Rebuilds the view for the given mode; pageRefresh reuses this with the current mode.
        mViewPager.reSetup(mode);
    }

    /**
     * 現在のページが見開きかつ末尾ページのときにtrue。
     * 
     * @return true or false
     */
    public boolean currentPageSpreadPositionIsTailPage() {
        Page page = mViewPager.getCurrentPage();
        // Only a spread holding both a left and a right bitmap has a tail side; a lone page gives
        // false. The tail is the left page in normal order and the right page in reversed order.
        if (page.getPageBitmapHolder() != null
            && page.getLeftBitmap() != null
            && page.getRightBitmap() != null) {
            return (REVERSE != mViewPager.spreadPositionIsLeftPage(page));
        }
        return false;
    }

    /**
     * ViewPagerを破棄する。
     */
    public void destroy() {
        mViewPager.destroy();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        LogUtil.i(LOG_TAG, "finalize " + this);
    }

    @Override
    public int getCurrentPageIndex() {
        // The view's index follows its own layout order; convertedPage maps it back, e.g. with 10
        // pages and reversal active, view index 9 is reported as book index 0.
        return convertedPage(mViewPager.getCurrentPageIndex());
    }

    /**
     * 現在の表示モードを返す。
     * 
     * @return 現在の表示モード
     */
    public Mode getMode() {
        return mViewPager.getmMode();
    }

    @Override
    public int getPageCount() {
        return mViewPager.getPageCount();
    }

    /**
     * 白紙ページフラグの取得。
     * 
     * @return mSinglePageIsTailPage
     */
    public boolean getSinglePageIsTailPage() {
        return mViewPager.getmSinglePageIsTailPage();
    }

    /**
     * クラスのViewを返す。
     * 
     * @return viewpager
     */
    public View getView() {
        return mViewPager;
    }

    public boolean isLandscape() {
        return OrientationUtil.isLandscape(mActivity);
    }

    public boolean isLastPage(final int currentPage) {
        // Page count is the same in either order, so this works with indices from
        // getCurrentPageIndex.
        return currentPage == getPageCount() - 1;
    }

    public boolean isRTL() {
        // Right-to-left is reported exactly when the order is not reversed.
        return !REVERSE;
    }

    public boolean isReverse() {
        return REVERSE;
    }

    /**
     * 縦グリッド表示か否かを返す。
     * 
     * @return isVerticalScroll
     */
    public boolean isVerticalScroll() {
        return mViewPager.isVerticalScroll();
    }

    /**
     * 見開きか否かを返す。
     * 
     * @return mSpread
     */
    public boolean ismSpread() {
        return mSpread;
    }

    @Override
    public void jumpNextPage(final boolean slide) {
        // Uses the converted index, so this fires on the book's final page in either order; no
        // page turn happens then, and the activity, cast to AbstractEpubViewerActivity, is told
        // the last page was reached.
        if (getCurrentPageIndex() == mViewPager.getPageCount() - 1) {
            ((AbstractEpubViewerActivity) mActivity).getAfterReadingGuidanceManager().onLastPageReached();
        } else {
            // In reversed horizontal layout the next book page lies before the current one in the
            // view, so the view's previous-page move is used.
            if (REVERSE && !mViewPager.isVerticalScroll()) {
                // 順序を逆にする
                mViewPager.jumpPrevPage(slide);
            } else {
                mViewPager.jumpNextPage(slide);
            }
        }
    }

    @Override
    public void jumpPrevPage(final boolean slide) {
        // Mirror of jumpNextPage, without any first-page check.
        if (REVERSE && !mViewPager.isVerticalScroll()) {
            // 順序を逆にする
            mViewPager.jumpNextPage(slide);
        } else {
            mViewPager.jumpPrevPage(slide);
        }
    }

    @Override
    public void jumpToPage(final int page, final boolean slide) {
        // The requested book index is mapped to the view's layout index before jumping.
        mViewPager.jumpToPage(convertedPage(page), slide);
    }

    public void orientationSpreadChange() {
        // spreadChange returns the page to show after the single/spread switch; it is mapped with
        // count - index - 1 only when reversed and in vertical scroll mode. It is then moved
        // forward by one when the view reports a bitmap still unread after rotation.
        int jumpPage = mViewPager.spreadChange(true);
        if (REVERSE && mViewPager.isVerticalScroll()) {
            jumpPage = reversePageCount(jumpPage);
        }
        if (mViewPager.getmNotReadBitmpStillAfterRotation()) {
            jumpPage++;
        }
        mViewPager.setmCurrentPage(jumpPage);
        LogUtil.v(LOG_TAG,
            "jumpPage=%d, isVerticalScroll=%b",
            jumpPage,
            mViewPager.isVerticalScroll());
    }

    /**
     * ページリフレッシュ。
     */
    public void pageRefresh() {
        mViewPager.reSetup(getMode());
    }

    /** ページめくりの下請け */
    public void pageScrollOrNextPage() {
        // A zoomed page is left untouched; the area handlers open the options menu for it instead.
        if (mViewPager.getCurrentPage().isZoomed()) {
        } else {
            int startX = 0;
            int startY = 0;
            int dx = 0;
            int dy = 0;
            int duration = 250;

            int currentPageIndex = 0;
            currentPageIndex = getCurrentPageIndex();
            Page currentPage = mViewPager.getCurrentPage();
            startX = (int) currentPage.getPosition().x;
            startY = (int) currentPage.getPosition().y;
            // The CanScaleMin values are the smallest position the page can reach, i.e. the far
            // end of its scrollable range; the current position is compared with these and with 0.
            int warningX = (int) currentPage.getCanScaleMinX();
            int warningY = (int) currentPage.getCanScaleMinY();

            LogUtil.v(LOG_TAG,
                "currentPage=%d, startX=%d, startY=%d, canScaleMinX=%d, canScaleMinY=%d",
                currentPageIndex, startX, startY, warningX, warningY);

            boolean noddingOfControl = false;
            // Vertical: while the page has not reached its minimum Y it is scrolled there instead
            // of turning, e.g. startY=0 and minimum -400 give dy=-400. Only at or past the minimum
            // does the page turn.
            if (mViewPager.isVerticalScroll()) {
                if (startY <= warningY) {
                    noddingOfControl = true;
                } else {
                    dy = warningY - startY;
                }
            } else {
                // In portrait spread the spread can be wider than the view, so the first tap
                // reveals the other half: reversed order moves X toward its minimum, normal order
                // moves X back to 0, e.g. startX=-300 gives dx=300. Other modes turn immediately.
                if (mViewPager.getmMode() == Mode.PORTRAIT_SPREAD) {
                    if (REVERSE) {
                        if (startX <= warningX) {
                            noddingOfControl = true;
                        } else {
                            dx = warningX - startX;
                        }
                    } else {
                        if (startX >= 0) {
                            noddingOfControl = true;
                        } else {
                            dx = -startX;
                        }
                    }
                } else {
                    noddingOfControl = true;
                }
            }
            // Either the page turns with a slide animation, or the scroller animates the page
            // itself over 250 ms and the view is invalidated so drawing picks up the animation.
            if (noddingOfControl) {
                jumpNextPage(true);
            } else {
                mViewPager.getScroller().setScrollingTargetIsChild(true);
                mViewPager.getScroller().startScroll(startX, startY, dx, dy, duration);
                mViewPager.drawInvalidate();
            }
        }
    }

    /** ページめくりの下請け */
    public void pageScrollOrPrevPage() {
        // Same as pageScrollOrNextPage with the directions swapped.
        if (mViewPager.getCurrentPage().isZoomed()) {
        } else {
            int startX = 0;
            int startY = 0;
            int dx = 0;
            int dy = 0;
            int duration = 250;

            int currentPageIndex = 0;
            currentPageIndex = getCurrentPageIndex();
            Page currentPage = mViewPager.getCurrentPage();
            startX = (int) currentPage.getPosition().x;
            startY = (int) currentPage.getPosition().y;
            int warningX = (int) currentPage.getCanScaleMinX();
            int warningY = (int) currentPage.getCanScaleMinY();

            LogUtil.v(LOG_TAG,
                "currentPage=%d, startX=%d, startY=%d, canScaleMinX=%d, canScaleMinY=%d",
                currentPageIndex, startX, startY, warningX, warningY);

            boolean noddingOfControl = false;
            if (mViewPager.isVerticalScroll()) {
                // Vertical: a page above its top position (Y below 0) is first brought back to
                // Y=0, e.g. startY=-400 gives dy=400; at 0 or more the page turns back.
                if (startY >= 0) {
                    noddingOfControl = true;
                } else {
                    dy = -startY;
                }
            } else {
                // Portrait spread: reversed order returns X to 0, normal order moves X toward its
                // minimum; other modes turn back immediately.
                if (mViewPager.getmMode() == Mode.PORTRAIT_SPREAD) {
                    if (REVERSE) {
                        if (startX >= 0) {
                            noddingOfControl = true;
                        } else {
                            dx = -startX;
                        }
                    } else {
                        if (startX <= warningX) {
                            noddingOfControl = true;
                        } else {
                            dx = warningX - startX;
                        }
                    }
                } else {
                    noddingOfControl = true;
                }
            }
            if (noddingOfControl) {
                jumpPrevPage(true);
            } else {
                mViewPager.getScroller().setScrollingTargetIsChild(true);
                mViewPager.getScroller().startScroll(startX, startY, dx, dy, duration);
                mViewPager.drawInvalidate();
            }
        }
    }

    /** オプションメニューを開くまで猶予を持たせる */
    public void pendOptionsMenuUntilDoubleTapTimeout() {
        // Centre taps are ignored while this flag is set; it is cleared after twice the system
        // double-tap timeout. Each call posts its own reset, so the earliest pending reset clears
        // the flag even if a later call set it again.
        mPendingOptionsMenu = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPendingOptionsMenu = false;
            }
        }, ViewConfiguration.getDoubleTapTimeout() * 2);
    }

    /** 逆順にしたときのページインデックスを返す */
    public int reversePageCount(final int pageCount) {
        // Maps an index between the two orders and is its own inverse: with 10 pages, 0 becomes 9
        // and 9 becomes 0. The parameter is a page index, not a count.
        return getPageCount() - pageCount - 1;
    }

    public void scrollAbort() {
        mViewPager.scrollerAbortAnimation();
    }

    /**
     * 縦グリッドの通知。
     * 
     * @param forceVerticalScroll true or false
     */
    public void setForceVerticalScroll(final boolean forceVerticalScroll) {
        mViewPager.setForceVerticalScroll(forceVerticalScroll);
    }

    public void setOnPageChangeListener(final OnPageChangeListener listener) {

        // Positions reported by the view are converted to book indices before reaching the
        // caller's listener; scroll-start events pass through unchanged.
        OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {

            @Override
            public void onPageSelected(
                final PagerSurfaceView v,
                final int position,
                final int endPosition) {
                listener.onPageSelected(
                    v,
                    convertPage(ReversiblePager.this, position),
                    convertPage(ReversiblePager.this, endPosition));
            }

            @Override
            public void onScrollStarted(final PagerSurfaceView v) {
                listener.onScrollStarted(v);
            }

        };

        mViewPager.setOnPageChangeListener(onPageChangeListener);
    }

    public void setPaginateAnimationEnabled(final boolean paginateAnimationEnabled) {
        mViewPager.setPaginateAnimationEnabled(paginateAnimationEnabled);
    }

    /**
     * 画像ビュワーモードの通知
     * 
     * @param mode 現在の画像ビュワーモード
     */
    public void setPictureMode(final boolean mode) {
        mViewPager.setPictureMode(mode);
    }

    /**
     * tailPageFlagをセット
     * 
     * @param var tailPageFlag
     */
    public void setTailPageFlag(final boolean var) {
        mViewPager.setTailPageFlag(var);
    }

    public void setmSpread(final boolean mSpread) {
        this.mSpread = mSpread;
    }

    public void setmTap(final Navigation mTap) {
        this.mTap = mTap;
    }

    /**
     * セットアップ
     * 
     * @param mode 動作モード
     */
    public void setup(final Mode mode) {
        mViewPager.setup(mode);
    }

    /**
     * 設定値のチェック
     * 
     * @param tap 設定値
     * @return 設定値
     */
    public Navigation tapConfigCheck(final Navigation tap) throws BookshelfMenuException {
        // Only FLICK and LRTAP are accepted; any other mode raises BookshelfMenuException.
        switch (tap) {
            case FLICK:
            case LRTAP:
                return tap;
            default:
                throw new BookshelfMenuException();
        }
    }

    @Override
    public void onLeftAreaTapped() {
        // On a zoomed page a side tap opens the options menu instead of turning. With LRTAP the
        // left side means previous in reversed order and next otherwise; in every other tap mode a
        // side tap goes forward.
        if (mViewPager.getCurrentPage().isZoomed()) {
            mActivity.openOptionsMenu();
        } else {
            if (mTap == Navigation.LRTAP) {
                if (REVERSE) {
                    pageScrollOrPrevPage();
                } else {
                    pageScrollOrNextPage();
                }
            } else {
                pageScrollOrNextPage();
            }
        }
    }

    @Override
    public void onCenterAreaTapped() {
        // Skipped while the grace period started by pendOptionsMenuUntilDoubleTapTimeout is
        // active.
        if (mPendingOptionsMenu) {
            LogUtil.i(LOG_TAG, "pending options menu");
        } else {
            mActivity.openOptionsMenu();
        }
    }

    @Override
    public void onRightAreaTapped() {
        // Mirror of the left-area handler: with LRTAP the right side means next in reversed order
        // and previous otherwise; other tap modes go forward.
        if (mViewPager.getCurrentPage().isZoomed()) {
            mActivity.openOptionsMenu();
        } else {
            if (mTap == Navigation.LRTAP) {
                if (REVERSE) {
                    pageScrollOrNextPage();
                } else {
                    pageScrollOrPrevPage();
                }
            } else {
                pageScrollOrNextPage();
            }
        }
    }

    @Override
    public void onUpperAreaTapped() {
    }

    @Override
    public void onLowerAreaTapped() {
    }

    private int convertedPage(final int pageIndex) {
        // Conversion applies only in reversed horizontal layout, the same condition the adapter
        // wrapper uses for list order, so indices match the reordered lists.
        if (REVERSE && !mViewPager.isVerticalScroll()) {
            return reversePageCount(pageIndex);
        }
        return pageIndex;
    }

    /**
     * Static entry the listener wrapper uses to reach the private conversion of a given pager.
     */
    static int convertPage(final ReversiblePager pager, final int pageIndex) {
        return pager.convertedPage(pageIndex);
    }

}
