package jp.co.welrirel.android.xmdf.app;

import app.exception.ContentsManagerException;
import searchbar.OnShowTextSearchBarListener;
import app.shelf.BookmarkStore;

import app.model.PurchaseItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.bl2d.render.EffectView;
import app.exception.BookmarkException;
import app.util.LogUtil2;
import app.util.ScreenSizeUtil;
import app.util.ViewerDataUtil;
import app.util.ViewerUtil;
import websearch.WebSearchDialog;

import java.util.ArrayList;

import jp.telbevo.reader.commonmenu.viewer.BookmarkAnimationTask;
import jp.telbevo.reader.commonmenu.viewer.SelectionMenu;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.EventExecInfo;
import jp.co.welrirel.android.xmdf.KeyControlListener;
import jp.co.welrirel.android.xmdf.MarkInfo;
import jp.co.welrirel.android.xmdf.PointerController;
import jp.co.welrirel.android.xmdf.PointerStatusInfo;
import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.view.ScalableView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.TextScalableView;
import jp.co.welrirel.android.xmdf.depend.XmdfPageDrawInfos;
import jp.co.welrirel.android.xmdfBook.PointerInfo;

public class XmdfUIBase {
    /** Web検索の実行後にWebSearchDialogを表示するかどうか. */
    static boolean mShowWebSearchDialog = false;

    /** Web検索した語句. */
    static String mWebSearchWord = null;
    public WebSearchDialog mWebSearchDialog;

    /** XmdfException発生したときのリスナー **/
    private OnXmdfExceptionListener mOnXmdfExceptionListener = null;

    private Context mContext = null;

    private ScrollLayout mScrollLayout = null;

    public interface OnXmdfExceptionListener {
        void onXmdfException(Exception exception);
    }

    private OnShowDialogListener mOnShowInputDialogListener = null;

    private OnShowTextSearchBarListener mOnShowTextSearchBarListener = null;

    private OnSaveJumpPageListener mOnSaveJumpPageListener = null;

    /**
     * KEYKODEキーコード
     */
    private int mKeyCode = -1;

    /**
     * KEYKODEキーリピート
     */
    private boolean mIsKeyRepeat = false;

    private boolean mIsScroll = false;

    private boolean mIsEnableFling = true;

    /**
     * 長押し
     */
    private boolean mIsLongToutch = false;

    private boolean mIsEnableFontSizeChange = true;

    private boolean mIsSyncDisplayMagnify = false;

    /**
     * ドラッグ中の横移動距離
     */
    private float mDistanceX = 0;
    /**
     * ドラッグ中の縦移動距離
     */
    private float mDistanceY = 0;

    private boolean mDisableMove = false;

    /**
     * ページ表示用のScalableView
     */
    private ScalableView mScalableView = null;

    /**
     * 文字選択時用のScalableView
     */
    private TextScalableView mTextScalableView = null;

    private ScalableView mWorkObject = null;

    /**
     * アクティブなView
     */
    private int mActiveViewState = 0;

    private int mScaleViewRotation = -1;

    /**
     * 表示中のコンテンツ情報.
     */
    private ViewerContents mViewerContents = null;

    private BookmarkAnimationTask mViewerBookmarkAnimationAsyncTask = null;

    private boolean mIsDisplayBookmarkAnimation = true;
    private boolean mIsRequestBookmarkAnimation = false;

    /** しおり保存用Handler */
    private Handler mBookmark = new Handler();

    /** 現在ページをしおりとして保存し、しおり表示を消す処理. */
    private Runnable mBookmarkRunnable = new Runnable() {
        // The page is saved before the bookmark display is hidden.
        @Override
        public void run() {
            // しおりを保存
            saveCurrentPagetoDB();
            displayBookmark(false);
        }
    };

    /**
     * マーカー選択中のキー連続処理用Handler
     */
    private Handler mMarkerHandler = new Handler();

    /**
     * マーカー選択状態のキープレス連続取得処理
     */
    private KeyClickForMarker mMarkerRunnable = new KeyClickForMarker();

    private ArrayList<PurchaseItem> mMarkerList = null;

    /**
     * 現在のページのブックマークリスト
     */
    private BookMark mCurrentPageBookmark[] = null;

    private OnShowThumbListener mOnShowThumbListener = null;

    private OnShowContextMenuListener mOnShowCharaSelectedContextMenuListener = null;
    private OnShowContextMenuListener mOnShowMarkerSelectedContextMenuListener = null;
    private Dialog mMarkerMemoErrorDialog = null;
    private boolean mIsMarkerSelected = false;
    private DialogInterface.OnCancelListener mCancelListener = null;
    private AlertDialog mMarkerMemoDeleteConfirmDialog = null;
    private boolean mIsDeleted = false;
    private boolean mIsCompleteSyncMarker = false;

    private boolean mIsLineScroll = false;

    private int mBinding = 0;
    private boolean mIsEpubAef = false;

    /** 最後にセットされた背景色 */
    private int mBgColor = 0;

    /**
     * 既読記録後のToast表示用Handler
     */
    private Handler mAfterReadingGuidanceToastHandler = new Handler();
    private SelectionMenu.CharSelectListener mCharSelectChangedListener =
            new SelectionMenu.CharSelectListener() {
                @Override
                public void onCharSelectFunc(final int selector) {
                    execCharSelectFunc(selector);
                }
    };
    /** webSearchListener */
    private WebSearchDialog.WebSearchListener mWebSearchListener =
        new WebSearchDialog.WebSearchListener() {
        @Override
        public void onWebSearch(final Intent intent, final String word) {
            // Any open search dialog is dismissed before the browser activity starts.
            if (mWebSearchDialog != null && mWebSearchDialog.isShowing()) {
                mWebSearchDialog.dismiss();
            }
            // The word is stored even when no intent is given. The dialog flag is raised only when
            // an intent will actually start. Both fields are static and so shared by all
            // instances.
            mWebSearchWord = word;
            if (intent != null && word != null) {
                mShowWebSearchDialog = true;
                accessContext(XmdfUIBase.this).startActivity(intent);
            }
        }
    };

    /**
     * マーカー選択メニューのリスナー.
     */
    private SelectionMenu.MarkerSelectListener mMarkerSelectChangedListener =
            new SelectionMenu.MarkerSelectListener() {
        @Override
        public void onMarkerSelectFunc(final int selector) {
            execMarkerSelectFunc(selector);
        }
    };

    /**
     * マーカーメモのエラーダイアログを閉じたときのリスナー
     */
    private DialogUtil.OnMarkerErrorListener mMarkerErrorListener =
        new DialogUtil.OnMarkerErrorListener() {
        @Override
        public void onMarkerMemoErrorClosed(String errorMarkerMemo) {
            showMarkerMemoDialog(XmdfUIBase.this,
                    errorMarkerMemo,
                    true);
        }
    };

    private DialogInterface.OnClickListener mMarkerDeleteButtonListener =
        new DialogInterface.OnClickListener() {
        // Dialogの削除ボタン押下時のアクション
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // 選択マーカーを削除
            if (accessMarkInfo(XmdfUIBase.this) != null) {
                try {
                    // The database row is deleted before the core mark. If the delete throws, the
                    // mark stays drawn in the core. Mark info is cleared on every path.
                    BookmarkStore.getInstance().deleteMarker(accessViewerContents(
                            XmdfUIBase.this).getBookId(), accessViewerContents(XmdfUIBase.this)
                            .getContentsId(), accessMarkInfo(
                            XmdfUIBase.this).getStartOffset(), accessMarkInfo(
                            XmdfUIBase.this).getEndOffset());
                    // The same mark info must be passed to the core, so it is cleared only after
                    // this call.
                    accessCore(XmdfUIBase.this).getMarkController().clearUserMark(accessMarkInfo(
                            XmdfUIBase.this));
                    ViewerDataUtil.notifyMarkerChanged(accessContext(XmdfUIBase.this));
                    setMarkInfo(XmdfUIBase.this, null);
                } catch (BookmarkException e) {
                    LogUtil2.error("データベース連携エラー"
                            + "[マーカーデータ削除失敗(ContentsManagerException)]"
                            + ":" + e.getMessage());
                    setMarkInfo(XmdfUIBase.this, null);
                } catch (Exception e) {
                    LogUtil2.error("コアー連携エラー"
                            + "[マーカーデータ削除失敗(Exception)]"
                            + ":" + e.getMessage());
                    setMarkInfo(XmdfUIBase.this, null);
                }
            }
        }
    };
    private DialogInterface.OnClickListener
        mMarkerMemoEditConfirmDiscardNegativeButtonListener =
            new DialogInterface.OnClickListener() {
        @Override
        // Dialog キャンセルボタン押下時のアクション
        public void onClick(DialogInterface dialog, int which) {
            showMarkerMemoDialog(XmdfUIBase.this,
                    accessMarkerMemo(XmdfUIBase.this),
                    true);
            // The memo is cleared only after it has been handed to the reopened memo dialog.
            setMarkerMemo(XmdfUIBase.this, null);
        }
    };
    private EffectView.SizeChangedListener mOnScrollLayoutSizeChangedListener =
        new EffectView.SizeChangedListener() {

        @Override
        public void onSizeChanged(int sizeX, int sizeY, int oldSizeX,
                int oldSizeY) {
            try {
                // The scroll is updated only when the core and page view exist and a book is open.
                // Exceptions are reported without stopping the viewer.
                if (!(accessCore(XmdfUIBase.this) == null
                        || accessPageView(XmdfUIBase.this) == null)
                    && isOpenBook()) {
                    accessPageView(XmdfUIBase.this).updateScroll();
                }
            } catch (Exception e) {
                // ここでは、停止処理をしない
                onXmdfException(e, accessExceptionListener(XmdfUIBase.this));
            }
        }

    };

    private ScrollLayout.UiStatusListener mUiStatusListener =
            new ScrollLayout.UiStatusListener() {

        @Override
        public boolean isDisplayFlowBigImage() {
            return isBigImage();
        }

        @Override
        public boolean isTextSearch() {
            return isSearchBody();
        }
    };
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event1) {
            //Default
            accessPageView(XmdfUIBase.this).setOverWrite(false);

            // The handle test runs only on ACTION_DOWN while a selection is shown (state 2).
            // Moving to state 3 or 4 here lets the same DOWN event pass straight into the drag
            // branch below.
            if (event1.getAction() == MotionEvent.ACTION_DOWN) {
                setIsScroll(XmdfUIBase.this, true);

                if (accessCharSelState(XmdfUIBase.this) == 2) {
                    // 選択範囲のつまみに触れたか判定する
                    if (ViewerUtil.isOnHandle(
                            getFontInfo().getDirection(), true,
                            accessStartHandleRect(
                                    XmdfUIBase.this),
                                    (int) event1.getX(),
                                    (int) event1.getY())) {
                        // A marker that was being edited is put back before dragging starts, so
                        // the drag begins from the saved range.
                        if (accessMarkInfoBackup(XmdfUIBase.this) != null) {
                            restoreMarker(XmdfUIBase.this, accessMarkInfoBackup(XmdfUIBase.this));
                        }
                        setTouchOffset(XmdfUIBase.this, ViewerUtil.calcHandleOffset(
                                getFontInfo().getDirection(), true,
                                accessStartHandleRect(
                                        XmdfUIBase.this),
                                        (int) event1.getX(),
                                        (int) event1.getY()));
                        setSelectedStringChangeListener();
                        setCharSelState(3);

                        setZoomViewDirection();
                        //拡大表示
                        showZoomView((int) event1.getX(),
                                (int) event1.getY());
                    } else if (ViewerUtil.isOnHandle(
                            getFontInfo().getDirection(), false,
                            accessEndHandleRect(
                                    XmdfUIBase.this),
                                    (int) event1.getX(),
                                    (int) event1.getY())) {
                        if (accessMarkInfoBackup(XmdfUIBase.this) != null) {
                            restoreMarker(XmdfUIBase.this, accessMarkInfoBackup(XmdfUIBase.this));
                        }
                        setTouchOffset(XmdfUIBase.this, ViewerUtil.calcHandleOffset(
                                getFontInfo().getDirection(), false,
                                accessEndHandleRect(
                                        XmdfUIBase.this),
                                        (int) event1.getX(),
                                        (int) event1.getY()));
                        setSelectedStringChangeListener();
                        setCharSelState(4);
                        setZoomViewDirection();
                        //拡大表示
                        showZoomView((int) event1.getX(),
                                (int) event1.getY());
                    }
                }
            }
            // Handle dragging here
            if (accessCharSelState(XmdfUIBase.this) == 3) {
                if (accessCharSelectMenu(XmdfUIBase.this).isShown()) {
                    accessCharSelectMenu(XmdfUIBase.this).hideListener();
                }

                if (accessMarkerSelectMenu(XmdfUIBase.this).isShown()) {
                    accessMarkerSelectMenu(XmdfUIBase.this).hideListener();
                }

                // The offset signs differ by handle and text direction, and must match how
                // calcHandleOffset measures the touch from each handle.
                if (getFontInfo().getDirection()) {
                    setCharSelData(XmdfUIBase.this, accessCore(XmdfUIBase.this)
                          .getMarkController().changeCharSel(true,
                              (int) event1.getX() -
                              accessTouchOffset(XmdfUIBase.this).x,
                              (int) event1.getY() +
                              accessTouchOffset(XmdfUIBase.this).y));
                } else {
                    setCharSelData(XmdfUIBase.this, accessCore(XmdfUIBase.this)
                          .getMarkController().changeCharSel(true,
                              (int) event1.getX() +
                              accessTouchOffset(XmdfUIBase.this).x,
                              (int) event1.getY() +
                              accessTouchOffset(XmdfUIBase.this).y));
                }

                if (accessSelectionInfoListener(XmdfUIBase.this) != null) {
                    accessSelectionInfoListener(XmdfUIBase.this).showListener(
                                    accessCharSelData(XmdfUIBase.this),
                                    accessThumbStartIconEnable(XmdfUIBase.this),
                                    accessThumbEndIconEnable(XmdfUIBase.this));
                }
            } else if (accessCharSelState(XmdfUIBase.this) == 4) {

                if (accessCharSelectMenu(XmdfUIBase.this).isShown()) {
                    accessCharSelectMenu(XmdfUIBase.this).hideListener();
                }

                if (accessMarkerSelectMenu(XmdfUIBase.this).isShown()) {
                    accessMarkerSelectMenu(XmdfUIBase.this).hideListener();
                }

                if (getFontInfo().getDirection()) {
                    setCharSelData(XmdfUIBase.this, accessCore(XmdfUIBase.this)
                            .getMarkController().changeCharSel(false,
                                    (int) event1.getX() +
                                    accessTouchOffset(XmdfUIBase.this).x,
                                    (int) event1.getY() -
                                    accessTouchOffset(XmdfUIBase.this).y));
                } else {
                    setCharSelData(XmdfUIBase.this, accessCore(XmdfUIBase.this)
                          .getMarkController().changeCharSel(false,
                              (int) event1.getX() -
                              accessTouchOffset(XmdfUIBase.this).x,
                              (int) event1.getY() -
                              accessTouchOffset(XmdfUIBase.this).y));
                }

                if (accessSelectionInfoListener(XmdfUIBase.this) != null) {
                    accessSelectionInfoListener(XmdfUIBase.this).showListener(
                                    accessCharSelData(XmdfUIBase.this),
                                    accessThumbStartIconEnable(XmdfUIBase.this),
                                    accessThumbEndIconEnable(XmdfUIBase.this));
                }
            }
            //指を離したら
            if (event1.getAction() == MotionEvent.ACTION_UP
                    || event1.getAction() == MotionEvent.ACTION_CANCEL) {
                //キーリピートの連続実行を無効
                cancelKeyClickForMarker();
                setIgnoreScroll(XmdfUIBase.this, false);
                // 移動距離をクリア.
                setDistanceX(XmdfUIBase.this, 0);
                setDistanceY(XmdfUIBase.this, 0);
                setDisableMove(XmdfUIBase.this, false);
                // Releasing a selection in state 1, 3 or 4 ends in state 2 and returns true, so
                // the try block below is never reached for these events.
                if (accessCharSelState(XmdfUIBase.this) == 1
                        || accessCharSelState(XmdfUIBase.this) == 3
                        || accessCharSelState(XmdfUIBase.this) == 4) {
                    Point point = new Point((int) event1.getX(), (int) event1.getY());
                    releasePointer(point);

                    setCharSelState(2);
                    hideZoomView();
                    // No mark info means a fresh text selection, which shows handles and the menu.
                    // Otherwise a marker's range was being changed and is now stored.
                    if (accessMarkInfo(XmdfUIBase.this) == null) {
                        // 選択範囲の情報を保持する
                        setCharSelData(XmdfUIBase.this, new PointerInfo(
                                accessCharSelController(XmdfUIBase.this).getContentsString(),
                                accessCharSelController(XmdfUIBase.this).getCharSelFlowIndex(),
                                accessCharSelController(
                                        XmdfUIBase.this).getCharSelStartOffset(),
                                        accessCharSelController(
                                                XmdfUIBase.this).getCharSelEndOffset(),
                                                accessCharSelController(
                                                        XmdfUIBase.this).getCharSelStartCharRect().left,
                                                        accessCharSelController(
                                                                XmdfUIBase.this).getCharSelStartCharRect().top,
                                                                accessCharSelController(
                                                                        XmdfUIBase.this).getCharSelStartCharRect().right,
                                                                        accessCharSelController(
                                                                                XmdfUIBase.this).getCharSelStartCharRect().bottom,
                                                                                accessCharSelController(
                                                                                        XmdfUIBase.this).getCharSelEndCharRect().left,
                                                                                        accessCharSelController(
                                                                                                XmdfUIBase.this).getCharSelEndCharRect().top,
                                                                                                accessCharSelController(
                                                                                                        XmdfUIBase.this).getCharSelEndCharRect().right,
                                                                                                        accessCharSelController(
                                                                                                                XmdfUIBase.this).getCharSelEndCharRect().bottom,
                                                                                                                0,
                                                                                                                0));
                        setThumbStartIconEnable(XmdfUIBase.this, true);
                        setThumbEndIconEnable(XmdfUIBase.this, true);
                        if (accessSelectionInfoListener(XmdfUIBase.this) != null) {
                            accessSelectionInfoListener(XmdfUIBase.this).showListener(
                                    accessCharSelData(XmdfUIBase.this),
                                    accessThumbStartIconEnable(XmdfUIBase.this),
                                    accessThumbEndIconEnable(XmdfUIBase.this));
                        }
                        accessCharSelectMenu(XmdfUIBase.this).showListener(
                                accessCharSelData(XmdfUIBase.this));

                        setMarkerSelected(XmdfUIBase.this, false);
                    } else {
                        int status = getBookViewStatus();

                        setMarkInfo(XmdfUIBase.this, createMarkInfo(
                                XmdfUIBase.this));

                        // 拡大表示のキャンセル
                        accessCore(XmdfUIBase.this).drawControl('\0');
                        endCharacterSelect(status, false);
                        ArrayList<PurchaseItem> markList = new ArrayList<PurchaseItem>();

                        // Without a marker model there is nothing to save. The selection has
                        // already ended and the mark info has been replaced at this point.
                        if (accessMarkerModel(XmdfUIBase.this) == null) {
                            return true;
                        }
                        PurchaseItem newModel = createMarkerModel(
                                XmdfUIBase.this,
                                accessMarkInfo(
                                        XmdfUIBase.this),
                                        accessMarkerModel(
                                                XmdfUIBase.this).getMemo());

                        // Only an empty memo counts as unedited. Since "".equals(null) is false, a
                        // null memo is treated as edited.
                        boolean isEdit = !"".equals(
                                newModel.getMemo());

                        int retInsertUserMark = insertUserMark(
                                XmdfUIBase.this, newModel,
                                markList, isEdit);
                        // 0 saves the marker at once, and -4 asks whether old markers may be
                        // deleted first. Any other code drops the pending marker, mark info and
                        // list, then redraws.
                        if (retInsertUserMark == 0) {
                            saveMarker(
                                    XmdfUIBase.this,
                                    newModel,
                                    markList);
                            setMarkInfo(XmdfUIBase.this, null);
                            setMarkerModel(XmdfUIBase.this, null);
                            setMarkerList(XmdfUIBase.this, null);
                            setMarkerSelected(XmdfUIBase.this, false);
                        } else if (retInsertUserMark == -4) {

                            showOldMarkerDeleteDialog(
                                    XmdfUIBase.this,
                                    new DialogUtil.OnOldMarkerMemoDeleteListener() {
                                @Override
                                public void onOldMarkerDelete(
                                        PurchaseItem model,
                                        ArrayList<PurchaseItem> markList) {
                                    saveMarker(XmdfUIBase.this,
                                            model,
                                            markList);
                                    setMarkInfo(XmdfUIBase.this, null);
                                    setMarkerModel(XmdfUIBase.this, null);
                                    setMarkerList(XmdfUIBase.this, null);
                                    setMarkerSelected(XmdfUIBase.this, false);
                                }
                            },
                            new DialogUtil.OnOldMarkerMemoDeleteCancelListener() {
                                @Override
                                public void onOldMarkerDeleteCancel() {
                                    // 保持していたオブジェクトにリセット
                                    setMarkInfo(XmdfUIBase.this, new MarkInfo(
                                    accessMarkInfoBackup(XmdfUIBase.this).getFlowID(),
                                            accessMarkInfoBackup(XmdfUIBase.this).getFlowIndex(),
                                            accessMarkInfoBackup(XmdfUIBase.this).getStartOffset(),
                                            accessMarkInfoBackup(XmdfUIBase.this).getEndOffset(),
                                            accessMarkInfoBackup(XmdfUIBase.this).getMarkString(),
                                            accessMarkInfoBackup(XmdfUIBase.this).getMarkPosRate(),
                                            accessMarkInfoBackup(XmdfUIBase.this).getMarkColor(),
                                            accessMarkInfoBackup(XmdfUIBase.this).getMarkPermitType()));
                                    // On cancel the earlier marker model is saved again with a
                                    // null list.
                                    saveMarker(
                                        XmdfUIBase.this,
                                        accessMarkerModel(XmdfUIBase.this),
                                        null);
                                    setMarkInfo(XmdfUIBase.this, null);
                                    setMarkerModel(XmdfUIBase.this, null);
                                    setMarkerList(XmdfUIBase.this, null);
                                    setMarkerSelected(XmdfUIBase.this, false);
                                }
                            },
                            newModel, markList);
                        } else {
                            setMarkInfo(XmdfUIBase.this, null);
                            setMarkerList(XmdfUIBase.this, null);
                            setMarkerModel(XmdfUIBase.this, null);
                            accessCore(XmdfUIBase.this)
                            .drawControl('\u00ff');
                            accessCore(XmdfUIBase.this)
                            .redraw();
                            setMarkerSelected(XmdfUIBase.this, false);
                        }
                    }
                    return true;
                } else if (isBigImage()) {
                    // 注釈表示解除
                    Point point = new Point((int) event1.getX(), (int) event1.getY());
                    releasePointer(point);
                } else if (accessNeedsRedraw(XmdfUIBase.this)) {
                    // The flag is cleared before redrawing, so a failure below does not trigger
                    // another redraw on the next release.
                    setNeedsRedraw(XmdfUIBase.this, false);
                    XmdfPageDrawInfos.clear();
                    if (accessCore(XmdfUIBase.this) != null) {
                        accessCore(XmdfUIBase.this)
                        .redraw();
                        setZoomTextBackGroundColor();
                        pageMoved(getFontInfo()
                        .getDirection());
                    }
                }
            }
            try {
                if (accessCore(XmdfUIBase.this) == null) {
                    return false;
                }
                accessPageView(XmdfUIBase.this)
                .setAnimation((byte) 6);
                int action = event1.getAction();

                // When a drag or long touch ends while character selection is finishing, the
                // pointer is released and false is returned. In that case the drag and long-touch
                // flags stay set.
                if ((accessIsDragMoved(XmdfUIBase.this) || accessIsLongTouch(XmdfUIBase.this))
                        && action == MotionEvent.ACTION_UP) {
                    if (isCharSelectingEnd()) {
                        Point point = new Point((int) event1.getX(), (int) event1.getY());
                        releasePointer(point);
                        return false;
                    }
                    setIsDragMoved(XmdfUIBase.this, false);
                    setIsLongTouch(XmdfUIBase.this, false);
                    return true;
                } else if (accessIsLongTouch(XmdfUIBase.this)
                        && action == MotionEvent.ACTION_MOVE) {
                    // During a long touch, moves count as dragging. They are passed on only while
                    // selection is active, meaning not in state 0 or 2.
                    setIsDragMoved(XmdfUIBase.this, true);
                    if (accessCharSelState(XmdfUIBase.this) != 0
                    && accessCharSelState(XmdfUIBase.this) != 2) {
                        handleDragEvent(
                                XmdfUIBase.this, event1);
                    }
                    return true;
                }
            } catch (Exception e) {
                // ここでは、停止処理をしない
                onXmdfException(e, accessExceptionListener(XmdfUIBase.this));
            }
            return false;
        }
    };
    private GestureDetector.SimpleOnGestureListener
        mXmdfUiBaseGestureDetector = new GestureDetector.SimpleOnGestureListener() {
        // ----------- Methods -----------
        /**
         * シングルタップ時のイベントを判別処理を行う.
         * 判別結果にしたがってコアーにイベント通知を行うか否かを決定する.
         */
        private boolean decisionTapEvent(MotionEvent event) {
            // コアーの動作開始をしていなければ処理しない
            if (accessCore(XmdfUIBase.this) != null) {
                int status =
                    accessCore(XmdfUIBase.this).getStatus();
                // A status of 1 routes by the displayed flow type, and a big image yields no tap.
                // Statuses 2 and 3 always notify with kind 0, so they never open the menu.
                switch (status) {
                case 1:
                    if (isBigImage()) {
                        return false;
                    }
                    int listType = getActiveContentsInfo();
                    if (isDisplayFlowBodyOrWord(listType)
                        || isDisplayFlowSearch(listType)) {
                        return notifyTouchXmdf(event, 1);
                    } else if (isDisplayFlowComic(listType)) {
                        return notifyTouchXmdf(event, 0);
                    }
                    // Status 1 with any other flow type ends here and the tap is not handled.
                    break;
                case 2:
                    return notifyTouchXmdf(event, 0);
                case 3:
                    return notifyTouchXmdf(event, 0);
                default:
                    break;
                }
            }
            return false;
        }

        /**
         * タッチイベントをコアーに通知する.
         * 必要に応じてコアーの関数もコールする.
         */
        private boolean notifyTouchXmdf(MotionEvent event, int kind) {
            BookMark oldBookmark;
            BookMark newBookmark;
            Point point =
                new Point(
                        (int) event.getX(),
                        (int) event.getY());

            PointerController poinerController =
                accessCore(XmdfUIBase.this)
                .getPoinerController();
            PointerStatusInfo pointerStatus = poinerController
                          .getPointerStatus(point);

            if (pointerStatus.getEvent()) {
                // Focus is set only when the event is not yet selected, so releasing the pointer
                // always acts on the touched event.
                if (!pointerStatus.getEventSelected()) {
                    poinerController.setFocus(point);
                }

                // Bit 0x200 of the focused event kind marks an event that moves the page. Only for
                // such events is the bookmark taken before and after, and the page-moved work
                // done.
                boolean isTurn = (accessCore(
                        XmdfUIBase.this)
                .getFocusedEventKind()
                    & 0x200) != 0;
                if (isTurn) {
                    // 遷移前のBookMark情報を取得しておく.
                    oldBookmark = accessCore(XmdfUIBase.this)
                        .getBookMark();
                    accessSaveStateListener(XmdfUIBase.this)
                    .saveStateListener(0,
                            oldBookmark);
                    XmdfPageDrawInfos.clear();
                } else {
                    // 実行しない場合はnullを代入
                    oldBookmark = null;
                }

                // Releasing the pointer executes the focused event, so all turn bookkeeping is
                // split around this call.
                releasePointer(point);

                if (isTurn) {
                    setZoomTextBackGroundColor();
                    pageMoved(
                    getFontInfo().getDirection());

                    // 遷移後のBookMark情報を取得
                    newBookmark  = accessCore(
                            XmdfUIBase.this)
                    .getBookMark();
                    // 遷移前と遷移後のBookmarkを比較し、移動していれば現在ページを保存する.
                    if (oldBookmark != null &&
                        (oldBookmark.getFlowID()
                            != newBookmark.getFlowID()
                        || oldBookmark.getOffset()
                            != newBookmark.getOffset())) {
                        displayAfterReadingGuidanceToast();
                        saveCurrentPagetoDB();
                    }
                    accessSaveStateListener(
                            XmdfUIBase.this)
                    .saveStateListener(1,
                                newBookmark);
                }

                // Executing an event does not end a pause, so a paused core is resumed here.
                if (accessCore(XmdfUIBase.this)
                            .pauseCheck()) {
                    // 一時停止中なら再開しておく.
                    accessCore(XmdfUIBase.this).resume();
                }

                return true;
            }

            // Kind 1 is used for body, word and search flows, where a tap in the central fifth of
            // the width opens the options menu. Kind 0 swallows taps that hit no event.
            if (kind == 1) {
                // 画面中央付近のタッチはメニューを表示する
                ScreenSizeUtil.ViewSize viewSize =
                    ScreenSizeUtil.computeViewSize((Activity) accessContext(
                            XmdfUIBase.this),
                            ScreenSizeUtil.hasNavigationBar(accessContext(
                                    XmdfUIBase.this)));
                // The band is the middle fifth of the view width, bounds excluded. A width of 1080
                // gives 432 to 648, so a tap at exactly 432 does not open the menu.
                float menuLeftX = (viewSize.getWidth() / 5f) * 2;
                float menuRightX = (viewSize.getWidth() / 5f) * 3;
                int pointX = point.x;
                if (pointX > menuLeftX && pointX < menuRightX) {
                    ((Activity) accessContext(XmdfUIBase.this))
                        .openOptionsMenu();
                    return true;
                }
            } else if (kind == 0) {
                // メニュー表示しないので何もしない
                return true;
            }
            return false;
        }
        // ----------- OnGestureListener Methods -----------
        @Override
        public boolean onDown(MotionEvent event) {
            if (accessCore(XmdfUIBase.this) == null) {
                return false;
            }

            // While a selection is shown, a touch outside it cancels the marker and consumes the
            // press. A touch inside falls through.
            if (accessCharSelState(XmdfUIBase.this) == 2) {
                if (accessIsCharSelHit(XmdfUIBase.this)) {
                    /* 選択範囲に触れている */
                } else {
                    // 範囲選択モードを解除する.
                    cancelMarker(true);
                    return true;
                }
            }

            if (accessGestureHandler(XmdfUIBase.this) != null
                    && accessGestureHandler(
                            XmdfUIBase.this)
            .onDown(event)) {
                return true;
            }

            if (isShowingComicPage()) {
                Point point =
                    new Point(
                            (int) event.getX(),
                            (int) event.getY());
                accessCore(XmdfUIBase.this)
                .getPoinerController()
                .pressPointer(point);
            } else if (isBigImage()) {
                //リンクを選択できるようにする
                Point point =
                    new Point(
                            (int) event.getX(),
                            (int) event.getY());
                accessCore(XmdfUIBase.this)
                .getPoinerController()
                .pressPointer(point);
            } else if (getBookViewStatus() == 6) {
                // この状態では押下によるページ送りを行わない.
            } else {
                pressPage(XmdfUIBase.this, event);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            // コアーが動作開始されていなければ処理しない
            if (accessCore(XmdfUIBase.this) == null) {
                return false;
            }

            // State 5 is cleared on the next fling, long press, single tap or double tap, and that
            // gesture is consumed without further action.
            if (accessCharSelState(XmdfUIBase.this) == 5) {
                setCharSelState(0);
                return true;
            }
            if (accessGestureHandler(XmdfUIBase.this) != null
                    && accessGestureHandler(
                            XmdfUIBase.this)
            .onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }

            if (accessIsLineScroll(XmdfUIBase.this)) {
                // スクロールさせる
                float scroll = Math.abs(velocityY / 100.0F);

                // The horizontal speed must not exceed a thousand times the vertical. With
                // velocityY at 0, only a fling with no horizontal speed passes.
                if (Math.abs(velocityX)
                        <= Math.abs(velocityY) * 1000.0F) {
                    // A positive velocityY moves the finger down the screen and is answered with
                    // the up key, scrolling back.
                    if (0.0f < velocityY) {
                        // 下フリック
                        for (int i = 0; i < scroll; i++) {
                            accessCore(XmdfUIBase.this)
                            .getKeyController()
                            .pressUpKey(false, true, 16);
                        }
                    } else {
                        // 上フリック
                        for (int i = 0; i < scroll; i++) {
                            accessCore(XmdfUIBase.this)
                            .getKeyController()
                            .pressDownKey(false, true, 16);
                        }
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            if (accessCore(XmdfUIBase.this) == null) {
                return;
            }

            if (accessCharSelState(XmdfUIBase.this) == 5) {
                setCharSelState(0);
                return;
            }

            if (accessGestureHandler(XmdfUIBase.this) != null) {
                accessGestureHandler(
                        XmdfUIBase.this).onLongPress(e);
            }

            // The context menu opens only when the scroll layout reports status 0, independent of
            // the gesture handler above.
            if (accessScrollLayout(XmdfUIBase.this)
            .getLayoutStatus() == 0) {
                accessScrollLayout(
                        XmdfUIBase.this)
                .openContextMenu();
            }

            // In status 6 a long press arms dragging, so following ACTION_MOVE events in the touch
            // listener extend the selection.
            if (getBookViewStatus() == 6) {
                setIsLongTouch(XmdfUIBase.this, true);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // コアーが動作開始されていなければ処理しない
            if (accessCore(XmdfUIBase.this) == null) {
                return false;
            }

            if (isShowingBook() && isDisplayFlowBodyOrWord()) {
                if (getFontInfo().getDirection()) {
                    addScrollDistanceVertical(XmdfUIBase.this,
                            distanceX, distanceY, 1000);
                } else {
                    addScrollDistanceHorizontal(XmdfUIBase.this,
                            distanceX, distanceY, 1000);
                }
            } else if (isDisplayFlowComic()) {
                addScrollDistanceVertical(XmdfUIBase.this,
                        distanceX, distanceY, 1000);
            } else {
                //他は初期化だけしておく.
                setDistanceX(XmdfUIBase.this, 0);
                setDistanceY(XmdfUIBase.this, 0);
            }

            // Distances are accumulated above before this early return, so ignored scrolls still
            // count toward the next page turn.
            if (accessIgnoreScroll(XmdfUIBase.this)) {
                return true;
            }
            if (accessGestureHandler(XmdfUIBase.this) != null
                    && accessGestureHandler(
                            XmdfUIBase.this)
            .onScroll(e1, e2, distanceX, distanceY)) {
                return true;
            }
            if (getBookViewStatus() == 6) {
                setIsDragMoved(XmdfUIBase.this, true);
                handleDragEvent(XmdfUIBase.this, e2);
                updateDragSelection(XmdfUIBase.this);
                return true;
            }

            if (accessIsLineScroll(XmdfUIBase.this)) {
                // スクロールさせる
                if (Math.abs(distanceX) <= Math.abs(distanceY) * 1000.0F) {
                    // GestureDetector reports distance as previous minus current position. A value
                    // below -16 means the finger moved down by more than 16 px, which scrolls up;
                    // above 16 scrolls down. Smaller moves fall through to the checks below.
                    if (distanceY < -16.0F) {
                        c_pressUp();
                        return true;
                    } else if (distanceY > 16.0F) {
                        accessCore(
                                XmdfUIBase.this)
                                .getKeyController()
                                .pressDownKey(false, true, 16);
                        return true;
                    }
                }
            } else if (isDisplayFlowComic()) {
                // 一定距離を超えたらページをめくる
                float calcPos = Math.abs(accessDistanceX(
                        XmdfUIBase.this));
                // The horizontal drag is accumulated across onScroll calls. Each time it reaches
                // 96 px, one page is turned and 96 is taken off. For example, 130 turns once and
                // leaves 34. Only one turn happens per call, even past 192.
                float comicDistance = 96;
                if (calcPos >= comicDistance) {
                    setIsScroll(XmdfUIBase.this, false);
                    // Positive accumulated distance turns with the up key, negative with the down
                    // key.
                    if (accessDistanceX(XmdfUIBase.this) > 0) {
                        setDistanceX(XmdfUIBase.this, accessDistanceX(
                                XmdfUIBase.this) - comicDistance);
                        accessCore(XmdfUIBase.this).getKeyController().pressUpKey(
                                false, true, 0);
                    } else {
                        setDistanceX(XmdfUIBase.this, accessDistanceX(
                                XmdfUIBase.this) + comicDistance);
                        accessCore(
                                XmdfUIBase.this)
                                .getKeyController()
                                .pressDownKey(false, true, 0);
                    }
                    // Movement stays disabled until the finger lifts, when ACTION_UP in the touch
                    // listener clears it along with both distances.
                    setDisableMove(XmdfUIBase.this, true);
                }
                return true;
            } else if (!isBigImage()
                    && isShowingBook()
                    && isDisplayFlowBodyOrWord()) {
                // When book config entry 20 reads non-zero, body scrolling is skipped. The event
                // is still consumed.
                if (DaoFactory.getInstance(
                        accessContext(XmdfUIBase.this))
                        .getBookConfig()
                    .read(20) != 0) {
                    LogUtil2.debug("XmdfUIBase-##onScroll "
                            + "true Return");
                } else {
                    handleBodyScroll(XmdfUIBase.this, e1, e2,
                            distanceX, distanceY);
                }
                return true;
            }
            // This is the fall-through for flows not handled above. It still returns false so that
            // the detector does not treat the scroll as consumed.
            handleDragEvent(XmdfUIBase.this, e2);
            return false;
        }

        /** 行スクロール時に上方向へ送る. */
        private void c_pressUp() {
            accessCore(
                    XmdfUIBase.this)
                    .getKeyController()
                    .pressUpKey(false, true, 16);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (accessGestureHandler(XmdfUIBase.this) != null) {
                accessGestureHandler(
                        XmdfUIBase.this).onShowPress(e);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (accessCore(XmdfUIBase.this) == null) {
                return false;
            }

            if (accessCharSelState(XmdfUIBase.this) == 5) {
                setCharSelState(0);
                return true;
            }

            // Confirmed taps go to the tap handler first. The core only sees the tap when the
            // handler declines it.
            if (accessTapHandler(XmdfUIBase.this) != null
                    && accessTapHandler(
                            XmdfUIBase.this)
            .onSingleTapConfirmed(e)) {
                return true;
            }
            return decisionTapEvent(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (accessCore(XmdfUIBase.this) == null) {
                return false;
            }

            if (accessGestureHandler(XmdfUIBase.this) != null
                    && accessGestureHandler(
                            XmdfUIBase.this)
            .onSingleTapUp(e)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (accessCore(XmdfUIBase.this) == null) {
                return false;
            }

            if (accessCharSelState(XmdfUIBase.this) == 5) {
                setCharSelState(0);
                return true;
            }
            if (accessTapHandler(XmdfUIBase.this) != null) {
                return accessTapHandler(XmdfUIBase.this).onDoubleTap(e);
            }
            return false;
        }
    };
    private final Runnable mKeyRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Exceptions from key repeat are reported to the listener and not rethrown, so a
                // failure does not end the repeat handling with a crash.
                handleKeyRepeat(XmdfUIBase.this,
                        accessKeyCode(XmdfUIBase.this),
                        accessIsKeyRepeat(XmdfUIBase.this));
            } catch (Exception e) {
                // ここでは、停止処理をしない
                onXmdfException(e, accessExceptionListener(XmdfUIBase.this));
            }
        }
    };

    private ScrollLayout.OnFlingListener mOnFlingListener =
            new ScrollLayout.OnFlingListener() {
        @Override
        public boolean onFling(
                final boolean isSinglePage,
                final boolean isFirst, final boolean isLast,
                final byte direction, final byte arrow, final int marginValue) {
            if (accessCore(XmdfUIBase.this)
            == null) {
                return true;
            }

            // The flag is set on every ACTION_DOWN and cleared when a comic page turn fires in
            // onScroll, so this branch mostly follows such a turn.
            if (!accessIsScroll(XmdfUIBase.this)) {
                setIsScroll(XmdfUIBase.this, true);

                // The first fling after the scroll flag was cleared only re-arms the flag. With a
                // margin value of 2 that fling is consumed, and the checks below never run for it.
                if (marginValue == 2) {
                    return true;
                }
            }

            if (getBookViewStatus() == 6) {
                return true;
            }
            if (isDisplayFlowComic()) {
                return true;
            }

            if (!isSinglePage) {
                // Java binds && before ||, so this test is true whenever isLast is false, and also
                // when isFirst and isLast are both true. For a multi-page layout, false is
                // returned unless this is the last page and not also the first.
                if (isFirst && isLast || !isLast) {
                    LogUtil2.debug("## direction:" + direction);
                    return false;
                }
            }
            return true;
        }
    };

    private KeyControlListener mKeyControlListener =
        new KeyControlListener() {
        @Override
        public int enterKeyPressed(final EventExecInfo eventExecInfo) {

            long type = eventExecInfo.getEventExecType();

            try {
                Intent intent = new Intent();

                // The flags are tested in this order and only the first match runs. A type
                // carrying both the 0x800 and 0x1000 bits therefore dials and never sends mail.
                if ((type & 0x800L) == 2048L) {
                    /* 電話 */
                    PackageManager pm = accessContext(
                            XmdfUIBase.this)
                    .getPackageManager();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(
                    Uri.parse(eventExecInfo.getContentsString()));
                    // Resolving the intent first means startActivity is only reached when an
                    // activity exists to handle it. Otherwise the error dialog is shown instead of
                    // the intent throwing.
                    if (pm.queryIntentActivities(intent, 0).size() > 0) {
                        accessContext(XmdfUIBase.this)
                        .startActivity(intent);
                    } else {
                        (DialogUtil.createErrorDialogWithMessage(
                                accessContext(
                                        XmdfUIBase.this),
                                        2131886323,
                                2131886378,
                                null,
                                2131886156,
                                            true)).show();
                    }
                } else if ((type & 0x1000L) == 4096L) {
                    // メール送信
                    PackageManager pm = accessContext(
                            XmdfUIBase.this)
                    .getPackageManager();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(
                            eventExecInfo.getContentsString()));
                    if (pm.queryIntentActivities(intent, 0).size() > 0) {
                        accessContext(XmdfUIBase.this)
                        .startActivity(intent);
                    } else {
                        (DialogUtil.createErrorDialogWithMessage(
                                accessContext(
                                        XmdfUIBase.this),
                                        2131886323,
                                2131886378,
                                                null,
                                                2131886156,
                                                            true)).show();
                    }
                } else if ((type & 0x400L) == 1024L) {
                    // リンク実行
                    PackageManager pm = accessContext(
                            XmdfUIBase.this)
                    .getPackageManager();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(
                    Uri.parse(eventExecInfo.getContentsString()));
                    if (pm.queryIntentActivities(intent, 0).size() > 0) {
                        accessContext(XmdfUIBase.this)
                        .startActivity(intent);
                    } else {
                        (DialogUtil.createErrorDialogWithMessage(
                                accessContext(
                                        XmdfUIBase.this),
                                        2131886323,
                                2131886378,
                                            null,
                                            2131886156,
                                            true)).show();
                    }
                } else if ((type & 0x100L) == 256L) {
                    /* インプット */
                    String initStr = eventExecInfo.getContentsString();

                    short rawInputType = eventExecInfo.getInputType();
                    // When input type bit 8 or bit 1 is set, the type is forced to 1. Only
                    // otherwise is it mapped by getInputType. For example, raw 0x09 gives 1, while
                    // raw 0x04 is passed on as getInputType(4).
                    int inputType = (rawInputType & 8) != 8 && (rawInputType & 1) != 1
                            ? XmdfUIBase.getInputType(rawInputType) : 1;

                    createInputEditText(
                         XmdfUIBase.this,
                         accessContext(
                                 XmdfUIBase.this).getApplicationContext(),
                         initStr, inputType);

                    // The input dialog is only offered when a text search listener is registered.
                    // It is built once and reused afterwards, so later edit texts or click
                    // listeners do not reach an existing dialog.
                    if (accessTextSearchListener(XmdfUIBase.this) != null) {
                        if (accessInputDialog(XmdfUIBase.this) == null) {
                            setInputDialog(XmdfUIBase.this, DialogUtil
                                    .createInputDialog(
                                    accessContext(
                                            XmdfUIBase.this),
                                            accessInputEditText(XmdfUIBase.this),
                                            accessInputClickListener(XmdfUIBase.this),
                                    android.R.string.ok,
                                    android.R.string.cancel));
                        }

                        if (accessShowDialogListener(XmdfUIBase.this) != null) {
                            accessShowDialogListener(XmdfUIBase.this)
                            .showInputDialogListener(accessInputDialog(
                            XmdfUIBase.this));
                        } else {
                            accessInputDialog(
                                    XmdfUIBase.this).show();
                        }
                    }
                } else if ((type & 0x10000L) == 65536L) {
                    // ページジャンプ実行
                    changeBookViewStatus(XmdfUIBase.this, 6);

                    // 飛び先が空なら何もしない
                    if (eventExecInfo.getContentsString().length() == 0) {
                        return 0;
                    }
                    jumpToLink(XmdfUIBase.this, eventExecInfo);
                    // When the character menu was open, it is only hidden and the zoom view is
                    // left as it is.
                    if (accessCharSelectMenu(
                            XmdfUIBase.this).isShown()) {
                        accessCharSelectMenu(
                                XmdfUIBase.this).hideListener();
                        return 0;
                    }
                    hideZoomView();
                }
            } catch (Exception e) {
                // ここでは、停止処理をしない
                onXmdfException(e, accessExceptionListener(XmdfUIBase.this));
            }
            // Every path, including a caught exception, reports 0 to the caller.
            return 0;
        }
    };

    /**
     * 検索ダイアログで OKを指定されたときのリスナー
     */
    private DialogInterface.OnClickListener mSearchEditTextOnClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(
                final DialogInterface dialog, final int which) {
            try {
                // コアーが動作開始されていなければ処理しない
                if (accessCore(
                        XmdfUIBase.this)
                == null) {
                    return;
                }

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The status read here is restored after searchIndex whether or not the search
                    // matched.
                    int status = getBookViewStatus();
                    // テキスト検索
                    if (!accessCore(XmdfUIBase.this)
                            .searchIndex(accessInputEditText(
                            XmdfUIBase.this).getText().toString(), 0)) {
                        // エラーダイアログ表示
                        if (accessTextSearchListener(XmdfUIBase.this) != null) {
                            // The not-found dialog is built on first use and then reused.
                            if (accessNotSearchResultDialog(
                                    XmdfUIBase.this) == null) {
                                setNotSearchResultDialog(XmdfUIBase.this, DialogUtil
                                        .createErrorDialog(
                                                accessContext(
                                                        XmdfUIBase.this),
                                                        accessTextSearchListener(
                                                                XmdfUIBase.this).getNotSearchResultListener(),
                                                                null,
                                                                android.R.string.ok));
                            }
                            if (accessShowDialogListener(XmdfUIBase.this) != null) {
                                accessShowDialogListener(XmdfUIBase.this)
                                .showNotSearchResultDialogListener(accessNotSearchResultDialog(
                                                                   XmdfUIBase.this));
                            } else {
                                accessNotSearchResultDialog(XmdfUIBase.this).show();
                            }
                        }
                    }
                    // 状態を元に戻す
                    changeBookViewStatus(XmdfUIBase.this, status);
                }
            } catch (Exception e) {
                // ここでは、停止処理をしない
                onXmdfException(e, accessExceptionListener(XmdfUIBase.this));
            }
        }
    };
    private boolean isNeedAfterReadingGuidance = true;

    private PointerInfo mCharSelData;

    private MarkInfo mMarkInfo;

    private boolean mIsThumbStartIconEnable;

    private boolean mIsThumbEndIconEnable;

    public XmdfUIBase(Context context, ScrollLayout scrollLayout,
            ScalableView scalableView, TextScalableView textScalableView,
            BookmarkAnimationTask viewerBaseAsyncTask,
        OnXmdfExceptionListener listener) {

        // The context, scroll layout, scalable view and animation task are required. The text
        // scalable view and the exception listener may be null.
        if (context == null
            || scrollLayout == null
            || scalableView == null
            || viewerBaseAsyncTask == null) {
            throw new NullPointerException();
        }

        mContext = context;
        mScrollLayout = scrollLayout;
        mScalableView = scalableView;
        mTextScalableView = textScalableView;
        mViewerBookmarkAnimationAsyncTask = viewerBaseAsyncTask;
        mIsDisplayBookmarkAnimation = true;
        mOnXmdfExceptionListener = listener;
        // Selection starts in state 0 with no data or mark info and both handle icons disabled.
        setCharSelState(0);
        mCharSelData = null;
        mMarkInfo = null;
        mIsThumbStartIconEnable = false;
        mIsThumbEndIconEnable = false;

        // The page draw infos are set to receive again for the new instance.
        XmdfPageDrawInfos.setIsNotReceive(false);
    }
}
