/*
 * Shows a fixed-layout EPUB as pages in a ReversiblePager, loading and decrypting the book on a
 * worker thread and building views on the main thread through mHandler. The first onResume calls
 * loadFile, which runs EpubLoadRunnable; that picks a decoder, builds the EpubFile and adapter,
 * then startShow posts startShowInternal, which creates the pager from the viewer settings, puts
 * its view into the fxl container and picks the start page. The viewer mode comes from orientation
 * and the spread setting, and in spread mode page numbers are converted between single-page and
 * spread indices through EpubFile. The EpubViewerController built here connects base-class
 * navigation to the pager. Rotation rebuilds the pager at once when visible and otherwise on the
 * next onResume, while onPause saves the auto bookmark and onDestroy releases the decoder and
 * pager.
 */
package jp.co.welvimex.android.epubviewer;

import app.shelf.CommonEnvironmentViewer;

import app.model.DownloadRecord;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.util.ScreenSizeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.zip.ZipException;

import app.exception.DrmException;
import app.preference.ViewerPreference;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import app.model.SyncRecord;
import jp.co.welvimex.android.epubviewer.api.AutoBookmark;
import jp.co.welvimex.android.epubviewer.app.AbstractEpubViewerActivity;
import jp.co.welvimex.android.epubviewer.drm.DrmDecoder;
import jp.co.welvimex.android.epubviewer.drm.DrmDecoderDummy;
import jp.co.welvimex.android.epubviewer.fxl.app.FxlPagerAdapterEpubImpl;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.adapter.FxlPagerAdapter;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.exception.BookshelfMenuException;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.ViewerDialog;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.BookshelfInterface;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.PagerSurfaceView;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.ReversiblePager;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.EpubFile;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.EpubSource;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.Item;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.OtherContentsException;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.ParserException;
import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;
import jp.co.welvimex.android.epubviewer.libs.util.OrientationUtil;

public class FxlEpubViewerActivity extends AbstractEpubViewerActivity implements PagerSurfaceView.OnPageChangeListener,BookshelfInterface {
    /**
     * Runs on the thread started in loadFile and writes mDecoder, mEpubFile and mAdapter for the
     * main thread to use. Each caught failure becomes its own negative error id, which goes to
     * both the crash log and postShowDialog, because dialogs must be shown from the main thread.
     */
    class EpubLoadRunnable implements Runnable {
        EpubLoadRunnable() {
        }

        @Override
        public void run() {
            try {
                // The path must be non-null even when the book is read from the intent data,
                // because the null check comes before the decoder choice; a null path ends in the
                // IllegalArgumentException branch with id -1.
                String path = FxlEpubViewerActivity.this.mViewerContents.getFilePath2();
                if (path == null) {
                    throw new IllegalArgumentException("epub file path is null");
                }
                LogUtil.v(FxlEpubViewerActivity.LOG_TAG, "read file = %s", path);
                // A file given in the intent is read without DRM; otherwise the DRM decoder opens
                // the book with its licence
                if (getIntent().getData() != null) {
                    try {
                        FxlEpubViewerActivity.this.mDecoder = new DrmDecoderDummy(new File(getIntent().getData().getPath()));
                    } catch (Exception e) {
                        LogUtil.e(FxlEpubViewerActivity.LOG_TAG, "DrmDecoderDummy error", e, new Object[0]);
                        // Any failure building DrmDecoderDummy, runtime ones included, is rethrown
                        // as a bare ZipException so it reaches the zip error branch with id -21;
                        // the original cause is only in the log.
                        throw new ZipException();
                    }
                } else {
                    FxlEpubViewerActivity.this.mDecoder = new DrmDecoder(FxlEpubViewerActivity.this, path, FxlEpubViewerActivity.this.mViewerContents.getContentTitle(), FxlEpubViewerActivity.this.mViewerContents.getContentKey(), FxlEpubViewerActivity.this.mViewerContents.getBookId());
                }
                FxlEpubViewerActivity.this.mEpubFile = new EpubFile(FxlEpubViewerActivity.this.mDecoder, null);
                FxlEpubViewerActivity.this.mAdapter = new FxlPagerAdapterEpubImpl(FxlEpubViewerActivity.this.mEpubFile);
                // Called from this worker thread; startShow itself only posts the view work to
                // mHandler, so no view is touched here.
                FxlEpubViewerActivity.this.startShow();
            } catch (IllegalArgumentException e2) {
                LogUtil.e(FxlEpubViewerActivity.LOG_TAG, "illegal argument error", e2, new Object[0]);
                FxlEpubViewerActivity.this.crashlyticsLogException(-1, e2);
                FxlEpubViewerActivity.this.postShowDialog(-1);
            } catch (FileNotFoundException e3) {
                LogUtil.e(FxlEpubViewerActivity.LOG_TAG, "specified path not found error", e3, new Object[0]);
                FxlEpubViewerActivity.this.crashlyticsLogException(-2, e3);
                FxlEpubViewerActivity.this.postShowDialog(-2);
            } catch (DrmException e4) {
                LogUtil.e(FxlEpubViewerActivity.LOG_TAG, "drm release error", e4, new Object[0]);
                FxlEpubViewerActivity.this.crashlyticsLogException(-20, e4);
                FxlEpubViewerActivity.this.postShowDialog(-20);
            } catch (ZipException e5) {
                LogUtil.e(FxlEpubViewerActivity.LOG_TAG, "zip file error", e5, new Object[0]);
                FxlEpubViewerActivity.this.crashlyticsLogException(-21, e5);
                FxlEpubViewerActivity.this.postShowDialog(-21);
            } catch (ParserException e6) {
                LogUtil.e(FxlEpubViewerActivity.LOG_TAG, "parser error", e6, new Object[0]);
                FxlEpubViewerActivity.this.crashlyticsLogException(-22, e6);
                FxlEpubViewerActivity.this.postShowDialog(-22);
            } catch (OtherContentsException e7) {
                LogUtil.e(FxlEpubViewerActivity.LOG_TAG, "epub file error", e7, new Object[0]);
                FxlEpubViewerActivity.this.crashlyticsLogException(-29, e7);
                FxlEpubViewerActivity.this.postShowDialog(-29);
            }
        }
    }

    private static final String LOG_TAG = "FxlEpubViewerActivity";
    private FxlPagerAdapter mAdapter;
    /**
     * Mode the current pager was set up with; isDoublePage reads it, and that decides whether the
     * controller converts indices between single pages and spreads.
     */
    private PagerSurfaceView.Mode mCurrentViewerMode;
    /**
     * Set in onDestroy and checked at the start of startShowInternal, so a show posted after
     * destruction builds no views.
     */
    private boolean mDestroyed;
    private EpubFile mEpubFile;
    /**
     * Created in onCreate on the main thread and cleared in onDestroy, after which startShow and
     * postShowDialog drop their work without error.
     */
    private Handler mHandler;
    private ReversiblePager mMainPager;
    /**
     * Set when the orientation changes while the book is shown but the activity is not visible;
     * onResume clears it and replays the rebuild with mPendingMode.
     */
    private boolean mPendingShow;
    /**
     * Makes onResume call loadFile only the first time.
     */
    private boolean mPreparedWindow;
    /**
     * Last orientation acted on; onConfigurationChanged ignores changes that keep this value.
     */
    private int mSaveOrientation;
    /**
     * True once startShowInternal has attached a pager; loadFile sets it back to false before a
     * new load.
     */
    private boolean mShown;
    /**
     * True from onResume until onPause, or until onStop in multi-window mode, where the activity
     * stays visible while paused.
     */
    private boolean mVisible;
    private final int FLAG_HARDWARE_ACCELERATED = 16777216;
    /**
     * Null unless a rebuild is pending; applyConfiguration recomputes it only while it is
     * non-null, so a deferred rebuild uses the latest spread setting.
     */
    private PagerSurfaceView.Mode mPendingMode = null;
    /**
     * Set by the first successful show so navigation start and the sync dialog check run once;
     * isDisplayDialog returns it.
     */
    private boolean mIsDrawable = false;
    /**
     * Cached isShowMargin value; applyConfiguration compares it with the new settings to tell
     * whether pages must be redrawn.
     */
    private boolean mIsPictureMode = false;
    /**
     * Either a DrmDecoderDummy or a DrmDecoder; only a DrmDecoder is unloaded in onPause and
     * onDestroy.
     */
    EpubSource mDecoder = null;

    /**
     * Applies isShowTitle as forced vertical scrolling and returns true only when the pager's
     * vertical state actually flipped. If the flip moved the pager's index, the old index is put
     * back with limit flag !isDoublePage, so it is passed to jumpToPage unconverted in every mode;
     * for example, pager index 3 before the flip in spread mode becomes setCurrentPage(3, false)
     * and the pager goes back to index 3.
     */
    private boolean updateReadMode(ViewerSettings items) {
        boolean changed = false;
        int prev = this.mMainPager.getCurrentPageIndex();
        boolean prevVertical = this.mMainPager.isVerticalScroll();
        this.mMainPager.setForceVerticalScroll(items.isShowTitle());
        if (prevVertical != this.mMainPager.isVerticalScroll()) {
            changed = true;
        }
        if (changed) {
            if (prev != this.mMainPager.getCurrentPageIndex()) {
                this.mViewerController.setCurrentPage(prev, true ^ isDoublePage());
            }
        }
        return changed;
    }

    /**
     * Stores the flag in the shared settings, applies it, and always redraws. The tap mapping is
     * rebuilt only when the scroll direction changed, because getConfigTap chooses between
     * touchMode and getNavigation by the same flag; a BookshelfMenuException leaves the previous
     * tap mapping in place.
     */
    @Override
    public void updateReadMode(boolean mReadMode) {
        ViewerSettings items = this.mViewerContents.getViewerConfig();
        items.setShowTitle(mReadMode);
        boolean isChangeTab = updateReadMode(this.mViewerContents.getViewerConfig());
        refreshPage();
        if (isChangeTab) {
            try {
                this.mMainPager.setmTap(this.mMainPager.tapConfigCheck(getConfigTap(this.mViewerContents.getViewerConfig())));
            } catch (BookshelfMenuException e) {
            }
        }
    }

    /**
     * Called from onCreate before any pager exists, where it only caches picture mode and updates
     * a pending mode, and again after the settings screen returns. Once a pager is shown, a
     * changed viewer mode rebuilds through changeMode, which keeps the page; otherwise pages are
     * redrawn only if picture mode or read mode changed.
     */
    private void applyConfiguration() throws BookshelfMenuException {
        LogUtil.v(LOG_TAG, "setting is updated");
        ViewerSettings setItem = this.mViewerContents.getViewerConfig();
        boolean isReflected = false;
        if (this.mIsPictureMode != setItem.isShowMargin()) {
            isReflected = true;
        }
        this.mIsPictureMode = setItem.isShowMargin();
        if (this.mPendingMode != null) {
            this.mPendingMode = determineViewerMode();
        }
        if (this.mShown && this.mMainPager != null) {
            // The non-short-circuit | makes updateReadMode run even when picture mode has already
            // changed.
            boolean z = isReflected | updateReadMode(setItem);
            this.mMainPager.setPictureMode(this.mIsPictureMode);
            if (determineViewerMode() != this.mCurrentViewerMode) {
                changeMode(determineViewerMode());
            } else if (z) {
                refreshPage();
            }
            this.mMainPager.setPaginateAnimationEnabled(determinePagingAnimationEnabled(setItem));
            this.mMainPager.setmTap(this.mMainPager.tapConfigCheck(getConfigTap(setItem)));
        }
    }

    /**
     * Reads the current page as a single-page index before switching so the same page stays in
     * view. mCurrentViewerMode must be updated before setCurrentPage, because isDoublePage reads
     * it to decide whether to convert; for example, after leaving spread mode the saved single
     * index is passed straight to jumpToPage.
     */
    private void changeMode(PagerSurfaceView.Mode mode) {
        if (mode != this.mCurrentViewerMode) {
            int oldPage = this.mViewerController.getCurrentPage(true);
            this.mMainPager.changeMode(mode);
            this.mCurrentViewerMode = mode;
            this.mViewerController.setCurrentPage(oldPage, true);
            this.mController.refreshPageBar();
        }
    }

    /**
     * NONE turns page animation off, SLIDE and CURL turn it on, and any other value throws
     * BookshelfMenuException, which callers show as dialog -3.
     */
    private boolean determinePagingAnimationEnabled(ViewerSettings config) throws BookshelfMenuException {
        switch (config.getPageEffect()) {
            case NONE:
                return false;
            case SLIDE:
                return true;
            case CURL:
                return true;
            default:
                throw new BookshelfMenuException();
        }
    }

    /**
     * Landscape gives spread or zoom by the spread setting; portrait always gives the standard
     * mode, whatever that setting is.
     */
    private PagerSurfaceView.Mode determineViewerMode() {
        ViewerSettings items = this.mViewerContents.getViewerConfig();
        if (OrientationUtil.isLandscape(this)) {
            return items.isSpread() ? PagerSurfaceView.Mode.LANDSCAPE_SPREAD : PagerSurfaceView.Mode.LANDSCAPE_ZOOM;
        } else {
            return PagerSurfaceView.Mode.PORTRAIT_STANDARD;
        }
    }

    /**
     * An already loaded EpubFile is reused and only the views are rebuilt. Errors here happen on
     * the main thread, so showDialog is called directly instead of posted.
     */
    private void loadFile() {
        LogUtil.v(LOG_TAG, "");
        this.mShown = false;
        if (this.mEpubFile != null) {
            startShow();
            return;
        }
        try {
            new Thread(new EpubLoadRunnable()).start();
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "unexpected error", e, new Object[0]);
            crashlyticsLogException(-512, e);
            showDialog(-512);
        }
    }

    /**
     * Used from the worker thread; once onDestroy has cleared mHandler the error is dropped
     * without a dialog.
     */
    private void postShowDialog(final int errorId) {
        Handler handler = this.mHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    FxlEpubViewerActivity.this.showDialog(errorId);
                }
            });
        }
    }

    /**
     * Saves the single-page index before pageRefresh and reapplies it, so the redraw keeps the
     * reader's position in any mode.
     */
    private void refreshPage() {
        int page = this.mViewerController.getCurrentPage(true);
        this.mMainPager.pageRefresh();
        this.mViewerController.setCurrentPage(page, true);
    }

    /**
     * The auto bookmark is saved first so that startShowInternal, which falls back to
     * AutoBookmark.query, reopens at the current page. The mode is set before the rebuild so the
     * new pager is set up with the new layout, and false skips the bookmark display done on first
     * show.
     */
    private void rotationChange(PagerSurfaceView.Mode mode) throws BookshelfMenuException {
        setAutoBookmark(true);
        this.mCurrentViewerMode = mode;
        startShowInternal(false);
    }

    /**
     * The index must use the current mode's numbering, spread indices in spread mode, since the
     * pager tests it against its own last page.
     */
    private void showAfterReadingGuidanceToastIfLastPage(int pageAbstractIndex) {
        if (this.mMainPager.isLastPage(pageAbstractIndex)) {
            showAfterReadingGuidanceToast(this.mMainPager.isVerticalScroll(), this.mEpubFile.isRTL());
        }
    }

    /**
     * May run on the worker thread: cleaningAutoBookmark runs on the calling thread, and the pager
     * build is posted, with its config errors shown as -3 and other runtime errors as -512.
     */
    private void startShow() {
        cleaningAutoBookmark();
        Handler handler = this.mHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        FxlEpubViewerActivity.this.startShowInternal(true);
                    } catch (BookshelfMenuException e) {
                        LogUtil.e(FxlEpubViewerActivity.LOG_TAG, "Bookshelf Config Data error", e, new Object[0]);
                        FxlEpubViewerActivity.this.showDialog(-3);
                    } catch (RuntimeException e2) {
                        LogUtil.e(FxlEpubViewerActivity.LOG_TAG, "unexpected error", e2, new Object[0]);
                        FxlEpubViewerActivity.this.showDialog(-512);
                    }
                }
            });
        }
    }

    /**
     * Each call creates a new ReversiblePager whose forward flag is !isRTL and applies all
     * settings before setup(mode). The container is emptied before the new view is added so only
     * one pager view is shown.
     */
    private void startShowInternal(boolean mPaging) throws BookshelfMenuException {
        int initialPage;
        LogUtil.i(LOG_TAG, "");
        if (this.mDestroyed) {
            LogUtil.i(LOG_TAG, "Activity was destroyed. abort...");
            return;
        }
        this.mMainPager = new ReversiblePager(this, this, this.mAdapter, !this.mEpubFile.isRTL(), false);
        this.mMainPager.setOnPageChangeListener(this);
        ViewerSettings items = this.mViewerContents.getViewerConfig();
        this.mMainPager.setmTap(this.mMainPager.tapConfigCheck(getConfigTap(items)));
        this.mMainPager.setPaginateAnimationEnabled(determinePagingAnimationEnabled(items));
        this.mMainPager.setForceVerticalScroll(items.isShowTitle());
        this.mMainPager.setPictureMode(this.mIsPictureMode);
        this.mMainPager.setup(this.mCurrentViewerMode);
        ((ViewGroup) findViewById(R.id.fxl_container)).removeAllViews();
        ((ViewGroup) findViewById(R.id.fxl_container)).addView(this.mMainPager.getView());
        this.mShown = true;
        // A record from getStartBookmarkInfo takes priority and its getKind value is used as the
        // page; otherwise the saved auto bookmark page is used, or 0 when none exists.
        SyncRecord bookmarkReadingPosition = getStartBookmarkInfo();
        if (bookmarkReadingPosition != null) {
            initialPage = bookmarkReadingPosition.getKind();
            invalidBookmarkMarkerInfo();
        } else {
            AutoBookmark.Data data = AutoBookmark.query(getApplicationContext(), getAutoBookmarkTitleId(), this.mViewerContents.getVolNo());
            initialPage = 0;
            if (data != null) {
                initialPage = data.getNowPage();
            }
            // Only the auto bookmark page is clamped: with 40 single pages a saved 57 becomes 39
            // and a saved -3 becomes 0. An empty book gives a count of 0, so a non-negative value
            // becomes -1.
            if (initialPage >= 0 && initialPage < this.mViewerController.getSinglePageCount()) {
            } else {
                LogUtil.w(LOG_TAG, "invalid initial page index %d", Integer.valueOf(initialPage));
                if (initialPage >= 0) {
                    initialPage = this.mViewerController.getSinglePageCount() - 1;
                } else {
                    initialPage = 0;
                }
            }
        }
        LogUtil.i(LOG_TAG, "initial page=%d", Integer.valueOf(initialPage));
        // initialPage is a single-page index; with limit true, setCurrentPage converts it to a
        // spread index in spread mode.
        this.mViewerController.setCurrentPage(initialPage, true);
        if (mPaging) {
            displayBookmark(true);
        }
        // The last-page check needs the pager's own numbering, so only spread mode converts; a
        // mode outside the three cases leaves -1.
        int pageAbstractIndex = -1;
        switch (this.mCurrentViewerMode) {
            case PORTRAIT_STANDARD:
                pageAbstractIndex = initialPage;
                break;
            case LANDSCAPE_ZOOM:
                pageAbstractIndex = initialPage;
                break;
            case LANDSCAPE_SPREAD:
                pageAbstractIndex = this.mEpubFile.getSpreadIndexFromSingleIndex(initialPage);
                break;
        }
        showAfterReadingGuidanceToastIfLastPage(pageAbstractIndex);
        // Runs on the first successful show only, so later rebuilds after rotation or settings
        // changes do not restart navigation or recheck the sync dialog.
        if (!this.mIsDrawable) {
            startDisplayNavigation();
            this.mIsDrawable = true;
            checkDisplaySyncDialog();
        }
    }

    @Override
    public void checkDisplaySyncDialog() {
        super.checkDisplaySyncDialog();
    }

    /**
     * When a pager exists it is also told to hold back the options menu until the double-tap
     * timeout.
     */
    @Override
    public void closeOptionsMenu() {
        super.closeOptionsMenu();
        if (this.mMainPager != null) {
            this.mMainPager.pendOptionsMenuUntilDoubleTapTimeout();
        }
    }

    /**
     * Indices called abstract are single-page numbers; the others are the pager's own numbers,
     * which are spread indices in spread mode.
     */
    @Override
    protected EpubViewerController createEpubViewerController() {
        return new EpubViewerController() {
            @Override
            public int getCurrentPage(boolean abstractIndex) {
                if (FxlEpubViewerActivity.this.mMainPager == null || FxlEpubViewerActivity.this.mEpubFile == null) {
                    return -1;
                }
                int currentIndex = FxlEpubViewerActivity.this.mMainPager.getCurrentPageIndex();
                if (!abstractIndex || !FxlEpubViewerActivity.this.isDoublePage()) {
                    return currentIndex;
                }
                return FxlEpubViewerActivity.this.mEpubFile.getSingleIndexFromSpreadIndex(currentIndex);
            }

            @Override
            public ViewerSettings.Direction getDirection() {
                if (FxlEpubViewerActivity.this.mEpubFile != null) {
                    return FxlEpubViewerActivity.this.mEpubFile.isRTL() ? ViewerSettings.Direction.VERTICAL : ViewerSettings.Direction.HORIZON;
                } else {
                    return ViewerSettings.Direction.NONE;
                }
            }

            @Override
            public List<EpubFile.NavPoint> getNavMap() {
                if (FxlEpubViewerActivity.this.mEpubFile != null) {
                    List<EpubFile.NavPoint> navPoints = FxlEpubViewerActivity.this.mEpubFile.getNavMap();
                    if (navPoints != null && !navPoints.isEmpty()) {
                        return navPoints;
                    }
                }
                return null;
            }

            @Override
            public int getPageAbstractIndex(Item item) {
                if (FxlEpubViewerActivity.this.mEpubFile != null) {
                    return FxlEpubViewerActivity.this.mEpubFile.getSingleIndex(item);
                }
                return 0;
            }

            @Override
            public int getPageCount() {
                if (FxlEpubViewerActivity.this.mEpubFile != null) {
                    return FxlEpubViewerActivity.this.isDoublePage() ? FxlEpubViewerActivity.this.mEpubFile.getSpreadPages().size() : FxlEpubViewerActivity.this.mEpubFile.getSinglePages().size();
                } else {
                    return 0;
                }
            }

            @Override
            public int getSinglePageCount() {
                if (FxlEpubViewerActivity.this.mEpubFile != null) {
                    return FxlEpubViewerActivity.this.mEpubFile.getSinglePages().size();
                }
                return 0;
            }

            @Override
            public int getSpreadIndexFromSingleIndex(int abstractIndex) {
                if (FxlEpubViewerActivity.this.mEpubFile != null) {
                    return FxlEpubViewerActivity.this.mEpubFile.getSpreadIndexFromSingleIndex(abstractIndex);
                }
                return 0;
            }

            @Override
            public void goNextPage() {
                int current = getCurrentPage(false);
                int pageCount = getPageCount();
                if (current != -1 && pageCount > 0) {
                    if (current < pageCount - 1) {
                        setCurrentPage(current + 1, false);
                    }
                }
            }

            @Override
            public void goPrevPage() {
                int current = getCurrentPage(false);
                if (current > 0) {
                    setCurrentPage(current - 1, false);
                }
            }

            @Override
            public void setCurrentPage(int abstractIndex, boolean limitToSinglePage) {
                if (FxlEpubViewerActivity.this.mMainPager != null && FxlEpubViewerActivity.this.mEpubFile != null) {
                    if (limitToSinglePage && FxlEpubViewerActivity.this.isDoublePage()) {
                        abstractIndex = FxlEpubViewerActivity.this.mEpubFile.getSpreadIndexFromSingleIndex(abstractIndex);
                    }
                    FxlEpubViewerActivity.this.mMainPager.jumpToPage(abstractIndex, false);
                }
            }
        };
    }

    /**
     * True for a left-to-right book and also before the book is loaded.
     */
    @Override
    public boolean direction() {
        if (this.mEpubFile != null) {
            return !this.mEpubFile.isRTL();
        } else {
            return true;
        }
    }

    /**
     * GO_PREV_PAGE goes back and every other key goes forward; nothing happens before the pager
     * exists.
     */
    @Override
    protected void execTurnPage(ViewerBaseActivity.PageTurnKey key) {
        if (this.mMainPager != null) {
            if (key == ViewerBaseActivity.PageTurnKey.GO_PREV_PAGE) {
                this.mMainPager.pageScrollOrPrevPage();
            } else {
                this.mMainPager.pageScrollOrNextPage();
            }
        }
    }

    /**
     * The read-mode flag selects the touchMode field; otherwise the configured navigation is used.
     */
    public ViewerSettings.Navigation getConfigTap(ViewerSettings items) {
        return items.isShowTitle() ? items.touchMode : items.getNavigation();
    }

    /**
     * Reports the stored auto bookmark, not the live pager position, carrying the page in the
     * volume field and defaulting to 0. The call to getShowDetailConfigData is only for its side
     * effect of stamping and saving the settings.
     */
    @Override
    public DownloadRecord getCurrentPageReadingBookmarkInfo() {
        AutoBookmark.Data currentPageData = AutoBookmark.query(getApplicationContext(), this.mViewerContents.getTitleId(), this.mViewerContents.getVolNo());
        int currentPageNo = 0;
        if (currentPageData != null) {
            currentPageNo = currentPageData.getNowPage();
        }
        DownloadRecord data = new DownloadRecord();
        data.setVolume(currentPageNo);
        getShowDetailConfigData();
        return data;
    }

    /**
     * Writes the fixed-layout format and the content's author and file details into the shared
     * settings object and saves preferences. A NullPointerException at any step skips the
     * remaining steps, and the settings object is returned either way.
     */
    @Override
    protected ViewerSettings getShowDetailConfigData() {
        ViewerSettings items = this.mViewerContents.getViewerConfig();
        try {
            items.setContentFormat(ViewerSettings.ContentFormat.EPUB_FIX);
            items.setFlag(false);
            items.setAuthor(this.mViewerContents.getAuthorName());
            items.setFilePath(this.mViewerContents.getFilePath());
            items.setFileName(this.mViewerContents.getFileName());
            ViewerPreference.getInstance().saveSettings(this);
        } catch (NullPointerException e) {
        }
        return items;
    }

    /**
     * Page 0 in the pager's numbering counts as the cover, and so does -1 before the book is
     * loaded.
     */
    @Override
    public boolean isCover() {
        int page = this.mViewerController.getCurrentPage(false);
        return page == 0 || page == -1;
    }

    @Override
    public boolean isDisplayDialog() {
        return this.mIsDrawable;
    }

    @Override
    public boolean isDoublePage() {
        return this.mCurrentViewerMode == PagerSurfaceView.Mode.LANDSCAPE_SPREAD;
    }

    @Override
    public boolean isViewerVisible() {
        return this.mVisible;
    }

    /**
     * The volume field holds a single-page index, as written by getCurrentPageReadingBookmarkInfo,
     * so limit true converts it in spread mode.
     */
    @Override
    public void moveToPage(DownloadRecord data) {
        this.mViewerController.setCurrentPage(data.getVolume(), true);
    }

    /**
     * A settings result of 1 carrying a config extra replaces the settings and applies them at
     * once; the bookmark screen's move and sync results redraw the bookmark marker. The base class
     * always sees the result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.v(LOG_TAG, "");
        ViewerSettings items;
        switch (requestCode) {
            case REQ_CODE_CONFIG:
                if (resultCode == 1) {
                    LogUtil.v(LOG_TAG, "");
                    if (data != null && data.getExtras() != null) {
                        items = (ViewerSettings) data.getExtras().getSerializable("config");
                        this.mViewerContents.setViewerConfig(items);
                        try {
                            applyConfiguration();
                        } catch (BookshelfMenuException e) {
                            LogUtil.e(LOG_TAG, "Bookshelf Config Data error", e, new Object[0]);
                            showDialog(-3);
                        } catch (RuntimeException e2) {
                            LogUtil.e(LOG_TAG, "unexpected error", e2, new Object[0]);
                            showDialog(-512);
                        }
                    }
                }
                break;

            case REQ_CODE_CONFIG_BOOKMARK:
                if (resultCode == RESULT_BOOKMARK_MOVE || resultCode == RESULT_SYNC || resultCode == RESULT_NOT_SYNC) {
                    displayBookmark(false);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only when the orientation really changed: a shown and visible book is rebuilt now, a
     * shown but hidden one is deferred to onResume, and a book not yet shown only takes the new
     * mode for its first show.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.v(LOG_TAG, "");
        super.onConfigurationChanged(newConfig);
        PagerSurfaceView.Mode newMode = determineViewerMode();
        if (this.mSaveOrientation != newConfig.orientation) {
            if (this.mShown) {
                if (this.mVisible) {
                    try {
                        rotationChange(newMode);
                    } catch (BookshelfMenuException e) {
                        LogUtil.e(LOG_TAG, "Bookshelf Config Data error", e, new Object[0]);
                        showDialog(-3);
                    } catch (RuntimeException e2) {
                        LogUtil.e(LOG_TAG, "unexpected error", e2, new Object[0]);
                        showDialog(-512);
                    }
                } else {
                    LogUtil.i(LOG_TAG, "startShow pending");
                    this.mPendingShow ^= true;
                    // The mode is recorded so onResume can rebuild with it through rotationChange.
                    this.mPendingMode = newMode;
                }
            } else {
                // No pager exists yet, so setting the mode is enough for the first
                // startShowInternal to use it.
                this.mCurrentViewerMode = newMode;
            }
            this.mSaveOrientation = newConfig.orientation;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            LogUtil.v(LOG_TAG, "");
            // Value 1 is Window.FEATURE_NO_TITLE, and it has to be requested before any content
            // view is set.
            requestWindowFeature(1);
            super.onCreate(savedInstanceState);
            if (isViewerFinishing()) {
                return;
            }
            setContentView(R.layout.content_viewer_fxl_layout);
            this.mDestroyed = false;
            this.mHandler = new Handler();
            // The mode and orientation are set before applyConfiguration, which may compare
            // against them.
            this.mCurrentViewerMode = determineViewerMode();
            this.mSaveOrientation = getResources().getConfiguration().orientation;
            try {
                applyConfiguration();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                addContentView(this.mAsyncTask.getAnimationView(), lp);
                // 16777216 is Android's WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, the
                // same value as the field of that name.
                getWindow().setFlags(16777216, 16777216);
                CommonEnvironmentViewer.setCurrentActivity(this);
                if (savedInstanceState != null) {
                    restoreIsDisplayBookmarkAnimation(savedInstanceState);
                }
                deployCommonMenu();
            } catch (BookshelfMenuException e) {
                LogUtil.e(LOG_TAG, "Bookshelf Config Data error", e, new Object[0]);
                showDialog(-3);
            } catch (RuntimeException e2) {
                LogUtil.e(LOG_TAG, "unexpected error", e2, new Object[0]);
                showDialog(-512);
            }
        } catch (SecurityException e4) {
        }
    }

    /**
     * Only one alert is built at a time; while one is showing, null is returned and no new dialog
     * appears.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (this.mAlertDialog == null || !this.mAlertDialog.isShowing()) {
            this.mAlertDialog = ViewerDialog.createAlertDialog(this, id);
            return this.mAlertDialog;
        }
        return null;
    }

    /**
     * Order matters: the DRM decoder is released, then mDestroyed is set so a pending posted show
     * aborts, then views and the pager are torn down. Clearing mHandler makes later startShow and
     * postShowDialog calls do nothing.
     */
    @Override
    public void onDestroy() {
        try {
            LogUtil.v(LOG_TAG, "");
            if (this.mViewerContents != null) {
                cleaningAutoBookmark();
            }
            if (this.mDecoder != null && (this.mDecoder instanceof DrmDecoder)) {
                LogUtil.d(LOG_TAG, "unload drm");
                ((DrmDecoder) this.mDecoder).unloadDRMFile();
                ((DrmDecoder) this.mDecoder).finalize();
            }
            this.mDestroyed = true;
            ViewGroup container = (ViewGroup) findViewById(R.id.fxl_container);
            if (container != null) {
                container.removeAllViews();
            }
            if (this.mMainPager != null) {
                this.mMainPager.destroy();
            }
            this.mDecoder = null;
            this.mEpubFile = null;
            this.mHandler = null;
            this.mMainPager = null;
            this.mAdapter = null;
        } catch (SecurityException e) {
        }
        try {
            super.onDestroy();
        } catch (SecurityException e2) {
        }
    }

    /**
     * The bookmark marker is redrawn only on a real page change, but the last-page check runs on
     * every selection.
     */
    @Override
    public void onPageSelected(PagerSurfaceView view, int newIndex, int oldIndex) {
        LogUtil.v(LOG_TAG, "oldPage=%d, newPage=%d", Integer.valueOf(oldIndex), Integer.valueOf(newIndex));
        if (newIndex != oldIndex) {
            displayBookmark(false);
        }
        showAfterReadingGuidanceToastIfLastPage(newIndex);
    }

    /**
     * In multi-window mode mVisible stays true until onStop. The auto bookmark is saved only once
     * a book is shown, and the DRM file is unloaded here only when getViewerEnd reports the viewer
     * is ending.
     */
    @Override
    public void onPause() {
        LogUtil.v(LOG_TAG, "");
        if (!ShelfUtil.isInMultiWindow(this)) {
            this.mVisible = false;
        }
        if (this.mShown && this.mEpubFile != null && shouldUseAutoBookmark()) {
            setAutoBookmark(true);
        }
        if (getViewerEnd() && this.mDecoder != null && (this.mDecoder instanceof DrmDecoder)) {
            ((DrmDecoder) this.mDecoder).unloadDRMFile();
        }
        getShowDetailConfigData();
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ViewerDialog.prepareAlertDialog(this, id, dialog);
        super.onPrepareDialog(id, dialog);
    }

    /**
     * A failure in the base resume is logged and the rest still runs: mVisible is set, a deferred
     * rotation rebuild is replayed, and the first resume starts loading the file.
     */
    @Override
    public void onResume() {
        try {
            this.mStartAutoBookMarkSync = true;
            super.onResume();
        } catch (Exception e) {
            LogUtil.dumpStackTrace(LOG_TAG, e);
        }
        this.mVisible = true;
        if (this.mPendingShow) {
            this.mPendingShow = false;
            try {
                rotationChange(this.mPendingMode);
                // Cleared only after a successful rebuild; on failure the stored mode is kept.
                this.mPendingMode = null;
            } catch (BookshelfMenuException e2) {
                LogUtil.e(LOG_TAG, "Bookshelf Config Data error", e2, new Object[0]);
                showDialog(-3);
            } catch (RuntimeException e22) {
                LogUtil.e(LOG_TAG, "unexpected error", e22, new Object[0]);
                showDialog(-512);
            }
        }
        if (!this.mPreparedWindow) {
            this.mPreparedWindow = true;
            loadFile();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveIsDisplayBookmarkAnimation(outState);
    }

    @Override
    public void onScrollStarted(PagerSurfaceView view) {
        LogUtil.v(LOG_TAG, "");
        cancelBookmarkAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ShelfUtil.isInMultiWindow(this)) {
            this.mVisible = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtil.v(LOG_TAG, "");
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Always stores the single-page index locally; with isSync set and auto bookmarks allowed it
     * also syncs the absolute index, the 1-based pager position and the pager page count. For
     * example, spread index 4 of 12 spreads syncs as position 5 of 12. Any exception is logged and
     * swallowed.
     */
    @Override
    public void setAutoBookmark(boolean isSync) {
        if (this.mEpubFile != null) {
            try {
                int noBornPage = this.mViewerController.getCurrentPage(false);
                int pageAbstractIndex = this.mViewerController.getCurrentPage(true);
                AutoBookmark.insert(getApplicationContext(), new AutoBookmark.Data(getAutoBookmarkTitleId(), this.mViewerContents.getVolNo(), pageAbstractIndex));
                if (isSync && shouldUseAutoBookmark()) {
                    saveReadingPage(pageAbstractIndex, noBornPage + 1, this.mViewerController.getPageCount());
                }
                LogUtil.i(LOG_TAG, "save auto bookmark. page(abs)=%d, rel=%d", Integer.valueOf(pageAbstractIndex), Integer.valueOf(noBornPage));
            } catch (Exception e) {
                LogUtil.dumpStackTrace(LOG_TAG, e);
            }
        }
    }

    @Override
    public void startDisplayNavigation() {
        super.startDisplayNavigation();
    }

    /**
     * Width of the viewing area as computed by ScreenSizeUtil, allowing for whether a navigation
     * bar is present.
     */
    @Override
    public int width() {
        return ScreenSizeUtil.computeViewSize(this, ScreenSizeUtil.hasNavigationBar(this)).getWidth();
    }
}
