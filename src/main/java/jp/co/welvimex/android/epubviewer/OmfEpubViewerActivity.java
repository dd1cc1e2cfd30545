/*
 * Shows a fixed-layout EPUB as a paged comic viewer and keeps its reading position across
 * rotation, pausing and restarts. The first onResume calls loadFile, which builds a decoder, an
 * EpubFile and a pager adapter on a worker thread and then posts startShowInternal to the
 * main-thread Handler. startShowInternal swaps a new ReversiblePager into content_layout and jumps
 * to the start page taken from a start record, an auto bookmark or page 0. The
 * EpubViewerController built here converts between single-page indices and the pager's own
 * indices, which are spread indices in double-page mode. Rotation rebuilds the pager at once or
 * defers the rebuild to onResume, onPause stores the auto bookmark, and onDestroy unloads the DRM
 * decoder and clears the shared fields.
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
import android.view.Window;
import android.widget.RelativeLayout;

import app.util.ScreenSizeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.zip.ZipException;

import app.exception.DrmException;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import app.model.SyncRecord;
import app.preference.ViewerPreference;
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

/**
 * see {@link AbstractEpubViewerActivity}.
 */
public class OmfEpubViewerActivity extends AbstractEpubViewerActivity
        implements PagerSurfaceView.OnPageChangeListener, BookshelfInterface {

    private static final String LOG_TAG = OmfEpubViewerActivity.class.getSimpleName();
    /**
     * ハードウェアアクセラレータフラグ
     */
    private final int FLAG_HARDWARE_ACCELERATED = 0x1000000;
    /**
     * Created on the main thread in onCreate and nulled in onDestroy; startShow and postShowDialog
     * post nothing while it is null, so a load that finishes after destruction shows neither the
     * book nor an error dialog.
     */
    private Handler mHandler;
    /**
     * Replaced on every startShowInternal call, which destroys the previous pager first; null
     * until the first show, and many methods fall back to defaults while it is null.
     */
    private ReversiblePager mMainPager;
    /**
     * Assigned by the loader thread; being non-null means the book is loaded, and loadFile then
     * re-shows it without reading the file again.
     */
    private EpubFile mEpubFile;
    private FxlPagerAdapter mAdapter;
    /**
     * Set in onDestroy and checked in startShowInternal, so a rebuild already posted to the
     * Handler stops instead of touching views that were removed.
     */
    private boolean mDestroyed;
    /**
     * Last orientation seen; onConfigurationChanged rebuilds the pager only when the new
     * orientation differs from it.
     */
    private int mSaveOrientation;
    /**
     * False while a load is in progress and true once a pager is attached; onPause saves the auto
     * bookmark only when it is true.
     */
    private boolean mShown;

    /**
     * Decides whether a rotation rebuilds the pager immediately or is deferred through
     * mPendingShow.
     */
    private boolean mVisible;

    /**
     * Makes only the first onResume start loadFile.
     */
    private boolean mPreparedWindow;

    /**
     * Set while the viewer is hidden and replayed by onResume as a rotationChange.
     */
    private boolean mPendingShow;

    /**
     * EpubViewerできるかどうかの状態を保持するフラグ
     */
    private boolean mIsDrawable = false;

    /**
     * DRM解除コード実行の有無を判定
     */
    EpubSource mDecoder = null;

    /**
     * Pushes the navigation setting into an existing pager and does nothing else when no pager
     * exists, because startShowInternal applies the same setting to each new pager.
     */
    private void applyConfiguration() throws BookshelfMenuException {
        LogUtil.v(LOG_TAG, "setting is updated");
        ViewerSettings config = mViewerContents.getViewerConfig();
        if (null != mMainPager) {
            mMainPager.setmTap(mMainPager.tapConfigCheck(config.getNavigation()));
        }
    }

    /**
     * Used only when no pager exists yet: landscape gives a two-page spread and portrait gives
     * single pages, matching isDoublePage's fallback.
     */
    private PagerSurfaceView.Mode defaultMode() {
        return OrientationUtil.isLandscape(this) ? PagerSurfaceView.Mode.LANDSCAPE_SPREAD
                : PagerSurfaceView.Mode.PORTRAIT_STANDARD;
    }

    private void loadFile() {
        LogUtil.v(LOG_TAG, "");
        // Cleared before loading so that onPause does not save a bookmark for a pager that has not
        // been attached yet.
        mShown = false;
        if (null != mEpubFile) {
            startShow();
        } else {
            try {
                // Decoding and parsing run off the main thread; each failure is turned into a
                // dialog id posted back through the Handler, because the dialog has to be shown on
                // the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the null check and the DRM decoder use this path; when the
                            // Intent carries a URI, the file is read from the URI's path instead.
                            String filePath = mViewerContents.getFilePath2();

                            if (filePath == null) {
                                throw new IllegalArgumentException("epub file path is null");
                            }
                            LogUtil.v(LOG_TAG, "read file = %s", filePath);

                            // When the launching Intent carries a data URI, a DrmDecoderDummy
                            // reads the URI's path without DRM. Otherwise the loader thread builds
                            // a DRM decoder from the viewer contents.
                            // Intentでファイルが渡された場合はDRMなしで読み込む
                            if (getIntent().getData() != null) {
                                try {
                                    mDecoder = new DrmDecoderDummy(new File(getIntent().getData().getPath()));
                                } catch (Exception e) {
                                    LogUtil.e(LOG_TAG, "DrmDecoderDummy error", e);
                                    // Any failure in building the dummy decoder is rethrown as a
                                    // ZipException, so it ends in dialog -21 like a damaged
                                    // archive.
                                    throw new ZipException();
                                }
                            } else {
                                mDecoder = new DrmDecoder(OmfEpubViewerActivity.this, filePath, mViewerContents.getContentTitle(),
                                        mViewerContents.getContentKey(), mViewerContents.getBookId());
                            }

                            // mEpubFile and mAdapter are both assigned before startShow, which
                            // relies on them in the posted rebuild.
                            mEpubFile = new EpubFile(mDecoder, null);
                            mAdapter = new FxlPagerAdapterEpubImpl(mEpubFile);

                            startShow();
                        } catch (IllegalArgumentException e) {
                            LogUtil.e(LOG_TAG, "illegal argument error", e);
                            crashlyticsLogException(-1, e);
                            postShowDialog(-1);
                        } catch (FileNotFoundException e) {
                            LogUtil.e(LOG_TAG, "specified path not found error", e);
                            crashlyticsLogException(-2, e);
                            postShowDialog(-2);
                        } catch (DrmException e) {
                            LogUtil.e(LOG_TAG, "drm release error", e);
                            crashlyticsLogException(-20, e);
                            postShowDialog(-20);
                        } catch (ZipException e) {
                            LogUtil.e(LOG_TAG, "zip file error", e);
                            crashlyticsLogException(-21, e);
                            postShowDialog(-21);
                        } catch (ParserException e) {
                            LogUtil.e(LOG_TAG, "parser error", e);
                            crashlyticsLogException(-22, e);
                            postShowDialog(-22);
                        } catch (OtherContentsException e) {
                            LogUtil.e(LOG_TAG, "epub file error", e);
                            crashlyticsLogException(-29, e);
                            postShowDialog(-29);
                        }
                    }
                }).start();
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, "unexpected error", e);
                crashlyticsLogException(-512, e);
                showDialog(-512);
            }
        }
    }

    /**
     * Lets the loader thread show a dialog by running showDialog on the Handler's main thread.
     */
    private void postShowDialog(final int id) {
        if (null != mHandler) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showDialog(id);
                }
            });
        }
    }

    /**
     * The pager first recomputes its spread state, then the current position is stored as the auto
     * bookmark, so the rebuilt pager reopens on the same single page unless a start record is
     * pending; passing false skips the bookmark display.
     */
    private void rotationChange() throws BookshelfMenuException {
        mMainPager.orientationSpreadChange();
        setAutoBookmark(true);
        startShowInternal(false);
    }

    /**
     * 現在表示されているページが最終ページの場合ガイダンス表示
     *
     * @param currentSpreadIndex 現在表示されているページの見開きページindex
     */
    private void showAfterReadingGuidanceToastIfLastPage(int currentSpreadIndex) {
        // Receives a spread index in spread modes, a single index otherwise, and -1 when the mode
        // is unrecognised.
        if (mMainPager.isLastPage(currentSpreadIndex)) {
            showAfterReadingGuidanceToast(mMainPager.isVerticalScroll(), mEpubFile.isRTL());
        }
    }

    /**
     * Called from the loader thread, so the rebuild is posted to the main thread; a bad bookshelf
     * config shows dialog -3 and any other runtime error shows -512.
     */
    private void startShow() {
        cleaningAutoBookmark();

        if (null != mHandler) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        startShowInternal(true);
                    } catch (BookshelfMenuException e) {
                        LogUtil.e(LOG_TAG, "Bookshelf Config Data error", e);
                        showDialog(-3);
                    } catch (RuntimeException e) {
                        LogUtil.e(LOG_TAG, "unexpected error", e);
                        showDialog(-512);
                    }
                }
            });
        }
    }

    /**
     * displayDialog is true on the first show after loading and false on rotation rebuilds.
     */
    private void startShowInternal(boolean displayDialog) throws BookshelfMenuException {
        LogUtil.i(LOG_TAG, "");

        if (mDestroyed) {
            LogUtil.i(LOG_TAG, "Activity was destroyed. abort...");
            return;
        }

        boolean singlePageIsTailPage;
        // 表示モードの取得
        PagerSurfaceView.Mode displayMode;
        // The display mode and tail-page flag are carried over from the old pager so the new one
        // keeps the same layout; the old pager is destroyed before its replacement is built.
        if (mMainPager == null) {
            displayMode = defaultMode();
            singlePageIsTailPage = false;
        } else {
            displayMode = mMainPager.getMode();
            singlePageIsTailPage = mMainPager.getSinglePageIsTailPage();
            mMainPager.destroy();
        }
        // The fourth argument is left-to-right reading, the inverse of the book's RTL flag.
        mMainPager = new ReversiblePager(this, this, mAdapter, !mEpubFile.isRTL(), true);
        mMainPager.setup(displayMode);
        mMainPager.setOnPageChangeListener(this);
        mMainPager.setTailPageFlag(singlePageIsTailPage);
        mMainPager.setmTap(mMainPager.tapConfigCheck(mViewerContents.getViewerConfig().getNavigation()));
        mMainPager.setPaginateAnimationEnabled(true);
        ((ViewGroup) findViewById(R.id.content_layout)).removeAllViews();
        ((ViewGroup) findViewById(R.id.content_layout)).addView(mMainPager.getView());
        // Marks the book as shown, which enables bookmark saving in onPause.
        mShown = true;

        // A start record takes priority over the auto bookmark, and only the auto-bookmark index
        // is clamped: with 40 single pages a stored 57 becomes 39 and -3 becomes 0.
        SyncRecord bmk = getStartBookmarkInfo();
        int currentPage;
        if (null != bmk) {
            // The record's getKind value is used directly as a single-page index.
            currentPage = bmk.getKind();
            invalidBookmarkMarkerInfo();
        } else {
            AutoBookmark.Data bookmark = AutoBookmark.query(getApplicationContext(), getAutoBookmarkTitleId(),
                    mViewerContents.getVolNo());
            if (null != bookmark) {
                currentPage = bookmark.getNowPage();
            } else {
                currentPage = 0;
            }
            if (currentPage < 0 || currentPage >= mViewerController.getSinglePageCount()) {
                LogUtil.w(LOG_TAG, "invalid initial page index %d", currentPage);
                if (currentPage < 0) {
                    currentPage = 0;
                } else {
                    currentPage = mViewerController.getSinglePageCount() - 1;
                }
            }
        }

        LogUtil.i(LOG_TAG, "page=%d", currentPage);
        // true marks the index as a single-page index; setCurrentPage converts it to a spread
        // index when the pager shows spreads.
        mViewerController.setCurrentPage(currentPage, true);
        if (displayDialog) {
            displayBookmark(true);
        }
        // Recomputes the pager's own index for the guidance check: single-page modes use the page
        // as is, spread modes convert it.
        int recentSpreadIndex;
        switch (displayMode) {
            case PORTRAIT_STANDARD:
            case LANDSCAPE_ZOOM:
                recentSpreadIndex = currentPage;
                break;
            case LANDSCAPE_SPREAD:
            case PORTRAIT_SPREAD:
                recentSpreadIndex = mEpubFile.getSpreadIndexFromSingleIndex(currentPage);
                break;
            default:
                recentSpreadIndex = -1;
                break;
        }
        // 現在表示されているページが最終ページの場合ガイダンス表示
        showAfterReadingGuidanceToastIfLastPage(recentSpreadIndex);

        // 電子書籍が表示出来る状態で処理を実行
        if (!mIsDrawable) {
            // Runs only on the first successful show; later rotation rebuilds skip both the
            // navigation display and the sync dialog.
            startDisplayNavigation();
            // 表示可能状態に切り替え
            mIsDrawable = true;
            checkDisplaySyncDialog();
        }
    }

    @Override
    public void checkDisplaySyncDialog() {
        super.checkDisplaySyncDialog();
    }

    @Override
    public void closeOptionsMenu() {
        super.closeOptionsMenu();
        // Does nothing before the first pager exists.
        if (null != mMainPager) {
            mMainPager.pendOptionsMenuUntilDoubleTapTimeout();
        }
    }

    /**
     * @see AbstractEpubViewerActivity#createEpubViewerController()
     */
    @Override
    protected EpubViewerController createEpubViewerController() {

        // An abstract index means a single-page index; a non-abstract index is whatever the pager
        // uses, which is the spread index while spreads are shown.
        return new EpubViewerController() {
            @Override
            public int getCurrentPage(boolean abstractIndex) {
                int currentSpreadIndex;
                if (mMainPager == null || mEpubFile == null) {
                    currentSpreadIndex = -1;
                } else {
                    currentSpreadIndex = mMainPager.getCurrentPageIndex();

                    // Example: if the pager is on spread 5, which starts at single page 9, and the
                    // tail side of that spread is current, 10 is returned.
                    if (abstractIndex && isDoublePage()) {
                        currentSpreadIndex = mEpubFile.getSingleIndexFromSpreadIndex(currentSpreadIndex);
                        // 見開きの末尾側ページの場合には、現在ページを+する
                        if (mMainPager.currentPageSpreadPositionIsTailPage()) {
                            currentSpreadIndex += 1;
                        }
                    }
                }
                return currentSpreadIndex;
            }

            @Override
            public ViewerSettings.Direction getDirection() {
                // RTL books report VERTICAL, other books HORIZON, and NONE before the book is
                // loaded.
                ViewerSettings.Direction direction;
                if (mEpubFile != null) {
                    if (mEpubFile.isRTL()) {
                        direction = ViewerSettings.Direction.VERTICAL;
                    } else {
                        direction = ViewerSettings.Direction.HORIZON;
                    }
                } else {
                    direction = ViewerSettings.Direction.NONE;
                }
                return direction;
            }

            @Override
            public List<EpubFile.NavPoint> getNavMap() {
                List<EpubFile.NavPoint> navMap;
                if (mEpubFile != null) {
                    navMap = mEpubFile.getNavMap();
                    // An empty map is returned as null, so callers only have to test for null.
                    if (navMap == null || navMap.isEmpty()) {
                        navMap = null;
                    }
                } else {
                    navMap = null;
                }
                return navMap;
            }

            @Override
            public int getPageAbstractIndex(Item item) {
                int index;
                if (mEpubFile != null) {
                    index = mEpubFile.getSingleIndex(item);
                } else {
                    index = 0;
                }
                return index;
            }

            @Override
            public int getPageCount() {
                int count;
                // Counts in the same index space as getCurrentPage(false): spreads in double-page
                // mode, single pages otherwise.
                if (mEpubFile == null) {
                    count = 0;
                } else if (isDoublePage()) {
                    count = mEpubFile.getSpreadPages().size();
                } else {
                    count = mEpubFile.getSinglePages().size();
                }
                return count;
            }

            @Override
            public int getSinglePageCount() {
                int count;
                if (mEpubFile == null) {
                    count = 0;
                } else {
                    count = mEpubFile.getSinglePages().size();
                }
                return count;
            }

            @Override
            public int getSpreadIndexFromSingleIndex(int absIndex) {
                int relIndex;
                if (mEpubFile == null) {
                    relIndex = 0;
                } else {
                    relIndex = mEpubFile.getSpreadIndexFromSingleIndex(absIndex);
                }
                return relIndex;
            }

            @Override
            public void goNextPage() {
                int curPage = getCurrentPage(false);
                int pageCount = getPageCount();

                // Stops on the last page: with 12 pages and the pager on index 11 nothing happens;
                // -1 (not loaded) never moves.
                if (curPage != -1 && pageCount > 0 && curPage < (pageCount - 1)) {
                    ++curPage;
                    setCurrentPage(curPage, false);
                }
            }

            @Override
            public void goPrevPage() {
                int curPage = getCurrentPage(false);
                // Neither the first page (0) nor the not-loaded value (-1) moves back.
                if (curPage > 0) {
                    --curPage;
                    setCurrentPage(curPage, false);
                }
            }

            @Override
            public void setCurrentPage(int index, boolean abstractIndex) {
                // Calls are ignored until both the pager and the book exist.
                if (mMainPager == null || mEpubFile == null) {
                    return;
                }

                if (abstractIndex && isDoublePage()) {
                    index = mEpubFile.getSpreadIndexFromSingleIndex(index);
                }
                mMainPager.jumpToPage(index, false);
            }
        };
    }

    /**
     * 左開きかどうかを返却する。
     *
     * @return direction boolean
     */
    @Override
    public boolean direction() {
        // Reports left-opening (true) while no book is loaded.
        return null != mEpubFile ? !mEpubFile.isRTL() : true;
    }

    @Override
    protected void execTurnPage(ViewerBaseActivity.PageTurnKey key) {
        if (null != mMainPager) {
            // Any key other than GO_PREV_PAGE turns forward.
            if (key == ViewerBaseActivity.PageTurnKey.GO_PREV_PAGE) {
                mMainPager.pageScrollOrPrevPage();
            } else {
                mMainPager.pageScrollOrNextPage();
            }
        }
    }

    @Override
    public DownloadRecord getCurrentPageReadingBookmarkInfo() {
        // Returns the stored single-page index in the record's volume field, or 0 with no
        // bookmark; the call to getShowDetailConfigData is made only to update and save the
        // settings.
        AutoBookmark.Data bookmark = AutoBookmark.query(getApplicationContext(), mViewerContents.getTitleId(),
                mViewerContents.getVolNo());
        int nowPage = 0;
        if (null != bookmark) {
            nowPage = bookmark.getNowPage();
        }
        DownloadRecord bookData = new DownloadRecord();
        bookData.setVolume(nowPage);
        getShowDetailConfigData();
        return bookData;
    }

    @Override
    protected ViewerSettings getShowDetailConfigData() {
        ViewerSettings config = mViewerContents.getViewerConfig();
        try {
            config.setContentFormat(ViewerSettings.ContentFormat.EPUB_OMF_COMIC);
            config.setFlag(false);
            config.setAuthor(mViewerContents.getAuthorName());
            config.setFilePath(mViewerContents.getFilePath());
            config.setFileName(mViewerContents.getFileName());
            // 設定ファイルを保存
            ViewerPreference.getInstance().saveSettings(this);
        } catch (NullPointerException e) {
            // no-op
        }
        return config;
    }

    @Override
    public boolean isCover() {
        // 0 is the first pager index and -1 means not loaded; both count as the cover.
        int nowPage = mViewerController.getCurrentPage(false);
        return nowPage == 0 || nowPage == -1;
    }

    @Override
    public boolean isDisplayDialog() {
        return mIsDrawable;
    }

    /**
     * 見開き表示かどうかを返却 true:見開き表示、false:単ページ.
     *
     * @return true:見開き表示、false:単ページ
     */
    @Override
    public boolean isDoublePage() {
        // Before the pager exists, orientation decides, in the same way defaultMode chooses the
        // mode.
        return (null == mMainPager) ? OrientationUtil.isLandscape(this) : mMainPager.ismSpread();
    }

    @Override
    public boolean isViewerVisible() {
        return mVisible;
    }

    @Override
    public void moveToPage(DownloadRecord data) {
        // The volume field holds a single-page index, matching what
        // getCurrentPageReadingBookmarkInfo stores.
        mViewerController.setCurrentPage(data.getVolume(), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.v(LOG_TAG, "");

        // A config result needs result code 1 and a serialized "config" extra before the settings
        // are replaced; bookmark-screen results only refresh the bookmark display; the superclass
        // always runs afterwards.
        switch (requestCode) {
            case REQ_CODE_CONFIG:
                if (resultCode == 1 && data != null && data.getExtras() != null) {
                    ViewerSettings settings = (ViewerSettings) data.getExtras().getSerializable("config");
                    mViewerContents.setViewerConfig(settings);
                    try {
                        applyConfiguration();
                    } catch (BookshelfMenuException e) {
                        LogUtil.e(LOG_TAG, "Bookshelf Config Data error", e);
                        showDialog(-3);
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.v(LOG_TAG, "oldConfig orientation=%d, newConfig orientation=%d", mSaveOrientation,
                newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        try {
            // Only orientation changes count; the stored orientation is updated even when no pager
            // exists, so a rotation during loading is not replayed later, and the first pager uses
            // defaultMode for the orientation current at that moment.
            if (mSaveOrientation != newConfig.orientation) {
                if (null != mMainPager) {
                    mMainPager.scrollAbort();

                    if (mVisible) {
                        rotationChange();
                    } else {
                        LogUtil.i(LOG_TAG, "pending");
                        // Because the flag is toggled, two rotations while hidden (portrait to
                        // landscape and back) cancel each other, and onResume rebuilds only after
                        // an odd number of changes.
                        mPendingShow = !mPendingShow;
                    }
                }
            }
            mSaveOrientation = newConfig.orientation;
        } catch (BookshelfMenuException e) {
            LogUtil.e(LOG_TAG, "Bookshelf Config Data error", e);
            showDialog(-3);
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, "unexpected error", e);
            showDialog(-512);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            LogUtil.v(LOG_TAG, "");
            // Window features must be requested before any content is set, so this comes before
            // super.onCreate and setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);

            if (isViewerFinishing()) {
                // Returning here leaves mHandler null, so later loads post nothing and show no
                // dialog.
                return;
            }

            setContentView(R.layout.omfepubviewer_main);

            mDestroyed = false;
            mHandler = new Handler();
            mSaveOrientation = getResources().getConfiguration().orientation;
            try {
                // The pager does not exist yet here, so this call only logs.
                applyConfiguration();
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                param.addRule(RelativeLayout.CENTER_IN_PARENT);
                // The loading animation view is laid over the content, centred and filling the
                // parent.
                addContentView(mAsyncTask.getAnimationView(), param);
                // ハードウェアアクセラレータを有効
                getWindow().setFlags(FLAG_HARDWARE_ACCELERATED, FLAG_HARDWARE_ACCELERATED);
                // コンテキスト設定
                CommonEnvironmentViewer.setCurrentActivity(this);
                // 状態の復帰
                if (null != savedInstanceState) {
                    restoreIsDisplayBookmarkAnimation(savedInstanceState);
                }
                // 共通メニュー配備処理
                deployCommonMenu();
            } catch (BookshelfMenuException e) {
                LogUtil.e(LOG_TAG, "Bookshelf Config Data error", e);
                showDialog(-3);
            }
        } catch (SecurityException e) {
            // no-op
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 2重生成を防ぐ
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            return null;
        } else {
            mAlertDialog = ViewerDialog.createAlertDialog(this, id);
            return mAlertDialog;
        }
    }

    @Override
    public void onDestroy() {
        try {
            LogUtil.v(LOG_TAG, "");

            if (null != mViewerContents) {
                cleaningAutoBookmark();
            }

            if (null != mDecoder && mDecoder instanceof DrmDecoder) {
                LogUtil.d(LOG_TAG, "unload drm");
                ((DrmDecoder) mDecoder).unloadDRMFile();
                ((DrmDecoder) mDecoder).finalize();
            }
            mDestroyed = true;
            ViewGroup parent = ((ViewGroup) findViewById(R.id.content_layout));
            if (parent != null) {
                parent.removeAllViews();
            }
            if (null != mMainPager) {
                mMainPager.destroy();
            }
            mDecoder = null;
            mEpubFile = null;
            mHandler = null;
            mMainPager = null;
            mAdapter = null;
        } catch (SecurityException e) {
            // no-op
        }
        try {
            super.onDestroy();
        } catch (SecurityException e) {
            // no-op
        }
    }

    @Override
    public void onPageSelected(PagerSurfaceView sender, int page, int old) {
        LogUtil.v(LOG_TAG, "oldPage=%d, newPage=%d", old, page);
        if (page != old) {
            displayBookmark(false);
        }
        // 現在表示されているページが最終ページの場合ガイダンス表示
        showAfterReadingGuidanceToastIfLastPage(page);
    }

    @Override
    public void onPause() {
        LogUtil.v(LOG_TAG, "");

        // マルチウィンドウ対応
        if (!ShelfUtil.isInMultiWindow(this)) {
            // ビュワーが表示されていない
            mVisible = false;
        }

        // The bookmark is saved only once a book has been loaded and shown.
        if (mShown && null != mEpubFile) {
            if (shouldUseAutoBookmark()) {
                setAutoBookmark(true);
            }
        }

        // The DRM file is unloaded here only when the viewer is ending.
        if (getViewerEnd()) {
            if (null != mDecoder && mDecoder instanceof DrmDecoder) {
                ((DrmDecoder) mDecoder).unloadDRMFile();
            }
        }
        // Called for its side effect of updating and saving the viewer settings.
        getShowDetailConfigData();

        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        ViewerDialog.prepareAlertDialog(this, id, dialog);
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onResume() {
        LogUtil.v(LOG_TAG, "");

        try {
            // 自動ブクマ同期フラグ立て
            mStartAutoBookMarkSync = true;
            super.onResume();
        } catch (Exception e) {
            LogUtil.dumpStackTrace(LOG_TAG, e);
        }

        mVisible = true;

        // Replays a rotation that happened while hidden; on the first resume no pager exists, so
        // the flag is still false.
        if (mPendingShow) {
            mPendingShow = false;

            try {
                rotationChange();
            } catch (BookshelfMenuException e) {
                LogUtil.e(LOG_TAG, "Bookshelf Config Data error", e);
                showDialog(-3);
            } catch (RuntimeException e) {
                LogUtil.e(LOG_TAG, "unexpected error", e);
                showDialog(-512);
            }
        }

        // Later resumes keep the loaded book and only the pending-rotation logic above runs.
        if (!mPreparedWindow) {
            mPreparedWindow = true;
            loadFile();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.v(LOG_TAG, "");
        super.onSaveInstanceState(outState);
        // ダイアログアニメーションの表示状態をBundleに保存
        saveIsDisplayBookmarkAnimation(outState);
    }

    @Override
    public void onScrollStarted(PagerSurfaceView sender) {
        LogUtil.v(LOG_TAG, "");
        cancelBookmarkAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // マルチウィンドウ対応
        if (ShelfUtil.isInMultiWindow(this)) {
            // ビュワーが表示されていない
            mVisible = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtil.v(LOG_TAG, "");
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setAutoBookmark(boolean save) {
        if (null == mEpubFile) {
            return;
        }

        try {
            // Read before the abstract index so that both values come from the same pager state.
            int nowSpreadPage = mViewerController.getCurrentPage(false);
            int page = mViewerController.getCurrentPage(true);
            AutoBookmark.insert(getApplicationContext(), new AutoBookmark.Data(getAutoBookmarkTitleId(),
                    mViewerContents.getVolNo(), page));

            if (save && shouldUseAutoBookmark()) {
                saveReadingPage(page, nowSpreadPage + 1, mViewerController.getPageCount());
            }
            LogUtil.i(LOG_TAG, "save auto bookmark. page(abs)=%d, rel=%d", page, nowSpreadPage);
        } catch (Exception e) {
            LogUtil.dumpStackTrace(LOG_TAG, e);
        }
    }

    @Override
    public void startDisplayNavigation() {
        super.startDisplayNavigation();
    }

    @Override
    public int width() {
        // Width of the usable view area, computed by ScreenSizeUtil with the navigation bar taken
        // into account.
        return ScreenSizeUtil.computeViewSize(this, ScreenSizeUtil.hasNavigationBar(this)).getWidth();
    }
}
