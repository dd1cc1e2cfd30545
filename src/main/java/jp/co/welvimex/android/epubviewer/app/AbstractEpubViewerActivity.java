/*
 * Base activity for the EPUB viewer; a subclass supplies the page engine through
 * EpubViewerController. deployCommonMenu registers one access object per shared menu feature, and
 * each object forwards paging and jump requests to that controller. displayBookmark compares the
 * shelf bookmarks with the current page or spread and chooses which side, if any, shows a bookmark
 * marker. The first call after launch follows a one-shot rule that is kept across instance-state
 * saves. The class also builds the table-of-contents dialog, saves reading progress to
 * BookmarkStore, derives auto-bookmark title IDs for sample entries and attaches viewer details to
 * crash reports.
 */
package jp.co.welvimex.android.epubviewer.app;

import app.exception.ContentsManagerException;
import app.access.BookmarkAccess;
import app.access.ConfigAccess;
import app.access.ContentInfoAccess;
import app.access.IndexAccess;
import app.access.JumpAccess;
import app.access.PageAccess;
import app.access.ReadModeAccess;
import app.access.ShareAccess;
import app.access.ViewerConfigElement;
import app.access.ViewerStatus;

import app.shelf.BookmarkStore;
import app.shelf.CommonEnvironmentViewer;

import app.exception.BookmarkException;

import app.model.DownloadRecord;
import app.model.SyncRecord;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.NetworkUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.ViewerContents.EntryPoint;
import jp.telbevo.reader.viewer.config.ViewerSettings.Direction;
import jp.co.welvimex.android.epubviewer.api.AutoBookmark;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.EpubFile;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.Item;
import jp.co.welvimex.android.epubviewer.libs.util.IndexAdapter;
import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;
import jp.co.welrirel.android.xmdf.BookMark;

/**
 * EPUBビューワ共通アクティビティ
 */
public abstract class AbstractEpubViewerActivity extends ViewerBaseActivity {

    /**
     * Tag passed to LogUtil for this class's log output.
     */
    private static final String LOG_TAG =
            AbstractEpubViewerActivity.class.getSimpleName();

    // ================================================================================
    // 定数
    // ================================================================================

    private static final String SAVE_BOOT_VIEWER = "IsDisplayBookmarkAnimation";

    /**
     * Intent extra read in onCreate. Whatever starts the activity must put a Serializable
     * ViewerContents under this key.
     */
    private static final String INTENT_KEY_VIEWER_CONTENTS = "viewerContents";

    /**
     * Set in onCreate from the intent and then read by the bookmark, progress, auto-bookmark and
     * crash-report methods, so they rely on onCreate having run.
     */
    protected ViewerContents mViewerContents;

    // ================================================================================
    // メンバ
    // ================================================================================

    protected final EpubViewerController mViewerController;

    /**
     * Created on the first showToc call and reused afterwards; the listeners are reattached on
     * every call.
     */
    private Dialog mNavDialog = null;

    /**
     * Created lazily in showToc and cleared and refilled on each call, so it always reflects the
     * current navigation map.
     */
    private IndexAdapter mNavAdapter = null;

    /**
     * Starts true and is cleared on the first viewer-start check, so the launch-specific marker
     * rule runs once. It is saved to and restored from the instance state so that recreating the
     * activity does not replay it.
     */
    private boolean mIsDisplayBookmarkAnimation = true;

    protected Dialog mAlertDialog = null;

    /**
     * Reset to false in every onCreate; setZipError and isZipError are its only other accessors.
     */
    private boolean isZipError = false;

    protected abstract EpubViewerController createEpubViewerController();

    protected AbstractEpubViewerActivity() {
        // This runs inside the base constructor, before any subclass field initializers and before
        // onCreate. The subclass factory must therefore not depend on its own instance fields or
        // on activity state.
        mViewerController = this.createEpubViewerController();
    }

    protected void deployCommonMenu() {

        // Paging uses spread indices (isSingleIndex false), while the bookmark and jump objects
        // below use single-page indices.
        super.deploy(new PageAccess() {
            public int getDispPageCount() {
                return 1;
            }
            
            public PageUnit getPerType() {
                return PageUnit.PAGE;
            }

            public boolean isEnable() {
                return true;
            }

            public Direction getDirection() {
                return mViewerController.getDirection();
            }
            
            public void jumpPage(double page) {
                // The cast truncates, so a requested 12.7 jumps to spread 12.
                mViewerController.setCurrentPage((int) page, false);
            }
            
            public void nextPage() {
                mViewerController.goNextPage();
            }
            public void prevPage() {
                mViewerController.goPrevPage();
            }
            public int getContentsMax() {
                // This is the highest index, not a count; for example, 200 pages give a maximum of
                // 199.
                return mViewerController.getPageCount() - 1;
            }
            public int getCurrentPage() {
                return mViewerController.getCurrentPage(false);
            }
        });

        super.deploy(new BookmarkAccess(){
            @Override
            public boolean isEnable() {
                return true;
            }

            public void jumpToBookmark(SyncRecord model) {
                LogUtil.mark();
                // A bookmark record's kind holds a single-page index, matching what getCurrentPos
                // stores, so it is applied with isSingleIndex true.
                mViewerController.setCurrentPage(model.getKind(), true);
            }

            public SyncRecord getCurrentPos() {
                // Builds a record of the current position. Kind holds the single-page index,
                // rating holds the percentage through the book, and the texts hold the title name
                // and a minute-precision timestamp.
                final int pageCount = mViewerController.getSinglePageCount();
                final float nowPage = mViewerController.getCurrentPage(true);
                
                final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                
                final SyncRecord model = new SyncRecord();
                
                model.setSecondaryText(df.format(new Date()));
                model.setPrimaryText(mViewerContents.getTitleName());
                model.setKind((int) nowPage);
                // For example, page 50 of 101 single pages gives 50 / 100 * 100 = 50.0. With a
                // single page the divisor is zero, and floating-point division yields NaN for page
                // 0 instead of throwing.
                model.setRating((double) nowPage / (pageCount - 1) * 100.0);
                
                return model;
            }

            public BookMark getCurrentBookmark() {
             // 利用しない
                return null;
            }
        });

        super.deploy(new ShareAccess() {

            public boolean isEnable() {
                return true;
            }
        });

        super.deploy(new JumpAccess() {

            public boolean isEnable() {
                return true;
            }

            public void bookMarkJump(BookMark bookmark) {
             // 利用しない
            }

            public void pageJump(int pos) {
             // 利用しない
            }

            public void bookMarkModelJump(SyncRecord model) {
                // The record's kind is a single-page index, the same value jumpToBookmark uses.
                mViewerController.setCurrentPage(model.getKind(), true);
            }
        });

        super.deploy(new ReadModeAccess(){

            public boolean isEnable() {
                return true;
            }

        });

        super.deploy(new IndexAccess() {

            public boolean isEnable() {
                return true;
            }

            // showToc returns false only when there is no navigation map; in that case the index
            // panel opens with -1, -1. Either way the call reports true.
            public boolean showIndexes() {

                // 目次を表示できない場合はインデックスパネルを表示
                if (!showToc()) {
                    mIndexDialog.createIndexDialog(-1, -1).show();
                }

                return true;
            }
        });

        super.deploy(new ContentInfoAccess() {

            public boolean isEnable() {
                return true;
            }

            public ViewerStatus getViewerStatus() {
                final ViewerStatus status = new ViewerStatus();
                // The status carries only the current contents; no other fields are set here.
                status.setContents(mViewerContents);
                return status;
            }
        });

        // The feature reports itself enabled overall, but every per-kind query returns false or
        // null and the setters do nothing.
        super.deploy(new ConfigAccess() {

            public boolean isEnable() {
                return true;
            }

            public boolean isEnable(ConfigKind type) {
             // 利用しない
                return false;
            }

            public boolean isRubyed() {
             // 利用しない
                return false;
            }

            public void enableRuby() {
             // 利用しない
            }

            public void disableRuby() {
             // 利用しない
            }

            public void setViewerConfiguration(ConfigKind type,
                    ViewerConfigElement element) {
             // 利用しない
            }

            public ArrayList<ViewerConfigElement> getViewerConfigurationElements(
                    ConfigKind type) {
             // 利用しない
                return null;
            }

            public ViewerConfigElement getViewerCurrentConfiguration(ConfigKind type) {
             // 利用しない
                return null;
            }
        });
    }

    /**
     * The progress maximum is refreshed first, and then either the launch rule or the manual rule
     * picks the marker sides. A null page-info array means no animation is shown. Both paths
     * receive the inverse of the dual-page flag as their single-page argument.
     */
    public void displayBookmark(boolean isViewerStart) {
        final boolean isDualPage = isDoublePage();
        final boolean isRightToLeft = direction();
        updateReadProgressMax();
        if (isViewerStart) {
            final int[] pageInfo = isDisplayBookmarkAnimationViewerStart(isDualPage, isRightToLeft);
            if (pageInfo != null) {
                displayViewerStartBookmarkAnimation(pageInfo, !isDualPage, isRightToLeft, width());
            }
        } else {
            final int[] pageInfo = isDisplayBookmarkAnimation(isDualPage, isRightToLeft);
            if (pageInfo != null) {
                displayManualBookmarkAnimation(pageInfo, !isDualPage, isRightToLeft, width());
            }
        }
    }

    @Override
    protected void forcedTerminationViewer() {
        LogUtil.mark();
        finish();
    }

    /**
     * Lets the anonymous listeners in showToc read the field's value at click time instead of the
     * value captured when the listener was created.
     */
    static IndexAdapter navAdapterOf(AbstractEpubViewerActivity activity) {
        return activity.mNavAdapter;
    }

    /**
     * Read by the listeners when they close the dialog, so they act on the dialog instance
     * currently held.
     */
    static Dialog navDialogOf(AbstractEpubViewerActivity activity) {
        return activity.mNavDialog;
    }

    /**
     * Returns false only when the navigation map is null. Otherwise it fills the adapter with one
     * entry per navigation point, rewires the list, button and key listeners, shows the dialog and
     * returns true.
     */
    protected boolean showToc() {
        // 目次が存在しない場合は処理しない
        final List<EpubFile.NavPoint> navMapList = mViewerController.getNavMap();
        if (navMapList == null) {
            return false;
        }
        
        if (mNavDialog == null) {
            mNavDialog = new Dialog(this);
            mNavDialog.setContentView(R.layout.bl_epub_nav_dialog);
            mNavDialog.setTitle(R.string.bl_toc_list);
            mNavDialog.setCancelable(true);
        }
        
        if (mNavAdapter == null) {
            mNavAdapter = new IndexAdapter(this);
        }
        // Without this clear, each opening of the dialog would append a second copy of every
        // entry.
        mNavAdapter.clear();
        
        int no = 0;
        for (EpubFile.NavPoint navPoint : navMapList) {
            // Each entry stores its sequential position, its title and the page index resolved
            // from its item. A click uses that index as a single-page index.
            final int iPageIndex = mViewerController.getPageAbstractIndex(navPoint.item);

            mNavAdapter.setIndexList(no++, navPoint.title, iPageIndex);
        }

        final ListView listView = (ListView) mNavDialog.findViewById(R.id.bl_epub_nav_list);
        listView.setAdapter(mNavAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // On a click, the viewer jumps to the chosen entry's page and then reads the new
                // position. If that position has the same kind as the base controller's
                // currentPos, applyJump is called only when the jump mode is nonzero. Otherwise
                // the new position is handed to setBookmarkPosition.
                if (navAdapterOf(AbstractEpubViewerActivity.this).getIndexNumber() != null) {
                    final int selectIndex = navAdapterOf(AbstractEpubViewerActivity.this)
                            .getIndexNumber().get(position);

                    mViewerController.setCurrentPage(selectIndex, true);
                    
                    final SyncRecord currentModel = getBaseController().getBookmarkAccess().getCurrentPos();
                    final SyncRecord bookmarkModel = getBaseController().currentPos;
                    if(bookmarkModel.getKind() == currentModel.getKind()) {
                        if (getBaseController().getJumpMode() != 0) {
                            getBaseController().applyJump();
                        }
                    } else {
                        getBaseController().setBookmarkPosition(currentModel);
                    }
                    
                }
                // The dialog is cancelled even when the adapter holds no index list and nothing
                // was jumped to.
                navDialogOf(AbstractEpubViewerActivity.this).cancel();
            }
        });

        final View saveBookmark = mNavDialog.findViewById(R.id.bl_epub_nav_add_bm);
        saveBookmark.setOnClickListener(new View.OnClickListener() {
            
            // The button applies the pending jump and then closes the dialog.
            public void onClick(View v) {
                getBaseController().applyJump();
                navDialogOf(AbstractEpubViewerActivity.this).cancel();
            }
        });

        mNavDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-down event of Back is handled, so the matching key-up does not act
                // a second time. Returning true consumes the key and skips the dialog's default
                // back handling. dismiss closes the dialog without firing a cancel listener.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    getBaseController().applyJump();
                    navDialogOf(AbstractEpubViewerActivity.this).dismiss();
                    return true;
                }
                return false;
            }
        });

        mNavDialog.show();
        return true;
    }

    /**
     * The DownloadRecord fields hold viewer data: volume holds the screen width, sortOrder the
     * maximum, title the title ID, author the volume number and pageCount a percentage. For
     * example, progress 51 with a maximum of 101 stores (50 / 100) * 100 = 50. With a maximum of
     * 1, the float division by zero gives NaN, stored as 0, or Infinity, stored as
     * Integer.MAX_VALUE.
     */
    protected void saveReadingPage(int iScreenWidth, int iProgressNum, int iMax) {
        BookmarkStore bm;
        try {
            bm = BookmarkStore.getInstance();
            final DownloadRecord model = bm.getReadingBook(mViewerContents.getTitleId(), mViewerContents.getVolNo());
            model.setVolume(iScreenWidth);
            model.setSortOrder(iMax);
            model.setTitle(mViewerContents.getTitleId());
            model.setPageCount((int) ((float) (iProgressNum - 1) / (iMax - 1) * 100.0F));
            model.setAuthor(mViewerContents.getVolNo());
            bm.saveReadingBook(model);
        } catch (BookmarkException e) {
            LogUtil.e(LOG_TAG, "", e);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "", e);
        }
    }

    protected void saveIsDisplayBookmarkAnimation(Bundle outState) {
        // Stored under SAVE_BOOT_VIEWER; restoreIsDisplayBookmarkAnimation reads the same key
        // back.
        outState.putBoolean(SAVE_BOOT_VIEWER, mIsDisplayBookmarkAnimation);
    }

    protected void restoreIsDisplayBookmarkAnimation(Bundle savedInstanceState) {
        // On a fresh launch the bundle is null and the flag keeps its initial true.
        if (savedInstanceState != null) {
            mIsDisplayBookmarkAnimation = savedInstanceState.getBoolean(SAVE_BOOT_VIEWER);
        }
    }

    /**
     * Manual requests always use only the bookmark comparison, with no launch rule.
     */
    private int[] isDisplayBookmarkAnimation(boolean isDualPage, boolean isRightToLeft) {
        return getBookmarkExistPage(isDualPage, isRightToLeft);
    }

    /**
     * ブックマーク有無取得（初回起動時）
     */
    private int[] isDisplayBookmarkAnimationViewerStart(boolean bDualPage, boolean isRightToLeft) {
        // Single-element arrays act as out-parameters that the four-argument getBookmarkExistPage
        // can set.
        boolean[] shouldDisplayLeftPage = new boolean[] { false };
        boolean[] shouldDisplayRightPage = new boolean[] { false };
        
        if (mIsDisplayBookmarkAnimation) {
            
            // The flag is cleared before branching so that every later call takes the final else
            // branch.
            mIsDisplayBookmarkAnimation = false;
            // On the cover, the result comes only from the bookmarks, exactly as for a manual
            // request.
            if (isCover()) {
                // 表紙のとき
                return getBookmarkExistPage(bDualPage, isRightToLeft);
                
            } else if (bDualPage) {
                // 見開き表示

                if (isRightToLeft) {
                    // On a dual-page launch, one side is forced on (right for right-to-left, left
                    // otherwise), and any bookmark on the current spread can add the other side.
                    // For example, a right-to-left spread with a bookmark on it yields both sides,
                    // returned as {1, 0}.
                    shouldDisplayRightPage[0] = true;
                } else {
                    shouldDisplayLeftPage[0] = true;
                }
                getBookmarkExistPage(bDualPage, isRightToLeft, shouldDisplayLeftPage, shouldDisplayRightPage);
                return createBookmarkPageInfo(shouldDisplayLeftPage[0], shouldDisplayRightPage[0]);
            } else {
                // 単一ページ表示
                if (isRightToLeft) {
                    // On a single-page launch, the side is forced without consulting bookmarks, so
                    // the result is never null. Right-to-left gives {1} and left-to-right gives
                    // {0}.
                    shouldDisplayLeftPage[0] = true;
                } else {
                    shouldDisplayRightPage[0] = true;
                }
                return createBookmarkPageInfo(shouldDisplayLeftPage[0], shouldDisplayRightPage[0]);
            }
        } else {
            // Every call after the first behaves like a manual request.
            getBookmarkExistPage(bDualPage, isRightToLeft, shouldDisplayLeftPage, shouldDisplayRightPage);
            return createBookmarkPageInfo(shouldDisplayLeftPage[0], shouldDisplayRightPage[0]);
        }
    }

    /**
     * ブックマーク有無取得
     */
    private int[] getBookmarkExistPage(boolean isDualPage, boolean isRightToLeft) {
        boolean[] shouldDisplayLeftPage = new boolean[] { false };
        boolean[] shouldDisplayRightPage = new boolean[] { false };
        
        getBookmarkExistPage(isDualPage, isRightToLeft, shouldDisplayLeftPage, shouldDisplayRightPage);
        return createBookmarkPageInfo(shouldDisplayLeftPage[0], shouldDisplayRightPage[0]);
    }

    /**
     * Compares every shelf bookmark with the current spread index. In dual-page mode the
     * bookmark's single index is converted to its spread first; in single mode its kind is
     * compared directly. The flags are only ever set to true, so any side the caller forced on
     * stays on. The side mapping is reversed between modes: dual right-to-left sets left, while
     * single right-to-left sets right.
     */
    private void getBookmarkExistPage(boolean isDualPage, boolean isRightToLeft, boolean[] shouldDisplayLeftPage, boolean[] shouldDisplayRightPage) {

        final int curPage = mViewerController.getCurrentPage(false);
        
        try {
            final BookmarkStore bm = BookmarkStore.getInstance();
            final List<SyncRecord> mList = bm.getShelfBookmarks(mViewerContents.getTitleId(), mViewerContents.getVolNo(), mViewerContents);
            
            for (int j = 0; j < mList.size(); j++) {
                final SyncRecord model = mList.get(j);
                
                final long bookmarkPage = model.getKind();
                
                if (isDualPage) {
                    // 見開き表示
                    if (mViewerController.getSpreadIndexFromSingleIndex((int) bookmarkPage) == curPage) {
                        
                        if (isRightToLeft) {
                            shouldDisplayLeftPage[0] = true;
                        } else {
                            shouldDisplayRightPage[0] = true;
                        }
                    }
                } else {
                    // 単一ページ表示
                    if (bookmarkPage == curPage) {
                        if (isRightToLeft) {
                            shouldDisplayRightPage[0] = true;
                        } else {
                            shouldDisplayLeftPage[0] = true;
                        }
                    }
                }
            }
        } catch (BookmarkException e) {
            // On a store failure the flags keep whatever the caller set, so a launch that forced a
            // side still shows it.
            LogUtil.w(LOG_TAG, "ContentsManagerException", e);
        }
    }

    /**
     * In the result, 1 means the left side and 0 means the right. Both sides give {1, 0}, only
     * right gives {0}, only left gives {1}, and neither gives null, which displayBookmark treats
     * as no marker.
     */
    private int[] createBookmarkPageInfo(boolean shouldDisplayLeftPage, boolean shouldDisplayRightPage) {
        if (shouldDisplayRightPage && shouldDisplayLeftPage) {
            return new int[] { 1, 0 };
            
        } else if (shouldDisplayRightPage && !shouldDisplayLeftPage) {
            return new int[] { 0 };
            
        } else if (!shouldDisplayRightPage && shouldDisplayLeftPage) {
            return new int[] { 1 };
        } else {
            return null;
        }
    }

    /**
     * Attaches the given code, network state, title, volume, sample flag, message and file path as
     * custom keys, then records the exception. A failure while setting keys is swallowed so that
     * recordException still runs. Sample is true for the STORE_SAMPLE and RECOMMEND entry points,
     * the same cases in which shouldUseAutoBookmark returns false.
     */
    protected void crashlyticsLogException(int restory, Exception e) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("code", restory);

            final Context context = CommonEnvironmentViewer.getCurrentContext();
            if (context != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("online", NetworkUtil.isOnline(context));
                FirebaseCrashlytics.getInstance().setCustomKey("net", NetworkUtil.getNetworkType(context));
            }

            if (mViewerContents != null) {
                final String strTitleId = mViewerContents.getTitleId();
                final String strVolNo = mViewerContents.getVolNo();
                final boolean bSample = mViewerContents.getEntryPoint() == ViewerContents.EntryPoint.STORE_SAMPLE ||
                        mViewerContents.getEntryPoint() == ViewerContents.EntryPoint.RECOMMEND;

                FirebaseCrashlytics.getInstance().setCustomKey("title_id", strTitleId);
                FirebaseCrashlytics.getInstance().setCustomKey("vol_no", strVolNo);
                FirebaseCrashlytics.getInstance().setCustomKey("sample", bSample);
            }

            FirebaseCrashlytics.getInstance().setCustomKey("exception", e.getMessage());
            if (mViewerContents != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("filename", mViewerContents.getFilePath2());
            }
        } catch (Exception error) {
        }
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    protected String getAutoBookmarkTitleId(){
        if (shouldUseAutoBookmark()) {
            return mViewerContents.getTitleId();
        }
        return mViewerContents.getTitleId() + "@sample";
    }

    /**
     * Only sample and recommend entries delete their auto-bookmark; for full entries this does
     * nothing.
     */
    protected void cleaningAutoBookmark(){
        if(!shouldUseAutoBookmark()){
            AutoBookmark.delete(getApplicationContext(), getAutoBookmarkTitleId(), mViewerContents.getVolNo());
        }
    }

    public boolean isZipError() {
        return isZipError;
    }

    public void setZipError(boolean isZipError) {
        this.isZipError = isZipError;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // Null if the extra is absent; the methods that read mViewerContents depend on this value.
        mViewerContents = (ViewerContents)intent.getSerializableExtra(INTENT_KEY_VIEWER_CONTENTS);
        isZipError = false;
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first and then released.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
        super.onDestroy();
    }

    protected boolean shouldUseAutoBookmark() {
        // Returns false only for the STORE_SAMPLE and RECOMMEND entry points; every other entry
        // point uses auto-bookmarks.
        final EntryPoint entryPoint = mViewerContents.getEntryPoint();
        return entryPoint != EntryPoint.STORE_SAMPLE && entryPoint != EntryPoint.RECOMMEND;
    }

    protected void showAfterReadingGuidanceToast(boolean up, boolean turnRight) {
        final GuidanceDirection direction;

        // up takes precedence over turnRight. up gives DOWN, otherwise turnRight gives LEFT and
        // the remaining case gives RIGHT.
        if (up) {
            direction = GuidanceDirection.DOWN;
        } else if (turnRight) {
            direction = GuidanceDirection.LEFT;
        } else {
            direction = GuidanceDirection.RIGHT;
        }

        getAfterReadingGuidanceManager().showGuidanceToast(direction);
    }

    /**
     * EPUBビューワの操作
     */
    public interface EpubViewerController {
        /**
         * PageAccess reports this value to the shared menu.
         */
        Direction getDirection();

        /**
         * 現在のページを取得
         */
        int getCurrentPage(boolean isSingleIndex);

        /**
         * ページ数を取得
         */
        int getPageCount();

        /**
         * 単ページ時のページ数を取得
         */
        int getSinglePageCount();

        /**
         * 目次を取得
         */
        List<EpubFile.NavPoint> getNavMap();

        /**
         * 表示ページを切替
         * 
         * @param pageIndex
         *            切り替え先のページ位置
         * @param isSingleIndex
         *            pageIndexが単ページインデックス(true) か見開きインデックス(false) か
         */
        void setCurrentPage(int pageIndex, boolean isSingleIndex);

        /**
         * 次のページへ
         */
        void goNextPage();

        /**
         * Called by the menu's prevPage; it is the counterpart of goNextPage.
         */
        void goPrevPage();

        /**
         * showToc passes the result to setCurrentPage with isSingleIndex true, so implementations
         * must return a single-page index for the item.
         */
        int getPageAbstractIndex(Item item);

        /**
         * 単ページインデックスから見開きインデックスへの変換
         * 
         * @param singleIndex
         */
        int getSpreadIndexFromSingleIndex(int singleIndex);
    }

}
