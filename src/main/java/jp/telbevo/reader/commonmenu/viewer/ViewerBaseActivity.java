/*
 * Runs the shared reading screen. onCreate takes the ViewerContents from the "viewerContents"
 * intent extra, starts DRM, builds the ViewerBaseControl and sets up the ViewerManager sync
 * singleton, and onDestroy releases them in reverse. Bookmark and marker sync is driven from the
 * lifecycle methods and from a broadcast receiver. Its results come back through the listener
 * callbacks and through mSyncHandler messages, and the skippedUserDialog and mSyncRequest arrays
 * decide whether they appear as dialogs, toasts or nothing. Download events reach per-item
 * handlers through the nested DownloadInstance and DownloadListener. A reading statistics record
 * is opened on resume and sent as a log broadcast when the screen closes, and
 * AfterReadingGuidanceManager opens the after-reading page. Several hooks such as width,
 * direction, isDisplayDialog and getShowDetailConfigData return fixed defaults here, and the
 * behaviour that depends on them follows whatever the running class returns.
 */
package jp.telbevo.reader.commonmenu.viewer;

import app.exception.ContentsManagerException;
import app.analytics.AnalyticsTracker;
import app.coupon.CouponBaseView;
import app.access.ViewerAccess;
import app.dialog.DialogFactory;
import app.dialog.DialogHelper;
import app.dialog.ErrorDialog;
import app.dialog.InformationDialog;
import app.exception.BookmarkException;
import app.exception.DatabaseException;
import app.exception.DrmException;
import app.marker.MarkerSyncController;
import app.marker.PrimaryPlayer;
import app.marker.ReaderMarkerDialogs;
import app.marker.ViewerManager;
import app.model.DownloadEntry.DownloadStatus;
import app.model.DownloadEntry.FormatType;
import app.model.BookEntry;
import app.model.DownloadRecord;
import app.model.PurchaseItem;
import app.model.SyncEntry;
import app.model.SyncEntry.SellMode;
import app.model.SyncEntry.SyncState;
import app.model.SyncRecord;
import app.preference.AccountManager;
import app.preference.AccountManager.AccountStatus;
import app.preference.FirstGuidancePreference;
import app.preference.KinesisLogPreference;
import app.preference.RecentlyReadBooks;
import app.preference.RecommendRequestPreference;
import app.preference.RecommendRequestPreference.RequestKind;
import app.preference.ShelfDetailPreference;
import app.preference.ViewerPreference;
import app.shelf.AccessControlManager;
import app.shelf.ActionReceiverRegistrar;
import app.shelf.ActionReceiverRegistrar.FilterKind;
import app.shelf.BookShelfDao;
import app.shelf.BookmarkStore;
import app.shelf.CommonEnvironmentViewer;
import app.shelf.DownloadCallback;
import app.shelf.DownloadManager;
import app.shelf.DownloadManager.ShelfCategory;
import app.shelf.ErrorCodeResolver;
import app.shelf.KinesisLogger;
import shelf.DrmLicenseManager;
import theme.ThemeHelper;
import android.widget.Toast;
import app.toast.ToastManager;
import app.util.ActivityUtil;
import app.util.NetworkUtil;
import app.util.DateUtil;
import app.util.DeviceUtil;
import app.util.ExceptionSite;
import app.util.LayoutCalculator;
import app.util.LogUtil2;
import app.util.NetworkUtil;
import app.util.PermissionHelper;
import app.util.PermissionHelper.PermissionState;
import app.util.ScreenSizeUtil;
import app.util.ServerConfig;
import app.util.StorageUtils;
import app.util.StringUtils;
import app.util.ViewerDataUtil;
import app.viewer.ViewerBaseControl;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.intertrust.wasabi.ErrorCodeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import jp.telbevo.reader.R;
import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.main.MainProcessActivity.ShelfPage;
import jp.telbevo.reader.service.common.FailureReason;
import jp.telbevo.reader.shelf.ShelfItem;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.store.WebPageViewActivity;
import jp.telbevo.reader.util.web.WebViewUtil;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.ViewerContents.ContentType;
import jp.telbevo.reader.viewer.ViewerContents.EntryPoint;
import jp.telbevo.reader.viewer.ViewerContents.ShelfType;
import jp.telbevo.reader.viewer.config.ViewerDetailConfigActivity;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import jp.telbevo.reader.viewer.config.ViewerSettings.Direction;
import jp.telbevo.reader.viewer.config.ViewerSettings.PageJump;

import kotlin.Pair;

/**
 * ビュワー共通Activity
 */
public abstract class ViewerBaseActivity extends FragmentActivity
        implements PrimaryPlayer.PlayerCallback,
        PrimaryPlayer.SyncCallback,
        BookmarkAnimationTask.OnAutoBookmarkAnimationListener,
        Thread.UncaughtExceptionHandler,
        MarkerSyncController.SyncListener {

    /**
     * Suffix added to the package name to form the broadcast action that is sent when removable
     * media is ejected while this content can be deleted.
     */
    public static final String REMOVED_SD = "removedSD";

    private static final String TAG = "ViewerBaseActivity";

    /**
     * Bundle key for the contents id. The receiver reads it from shelf broadcasts, and
     * DownloadListener writes it into the messages it posts to item handlers, so both sides must
     * use this exact string.
     */
    private static final String KEY_CONTENTS_ID="contents_id";

    /**
     * Bundle keys for the download place, failure reason, shelf id and byte count. They are shared
     * between the shelf broadcast extras and the messages posted to the ShelfItem handlers in
     * setDownloadInfo.
     */
    private static final String KEY_DOWNLOAD_START_PLACE="download_start_place";
    private static final String KEY_FAILURE_REASON="reason";
    private static final String KEY_DOWNLOAD_SHELF_ID="download_shelf_id";
    private static final String KEY_DOWNLOAD_BYTE="byte";

    /**
     * Indexes into mSyncRequest. The two-slot request arrays built in onCreate and
     * uncaughtException only accept the first two indexes. SYNC_AUTO_BOOKMARK (2) fits only the
     * three-slot arrays.
     */
    public static final int SYNC_MANUAL_BOOKMARK = 0x0;
    public static final int SYNC_MARKER = 0x1;
    public static final int SYNC_AUTO_BOOKMARK = 0x2;
    public static final int SYNC_ALL_BOOKMARK = 0x3;

    /**
     * Which sync kinds to request, indexed by SYNC_MANUAL_BOOKMARK, SYNC_MARKER and
     * SYNC_AUTO_BOOKMARK. It is filled by setSyncRequest or set directly, cleared by
     * resetSyncRequestInfo, and handed to ViewerManager through applyListenerObject and
     * stopByFlags.
     */
    public boolean[] mSyncRequest = { false, false, false };
    public static final String EXTRA_VIEWER_END = "viewer_end";

    /**
     * onActivityResult dispatches on these request codes. REQ_CODE_CONFIG_BOOKMARK is 1 << 8 = 256
     * and REQ_CODE_CONFIG_DETAIL is 257, so neither collides with REQ_CODE_CONFIG.
     */
    public static final int REQ_CODE_CONFIG = 1;

    public static final int REQ_CODE_CONFIG_BOOKMARK = REQ_CODE_CONFIG << 8;
    public static final int REQ_CODE_CONFIG_DETAIL = REQ_CODE_CONFIG_BOOKMARK + 1;

    private long mEventStartTime = 0;

    private final int TOUCH_ELAPSED_TIME_01 = 80;
    private final int TOUCH_ELAPSED_TIME_02 = 90;
    private final int TOUCH_ELAPSED_TIME_03 = 100;
    private final int TOUCH_DIFF = 10;
    private final int TOUCH_POINT_X_01 = 10;
    private final int TOUCH_POINT_X_02 = 20;
    private final int TOUCH_POINT_Y = 100;

    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_CONFIG_BOOKMARK = "config_bookmark";
    public static final String EXTRA_CONFIG_DETAIL = "config_detail";
    public static final String EXTRA_CONFIG_MARKER = "config_marker";
    public static final String EXTRA_CONFIG_DETAIL_FONTVIEW = "config_detail_fontView";
    public static final String EXTRA_CONFIG_DETAIL_CHANGE_STATE = "config_detail_change_state";
    public static final String EXTRA_CONFIG_MARKER_EDIT = "edit_marker";
    public static final String EXTRA_CONFIG_MARKER_ENABLE = "config_marker_enable";


    /**
     * Base of the result codes below. 0x101 is 257, so BOOKMARK_MOVE is 256, MARKER_MOVE 258,
     * BACK_FROM_MARKER 259, BOOKMARK_NOT_MOVE 261, BACKBUTTON_CANCEL 277 and
     * MAKERMEMO_MOVE_BOOKMARKSYNC 278. None of them collides with the 272–275 range below.
     */
    public static final int RESLUT_CONFIGURATION_CHANGED = 0x101;
    protected TextOverlayView mZoomView;

    /**
     * Result codes returned for REQ_CODE_CONFIG_BOOKMARK. RESULT_SYNC and
     * RESULT_SYNC_DELETE_BOOKMARK take the same jump path in onActivityResult. The two NOT_SYNC
     * codes are not handled there.
     */
    public static final int RESULT_SYNC = 272;
    public static final int RESULT_NOT_SYNC = 274;
    public static final int RESULT_SYNC_DELETE_BOOKMARK = 273;
    public static final int RESULT_NOT_SYNC_DELETE_BOOKMARK = 275;

    public static final int RESULT_BOOKMARK_MOVE = RESLUT_CONFIGURATION_CHANGED - 1;
    public static final int RESULT_MARKER_MOVE = RESLUT_CONFIGURATION_CHANGED + 1;
    public static final int RESULT_BACK_FROM_MARKER = RESLUT_CONFIGURATION_CHANGED + 2;
    public static final int RESULT_BACKBUTTON_CANCEL = RESLUT_CONFIGURATION_CHANGED + 20;
    public static final int RESULT_BOOKMARK_NOT_MOVE = RESLUT_CONFIGURATION_CHANGED + 4;

    // 同期後のマーカーへ移動(sync + move)
    public static final int RESULT_MAKERMEMO_MOVE_BOOKMARKSYNC = RESLUT_CONFIGURATION_CHANGED + 21;

    /**
     * Second int argument passed to ActivityManager.moveTaskToFront through reflection in
     * finish().
     */
    private static final int MOVE_TASK_NO_USER_ACTION = 2;

    /**
     * Delay in milliseconds before openOptionsMenuDelayed opens the menu after the first
     * announcement.
     */
    private static final int DELAY_OPENMENU_WITH_ANNOUNCE = 800;
    private final int TARGET_MARSHMALLOW = 23;
    /**
     * Captured once when the class is initialised, before any onCreate installs an activity as the
     * default handler. uncaughtException always forwards to it, and onDestroy puts it back.
     */
    private static final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    /** ビューア制御 */
    public ViewerBaseControl mController = null;
    /** 目次ダイアログ */
    public IndexDialogFactory mIndexDialog = null;
    /**
     * Plays the bookmark animations. It is created and started in onCreate, so the display and
     * cancel methods below need onCreate to have reached that point.
     */
    protected BookmarkAnimationTask mAsyncTask = null;
    /** 同期処理クラス. */
    public ViewerManager mSyncControl = ViewerManager.getInstance();
    /** 同期確認表示用ダイアログ. */
    private ReaderMarkerDialogs mSyncBookmarkDialog = null;
    /** ダイアログ表示スキップ状態. */
    public boolean[] skippedUserDialog = { false, false };
    /** 音量キーの連続操作を無視する時間(ms) */
    public static int VOLUME_IGNORE_TIME = 800;
    /**
     * Static fields, so values set through setAccessResult and setAccessErrContent are shared by
     * every instance of the viewer. They go out in the end broadcast and are reset to 0 in
     * onDestroy.
     */
    private static int mResultAccess = 0;
    private static int mAccessErr = 0;
    /**
     * Placement chosen by the last showViewerReadModeView call. It stays null until the hint has
     * been prepared once.
     */
    private ReadModePosition mReadModeViewPosition;
    /**
     * True while the sync toast counts as visible. visibleSyncToast sets it, and hideSyncToast and
     * onPause clear it.
     */
    private boolean isVisibleTost = false;
    /**
     * Guards checkDisplaySyncDialog so its body runs once. It runs again only after
     * visibleSyncToast, or a rejected auto-bookmark dialog in mSyncHandler, clears the flag.
     */
    private boolean isdrawDialog = false;
    /**
     * True once the first sync of this viewer session has started. It is saved across recreation.
     * The auto-bookmark sync methods clear it, so the next onResume takes the first-start path
     * again.
     */
    private boolean isStarted = false;
    /**
     * Set when the viewer is leaving: back, store, eject, or the end and reopen broadcasts.
     * onPause, onDestroy, onPrepareOptionsMenu and isViewerFinishing branch on it.
     */
    private boolean isViewerEnd = false;
    /** 画面回転による構成変更. */
    private boolean isConfiguration = false;
    /** ストアへ遷移したか */
    private boolean mToStore = false;
    /** しおり・マーカー情報を参照しないフラグ. */
    private boolean mIsReferenced = false;
    /** Drm初期化.成功or失敗. */
    private boolean mDrmInitializeResult = true;
    /** ブロードキャストレシーバ. */
    private BroadcastReceiver mReceiver = null;

    /** 自動しおり同期を実施済みかどうかのフラグ. */
    private boolean mAutoBookmarkFlag = false;

    private long mPrevPageEndOffset = 0;

    /** ジャンプ先のしおり情報. */
    protected SyncRecord mJumpInfo = null;

    /** invalidateOptionsMenuを一度だけ呼ぶためのフラグ. */
    private boolean mOneTimeForSDK3xMore = true;

    /**
     * Created in onCreate. The lifecycle methods and the receiver read and write its
     * sync-requested, finish and after-reading flags.
     */
    protected AfterReadingGuidanceManager mAfterReadGuideManager = null;

    /**
     * When true, the sync requests built on resume, stop and screen-off also include
     * SYNC_AUTO_BOOKMARK, together with the stored reading position.
     */
    protected boolean mStartAutoBookMarkSync = false;

    /**
     * Set by onNewIntent when the new intent carries FLAG_ACTIVITY_REORDER_TO_FRONT. finish() then
     * moves the task to the front.
     */
    private boolean mIsRestoredToTop = false;

    /**
     * Starts true and becomes false only after the start-up end dialog or the direct read-mode
     * path. Both auto-bookmark dialog branches of mSyncHandler require it to be false.
     */
    private boolean isShowingDialogRevised = true;

    /** 書籍のしおり同期Dialogが表示されているかのフラグ */
    private boolean mIsShowNoticeDialogBookmark = true;
    /** 書籍のしおり同期確認ダイアログ */
    private InformationDialog mDialogNoticeBookmark = null;

    /**
     * Routes download callbacks by contents id. mDownloads holds the ShelfItems whose handlers
     * receive those callbacks, and DownloadListener locks on mDownloads while searching it.
     */
    protected DownloadInstance mDownloadInstance = new DownloadInstance();
    protected ArrayList<ShelfItem> mDownloads = new ArrayList<ShelfItem>();

    /**
     * Shelf category taken from the last shelf broadcast and passed on to DownloadCallback
     * methods. It is null until the first ActionShelfToViewerShelf broadcast arrives.
     */
    DownloadManager.ShelfCategory mDownloadStartPlaceType = null;

    /**
     * Created with the activity, so it posts to the main looper. postRefreshViewerShelf uses it,
     * and onDestroy sets it to null after removing the pending refresh.
     */
    private Handler mUiHandler = new Handler();
    private Runnable mPostRefreshViewerShelfRunnable = null;
    // エラーダイアログ
    protected ErrorDialog mErrorDialog = null;

    /**
     * Statistics record of the reading session in progress, or null when no record is open.
     */
    private SyncEntry mReadingStatistics = null;
    /**
     * Record closed by endReadingStatistics. The next startReadingStatistics carries its last and
     * max page over once, then drops it.
     */
    private SyncEntry mReadingStatisticsBkup = null;
    /**
     * Set while the help page is open so that onUserLeaveHint keeps the statistics record running.
     * onResume clears it.
     */
    private boolean mIsShowHelp = false;

    /**
     * True when the intent's contents hold a starting bookmark or marker. startSyncDialogThread
     * then drops one auto-bookmark result, and onStop clears it when the app goes to the
     * background.
     */
    private boolean mIsStartFromBookmarkShelf = false;

    private boolean mIsViewerProcessKill = false;

    private InformationDialog mInfoDialog = null;
    // 画面構成を変更中かどうかのフラグ
    private boolean mIsChangingConfig = false;

    /**
     * Read-mode hint currently added to the controller's menu views. Each showViewerReadModeView
     * call replaces it.
     */
    private ReadModeHintPopup mViewerReadModeView = null;
    /**
     * Set the first time startReadModeCheck shows the hint, so the next pass continues to the
     * bookmark notice check.
     */
    protected boolean isShowReadMode = false;

    /**
     * Set by refreshWhenChangingConfig before the viewer is reopened, and read back through
     * isFullScreenStart.
     */
    private boolean mIsFullScreenStart = false;

    //ダウンロード中のセット
    private ArrayList<String> mWaitDownload = new ArrayList<String>();

    /**
     * Handler given to the controller by attachControllerHandler. Any message opens the detail
     * settings screen, and the message content is not read.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            showDetailConfigActivity();
        }
    };

    /**
     * Receives the results that ReaderMarkerDialogs posts (it becomes the dialogs' handler in
     * startSyncDialogThread) and dispatches on the int "ret" in the message data.
     */
    final Handler mSyncHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){

            // Messages that arrive before any dialog object exists, or after onDestroy has nulled
            // the dialogs or the sync control, are dropped.
            if (null == mSyncBookmarkDialog)
                return;

            if(mSyncControl == null) {
                return;
            }

            int ret = msg.getData().getInt("ret");

            // 自動しおり同期 成功
            if (ret == 2) {
                boolean sell = ViewerPreference.getInstance().isSyncDialogEnabled(getApplicationContext());
                // The dialog waits until the start-up dialog is done (isShowingDialogRevised
                // false) and checkShowNoticeBookmark has cleared the notice flag. isDisplayDialog
                // returns false in this class, so unless a subclass overrides it, the else branch
                // runs: the sync is marked audible and isdrawDialog is cleared.
                if (isDisplayDialog() && sell && !isShowingDialogRevised && !mIsShowNoticeDialogBookmark) {
                    String data = msg.getData().getString("data");
                    DownloadRecord page = (DownloadRecord) msg.getData().getParcelable("page");
                    // Dialog kind 2 is shown, and the sync is marked not audible while it is up.
                    // The ret 3 branch below does the same with kind 3.
                    mSyncBookmarkDialog.showDialog(2, ViewerBaseActivity.this, page, data);
                    mSyncControl.setAudible(false);
                } else {
                    mSyncControl.setAudible(true);
                    isdrawDialog = false;
                    LogUtil2.error("AUTO_BOOKMARK_SUCCESS_DIALOG_NG");
                }

                // 自動しおり同期 失敗
            } else if (ret == 3) {
                boolean sell = ViewerPreference.getInstance().isSyncDialogEnabled(getApplicationContext());
                if (isDisplayDialog() && sell && !isShowingDialogRevised && !mIsShowNoticeDialogBookmark) {
                    String data = msg.getData().getString("data");
                    DownloadRecord page = (DownloadRecord) msg.getData().getParcelable("page");
                    mSyncBookmarkDialog.showDialog(3, ViewerBaseActivity.this, page, data);
                    mSyncControl.setAudible(false);
                } else {
                    mSyncControl.setAudible(true);
                    isdrawDialog = false;
                    LogUtil2.error("AUTO_BOOKMARK_FAIL_DIALOG_NG");
                }
            }
            // ページ移動
            else if (ret == 13) {
                // The page arrives under the "message" key, not "page". moveToPage only logs it
                // before the page bar is refreshed.
                DownloadRecord page = (DownloadRecord) msg.getData().getParcelable("message");
                moveToPage(page);
                mController.refreshPageBar();
            }
            else if (ret != 11 && ret != 21) {
                if (ret == 6) {
                    mSyncControl.handleStatus(ret);
                } else if (ret == 7) {
                    mSyncControl.handleStatus(ret);
                } else if (ret == 8) {
                    mSyncControl.handleStatus(ret);
                    if(isVisibleTost) hideSyncToast();
                } else if (ret == 17) {
                    mSyncControl.handleStatus(ret);
                } else if (ret == 18) {
                    mSyncControl.handleStatus(ret);
                } else if (ret == 19) {
                    mSyncControl.handleStatus(ret);
                    if(isVisibleTost) hideSyncToast();
                } else if (ret == 23) {
                    mSyncControl.handleStatus(ret);
                } else if (ret == 24) {
                    mSyncControl.handleStatus(ret);
                } else if (ret == 25) {
                    mSyncControl.handleStatus(ret);
                    if(isVisibleTost) hideSyncToast();
                } else if (ret == 16) {
                    // ret 16 asks the controller for a size recalculation with false, where
                    // onConfigurationChanged passes true.
                    mController.onScreenSizeChanged(false);
                } else if (ret == 20) {
                    mController.completeSyncMarker();
                }
            } else {
                // しおり(11)・マーカー(21)の同期要求結果
                switch (mSyncControl.getStateCode()){

                    // State 3 hands the data to the dialog's inquiry and returns at once, without
                    // changing the looping flag.
                    case 3: {
                        String data = msg.getData().getString("data");
                        DownloadRecord page = (DownloadRecord) msg.getData().getParcelable("page");
                        mSyncBookmarkDialog.startInquiry(mSyncControl, data, page, ret);
                        return;
                    }

                    case 1: {
                        String data = msg.getData().getString("data");
                        DownloadRecord page = (DownloadRecord) msg.getData().getParcelable("page");
                        if(isDisplayDialog()) {
                            // Shown with ret itself, so a marker result and a bookmark result get
                            // different dialog kinds. Looping stops while the dialog is up and
                            // stays on when no dialog can be shown.
                            mSyncBookmarkDialog.showDialog(ret, ViewerBaseActivity.this, page, data);
                            mSyncControl.setLooping(false);

                        }else{
                            mSyncControl.setLooping(true);
                            LogUtil2.error("EVENT_REQUEST_RESULT_USERSELECT_NG");
                        }
                        break;
                    }

                    case 2: {
                        String data = msg.getData().getString("data");
                        DownloadRecord page = (DownloadRecord) msg.getData().getParcelable("page");
                        if(isDisplayDialog()) {
                            // State 2 always shows dialog kind 11, even when ret was 21.
                            mSyncBookmarkDialog.showDialog(11, ViewerBaseActivity.this, page, data);
                            mSyncControl.setLooping(false);
                        }else{
                            mSyncControl.setLooping(true);
                            LogUtil2.error("EVENT_REQUEST_RESULT_USERSELECT_NG");
                        }
                        break;
                    }

                    case 0: {
                        // State 0 reads the larger version string before resuming the controllers,
                        // and shows dialog kind 22 with that string in place of the message data.
                        String syncString = mSyncControl.getLargerVersion();
                        mSyncControl.resumeControllers();

                        DownloadRecord page = (DownloadRecord) msg.getData().getParcelable("page");
                        mSyncBookmarkDialog.showDialog(22, ViewerBaseActivity.this, page, syncString);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };
    /**
     * コンテンツの横幅を出力します。
     * @return 横幅
     */
    public int width() {
        return 0;
    }

    /**
     * Fixed defaults: direction() returns true, isCover() and isContentsZooming() return false,
     * and width() returns 0. The animation calls, the volume-key path and the read-mode hint all
     * use whatever the running class returns.
     */
    public boolean direction() {
        return true;
    }

    public boolean isCover() {
        return false;
    }

    public boolean isContentsZooming() {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys turn pages only while the viewer menu is hidden and the page-number
        // preference is non-zero. A value of 1 maps volume up to the next page, and any other
        // non-zero value reverses the mapping.
        try {
            // 音量キーによるページめくり
            if (!mController.isVisibleViewerMenu() && ViewerPreference.getInstance().getPageNumber() != 0) {
                int keyCode = event.getKeyCode();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
                        // Repeats within VOLUME_IGNORE_TIME of the last accepted press are
                        // swallowed. With mEventStartTime 0, a press at event time 5000 turns the
                        // page (5000 > 800) and a repeat at 5300 is ignored (300 ≤ 800). Releasing
                        // the key resets the start to 0, so the next press is accepted at once.
                        // While zooming, the key is consumed without a turn.
                        if (!isContentsZooming() && event.getEventTime() - mEventStartTime > VOLUME_IGNORE_TIME) {
                            if (ViewerPreference.getInstance().getPageNumber() == 1) {
                                execTurnPage(PageTurnKey.GO_NEXT_PAGE);
                            } else {
                                execTurnPage(PageTurnKey.GO_PREV_PAGE);
                            }
                            mEventStartTime = event.getEventTime();
                        }
                        return true;
                    }
                    if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
                        if (!isContentsZooming() && event.getEventTime() - mEventStartTime > VOLUME_IGNORE_TIME) {
                            if (ViewerPreference.getInstance().getPageNumber() == 1) {
                                execTurnPage(PageTurnKey.GO_PREV_PAGE);
                            } else {
                                execTurnPage(PageTurnKey.GO_NEXT_PAGE);
                            }
                            mEventStartTime = event.getEventTime();
                        }
                        return true;
                    }
                } else if (KeyEvent.ACTION_UP == event.getAction()
                        && (KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode)) {
                    mEventStartTime = 0;
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception from the controller or the preferences is logged, and the event then
            // goes through normal dispatch.
            LogUtil2.printStackTrace(e);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 擬似的なスワイプのタッチイベントを送ってページをめくる.
     */
    protected void execTurnPage(PageTurnKey aKey) {
        LogUtil2.debug(TAG, "execTurnPage aKey = " + aKey);
        // A synthetic swipe counts as in flight until its ACTION_UP has been dispatched. A second
        // request in that window is dropped, so two gestures never interleave.
        if (mFakeTouchState) {
            LogUtil2.debug(TAG, "execTurnPage touch event cannot execute.");
            return;
        }
        ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra("viewerContents");
        // The settings come from getShowDetailConfigData, which returns null in this class, so
        // this path needs a running class that returns settings. The contents extra must be
        // present as well.
        ViewerSettings settings = getShowDetailConfigData();
        Direction direction;
        // XMDF text that is not an AEF EPUB takes its direction from the viewer settings. Every
        // other case asks the controller's page access.
        if (ViewerSettings.ContentFormat.XMDF_TEXT == settings.getContentFormat()
                && contents.getContentType() != ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF
                && contents.getContentType() != ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW) {
            direction = settings.getDirection();
        } else {
            direction = mController.getPageAccess().getDirection();
        }
        SwipeDirection swipe;
        // With VERTICAL direction, the previous page is a right-to-left swipe and the next page a
        // left-to-right one. Any other direction swaps the two.
        if (direction == Direction.VERTICAL) {
            swipe = aKey == PageTurnKey.GO_PREV_PAGE ? SwipeDirection.RIGHT_TO_LEFT : SwipeDirection.LEFT_TO_RIGHT;
        } else {
            swipe = aKey == PageTurnKey.GO_PREV_PAGE ? SwipeDirection.LEFT_TO_RIGHT : SwipeDirection.RIGHT_TO_LEFT;
        }
        // All events share downTime so they form one gesture. The DOWN is dispatched now, and the
        // two MOVEs and the UP follow on new main-thread handlers after 80, 90 and 100 ms.
        final long downTime = SystemClock.uptimeMillis();
        mFakeTouchState = true;
        MotionEvent event;
        // The right-to-left path sends x values 0 → -10 → 20 → 10 at y 100. The other path sends
        // the same values in reverse order, 10 → 20 → -10 → 0.
        if (swipe == SwipeDirection.RIGHT_TO_LEFT) {
            event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 100.0f, 0);
            dispatchTouchEvent(event);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    MotionEvent moveEvent = MotionEvent.obtain(downTime, uptimeMillis, MotionEvent.ACTION_MOVE, -10.0f, 100.0f, 0);
                    dispatchTouchEvent(moveEvent);
                    moveEvent.recycle();
                }
            }, 80);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    MotionEvent moveEvent = MotionEvent.obtain(downTime, uptimeMillis, MotionEvent.ACTION_MOVE, 20.0f, 100.0f, 0);
                    dispatchTouchEvent(moveEvent);
                    moveEvent.recycle();
                }
            }, 90);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    MotionEvent upEvent = MotionEvent.obtain(downTime, uptimeMillis, MotionEvent.ACTION_UP, 10.0f, 100.0f, 0);
                    dispatchTouchEvent(upEvent);
                    // Cleared only once the UP has been dispatched, which lets execTurnPage run
                    // again.
                    mFakeTouchState = false;
                    upEvent.recycle();
                }
            }, 100);
        } else {
            event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10.0f, 100.0f, 0);
            dispatchTouchEvent(event);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    MotionEvent moveEvent = MotionEvent.obtain(downTime, uptimeMillis, MotionEvent.ACTION_MOVE, 20.0f, 100.0f, 0);
                    dispatchTouchEvent(moveEvent);
                    moveEvent.recycle();
                }
            }, 80);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    MotionEvent moveEvent = MotionEvent.obtain(downTime, uptimeMillis, MotionEvent.ACTION_MOVE, -10.0f, 100.0f, 0);
                    dispatchTouchEvent(moveEvent);
                    moveEvent.recycle();
                }
            }, 90);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    MotionEvent upEvent = MotionEvent.obtain(downTime, uptimeMillis, MotionEvent.ACTION_UP, 0.0f, 100.0f, 0);
                    dispatchTouchEvent(upEvent);
                    mFakeTouchState = false;
                    upEvent.recycle();
                }
            }, 100);
        }
        // The DOWN event is recycled after its synchronous dispatch. Each delayed event recycles
        // its own.
        event.recycle();
    }

    /**
     * Blocks overlapping synthetic gestures in execTurnPage.
     */
    protected boolean mFakeTouchState = false;

    public void displayAutoBookmarkAnimation() {
        // Single-page mode is the negation of isDoublePage(). The direction, width and cover flag
        // go to the animation task unchanged.
        this.mAsyncTask.startBookmarkAnimation(!isDoublePage(), direction(), width(), isCover());
    }

    public void displayManualBookmarkAnimation(int[] aPosition, boolean aIsShow, boolean aIsColor, int aBgColor) {
        this.mAsyncTask.startPatternAnimation(aPosition, aIsShow, aIsColor, aBgColor, isCover());
    }

    public void displayViewerStartBookmarkAnimation(int[] aPosition, boolean aIsShow, boolean aIsColor, int aBgColor) {
        this.mAsyncTask.startPatternAnimation(aPosition, aIsShow, aIsColor, aBgColor, isCover());
    }

    /**
     * Called when the auto-bookmark animation ends, handing over to the controller's viewer-finish
     * step.
     */
    @Override
    public void notifyAutoBookmarkAnimationFinish() {
        this.mController.onViewerFinish();
    }

    public void cancelBookmarkAnimation() {
        this.mAsyncTask.stopAnimation();
    }
    protected void notifyChangeStatus() {
        mController.onStatusChanged();
    }
    public boolean isDoublePage() {
        return false;
    }

    public void indexDialogCancel() {
    }

    public void notifyStartActivity() {
    }

    /**
     * Registers the running class's ViewerAccess with the controller. mController must already
     * exist.
     */
    protected void deploy(ViewerAccess aData) {
        mController.registerAccess(aData);
    }

    public ViewerBaseControl getBaseController() {
        return mController;
    }

    /**
     * Reads the current intent each time. onNewIntent replaces the intent, so the result can
     * change during the activity's life.
     */
    public ViewerContents getViewerContents() {
        return (ViewerContents) getIntent().getSerializableExtra("viewerContents");
    }

    /**
     * レイアウト変更時に全画面化と再描画を行う.
     */
    private void setupLayoutListener() {
        // The listener stays on the decor view for the activity's lifetime and runs on every
        // global layout pass.
        final View activityRootView = getWindow().getDecorView();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        try {
                            if (ViewerBaseActivity.this.isFinishing()) {
                                return;
                            }
                            // Full screen is forced back when the space below the visible frame's
                            // bottom is at most 15% of the root height. With height 2000, a bottom
                            // of 1800 leaves 200 ≤ 300, so setFullScreen(true) runs. A bottom of
                            // 1500 leaves 500 and nothing happens.
                            if (ScreenSizeUtil.isNavigationBarShown(ViewerBaseActivity.this)) {
                                Rect r = new Rect();
                                activityRootView.getWindowVisibleDisplayFrame(r);
                                int height = activityRootView.getRootView().getHeight();
                                if (height - r.bottom <= height * 0.15) {
                                    setFullScreen(true);
                                }
                            }

                            // レイアウト変更後に再描画を要求する
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Posted rather than run inline, so the redraw and width
                                        // check happen after this layout pass. Exceptions in
                                        // either are swallowed.
                                        ViewerBaseActivity.this.redrawBook();
                                        ViewerBaseControl the_common = mController;
                                        if (the_common != null)
                                            the_common.checkViewWidth();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Empty in this class. The layout listener calls it after every layout change.
     */
    public void redrawBook() {
    }

    /**
     * 書籍のしおり同期確認を済みにして同期ダイアログの表示を確認する.
     */
    private void checkShowNoticeBookmark() {
        // Clearing this flag is one of the conditions mSyncHandler checks before showing the
        // auto-bookmark dialogs.
        mIsShowNoticeDialogBookmark = false;
        checkDisplaySyncDialog();
    }

    public void checkDisplaySyncDialog() {
        // Runs once until isdrawDialog is cleared again. It first replays a pending auto-bookmark
        // result through startSyncDialogThread. Then, for content that is not a sample or
        // recommendation, it marks each enabled kind whose availability slot is false and stops
        // the sync control for mSyncRequest. Slots already set stay set, because nothing here
        // clears them.
        if (!isdrawDialog && mSyncControl != null) {
            isdrawDialog = true;
            ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra("viewerContents");
            // A pending auto result is replayed as dialog kind 2, which startSyncDialogThread may
            // turn into kind 3.
            if (mSyncControl.hasPendingAutoResult() && !mController.isSampleOrRecommend()) {
                startSyncDialogThread(2, mSyncControl.getPendingBookmark(), mSyncControl.getPendingMessage());
            }
            boolean[] availability = mSyncControl.getAvailability();
            if (!mController.isSampleOrRecommend()) {
                boolean requested = false;
                if (mController.isIndexEnabled() && !availability[0]) {
                    setSyncRequest(SYNC_MANUAL_BOOKMARK, false);
                    requested = true;
                }
                if (mController.isMarkerEnabled() && !availability[1]) {
                    setSyncRequest(SYNC_MARKER, false);
                    requested = true;
                }
                if (requested) {
                    mSyncControl.applyListenerObject(this, mSyncRequest);
                }
                mSyncControl.stopByFlags(mSyncRequest);
            }
        }
    }

    /**
     * @return true : いずれかのダイアログ表示がスキップされている
     */
    private boolean hasSkippedUserDialog() {
        // Slot 0 is bookmarks and slot 1 markers. When either is set, onResume takes the path that
        // replays held results instead of starting a new sync.
        return (skippedUserDialog[0] || skippedUserDialog[1]);
    }

    private void setSyncRequest(int aType, boolean aFlag) {
        // Marks the slot at index aType of mSyncRequest as requested. aType must be 0, 1 or 2
        // because the array has three slots.
        mSyncRequest[aType] = true;
    }

    /**
     * オプションメニューを閉じ、初回のみ invalidateOptionsMenu を呼ぶ.
     */
    private void invalidateMenuCompat() {
        // The menu is closed on every call. The invalidate goes through reflection only until it
        // first succeeds, after which mOneTimeForSDK3xMore stays false. A failed call is logged
        // and tried again on the next menu key.
        closeOptionsMenu();
        if (mOneTimeForSDK3xMore) {
            try {
                Method method = Activity.class.getDeclaredMethod("invalidateOptionsMenu");
                method.invoke(this);
                mOneTimeForSDK3xMore = false;
            } catch (Exception e) {
                LogUtil2.printStackTrace(e);
            }
        }
    }

    private void attachControllerHandler() {
        // Connects mHandler, so that messages from the controller open the detail settings screen.
        mController.setHandler(mHandler);
    }

    private void sendEndViewerBroadcast(ViewerContents aViewerContents) {
        // The action is the package name plus a fixed suffix, and receivers must build the same
        // string. The extras carry the store flag, the static access result and error, the DRM
        // result, the after-reading flag when the manager exists, the shelf keys, and whether this
        // end is a configuration reopen.
        Intent intent = new Intent(getPackageName() + "EndVierwew");
        intent.putExtra("ToStore", mToStore);
        intent.putExtra(AccessControlManager.accessResultKey, mResultAccess);
        intent.putExtra(AccessControlManager.accessErrDialogKey, mAccessErr);
        intent.putExtra("DrmInitialaizeResult", mDrmInitializeResult);
        if (null != mAfterReadGuideManager) {
            intent.putExtra("StartActivityNextBookStartUp", mAfterReadGuideManager.isFinishFlagSet());
        }
        intent.putExtra("SHELF_UNIQUE_KEY", aViewerContents.getShelfUniqueKey());
        intent.putExtra("OPEN_SHELF_ID", aViewerContents.getShelfId());
        intent.putExtra("viewer_changing_config", isChangingConfig());
        sendBroadcast(intent);
    }

    /**
     * 開始時のマーカー情報を返します
     *
     * @return マーカー情報
     */
    protected PurchaseItem getStartMarkerInfo() {
        PurchaseItem result = null;
        // Returns the marker built from the intent's contents until invalidBookmarkMarkerInfo is
        // called, and null afterwards. The contents extra must be present.
        if (!mIsReferenced) {
            ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                    "viewerContents");
            result = contents.buildBookInfo();
        }
        return result;
    }

    /**
     * しおり・マーカー情報を参照しないようにします.
     */
    protected void invalidBookmarkMarkerInfo() {
        mIsReferenced = true;
    }

    /**
     * 開始時のしおり情報を返します
     *
     * @return しおり情報
     */
    protected SyncRecord getStartBookmarkInfo() {
        SyncRecord result = null;

        // Same rule as getStartMarkerInfo, using the bookmark built from the contents.
        if (!mIsReferenced) {
            ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                    "viewerContents");
            result = contents.buildContentInfo();
        }

        return result;
    }

    /**
     * 指定のしおりへジャンプする
     * @param aBookmark しおり
     */
    protected void makeJumpInfo(SyncRecord aBookmark){
        // For XMDF and AEF EPUB: if the current bookmark differs from the saved bookmark in offset or
        // flow id, jump to the current one. Otherwise a pending jump is applied only when jump
        // mode is non-zero.
        if (mController.getContents().getContentType() == ContentType.CONTENTS_TYPE_ANDROID_XMDF
                || mController.getContents().getContentType() ==
                ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF
                || mController.getContents().getContentType() ==
                ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW) {
            if (mController.getBookmarkAccess() != null) {
                if ((mController.savedBookmark.getOffset() !=
                        mController.getBookmarkAccess().getCurrentBookmark().getOffset())
                        || (mController.savedBookmark.getFlowID() !=
                        mController.getBookmarkAccess().getCurrentBookmark().getFlowID())) {
                    mController.jumpToBookmarkState(
                            mController.getBookmarkAccess().getCurrentBookmark());
                } else {
                    if (mController.getJumpMode() != 0) {
                        mController.applyJump();
                    }
                }
            } else {
                // Without bookmark access, the jump applies only when all three positions match.
                // The SyncRecord's duration, size and timestamp are compared with jumpBookmark's
                // flow id, flow index and offset, so those fields carry that position in this
                // record.
                if (aBookmark.getDuration() == mController.jumpBookmark.getFlowID()
                        && aBookmark.getSize() == mController.jumpBookmark.getFlowIndex()
                        && aBookmark.getTimestamp() == mController.jumpBookmark.getOffset()) {
                    mController.applyJump();
                }
            }
        } else if (mController.getContents().getContentType() == ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL
                || mController.getContents().getContentType() == ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE) {
            // For FXL and page EPUBs, a current position of the same kind lets a pending jump
            // (jump mode non-zero) apply, and a different kind moves the bookmark position to
            // aBookmark instead. All other content types follow the same rule in the last branch.
            if (mController.currentPos.getKind() == aBookmark.getKind()) {
                if (mController.getJumpMode() != 0) {
                    mController.applyJump();
                }
            } else {
                mController.setBookmarkPosition(aBookmark);
            }
        } else if (mController.currentPos.getKind() == aBookmark.getKind()) {
            if (mController.getJumpMode() != 0) {
                mController.applyJump();
            }
        } else {
            mController.setBookmarkPosition(aBookmark);
        }
    }
    /**
     * ジャンプ情報を破棄します
     */
    public void clearJumpInfo(){
        mJumpInfo = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-null result whose marker-edit extra is true makes the controller reload its
        // markers, whatever the request code. The branches below read data's extras without a null
        // check, so those results are expected to carry an intent.
        if (data != null) {
            if (mController != null && mController.isMarkerAccessEnabled()
                    && data.getExtras().getBoolean(EXTRA_CONFIG_MARKER_EDIT)) {
                mController.renewMarker();
            }
        }
        // Returning from the bookmark screen sets both skip slots, so the next onResume replays
        // held results instead of starting a new sync.
        if (REQ_CODE_CONFIG_BOOKMARK == requestCode) {
            skippedUserDialog[0] = true;
            skippedUserDialog[1] = true;
        }
        // For a synced result, a marker move jumps to the marker and then resyncs the bookmark
        // position according to the content type. The other sync results jump to the returned
        // bookmark, or apply the pending jump when no bookmark came back.
        if (REQ_CODE_CONFIG_BOOKMARK == requestCode && (RESULT_SYNC == resultCode
                || RESULT_SYNC_DELETE_BOOKMARK == resultCode || resultCode == RESULT_MAKERMEMO_MOVE_BOOKMARKSYNC)) {
            LogUtil2.debug(TAG, "RESULT_SYNC");
            Bundle extras = data.getExtras();
            if (resultCode == RESULT_MAKERMEMO_MOVE_BOOKMARKSYNC) {
                PurchaseItem marker = (PurchaseItem) extras.getParcelable(EXTRA_CONFIG_MARKER);
                if (marker != null) {
                    mController.jumpToMarker(marker);
                    // Content that is not XMDF or AEF takes its current position from bookmark
                    // access. XMDF and AEF jump to the current bookmark state instead.
                    if (mController.getContents().getContentType() != ContentType.CONTENTS_TYPE_ANDROID_XMDF
                            && mController.getContents().getContentType() != ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF
                            && mController.getContents().getContentType() != ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW) {
                        if (mController.getBookmarkAccess() != null) {
                            mController.setBookmarkPosition(mController.getBookmarkAccess().getCurrentPos());
                        }
                    } else if (mController.getBookmarkAccess() != null) {
                        mController.jumpToBookmarkState(mController.getBookmarkAccess().getCurrentBookmark());
                    }
                }
            } else {
                SyncRecord bookmark = (SyncRecord) extras.getParcelable(EXTRA_CONFIG_BOOKMARK);
                if (bookmark != null) {
                    mController.jumpToPosition(bookmark);
                    makeJumpInfo(bookmark);
                } else {
                    mController.applyJump();
                }
            }
        } else if (REQ_CODE_CONFIG_BOOKMARK == requestCode && RESULT_BACKBUTTON_CANCEL == resultCode) {
            mController.applyJump();
        } else if (REQ_CODE_CONFIG_BOOKMARK == requestCode && RESULT_MARKER_MOVE == resultCode) {
            // The marker's duration, size and timestamp are copied into a SyncRecord so
            // makeJumpInfo can compare them. A second copy is kept in mJumpInfo without a kind. A
            // null marker only applies the pending jump.
            PurchaseItem marker = (PurchaseItem) data.getExtras().getParcelable(EXTRA_CONFIG_MARKER);
            if (marker != null) {
                mController.jumpToMarker(marker);
                SyncRecord bookmark = new SyncRecord();
                bookmark.setDuration(marker.getDuration());
                bookmark.setSize(marker.getSize());
                bookmark.setTimestamp(marker.getTimestamp());
                makeJumpInfo(bookmark);
                mJumpInfo = new SyncRecord();
                mJumpInfo.setDuration(bookmark.getDuration());
                mJumpInfo.setSize(bookmark.getSize());
                mJumpInfo.setTimestamp(bookmark.getTimestamp());
            } else {
                mController.applyJump();
            }
        } else if (REQ_CODE_CONFIG_BOOKMARK == requestCode && RESULT_BOOKMARK_NOT_MOVE == resultCode) {
            mController.applyJump();
        } else if (REQ_CODE_CONFIG_BOOKMARK == requestCode && RESULT_BOOKMARK_MOVE == resultCode) {
            LogUtil2.debug(TAG, "onActivityResult() bookmark jump");
            // Same as the marker move, except that mJumpInfo also keeps the bookmark's kind. A
            // null bookmark does nothing here.
            SyncRecord bookmark = (SyncRecord) data.getExtras().getParcelable(EXTRA_CONFIG_BOOKMARK);
            if (bookmark != null) {
                mController.jumpToPosition(bookmark);
                makeJumpInfo(bookmark);
                mJumpInfo = new SyncRecord();
                mJumpInfo.setDuration(bookmark.getDuration());
                mJumpInfo.setSize(bookmark.getSize());
                mJumpInfo.setTimestamp(bookmark.getTimestamp());
                mJumpInfo.setKind(bookmark.getKind());
            }
        } else if (REQ_CODE_CONFIG == requestCode && (1 == resultCode || 10 == resultCode)) {
            // Detail settings (request 1) returning 1 or 10 hand the new settings to the
            // controller. If those settings need a reload, the viewer reopens through
            // refreshWhenChangingConfig.
            ViewerSettings settings = (ViewerSettings) data.getExtras().getSerializable(EXTRA_CONFIG);
            mController.onCommonMenuClosed(settings);
            if (settings.isReloadRequired()) {
                refreshWhenChangingConfig();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed first, so crashes during start-up also reach uncaughtException. The default
        // captured at class load is kept in mUncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The theme is set before super.onCreate so that it applies to the window being created.
        setTheme(new ThemeHelper().getThemeResId());
        super.onCreate(savedInstanceState);
        // Restored state is only inspected for logging here. When the save was not an orientation
        // change, the orientation saved in onSaveInstanceState is compared with the current one.
        if (savedInstanceState != null) {
            boolean conf = savedInstanceState.getBoolean("Configurations", false);
            if (!conf) {
                int defOrient = savedInstanceState.getInt("configOrientation");
                if (getResources().getConfiguration().orientation != defOrient) {
                    LogUtil2.debug(TAG, "ViewerBaseActivity regenerate.");
                } else {
                    LogUtil2.debug(TAG, "ViewerBaseActivity finish.");
                }
            }
        }

        // Rotation status starts at STATUS_INIT. openAfterReadingPage later sets STATUS_ROTATION
        // for content that stays open.
        ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_INIT);
        // If any permission from PermissionHelper is missing, the viewer is marked ended and
        // finishes before anything else is created. onDestroy then skips the auto-bookmark sync
        // because the same check fails there.
        if (PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissionState(this,
                PermissionHelper.getAllPermissions())) {
            this.setViewerEnd(true);
            finish();
            return;
        }

        // Account and shelf preferences are loaded before the user id is handed to Crashlytics and
        // analytics.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        AccountManager accountManager = AccountManager.getInstance();
        accountManager.load();
        ShelfDetailPreference.getInstance().load(this);
        FirebaseCrashlytics.getInstance().setUserId(accountManager.getUserId());
        AnalyticsTracker.getInstance().setUserId(accountManager.getUserId());
        DeviceUtil.resetCache();
        CommonEnvironmentViewer.initialize(getApplicationContext());
        ServerConfig.getInstance().init(this);

        ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                "viewerContents");

        // A missing contents extra ends the viewer at once, because everything after this point
        // reads it.
        if(contents == null){
            this.setViewerEnd(true);
            finish();
            return ;
        }
        FirebaseCrashlytics.getInstance().setCustomKey("title_id", contents.getTitleId());
        FirebaseCrashlytics.getInstance().setCustomKey("vol_no", contents.getVolumeNo());

        // Computed from the intent before DRM starts. startSyncDialogThread uses it to drop one
        // auto-bookmark result.
        mIsStartFromBookmarkShelf = isStartFromBookmarkShelf();

        // Drm初期化.
        boolean isError = false;

        // DCF content whose license state needs a reset is reset first. If initialize still fails
        // afterwards, the error path below ends the viewer without trying the recovery steps.
        if (FormatType.DCF.equals(contents.getFormatType()) && DrmLicenseManager.getInstance().isResetRequired()) {
            DrmLicenseManager.getInstance().reset();
            isError = true;
        }
        mDrmInitializeResult =
                DrmLicenseManager.getInstance().initialize(contents.getFormatType());

        // After a failed initialize, DCF content gets one recovery attempt. It runs runtime init,
        // a license check for the contents' license id, and engine personalisation, then either
        // broadband registration or marking ready, and the result then counts as success. Other
        // formats leave mDrmInitializeResult false and start-up continues, and that value is sent
        // in the end broadcast.
        if ( !mDrmInitializeResult ) {
            try {
                if (isError) {
                    throw new DrmException(DrmLicenseManager.DRM_ERROR);
                }
                if (FormatType.DCF.equals(contents.getFormatType())) {

                    DrmLicenseManager.getInstance().setLastStage(ExceptionSite.ViewerBaseActivity_onCreate);

                    DrmLicenseManager.getInstance().initializeRuntime(this);

                    boolean hasLicense =
                            DrmLicenseManager.getInstance().checkLicense(contents.getLicenseId());
                    if (!hasLicense) {
                        throw new DrmException(DrmLicenseManager.DRM_ERROR);
                    }

                    DrmLicenseManager.getInstance().personalizeEngine();
                    if (DrmLicenseManager.isAccountReadyForLicense()) {
                        DrmLicenseManager.getInstance().broadbandRegistration(null);
                    } else {
                        DrmLicenseManager.getInstance().markReadyToLicense();
                    }

                    mDrmInitializeResult = true;
                }
            } catch (NullPointerException e) {
                // Every failure marks the viewer ended and calls finish. An ErrorCodeException is
                // also recorded.
                this.setViewerEnd(true);
                finish();
            } catch (ErrorCodeException e) {
                DrmLicenseManager.recordError(e);
                this.setViewerEnd(true);
                finish();
            } catch (DrmException e) {
                this.setViewerEnd(true);
                finish();
            }
        }

        // Shelf entries are added to the recently read list and store a -1/-1 sample request.
        // Other entries store their numeric title and volume, and ids that are not numbers are
        // only logged.
        RecommendRequestPreference requestPref = new RecommendRequestPreference();
        if (contents.getEntryPoint() == EntryPoint.SHELF) {
            new RecentlyReadBooks(getApplicationContext()).add(
                    contents.getTitleId(), contents.getVolNo());
            requestPref.saveRequest(-1, -1, RequestKind.SAMPLE);
        } else {
            try {
                requestPref.saveRequest(Integer.parseInt(contents.getTitleId()),
                        Integer.parseInt(contents.getVolNo()), RequestKind.SAMPLE);
            } catch (NumberFormatException ex) {
                LogUtil2.debug(TAG,
                        "title_id or vol_no is not number into ViewerContents: " + ex.getMessage());
            }
        }
        // XMDF and AEF EPUB content loads the viewer settings and layout resources before the
        // controller is built.
        ContentType aType = contents.getContentType();
        if ((aType == ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                (aType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                (aType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
            ViewerPreference.getInstance().loadSettings(this);
            LayoutCalculator.loadResources();
        }
        // The controller is created here. Most later methods use mController without a null check,
        // so they rely on onCreate having reached this line.
        mController = new ViewerBaseControl(this, contents);

        mIndexDialog = new IndexDialogFactory(this);

        // ブックマークアニメーション設定.
        this.mAsyncTask = new BookmarkAnimationTask(getApplicationContext(), this);
        // Started here. The display* and cancelBookmarkAnimation methods need this instance.
        this.mAsyncTask.execute();
        mZoomView = new TextOverlayView(getApplicationContext());

        mAfterReadGuideManager = new AfterReadingGuidanceManager(this);

        // Two-slot array: SYNC_AUTO_BOOKMARK (index 2) would not fit, so init only requests
        // bookmarks and markers.
        boolean[] requests = new boolean[]{false, false};
        requests[SYNC_MANUAL_BOOKMARK] = true;
        requests[SYNC_MARKER] = true;

        // 同期インスタンス初期化.
        ViewerManager.getInstance().init(getApplicationContext(), contents,requests);

        attachControllerHandler();
        // Review thumbnails are cleared at start and again in onDestroy.
        mController.deleteReviewThumbnail();

        // ストアURL設定
        CommonEnvironmentViewer.setStoredString(contents.getStoreUrl());

        //DL中の情報を取得
        mWaitDownload = getIntent().getStringArrayListExtra("waitContents");
        // One receiver handles every action in the filter map below. Each branch compares the
        // action with a platform constant or a package-prefixed string.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // On eject, content that ViewerDataUtil says can be deleted makes the viewer
                // broadcast REMOVED_SD, mark itself ended, clear the jump mode and hand over to
                // forcedTerminationViewer. Other content ignores the eject.
                if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                    ViewerContents aViewerContents = (ViewerContents) getIntent().getSerializableExtra(
                            "viewerContents");
                    if (ViewerDataUtil.canDeleteContents(aViewerContents, context)) {
                        Intent intent2 = new Intent(getPackageName() + REMOVED_SD);
                        sendBroadcast(intent2);

                        ViewerBaseActivity.this.setViewerEnd(true);
                        mController.setJumpMode(0);

                        forcedTerminationViewer();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    StorageUtils.getRemovableVolumePaths(context);
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
                        || intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                    // スクリーンオフ・電話着信時はしおり同期を行う.

                    mAfterReadGuideManager.setSyncRequested(true);
                    endReadingStatistics(true);

                    // A new sync starts only with the app in front, after the session's first
                    // sync, and when the sync control is empty and inactive. The skip slots are
                    // cleared so its results show dialogs again. A failed read of the reading
                    // position abandons the sync.
                    if (ShelfUtil.isAppInForeground(ViewerBaseActivity.this) && isStarted) {
                        ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                                "viewerContents");
                        if (!mController.isSampleOrRecommend() && mSyncControl.isEmpty() && !mSyncControl.isActive()) {

                            boolean[] requests = new boolean[]{false, false, false};

                            if (mController.isIndexEnabled()) {
                                // 同期ダイアログのスキップを無効にします.
                                skippedUserDialog[0] = false;
                                requests[SYNC_MANUAL_BOOKMARK] = true;
                            }

                            if (mController.isMarkerEnabled()) {
                                // 同期ダイアログのスキップを無効にします.
                                skippedUserDialog[1] = false;
                                requests[SYNC_MARKER] = true;
                            }

                            BookmarkStore store = BookmarkStore.getInstance();
                            DownloadRecord pos = null;

                            try {
                                if (mStartAutoBookMarkSync) {
                                    pos = store.getReadingBook(contents.getTitleId(), contents.getVolNo());
                                    requests[SYNC_AUTO_BOOKMARK] = true;
                                }
                            } catch (BookmarkException e) {
                                LogUtil2.error("syncAtuoBookmark : ContentsManagerException");
                                return;
                            }

                            mSyncControl.startWithListener(requests, pos);

                        }
                    }

                } else if (intent.getAction().equals(getPackageName() + "viewer_end")) {
                    // An end broadcast stores whether the after-reading page should show, marks
                    // the viewer ended and finishes.
                    boolean isEnable = intent.getBooleanExtra("StartActivityNextBookStartUp", false);
                    mAfterReadGuideManager.setShowAfterReading(isEnable);
                    ViewerBaseActivity.this.isViewerEnd = true;
                    finish();
                } else if (intent.getAction().equals(getPackageName() + "StartUpLocalPushStartViewer")) {
                    // A reopen request runs the auto-bookmark sync once, using the finish variant
                    // when the after-reading page was opened, then broadcasts PrepareEndViewerw.
                    // The viewer finishes whether or not the sync ran.
                    if (true != isViewerEnd && true != mAutoBookmarkFlag) {
                        if (mAfterReadGuideManager.isFinishFlag()) {
                            processSyncAutoBookmarkForFinish();
                        } else  {
                            processSyncAutoBookmark();
                        }

                        mAutoBookmarkFlag = true;
                        Intent intent2 = new Intent(getPackageName() + "PrepareEndViewerw");
                        sendBroadcast(intent2);
                    }
                    isViewerEnd = true;
                    finish();
                }  else if (intent.getAction().equals(getPackageName() + "ActionShelfToViewerShelf")) {
                    // Shelf download events: the place defaults to SHELF's ordinal and the shelf
                    // id to -1 when absent, and the action picks the case below.
                    int action = intent.getIntExtra("shelf_action", 0);
                    final Bundle extras = intent.getExtras();
                    String contentsId = extras.getString(KEY_CONTENTS_ID);
                    int place = extras.getInt(KEY_DOWNLOAD_START_PLACE, DownloadManager.ShelfCategory.SHELF.ordinal());
                    mDownloadStartPlaceType = ShelfUtil.toShelfType(place);
                    int shelfId = extras.getInt(KEY_DOWNLOAD_SHELF_ID,-1);
                    // 1 registers a DownloadListener for the id when none exists and updates the
                    // subtitle. 2 updates the title. 3 drops the id from the waiting list and
                    // signals ready. 4 forwards the byte count. 5 and 6 go to the listener only
                    // when mDownloads holds an item for the id, and otherwise straight to the
                    // controller.
                    switch (action) {
                        case 1:
                            //DL更新
                            boolean isEnable = mDownloadInstance.hasDownloadListener(contentsId);
                            if(!isEnable) {
                                reqSetDownloadListener(contentsId);
                            }
                            if (mController != null)
                                mController.setSubtitle(contentsId);
                            break;
                        case 2:
                            //DL終了
                            if (mController != null) {
                                mController.setTitleText(contentsId);
                            }
                            break;
                        case 3:
                            mDownloadInstance.removeDownloadItem(contentsId,shelfId);
                            break;
                        case 4:
                            long byteCount = extras.getLong(KEY_DOWNLOAD_BYTE,0);
                            mDownloadInstance.notifyDownloadProgress(contentsId,byteCount,shelfId);
                            break;
                        case 5:
                            if (isExistDownloadInfo(contentsId)) {
                                mDownloadInstance.notifyDownloadFinish(contentsId,shelfId);
                            } else {
                                if (mController != null)
                                    mController.setViewerLabel(contentsId);
                            }
                            break;
                        case 6:
                            FailureReason failureReason = (FailureReason) extras.getParcelable(KEY_FAILURE_REASON);
                            if (isExistDownloadInfo(contentsId)) {
                                mDownloadInstance.notifyDownloadFailure(contentsId,failureReason);
                            } else {
                                if (mController != null) {
                                    mController.showFailure(contentsId, failureReason);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (intent.getAction().equals(getPackageName() + "ActionShowDialog")) {
                    // Dialog requests: type 1 shows an error dialog. Type 2 shows a two-button
                    // confirm, or a three-button one when a neutral id is present, with broadcast
                    // click listeners built from the same extras.
                    int dialogType = intent.getIntExtra("dialog_type", 1);
                    final Bundle extras = intent.getExtras();
                    int titleId = extras.getInt("alert_title_id");
                    String message = extras.getString("alert_message");
                    int positiveButtonId = extras.getInt("alert_positive_id");
                    switch(dialogType) {
                        case 1:
                            DialogHelper.newErrorDialog(ViewerBaseActivity.this, titleId, message, positiveButtonId, false);
                            break;
                        case 2:
                            int negativeButtonId = extras.getInt("alert_negative_id");
                            if (extras.containsKey("alert_neutral_id")) {
                                int neutralButtonId = extras.getInt("alert_neutral_id");
                                DialogHelper.newThreeButtonConfirm(ViewerBaseActivity.this, titleId, message, positiveButtonId, neutralButtonId, negativeButtonId, new DialogHelper.BroadcastClickListener(ViewerBaseActivity.this, extras), new DialogHelper.BroadcastClickListener(ViewerBaseActivity.this, extras), null, true, null);
                            } else {
                                DialogHelper.newTwoButtonConfirm(ViewerBaseActivity.this, titleId, message, positiveButtonId, negativeButtonId, new DialogHelper.BroadcastClickListener(ViewerBaseActivity.this, extras), new DialogHelper.BroadcastClickListener(ViewerBaseActivity.this, extras), true, null);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (intent.getAction().equals(getPackageName() + "ActionReadingStatistics")) {
                    ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                            "viewerContents");
                    // 1 opens a statistics record for the current contents, and 2 closes it as a
                    // screen close.
                    int action = intent.getIntExtra("ReadingStatisticsAction", 0);
                    switch (action) {
                        case 1:
                            startReadingStatistics(contents);
                            break;
                        case 2:
                            endReadingStatistics(true);
                            break;
                        default:
                            break;
                    }
                } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                    // Rotations 1 and 3 (the landscape ones) with the navigation bar beside the
                    // content make the controller update its layout.
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if ((rotation == 1 || rotation == 3) && ScreenSizeUtil.getNavigationBarPosition(context) == ScreenSizeUtil.NavigationBarPosition.BESIDE) {
                        mController.updateLayout();
                    }
                }
            }
        };

        // Each key pairs a FilterKind with an action. The value is the extra string used for that
        // kind: the "file" scheme for the media events, a second package-prefixed action for the
        // PHONE_STATE entry, and null where none is needed.
        HashMap<Pair<FilterKind, String>, String> filter =
                new HashMap<Pair<FilterKind, String>, String>() {
                    {
                        put(new Pair<FilterKind, String>(FilterKind.SCHEME,
                                        Intent.ACTION_MEDIA_EJECT), "file");
                        put(new Pair<FilterKind, String>(FilterKind.SCHEME,
                                        Intent.ACTION_MEDIA_MOUNTED), "file");
                        put(new Pair<FilterKind, String>(FilterKind.NONE,
                                        Intent.ACTION_SCREEN_OFF), null);
                        put(new Pair<FilterKind, String>(FilterKind.ACTION,
                                "android.intent.action.PHONE_STATE"), getPackageName() + "viewer_end");
                        put(new Pair<FilterKind, String>(FilterKind.NONE,
                                getPackageName() + "StartUpLocalPushStartViewer"), null);
                        put(new Pair<FilterKind, String>(FilterKind.NONE,
                                getPackageName() + "ActionShelfToViewerShelf"), null);
                        put(new Pair<FilterKind, String>(FilterKind.NONE,
                                getPackageName() + "ActionShowDialog"), null);
                        put(new Pair<FilterKind, String>(FilterKind.NONE,
                                getPackageName() + "ActionReadingStatistics"), null);
                        put(new Pair<FilterKind, String>(FilterKind.NONE,
                                Intent.ACTION_CONFIGURATION_CHANGED), null);
                    }
                };
        // mReceiver is unregistered in onDestroy when it is non-null.
        ActionReceiverRegistrar register = new ActionReceiverRegistrar(this, mReceiver);
        register.register(filter, true);

        // For XMDF and AEF EPUB, system bars that become visible while the font menu is open and
        // the navigation bar is shown put the window back into full screen.
        if ( (mController.getContents().getContentType() == ContentType.CONTENTS_TYPE_ANDROID_XMDF)
                || (mController.getContents().getContentType() == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF)
                || (mController.getContents().getContentType() == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
            this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if(ViewerBaseActivity.this.isFinishing()){
                        return;
                    }

                    if(ViewerBaseActivity.this.isVisibleFontMenu() && (visibility == 0)  && ScreenSizeUtil.isNavigationBarShown(ViewerBaseActivity.this)){
                        ViewerBaseActivity.this.setFullScreen(true);
                    }
                }
            });
        }

        // Installed last, once mController exists, because the redraw it posts reads mController.
        setupLayoutListener();
    }

    /**
     * ビュワーの強制終了時の処理.
     * 各ビュワーで実装.
     */
    protected void forcedTerminationViewer() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil2.debug(TAG, "##### onRestoreInstanceState");

        // Keys match onSaveInstanceState. Missing values fall back to not started, shelf position
        // -1 and menu mode 0.
        isStarted = savedInstanceState.getBoolean("started", false);

        isConfiguration = savedInstanceState.getBoolean("Configurations", false);
        int commonShelf = savedInstanceState.getInt("shelfX", -1);
        int commonShelfMode = savedInstanceState.getInt("menuMode", 0);

        if ( mController != null ) {
            mController.setShelfPosition(commonShelf);
            mController.setShelfMenuMode(commonShelfMode);
        }

        boolean isDisplayCoupon = savedInstanceState.getBoolean("showCoupon");
        int pageNumber = savedInstanceState.getInt("couponPage");
        String buyNumberStr = savedInstanceState.getString("couponAddr");

        // A coupon dialog that was open is shown again on its saved page with the typed code.
        if (true == isDisplayCoupon && null != mController) {
            mController.showCouponWithArgs(pageNumber, buyNumberStr);
        }

        // A pending error code is cleared before it is shown, so it appears only once.
        int eC = ErrorCodeResolver.getPendingErrorCode();
        String storeUrl = ErrorCodeResolver.getPendingStoreUrl();
        if (eC != ErrorCodeResolver.NO_ERROR_CODE) {
            ErrorCodeResolver.clear();
            ErrorCodeResolver.getInstance().showError(this, eC, storeUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil2.debug(TAG, "##### onSaveInstanceState isStarted:" + isStarted);
        outState.putBoolean("started", isStarted);

        // 画面回転による構成変更かどうかを保存する
        int flag = getChangingConfigurations();
        // Only orientation changes count as configuration recreation. onCreate reads this flag
        // back under "Configurations".
        isConfiguration = ((flag & ActivityInfo.CONFIG_ORIENTATION) != 0);
        outState.putBoolean("Configurations", isConfiguration);

        outState.putInt("configOrientation", getResources().getConfiguration().orientation);

        if ( mController != null ) {
            outState.putInt("shelfX", mController.getShelfPosition());
            outState.putInt("menuMode", mController.getShelfMenuMode());
        }

        // Coupon state is saved only when a coupon view exists.
        CouponBaseView couponView = mController.getCouponView();
        if (null != couponView) {
            outState.putBoolean("showCoupon", couponView.isDialogShowing());
            outState.putInt("couponPage", couponView.getPageIndex());
            outState.putString("couponAddr", couponView.readCouponCodeInput());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Announces to the rest of the app that the viewer restarted after being stopped.
        sendBroadcast(new Intent(getPackageName() + "ActionRestartViewer"));
    }

    @Override
    protected void onResume() {
        LogUtil2.debug(TAG, "[ViewerBaseActivity] onResume mAutoBookmarkFlag = " + mAutoBookmarkFlag
                + ", isViewerEnd = " + isViewerEnd + ", ShowAfterReading = " + mAfterReadGuideManager.isFinishFlag());
        super.onResume();
        // Full screen is applied again whenever the navigation bar is showing.
        if (ScreenSizeUtil.isNavigationBarShown(this)) {
            setFullScreen(true);
        }
        // Cleared so that a later end can run the auto-bookmark sync once more, in onPause or
        // onDestroy.
        mAutoBookmarkFlag = false;
        mSyncControl.setSuspended(false);
        DrmLicenseManager.getInstance().setLastStage(ExceptionSite.ViewerBaseActivity);
        // DRM state is initialised again only when it has none.
        if (DrmLicenseManager.getInstance().getState() == DrmLicenseManager.MarlinState.NO_STATE) {
            DrmLicenseManager.getInstance().initState(getApplicationContext());
        }
        ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra("viewerContents");
        // Three paths. With no skipped dialogs on the first start, a full sync starts. With no
        // skipped dialogs after the start, the requests are reset and registered again, and a sync
        // requested at screen-off or stop is resumed. With skipped dialogs, the requests are
        // registered again and held results are replayed.
        if (!hasSkippedUserDialog()) {
            LogUtil2.log("onResume : Not set bookmarkListener");
            LogUtil2.log("isStarted:" + isStarted);
            // On the first start, this activity is registered for each enabled kind whose
            // availability slot is false and the sync starts. Then today's date is recorded and
            // the after-reading request is broadcast.
            if (!isStarted) {
                if (!mController.isSampleOrRecommend()) {
                    boolean[] availability = mSyncControl.getAvailability();
                    if (mController.isIndexEnabled() && !availability[0]) {
                        setSyncRequest(SYNC_MANUAL_BOOKMARK, false);
                    }
                    if (mController.isMarkerEnabled() && !availability[1]) {
                        setSyncRequest(SYNC_MARKER, false);
                    }
                    if (mStartAutoBookMarkSync && !availability[2]) {
                        setSyncRequest(SYNC_AUTO_BOOKMARK, false);
                    }
                    mSyncControl.applyListenerObject(this, mSyncRequest);
                    mSyncControl.startSync(mSyncRequest);
                }
                isStarted = true;
                mAfterReadGuideManager.saveCurrentDate();
                mAfterReadGuideManager.showAfterReadingBroadcast();
            } else {
                resetSyncRequestInfo();
                boolean[] availability = mSyncControl.getAvailability();
                if (!mController.isSampleOrRecommend()) {
                    if (mController.isIndexEnabled() && !availability[0]) {
                        setSyncRequest(SYNC_MANUAL_BOOKMARK, false);
                    }
                    if (mController.isMarkerEnabled() && !availability[1]) {
                        setSyncRequest(SYNC_MARKER, false);
                    }
                    if (mStartAutoBookMarkSync && !availability[2]) {
                        setSyncRequest(SYNC_AUTO_BOOKMARK, false);
                    }
                    mSyncControl.applyListenerObject(this, mSyncRequest);
                }
                // A sync requested at screen-off or stop resumes here. The after-reading broadcast
                // is repeated only when the date has changed since it was last recorded.
                if (mAfterReadGuideManager.isSyncRequestedFlag()) {
                    if (mAfterReadGuideManager.isDateChanged()) {
                        mAfterReadGuideManager.saveCurrentDate();
                        mAfterReadGuideManager.showAfterReadingBroadcast();
                    }
                    mAfterReadGuideManager.setSyncRequested(false);
                    mSyncControl.resumeSync();
                }
            }
        } else {
            boolean[] availability = mSyncControl.getAvailability();
            if (!mController.isSampleOrRecommend()) {
                if (mController.isIndexEnabled() && !availability[0]) {
                    setSyncRequest(SYNC_MANUAL_BOOKMARK, false);
                }
                if (mController.isMarkerEnabled() && !availability[1]) {
                    setSyncRequest(SYNC_MARKER, false);
                }
                if (mStartAutoBookMarkSync && !availability[2]) {
                    setSyncRequest(SYNC_AUTO_BOOKMARK, false);
                }
                mSyncControl.applyListenerObject(this, mSyncRequest);
            }
            // 保留されていた同期結果を通知する
            int[] resultCodes = mSyncControl.getResultCodes();
            int[] resultFlags = mSyncControl.getResultFlags();
            // A flag of 0 means a result is being held. Bookmark codes 1, 3 and 2 map to errors 0,
            // 1 and 2, and marker codes 5, 7 and 6 map to 0, 1 and 2. Other codes are dropped, and
            // both slots are cleared afterwards.
            if (resultFlags[0] == 0) {
                int code = resultCodes[0];
                if (code == 1) {
                    receiveCompleteBookmark(0);
                } else if (code == 3) {
                    receiveCompleteBookmark(1);
                } else if (code == 2) {
                    receiveCompleteBookmark(2);
                }
            }
            if (resultFlags[1] == 0) {
                int code = resultCodes[1];
                if (code == 5) {
                    receiveCompleteMarker(0);
                } else if (code == 7) {
                    receiveCompleteMarker(1);
                } else if (code == 6) {
                    receiveCompleteMarker(2);
                }
            }
            mSyncControl.clearResults(new boolean[] { true, true });
            if (mAfterReadGuideManager.isSyncRequestedFlag()) {
                if (mAfterReadGuideManager.isDateChanged()) {
                    mAfterReadGuideManager.showAfterReadingBroadcast();
                }
                mAfterReadGuideManager.setSyncRequested(false);
            }
        }
        // Every path ends the same way: the finish flag and the index flag are cleared so the
        // detail screen can open again, the controller is initialised again, and a statistics
        // record is opened if none is open.
        mAfterReadGuideManager.clearFinishFlag();
        mController.setIndexCalled(false);
        mController.initialize(this);
        mIsShowHelp = false;
        startReadingStatistics(contents);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With false, statistics close only when the activity is finishing, and otherwise the open
        // record continues.
        endReadingStatistics(false);
        ToastManager.getInstance().cancel(toString());
        isVisibleTost = false;
        // An ending viewer runs the auto-bookmark sync once here. mAutoBookmarkFlag stops
        // onDestroy and the reopen broadcast from running it again.
        if (isViewerEnd && !mAutoBookmarkFlag) {
            if (mAfterReadGuideManager.isFinishFlag()) {
                processSyncAutoBookmarkForFinish();
            } else {
                processSyncAutoBookmark();
            }
            mAutoBookmarkFlag = true;
            Intent intent = new Intent(getPackageName() + "PrepareEndViewerw");
            intent.putExtra("is_sample", getSampleContents());
            intent.putExtra("ToStore", mToStore);
            sendBroadcast(intent);
        }
        mController.onCommonMenuHidden(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the app while the viewer is not ending: for shelf content (not store sample,
        // recommend or free reading) with no sync active, a background sync starts with the skip
        // slots cleared, and is flagged so onResume resumes it.
        if (!isViewerEnd && !ShelfUtil.isAppInForeground(this)) {
            mIsStartFromBookmarkShelf = false;
            if (mSyncControl != null && mController != null && mAfterReadGuideManager != null) {
                ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra("viewerContents");
                if (!mSyncControl.hasAnyActive() && contents.getEntryPoint() != EntryPoint.STORE_SAMPLE
                        && contents.getEntryPoint() != EntryPoint.RECOMMEND
                        && contents.getEntryPoint() != EntryPoint.FREE_READING) {
                    boolean[] requests = new boolean[]{false, false, false};
                    if (mController.isIndexEnabled()) {
                        skippedUserDialog[0] = false;
                        requests[SYNC_MANUAL_BOOKMARK] = true;
                    }
                    if (mController.isMarkerEnabled()) {
                        skippedUserDialog[1] = false;
                        requests[SYNC_MARKER] = true;
                    }
                    BookmarkStore store = BookmarkStore.getInstance();
                    DownloadRecord pos = null;
                    try {
                        if (mStartAutoBookMarkSync) {
                            pos = store.getReadingBook(contents.getTitleId(), contents.getVolNo());
                            requests[SYNC_AUTO_BOOKMARK] = true;
                        }
                    } catch (BookmarkException e) {
                        LogUtil2.error("syncAtuoBookmark : ContentsManagerException");
                    }
                    mSyncControl.startWithListener(requests, pos);
                    mAfterReadGuideManager.setSyncRequested(true);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key only invalidates the menu on key down. Its key up is consumed in
            // onKeyUp.
            invalidateMenuCompat();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            mIsRestoredToTop = true;
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Any pending error code is dropped when the viewer finishes.
        ErrorCodeResolver.clear();

        // 前面に戻された場合はタスクを前面へ移動する
        if (!isTaskRoot() && mIsRestoredToTop) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            try {
                // moveTaskToFront is looked up by reflection with two int parameters. A missing
                // method is ignored silently, and other reflection failures are logged.
                Method moveTaskToFrontMethod = activityManager.getClass().getMethod("moveTaskToFront", int.class, int.class);
                moveTaskToFrontMethod.invoke(activityManager, getTaskId(), MOVE_TASK_NO_USER_ACTION);
                LogUtil2.log("moveTaskToFront( " + getTaskId() + ", " + MOVE_TASK_NO_USER_ACTION + " );");
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
                LogUtil2.printStackTrace(e);
            } catch (InvocationTargetException e) {
                LogUtil2.printStackTrace(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The auto-bookmark sync runs here only when all permissions are granted, the viewer is
        // ending, and onPause has not already run it. It runs before super.onDestroy, while the
        // controller and the sync control still exist.
        if ((PermissionState.ALL_WITH_PERMISSION == PermissionHelper.checkPermissionState(this,
                PermissionHelper.getAllPermissions()))
                && (true != mAutoBookmarkFlag)
                && (true == isViewerEnd)) {
            if (mAfterReadGuideManager != null && mAfterReadGuideManager.isFinishFlag()) {
                processSyncAutoBookmarkForFinish();
            } else  {
                processSyncAutoBookmark();
            }
        }

        super.onDestroy();

        if (null != mReceiver) {
            unregisterReceiver(mReceiver);
        }

        ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                "viewerContents");
        if (null == contents) {
            LogUtil2.error("Error. contents is null.");
        } else {
            ContentType type = contents.getContentType();

            // XMDF and AEF content not opened from the shelf or free reading also has its copied
            // files deleted when it ends.
            if ( (type == ContentType.CONTENTS_TYPE_ANDROID_XMDF)
                    || (type == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF)
                    || (type == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
                if (isViewerEnd) {
                    sendEndViewerBroadcast(contents);
                    ToastManager.getInstance().cancel(toString());
                    if(contents.getEntryPoint() != EntryPoint.SHELF && contents.getEntryPoint() != EntryPoint.FREE_READING){
                        LocalFileManager.getInstance(this).deleteCopyFiles(this,contents.getContentsId());
                    }
                }
            } else {
                if (isViewerEnd) {
                    sendEndViewerBroadcast(contents);
                    ToastManager.getInstance().cancel(toString());
                }
            }
        }

        // Releases in order: the pending shelf refresh, the controller, the animation task, the
        // sync control with its listeners detached, and the index dialog. Callbacks that arrive
        // later must cope with these fields being null.
        removeFinishedDownload();
        if (mPostRefreshViewerShelfRunnable != null) {
            mUiHandler.removeCallbacks(mPostRefreshViewerShelfRunnable);
        }
        mUiHandler = null;
        mToStore = false;
        if (null != mController) {
            mController.deleteReviewThumbnail();
            mController.release();
            mController = null;
        }
        mHandler = null;
        if (null != mAsyncTask) {
            mAsyncTask.release();
            mAsyncTask = null;
        }
        if (null != mSyncControl) {
            mSyncControl.applyListener(new boolean[] { true, true }, null, false);
            mSyncControl.release();
            mSyncControl = null;
        }

        if (null != mIndexDialog) {
            mIndexDialog.release();
            mIndexDialog = null;
        }

        if (mViewerReadModeView != null) {
            mViewerReadModeView = null;
        }
        mSyncBookmarkDialog = null;
        mInfoDialog = null;
        BookmarkStore.getInstance().disconnect();
        mResultAccess = 0;
        mAccessErr = 0;
        // The saved handler is put back only if this activity is still the installed one, so a
        // handler installed by a newer viewer stays in place.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        }
    }

    /**
     * ダウンロード情報を先頭の1件だけ削除する.
     */
    private void removeFinishedDownload() {
        if (null == mDownloadInstance) {
            return;
        }
        if (null == mDownloads) {
            return;
        }
        if (mDownloads.size() <= 0) {
            return;
        }
        // Only the first item is dropped. Its listener is removed by contents id, kept in the
        // item's title, and the loop breaks right after the list removal, so the iterator never
        // advances over the changed list.
        Iterator<ShelfItem> iterator = mDownloads.iterator();
        while (iterator.hasNext()) {
            ShelfItem shelfItem = iterator.next();
            mDownloadInstance.removeDownloadListener(shelfItem.getTitle());
            mDownloads.remove(shelfItem);
            break;
        }
    }

    /**
     * Maps contents ids to DownloadCallbacks and keeps mWaitDownload, the ids still waiting, in
     * step with the shelf broadcasts.
     */
    protected class DownloadInstance  {
        /**
         * Raw map from contents id to DownloadCallback. A later listener for the same id replaces
         * the earlier one.
         */
        private HashMap downloadMap = new HashMap();

        public boolean isDownloading(String contentsId) {
            boolean result = false;
            // Returns false when the waiting list is null, which is the case when the starting
            // intent had no "waitContents" extra.
            if(null != mWaitDownload) {
                result = mWaitDownload.contains(contentsId);
            }
            return result;
        }

        public void notifyDownloadFinish(String contentsID, int shelfId){
            if(downloadMap != null) {
                // The finish event is delivered through the listener's onStarted.
                DownloadCallback downloadListener = (DownloadCallback) downloadMap.get(contentsID);
                if (downloadListener != null) {
                    downloadListener.onStarted(contentsID, mDownloadStartPlaceType, shelfId, null);
                }
            }
        }

        public void notifyDownloadFailure(String contentsId, FailureReason reason){
            DownloadCallback downloadListener = (DownloadCallback) downloadMap.get(contentsId);
            if(downloadListener != null) {
                downloadListener.onFailed(contentsId, reason);
                // Failure reason 4 also empties the waiting list and calls onCompleted, which
                // refreshes the shelf on the UI thread.
                if (reason.getReason() == 4) {
                    mWaitDownload = new ArrayList<String>();
                    downloadListener.onCompleted();
                }
            }
        }

        public void notifyDownloadProgress(String contentsID,long aProgressLength, int shelfId){
            if(downloadMap != null) {
                DownloadCallback downloadListener = (DownloadCallback) downloadMap.get(contentsID);
                if (downloadListener != null) {
                    downloadListener.onProgress(contentsID,aProgressLength, mDownloadStartPlaceType, shelfId);
                }
            }
        }
        public boolean hasDownloadListener(String contentsID) {
            boolean result = false;
            if(null == downloadMap) {
                return result;
            }
            DownloadCallback downloadCallback = (DownloadCallback) downloadMap.get(contentsID);
            if (null != downloadCallback) {
                result = true;
            }
            return result;
        }

        public void addDownloadListener(String contentsID, DownloadCallback aDownloadCallback) {
            if (null == contentsID) {
                return;
            }
            if (null == aDownloadCallback) {
                return;
            }
            downloadMap.put(contentsID, aDownloadCallback);
        }

        public void removeDownloadItem(String contentsId,int shelfId) {
            // Removes the id from the waiting list, then delivers onReady to the id's listener.
            if (null != mWaitDownload ) {
                mWaitDownload.remove(contentsId);
            }

            if (null != downloadMap) {
                DownloadCallback downloadListener = (DownloadCallback) downloadMap.get(contentsId);
                if (downloadListener != null) {
                    downloadListener.onReady(contentsId, mDownloadStartPlaceType, shelfId);
                }
            }
        }

        public void removeDownloadListener(String aContentsId) {
            if (null == aContentsId) {
                return;
            }
            downloadMap.remove(aContentsId);
        }

        public void updateDownloadStatus(DownloadStatus aStatus,
                                         String aContentsId) {
            // DBで更新できないのでメモリ内で更新
            if ( mWaitDownload != null ) {
                switch (aStatus) {
                    case STATUS_NORMAL:
                        mWaitDownload.add(aContentsId);
                        break;
                    case STATUS_DOWNLOAD_RESUME:
                        if ( mWaitDownload.contains(aContentsId) ) {
                            mWaitDownload.remove(aContentsId);
                        } else {
                            mWaitDownload.add(aContentsId);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * After the read-mode hint is dismissed, the start-up sequence continues in
     * startReadModeCheck.
     */
    private class DismissListener implements ReadModeHintPopup.OnDismissListener {
        DismissListener() {
        }
        @Override public void onDismiss() {
            startReadModeCheck();
        }
    }

    /**
     * Finds the ShelfItem whose title equals the contents id and posts a Bundle to one of its
     * handlers. onStarted uses the progress handler, onReady the start handler, onProgress the
     * cancel handler and onFailed the complete handler.
     */
    public class DownloadListener implements DownloadCallback {

        private Integer downloadIdHolder = null;
        DownloadListener() {
        }

        @Override
        public void onStarted(String aContentsID, ShelfCategory aCategory,int aShelfId,String result) {
            Handler downloadHandler = null;

            // ダウンロードを行っている項目を取得し、有効なハンドラを取得する
            synchronized (mDownloads) {
                for (Iterator i = mDownloads.iterator(); i.hasNext();) {
                    ShelfItem item = (ShelfItem) i.next();
                    if (aContentsID.equals(item.getTitle())) {
                        downloadHandler = item.getProgressHandler();
                        break;
                    }
                }
            }

            // 値を設定してメッセージをポスト
            if (downloadHandler != null) {
                Message msg = downloadHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(KEY_CONTENTS_ID, aContentsID);
                bundle.putInt(KEY_DOWNLOAD_START_PLACE,aCategory.ordinal());
                bundle.putInt(KEY_DOWNLOAD_SHELF_ID,aShelfId);
                msg.setData(bundle);
                downloadHandler.sendMessage(msg);
            }

            // After the finish event the listener for this id is removed, so the next update
            // broadcast registers a fresh one.
            mDownloadInstance.removeDownloadListener(aContentsID);
        }

        @Override
        public void onReady(String contentsID, ShelfCategory aCategory, int aShelfId) {
            Handler downloadHandler = null;

            // ダウンロードを行っている項目を取得し、有効なハンドラを取得する
            synchronized (mDownloads) {
                for (Iterator i = mDownloads.iterator(); i.hasNext();) {
                    ShelfItem item = (ShelfItem) i.next();
                    if (contentsID.equals(item.getTitle())) {
                        downloadHandler = item.getStartHandler();
                        break;
                    }
                }
            }

            // 値を設定してメッセージをポスト
            if (downloadHandler != null) {
                Message msg = downloadHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(KEY_CONTENTS_ID, contentsID);
                bundle.putInt(KEY_DOWNLOAD_START_PLACE,aCategory.ordinal());
                bundle.putInt(KEY_DOWNLOAD_SHELF_ID,aShelfId);

                msg.setData(bundle);
                downloadHandler.sendMessage(msg);
            }
        }

        @Override
        public void onProgress(String contentsID, long aviewWidth, ShelfCategory aCategory,int aShelfId) {
            Handler showHandler = null;
            ShelfItem aShelfItem = null;

            // ダウンロードを行っている項目を取得し、有効なハンドラを取得する
            synchronized (mDownloads) {
                for (Iterator i = mDownloads.iterator(); i.hasNext();) {
                    aShelfItem = (ShelfItem) i.next();
                    if (contentsID.equals(aShelfItem.getTitle())) {
                        showHandler = aShelfItem.getCancelHandler();
                        break;
                    }
                }
            }

            // Only an empty list returns here. When no item matches, aShelfItem is the last item
            // checked but showHandler stays null, so nothing is posted.
            if (null == aShelfItem) {
                return;
            }

            // 値を設定してメッセージをポスト
            if (showHandler != null) {
                Message msg = showHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(KEY_CONTENTS_ID, contentsID);
                bundle.putLong(KEY_DOWNLOAD_BYTE,aviewWidth);
                bundle.putInt(KEY_DOWNLOAD_START_PLACE,aCategory.ordinal());
                bundle.putInt(KEY_DOWNLOAD_SHELF_ID,aShelfId);

                msg.setData(bundle);
                showHandler.sendMessage(msg);
            }
        }

        @Override
        public void onCompleted() {
            // Posts the in-viewer shelf refresh to the UI handler.
            postRefreshViewerShelf();
        }

        @Override
        public void onFailed(String contentsId, FailureReason reason) {
            Handler downloadHandler = null;

            // ダウンロードを行っている項目を取得し、有効なハンドラを取得する
            synchronized (mDownloads) {
                for (Iterator i = mDownloads.iterator(); i.hasNext();) {
                    ShelfItem item = (ShelfItem) i.next();
                    if (contentsId.equals(item.getTitle())) {
                        downloadHandler = item.getCompleteHandler();
                        break;
                    }
                }
            }

            // 値を設定してメッセージをポスト
            if (downloadHandler != null) {
                Message msg = downloadHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(KEY_CONTENTS_ID, contentsId);
                bundle.putParcelable(KEY_FAILURE_REASON, reason);
                msg.setData(bundle);
                downloadHandler.sendMessage(msg);
            }
        }
    }

    public void updateReadMode(boolean aIsFromScreenRecovery) {
    }

    /**
     * 設定変更を反映するためにビュワーを開き直す
     */
    public void refreshWhenChangingConfig() {
        // Marks the reopen as a configuration change, which the end broadcast reports, then asks
        // for the same title, volume and shelf through the reopen broadcast.
        this.setChangingConfig(true);
        this.setIsFullScreenStart(true);

        ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                "viewerContents");
        sendViewerToViewer(contents.getTitleId(), contents.getVolNo(),contents.getShelfId());
    }

    public boolean isFullScreenStart() {
        return mIsFullScreenStart;
    }

    public void setIsFullScreenStart(boolean isFullScreenStart) {
        this.mIsFullScreenStart = isFullScreenStart;
    }

    /**
     * ナビゲーションバーを持つ端末で全画面表示を切り替える.
     */
    public void setFullScreen(boolean isFullScreen) {
        // Acts only on devices with a navigation bar and while not finishing. One flag value is
        // used for full screen and another otherwise, and it is written only when it differs from
        // the current one. The action bar is hidden in both cases.
        if (ScreenSizeUtil.hasNavigationBar(this) && !isFinishing()) {
            int visibility;
            if (isFullScreen) {
                visibility = 7938;
            } else {
                visibility = 7936;
            }
            int currVisibility = getWindow().getDecorView().getSystemUiVisibility();
            if (currVisibility != visibility) {
                getWindow().getDecorView().setSystemUiVisibility(visibility);
            }

            ActionBar actBar = getActionBar();
            if (actBar != null) {
                actBar.hide();
            }
        }
    }

    public void updateReadProgressMax() {
        // lastPage follows the current percent and maxPage keeps the highest seen, so percents 40
        // then 30 leave last 30 and max 40. With no open record, no controller, or a negative
        // percent, nothing changes.
        if (null == mReadingStatistics) {
            return;
        }
        if (null == mController) {
            return;
        }

        int progressPercent = mController.getProgressPercent();
        if (0 > progressPercent) {
            return;
        }
        mReadingStatistics.setLastPage(progressPercent);

        if (progressPercent > mReadingStatistics.getMaxPage()) {
            mReadingStatistics.setMaxPage(progressPercent);
        }
    }

    public void startReadingStatistics(ViewerContents contents) {
        // Opens a record only when none is open. Registered users get their user id and a sync on
        // or off state, and others get a null id and NOT_REGISTERED. Shelf entry counts as SELL
        // and anything else as SAMPLE. The local path field holds the start time.
        if (null != mReadingStatistics) {
            return;
        }
        if (null == contents) {
            return;
        }

        mReadingStatistics = new SyncEntry();
        if (contents.isRegistered()) {
            AccountManager accountManager = AccountManager.getInstance();
            accountManager.load();
            mReadingStatistics.setBookId(accountManager.getUserId());

            if (contents.isSyncEnabled()) {
                mReadingStatistics.setSyncState(SyncState.SYNC_ON);
            } else {
                mReadingStatistics.setSyncState(SyncState.SYNC_OFF);
            }
        } else {
            mReadingStatistics.setBookId(null);
            mReadingStatistics.setSyncState(SyncState.NOT_REGISTERED);
        }

        if (contents.getEntryPoint() == EntryPoint.SHELF) {
            mReadingStatistics.setMode(SellMode.SELL.ordinal());
        } else {
            mReadingStatistics.setMode(SellMode.SAMPLE.ordinal());
        }

        mReadingStatistics.setSaleKind(contents.getPurchaseStatus());
        mReadingStatistics.setTitle(contents.getTitleId());
        mReadingStatistics.setPath(contents.getVolNo());
        mReadingStatistics.setLocalPath(DateUtil.formatDate(new Date(),
                DateUtil.DateFormatType.JST));
        mReadingStatistics.setSyncToken("00000");
        mReadingStatistics.setMemo(KinesisLogPreference.getInstance().getAppUuid());
        // A backed-up record passes its last and max page on once, so progress survives the pause
        // and resume pair.
        if (null != mReadingStatisticsBkup) {
            mReadingStatistics.setLastPage(mReadingStatisticsBkup.getLastPage());
            mReadingStatistics.setMaxPage(mReadingStatisticsBkup.getMaxPage());
            mReadingStatisticsBkup = null;
        }
    }

    public void endReadingStatistics(boolean isScreenClose) {
        // Closes the record only when the activity is finishing or isScreenClose is true. When a
        // start time is present, it stamps the end time, updates progress for fixed-layout EPUBs,
        // adds bookmark counts for sold shelf books when exactly three come back, and broadcasts
        // the serialised record. The record then moves to the backup slot in every case.
        if (null == mReadingStatistics || (!isFinishing() && !isScreenClose)) {
            return;
        }
        if (!StringUtils.isEmpty(mReadingStatistics.getLocalPath())) {
            mReadingStatistics.setFolderName(DateUtil.formatDate(new Date(), DateUtil.DateFormatType.JST));

            // 固定レイアウトのEPUBは終了時に進捗を更新する
            if (null != mController) {
                ContentType contentType = mController.getContents().getContentType();
                switch (contentType) {
                    case CONTENTS_TYPE_ANDROID_EPUB_FXL_BW:
                    case CONTENTS_TYPE_ANDROID_EPUB_FXL:
                    case CONTENTS_TYPE_ANDROID_EPUB_PAGE:
                        updateReadProgressMax();
                    break;
                    default:
                        break;

                }
            }
            if (mReadingStatistics.getMode() == SellMode.SELL.ordinal()
                    && mController.getContents().getEntryPoint() == EntryPoint.SHELF) {
                BookmarkStore store = BookmarkStore.getInstance();
                ArrayList<Integer> list = store.getBookmarkCounts(mReadingStatistics.getTitle(),
                        mReadingStatistics.getPath());
                if (null != list && list.size() == 3) {
                    mReadingStatistics.setSyncCount(list.get(0));
                    mReadingStatistics.setFailCount(list.get(1));
                    mReadingStatistics.setPendingCount(list.get(2));
                }
            }
            String readingStatisticsLogText = KinesisLogger.serializeRecord(mReadingStatistics);

            Intent intent = new Intent(getPackageName() + "ActionKinesisSendLog");
            intent.putExtra("ReadingStatisticsLog", readingStatisticsLogText);
            sendBroadcast(intent);
        }

        mReadingStatisticsBkup = mReadingStatistics;
        mReadingStatistics = null;
    }

    /**
     * ヘルプページをブラウザで開く
     */
    public void showHelpAccessActivity() {
        // Marks help as open so onUserLeaveHint keeps the statistics running. The URL is assembled
        // from three resource bundle entries.
        mIsShowHelp = true;
        ResourceBundle rs = ResourceBundle.getBundle(
                "jp.telbevo.reader.resources.resources");
        String protcol = rs.getString("protocolHttps").trim();
        String url = rs.getString("viewerHelpUrl").trim();
        final String helpDomain = rs.getString("helpDomain").trim();
        url = WebViewUtil.getBLSiteFixURL(protcol, url, helpDomain);

        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url));
        this.startActivity(intent);
    }

    /**
     * ストアページを開いてビュワーを終了する
     */
    public void showStoreAccessActivity(String aStoreUrl, String aSampleVolNo) {
        String afterReadingUrl = null;
        // A malformed store URL is logged, and the page then opens with a null URL extra.
        try {
            afterReadingUrl = WebViewUtil.getBLSiteURLwithAffNextURL(new URL(aStoreUrl), "");
        } catch (MalformedURLException e) {
            LogUtil2.error("showStoreAccessActivity() catched exception:" + e);
        }

        Intent intent = new Intent(getApplicationContext(), WebPageViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("Extra_WebPageView_Url", afterReadingUrl);
        ViewerContents viewerContents = (ViewerContents) getIntent().getSerializableExtra(
                "viewerContents");
        intent.putExtra("Book_TitleId", viewerContents.getTitleId());
        intent.putExtra("Book_VolumeNo", viewerContents.getVolumeNo());
        intent.putExtra("Contents_Id", viewerContents.getContentsId());
        intent.setAction("startactivitydetailspage");
        int sampleShelfId = 0;
        int recommandShelfId = 0;
        int freeReadingShelfId = 0;
        // Shelf ids default to 0. If the sample shelf lookup fails, the other two lookups are
        // skipped and also stay 0.
        try {
            sampleShelfId = BookShelfDao.getInstance().getSampleShelfId();
            try {
                recommandShelfId = BookShelfDao.getInstance().getRecommendShelfId();
                freeReadingShelfId = BookShelfDao.getInstance().getFreeReadingShelfId();
            } catch (DatabaseException e) {
                LogUtil2.printStackTrace(e);
            }
        } catch (DatabaseException e) {
            LogUtil2.printStackTrace(e);
        }

        ShelfType aShelfType = viewerContents.getShelfType();

        // First match wins: sample shelf id with sample type, then free-reading shelf id, then
        // recommend type, then recommend shelf id or home type, then group type, then the default.
        if (( viewerContents.getShelfId() == sampleShelfId ) && (aShelfType == ShelfType.SAMPLE_SHELF)) {
            intent.putExtra("From_Viewer", ShelfPage.SAMPLE_SHELF_FROM_VIEWER);
        } else if ( viewerContents.getShelfId() == freeReadingShelfId){
            intent.putExtra("From_Viewer", ShelfPage.FREE_READING_FROM_VIEWER);
        } else if (aShelfType == ShelfType.RECOMMEND_SHELF) {
            intent.putExtra("From_Viewer", ShelfPage.RECOMMEND_FROM_VIEWER);
        } else if (( viewerContents.getShelfId() == recommandShelfId )
            || (aShelfType == ShelfType.HOME_SHELF)) {
            intent.putExtra("From_Viewer", ShelfPage.HOME_SHELF_FROM_VIEWER);
        } else if (aShelfType == ShelfType.GROUP_SHELF) {
            intent.putExtra("From_Viewer", ShelfPage.GROUP_SHELF_FROM_VIEWER);
        } else {
            intent.putExtra("From_Viewer", ShelfPage.DEFAULT_SHELF_FROM_VIEWER);
        }
        startActivity(intent);
        // The viewer is marked ended and mToStore is set before finish, so onPause and the end
        // broadcast report a move to the store.
        setViewerEnd(true);
        mToStore = true;
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out_top);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Cached device values are dropped before the layout is recomputed for the new
        // configuration.
        DeviceUtil.resetCache();

        mController.getContents().getContentType();
        if (ScreenSizeUtil.isNavigationBarShown(this)) {
            setFullScreen(true);
        }
        CouponBaseView couponView = mController.getCouponView();
        if (couponView != null) {
            if (couponView.isDialogShowing()) {
                couponView.resizeDialog();
            }
        }

        mController.onScreenSizeChanged(true);

        // If the bookmark notice dialog is showing, the menu is opened again after the change.
        if (mDialogNoticeBookmark != null && mDialogNoticeBookmark.isShowing()) {
            openOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        if (ScreenSizeUtil.isNavigationBarShown(this)) {
            setFullScreen(true);
        }
        // Back handles the first case that applies, in this order: close the viewer menu, close
        // the font menu, or show the coupon. Only when none applies does the viewer end, and for
        // store samples and recommendations the after-reading page opens first.
        if (isVisibleViewerMenu()) {
            mController.onBackKey();
        } else if (isVisibleFontMenu()) {
            mController.closeFontSettingView();
        } else if (mController.shouldShowCoupon()) {
            mController.setViewerEndFlag(1);
            mController.showCouponView();
        } else {
            ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra("viewerContents");
            if (contents != null && (contents.getEntryPoint() == EntryPoint.STORE_SAMPLE
                    || contents.getEntryPoint() == EntryPoint.RECOMMEND)) {
                getAfterReadingGuidanceManager().openAfterReadingPage();
            }
            setViewerEnd(true);
            super.onBackPressed();
            mController.setJumpMode(0);
        }
    }

    /**
     * 自動しおりを同期する.
     */
    public void processSyncAutoBookmark() {
        // Reads the stored reading position and hands it to the sync control for both slots,
        // unless the content is a sample or recommendation. isStarted is cleared on every path, so
        // the next onResume starts a new sync.
        ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                "viewerContents");
        BookmarkStore store = BookmarkStore.getInstance();
        if (store == null || contents == null) {
            LogUtil2.error("contents or bookmark is null.");
            isStarted = false;
            return;
        }
        try {
            DownloadRecord pos = store.getReadingBook(contents.getTitleId(), contents.getVolNo());

            isStarted = false;
            if (mController != null && mSyncControl != null) {
                if(!mController.isSampleOrRecommend())
                    mSyncControl.applyListener(new boolean[] { true, true }, pos, true);
            }
        } catch (BookmarkException e) {
            LogUtil2.error("syncAtuoBookmark : ContentsManagerException");
            isStarted = false;
        }
    }

    /**
     * 自動しおりが有効であるかどうかを判定して返します.
     *
     * @param aSelect
     *            同期ダイアログの種類
     * @param aPage
     *            しおり情報
     * @return チェック結果
     */
    public boolean receiveCheckAutoBookmark(int aSelect, DownloadRecord aPage) {
        boolean result = false;
        // Only dialog kind 14 is checked against the controller. Any other kind returns false.
        if (aSelect == 14) {
            result = mController.isValidBookmark(aPage);
        }
        return result;
    }

    /**
     * 自動しおり同期の完了通知.
     *
     * @param aSelect
     *            結果の種類
     * @param aPage
     *            しおり情報
     * @param aDialogMessage
     *            ダイアログメッセージ
     */
    @Override
    public void receiveCompleteAutoBookmark(int aSelect, DownloadRecord aPage,
                                            String aDialogMessage) {
        // The store service answers on its worker thread: the toast and dialogs belong to the UI thread.
        runOnUiThread(() -> {
        hideSyncToast();

        // Result 2 takes the dialog path. Any other result is shown as a sync error of kind 2,
        // with 15 reported as error 1.
        if (aSelect == 2) {
            startSyncDialogThread(2, aPage, aDialogMessage);
        } else {
            int eC = aSelect;
            if (aSelect == 15) {
                eC = 1;
            }
            ErrorCodeResolver.getInstance().showSyncError(this, 2,
                    eC);
        }
        });
    }


    /**
     * しおり同期要求の完了通知.
     *
     * @param aDialogMessage
     *            ダイアログメッセージ
     */
    @Override
    public void receiveCompleteRequestSyncBookmark(String aDialogMessage) {
        // The first bookmark result after the skip slot was cleared is only consumed: the slot is
        // set and the toast hidden. With the slot already set, the result is shown as dialog kind
        // 11.
        if (!skippedUserDialog[0]) {
            skippedUserDialog[0] = true;
            hideSyncToast();
        } else {
            startSyncDialogThread(11, null, aDialogMessage);
        }
    }

    /**
     * しおり同期エラーの通知.
     *
     * @param aErrorCode
     *            error code.
     */
    @Override
    public void receiveCompleteBookmark(int aErrorCode) {
        // On the UI thread (the service answers on its worker); 0 is a sync that ended well.
        runOnUiThread(() -> {
        hideSyncToast();

        // Kind 16 marks a bookmark result for handleSyncResult, and markers use kind 20.
        ErrorCodeResolver.getInstance().handleSyncResult(this, 16,
                aErrorCode);
        });
    }

    /**
     * マーカー同期要求の完了通知.
     *
     * @param aMessage
     *            ダイアログメッセージ
     */
    @Override
    public void receiveCompleteRequestSyncMarker(String aMessage) {
        // Same rule as for bookmarks, using slot 1 and dialog kind 21.
        if (!skippedUserDialog[1]) {
            skippedUserDialog[1] = true;
            hideSyncToast();
        } else {
            startSyncDialogThread(21, null, aMessage);
        }
    }

    /**
     * マーカー同期エラーの通知.
     *
     * @param errorNo
     *            error code.
     */
    @Override
    public void receiveCompleteMarker(int errorNo) {
        // On the UI thread (the service answers on its worker), as receiveCompleteBookmark.
        runOnUiThread(() -> {
        hideSyncToast();

        ErrorCodeResolver
                .getInstance()
                .handleSyncResult(this, 20,
                        errorNo);
        });
    }

    /**
     * 同期ダイアログの表示を要求する.
     *
     * @param aChoice
     *            同期ダイアログの種類
     * @param aBookmark
     *            しおり情報
     * @param aDialogMessage
     *            ダイアログメッセージ
     */
    public void startSyncDialogThread(int aChoice, DownloadRecord aBookmark, String aDialogMessage) {

        // The dialog object is created on first use and wired to mSyncHandler, which receives its
        // results.
        if (null == mSyncBookmarkDialog) {
            mSyncBookmarkDialog = new ReaderMarkerDialogs();
            mSyncBookmarkDialog.setHandler(mSyncHandler);
        }

        // しおり本棚から起動した場合は自動しおり同期の結果を表示しない
        if (aChoice == 2 && mIsStartFromBookmarkShelf) {
            LogUtil2.debug(TAG, "##### [しおり本棚] ##### AutoBookmark Sync ignore.");
            mIsStartFromBookmarkShelf = false;
            return;
        }

        // An auto-bookmark result whose bookmark is already downloaded switches to kind 3. Kind 2
        // therefore needs a non-null bookmark here.
        if (aChoice == 2 && aBookmark.isDownloaded()) {
            aChoice = 3;
        }

        LogUtil2.log("SelectDialog:" + aChoice);
        // The request is stored on the dialog object and then sent again, so the result reaches
        // mSyncHandler through the dialog.
        mSyncBookmarkDialog.setPendingRequest(aChoice, aBookmark, aDialogMessage);
        mSyncBookmarkDialog.resendResult();
    }

    /**
     * @return ビュワー終了中なら true
     */
    public boolean getViewerEnd() {
        return isViewerEnd;
    }

    public void setViewerEnd(boolean aFlag) {
        isViewerEnd = aFlag;
    }

    public void setViewerProcessKill(boolean aFlag) {
        mIsViewerProcessKill = aFlag;
    }

    /**
     * @param aErrorStatus
     *            int
     */
    public void setAccessResult(int aErrorStatus) {
        mResultAccess = aErrorStatus;
    }

    /**
     * @param aErrorData
     *            int
     */
    public void setAccessErrContent(int aErrorData) {
        mAccessErr = aErrorData;
    }

    public int getAccessResult() {
        return mResultAccess;
    }

    public int getAccessErrContent() {
        return mAccessErr;
    }

    public AfterReadingGuidanceManager getAfterReadingGuidanceManager() {
        return mAfterReadGuideManager;
    }

    /**
     * setToStore
     * @param flag boolean
     */
    public void setToStore(boolean flag) {
        mToStore = flag;
    }

    public boolean getSampleContents() {
        if (mController != null) {
            return mController.isSampleOrRecommend();
        }
        return false;
    }

    public View getEndSelectImageView() {
        View result = null;
        if (mController != null) {
            result = mController.getImageMenuView();
        }
        return result;
    }

    public View getStartSelectImageView() {
        View result = null;
        if (mController != null) {
            result = mController.getMenuImageView();
        }
        return result;
    }

    public void showViewerReadModeView(long showTime,
            ReadModeHintPopup.OnDismissListener listener) {
        // A previous hint is removed from the menu views before the new one replaces it.
        if (mViewerReadModeView != null) {
            mController.removeMenuView(mViewerReadModeView);
        }

        mViewerReadModeView = new ReadModeHintPopup(this);

        mReadModeViewPosition = ReadModePosition.POSITION_LEFT;

        // res: 表示するか, isLeft: 左側に表示するか
        boolean res = true;
        boolean isLeft = true;
        boolean  isVertical  = false;
        boolean  isFixlayout  = false;
        // Vertical fixed-layout EPUB uses the vertical mode. Otherwise, fixed layout puts the hint
        // opposite to direction(). Read mode with page access puts it left for VERTICAL and right
        // for HORIZON, and hides it for any other direction. Everything else follows direction().
        // An exception keeps whatever was already set, left by default.
        try {
            isVertical = mController.isVerticalSetting();
            isFixlayout = mController.isFixedLayoutEpub();
            if (isVertical && isFixlayout) {
                mViewerReadModeView.setReadMode(ReadModeHintPopup.ReadModeType.VERTICAL_READ_MODE);
                mReadModeViewPosition = ReadModePosition.POSITION_VERTICAL;
            } else {
                if (mController.isFixedLayout()) {
                    isLeft = !direction();
                } else if (mController.isReadModeEnabled() && (mController.getPageAccess() != null)) {
                    switch (mController.getPageAccess().getDirection()) {
                    case VERTICAL:
                        break;
                    case HORIZON:
                        isLeft = false;
                        break;
                    default:
                        isLeft = false;
                        res = false;
                        break;
                    }
                } else {
                    isLeft = direction();
                }
                if (isLeft) {
                    mViewerReadModeView.setReadMode(ReadModeHintPopup.ReadModeType.SIDE_READ_MODE);
                } else {
                    mViewerReadModeView.setReadMode(ReadModeHintPopup.ReadModeType.SIDE_RIGHT_READ_MODE);
                    mReadModeViewPosition = ReadModePosition.POSITION_RIGHT;
                }
            }
        } catch (Exception e) {
        }

        if (res) {
            mViewerReadModeView.show(showTime);
            mViewerReadModeView.setListener(listener);
            mController.addMenuView(mViewerReadModeView);
        }

        // Fixed-layout EPUBs log their direction as an analytics event even when the hint was not
        // shown.
        if (isFixlayout) {
            Bundle b = new Bundle();
            b.putString("direction", isVertical ? "vertical" : "horizontal");
            AnalyticsTracker.getInstance().logEvent("view_direction", b);
        }
    }

    protected boolean IsSearchable() {
        boolean result = false;
        if ((mController != null) && mController.isSearchTextNonEmpty()) {
            result = true;
        }
        return result;
    }

    /**
     * @param aPageIndex
     *            ページインデックス
     */
    public void sendIndexPage(int aPageIndex) {
    }

    /**
     * 指定の作品でビュワーを開き直すよう通知する
     */
    public void sendViewerToViewer(String aTitleId, String aVolNo, int aShelfId) {
        Intent intent;
        // Asks for the viewer to be reopened. This activity's own receiver also handles this
        // action: it runs the auto-bookmark sync once and finishes.
        intent = new Intent(getPackageName()+"StartUpLocalPushStartViewer");
        intent.putExtra("extra_shelf_Id",aShelfId);
        intent.putExtra("extra_Title_Id", aTitleId);
        intent.putExtra("extra_vol_no", aVolNo);
        intent.putExtra("firebase_screen_name", "viewer");
        sendBroadcast(intent);
    }

    /**
     * ビュワー内の本棚から本棚へ操作を通知する
     */
    public void sendViewerShelfToShelf(String aContentsId, String aTitleId, String aVolNo,
                                       int viewerAction) {
        // The int viewer_action and the Bundle keys title_id, volume_no and contents_id form the
        // message sent to the shelf side.
        Intent intent = new Intent(getPackageName() + "ActionViewerShelfToShelf");
        intent.putExtra("viewer_action", viewerAction);
        Bundle bundle = new Bundle();
        bundle.putString("title_id",aTitleId);
        bundle.putString("volume_no",aVolNo);
        bundle.putString("contents_id",aContentsId);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * 終了時の自動しおり同期.
     */
    public void processSyncAutoBookmarkForFinish() {
        LogUtil2.debug(TAG, "processSyncAutoBookmarkForFinish enter.");
        try {
            ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                    "viewerContents");
            BookmarkStore store = BookmarkStore.getInstance();
            if (store == null || contents == null) {
                LogUtil2.error("contents or bookmark is null.");
                return;
            }

            // 無料試し読み以外の立ち読み/リコメンドは無視
            if (!(contents.getEntryPoint() == EntryPoint.FREE_READING)
                    && mController.isSampleOrRecommend()) {
                return;
            }

            ViewerPreference prefer = ViewerPreference.getInstance();
            prefer.loadSettings(this);
            PageJump setBook = prefer.getBookmarkPosition();
            try {

                DownloadRecord pos = store.getReadingBook(contents.getTitleId(), contents.getVolNo());
                // FIRST_PAGE resets the stored position, zeroes six fields of the reading record,
                // saves it and syncs it. LAST_PAGE syncs the record as stored. Any other setting
                // syncs nothing, and a missing record stops both.
                if (PageJump.FIRST_PAGE == setBook) {
                    ViewerDataUtil.resetPosition(contents, this);
                    if (pos == null) {
                        return;
                    }
                    pos.setVolume(0);
                    pos.setSortOrder(0);
                    pos.setPageCount(0);

                    pos.setFileSize(0);
                    pos.setAddedAt(0);
                    pos.setModifiedAt(0);

                    store.saveReadingBook(pos);
                    mSyncControl.applyListener(new boolean[] { true, true }, pos, true);

                } else if (PageJump.LAST_PAGE == setBook) {
                    if (pos == null) {
                        return;
                    }
                    mSyncControl.applyListener(new boolean[] { true, true }, pos, true);

                } else {
                    return;
                }
            } catch (BookmarkException e) {
                LogUtil2.error("syncAtuoBookmark : ContentsManagerException");
                return;
            }
        } catch (Exception ex) {
        } finally {
            // Other exceptions are swallowed. isStarted is cleared in finally on every path,
            // including the early returns.
            isStarted = false;
        }
    }

    /**
     * 読後誘導の管理
     */
    public class AfterReadingGuidanceManager {
        /**
         * Together with the network state sampled at construction, enabled decides whether the
         * toasts in showAfterReadingBroadcast and openAfterReadingPage appear.
         */
        private boolean enabled = true;
        // スクリーンオフ等で同期を要求したか
        private boolean isSyncRequested = false;
        /**
         * Start value that no current date matches, so isDateChanged is true until saveCurrentDate
         * runs.
         */
        private String lastShownDate = "1900-01-01";
        private boolean isFinishFlag = false;
        private boolean showAfterReading = false;
        /**
         * Network availability, read once when the manager is created.
         */
        private boolean isAvailable;

        private AfterReadingGuidanceManager(Context context) {
            isAvailable = NetworkUtil.isNetworkAvailable(context);
        }

        private String contentsId = "";
        private String titleId = "";
        private String volumeNo = "";
        private String blSiteUrl = "";
        private MainProcessActivity.ShelfPage fromViewer = MainProcessActivity.ShelfPage.NONE;

        private String buildAfterReadingUrl(ViewerContents aViewerContens) {
            // Store samples and recommendations build from the contents' own ids, choosing by
            // account status. Other entries build from the titleId and volumeNo fields, which
            // loadContentsInfo sets before calling this, with import flag "0" for shelf or free
            // reading and "1" otherwise.
            String afterReadingUrl = null;
            if ((aViewerContens.getEntryPoint() == EntryPoint.RECOMMEND)
                    || ((aViewerContens.getEntryPoint() == EntryPoint.STORE_SAMPLE))) {
                if (AccountManager.getInstance().getAccountStatus() ==
                                AccountStatus.NOT_REGISTERED) {
                    afterReadingUrl = WebViewUtil.getAfterReadingURL
                            (aViewerContens.getTitleId(), aViewerContens.getVolNo(), "1");
                } else {
                    afterReadingUrl = WebViewUtil.getBLSiteURL
                            (aViewerContens.getTitleId(), aViewerContens.getVolNo());
                }
            } else {
                String importFlag = "1";
                if ((aViewerContens.getEntryPoint() == EntryPoint.SHELF)
                    || (aViewerContens.getEntryPoint() == EntryPoint.FREE_READING)) {
                    importFlag = "0";
                }
                afterReadingUrl = WebViewUtil.getAfterReadingURL(titleId, volumeNo, importFlag);
            }
            return afterReadingUrl;
        }
        private void loadContentsInfo() {
            // Refreshes the ids, the full after-reading URL and the shelf page from the current
            // intent. A malformed URL is logged and the previous blSiteUrl is kept. The shelf page
            // follows the same order as showStoreAccessActivity.
            ViewerContents aContents = (ViewerContents) getIntent().getSerializableExtra(
                    "viewerContents");

            contentsId = aContents.getContentsId();
            titleId = aContents.getTitleId();
            volumeNo = aContents.getVolNo();
            String afterReadingUrl = buildAfterReadingUrl(aContents);
            try {
                blSiteUrl = WebViewUtil.getBLSiteURLwithAffNextURL(new URL(afterReadingUrl), "");
            } catch (MalformedURLException e) {
                LogUtil2.error("showStoreAccessActivity() catched exception:" + e);
            }

            int sampleShelfId = 0;
            int recommandShelfId = 0;
            int freeReadingShelfId = 0;
            try {
                sampleShelfId = BookShelfDao.getInstance().getSampleShelfId();
                try {
                    recommandShelfId = BookShelfDao.getInstance().getRecommendShelfId();
                    freeReadingShelfId = BookShelfDao.getInstance().getFreeReadingShelfId();
                } catch (DatabaseException e) {
                    LogUtil2.printStackTrace(e);
                }
            } catch (DatabaseException e) {
                LogUtil2.printStackTrace(e);
            }

           ShelfType aShelfType = aContents.getShelfType();
            if (( aContents.getShelfId() == sampleShelfId ) && (aShelfType == ShelfType.SAMPLE_SHELF)) {
                fromViewer = MainProcessActivity.ShelfPage.SAMPLE_SHELF_FROM_VIEWER;
            } else if ( aContents.getShelfId() == freeReadingShelfId){
                fromViewer = MainProcessActivity.ShelfPage.FREE_READING_FROM_VIEWER;
            } else if (aShelfType == ShelfType.RECOMMEND_SHELF) {
                fromViewer = MainProcessActivity.ShelfPage.RECOMMEND_FROM_VIEWER;
            } else if (( aContents.getShelfId() == recommandShelfId )
                || (aShelfType == ShelfType.HOME_SHELF)) {
                fromViewer = MainProcessActivity.ShelfPage.HOME_SHELF_FROM_VIEWER;
            } else if (aShelfType == ShelfType.GROUP_SHELF) {
                fromViewer = MainProcessActivity.ShelfPage.GROUP_SHELF_FROM_VIEWER;
            } else {
                fromViewer = MainProcessActivity.ShelfPage.DEFAULT_SHELF_FROM_VIEWER;
            }
        }

        public void showGuidanceToast(GuidanceDirection aDirection) {
            ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                    "viewerContents");
            // Outside store samples and recommendations, the toast picks its message by direction,
            // with LEFT using the first resource, and shows it for 2000 ms.
            if (contents.getEntryPoint() != EntryPoint.STORE_SAMPLE
                    && contents.getEntryPoint() != EntryPoint.RECOMMEND) {
                String message = getBaseContext().getString(2131886365);
                if (GuidanceDirection.RIGHT == aDirection) {
                    message = getBaseContext().getString(2131886366);
                } else if (GuidanceDirection.DOWN == aDirection) {
                    message = getBaseContext().getString(2131886367);
                }
                ToastManager.getInstance().show(message, false, 2000);
            } else {
                LogUtil2.log("AfterReadingGuidanceToast is Hide.");
            }
        }

        /**
         * A page turn asked for past the last page: the after-reading page opens.
         */
        public void onLastPageReached() {
            openAfterReadingPage();
        }

        /**
         * A fling toward the next page on the last page: the after-reading page opens.
         */
        public void onFlingToNextPage() {
            openAfterReadingPage();
        }

        public void setSyncRequested(boolean value) {
            isSyncRequested = value;
        }

        public boolean isSyncRequestedFlag() {
            return isSyncRequested;
        }

        public void setShowAfterReading(boolean value) {
            showAfterReading = value;
        }

        public boolean isFinishFlagSet() {
            return showAfterReading;
        }

        public boolean isFinishFlag() {
            return isFinishFlag;
        }

        public void clearFinishFlag() {
            isFinishFlag = false;
        }

        public boolean isDateChanged() {
            // Compares today's yyyy-MM-dd in the default time zone with the last saved date.
            long aCurrentTimeMillis = System.currentTimeMillis();
            Date dt = new Date(aCurrentTimeMillis);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String today = sdf.format(dt);

            return (!(today.equals(lastShownDate)));
        }

        public void saveCurrentDate() {
            long aCurrentTimeMillis = System.currentTimeMillis();
            Date dt = new Date(aCurrentTimeMillis);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            lastShownDate = sdf.format(dt);
        }

        public void showAfterReadingBroadcast() {
            if (enabled && isAvailable) {
                try {
                    Toast.makeText(getApplicationContext(),
                            "読後誘導ページ読み込み要求", 0).show();
                } catch (Exception e) {
                }
            }

            // Loads the contents info, then broadcasts the after-reading URL, ids and shelf page
            // through the context from CommonEnvironmentViewer.
            Context context = CommonEnvironmentViewer.getCurrentContext();

            loadContentsInfo();

            ViewerContents viewerContents = (ViewerContents)getIntent().getSerializableExtra(
                    "viewerContents");

            Intent intent = new Intent(getPackageName() + "afterreadingviewer");

            intent.putExtra("Extra_WebPageView_Url", blSiteUrl);
            intent.putExtra("Book_TitleId", titleId);
            intent.putExtra("Book_VolumeNo", volumeNo);
            intent.putExtra("Contents_Id", contentsId);
            intent.putExtra("From_Viewer", fromViewer);
            context.sendBroadcast(intent);

        }

        public void openAfterReadingPage() {
            // A pending coupon takes priority and stops here. Otherwise the after-reading URL is
            // cleared in the preferences and the page activity starts, with an action and
            // analytics value set by entry point: 1 for store samples and recommendations, 3 for
            // free reading, 2 otherwise.
            if (mController != null && mController.shouldShowCoupon()) {
                mController.setViewerEndFlag(1);

                mController.showCouponView();
                return;
            }

            if (enabled && isAvailable) {
                try {
                    Toast.makeText(getApplicationContext(),
                            "読後誘導ページ表示", 0).show();
                } catch (Exception e) {
                }
            }

            ViewerPreference.getInstance().setAfterReadingUrl("");

            loadContentsInfo();

            ViewerContents viewerContents = (ViewerContents)getIntent().getSerializableExtra(
                    "viewerContents");

            Intent intent = new Intent(getApplicationContext(), WebPageViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("Extra_WebPageView_Url", blSiteUrl);
            intent.putExtra("Book_TitleId", titleId);
            intent.putExtra("Book_VolumeNo", volumeNo);
            intent.putExtra("Contents_Id", contentsId);

            if((viewerContents.getEntryPoint() == EntryPoint.STORE_SAMPLE)
                || (viewerContents.getEntryPoint() == EntryPoint.RECOMMEND)) {
                if (AccountManager.getInstance().getAccountStatus() ==
                        AccountStatus.NOT_REGISTERED) {
                    intent.setAction("afterreadingviewerfront");
                }else {
                    intent.setAction("startactivitydetailspage");
                }
                intent.putExtra("Extra_Analytics_Finish_Reading", 1);

            } else {
                intent.setAction("afterreadingviewerfront");
                isFinishFlag = true;
                if(viewerContents.getEntryPoint() == EntryPoint.FREE_READING){
                    intent.putExtra("Extra_Analytics_Finish_Reading", 3);
                }else{
                    intent.putExtra("Extra_Analytics_Finish_Reading", 2);
                }
            }

            intent.putExtra("From_Viewer", fromViewer);
            startActivity(intent);

            // Store samples and recommendations end the viewer after a 500 ms pause. Other entries
            // set the finish flag and the rotation status and stay open.
            if ((viewerContents.getEntryPoint() == EntryPoint.STORE_SAMPLE)
                        || (viewerContents.getEntryPoint() == EntryPoint.RECOMMEND)) {
                setViewerEnd(true);
                if (mController != null) {
                    mController.setJumpMode(0);
                }
                mToStore = true;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    LogUtil2.printStackTrace(ex);
                }
                finish();
            } else {
                ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_ROTATION);
            }
        }
    }

    /**
     * 画面構成変更中の状態を設定
     *
     * @param isConfigChanging
     *            構成変更中か
     */
    public void setChangingConfig(boolean isConfigChanging) {
        mIsChangingConfig = isConfigChanging;
    }

    /**
     * @return 構成変更中か
     */
    public boolean isChangingConfig() {
        return mIsChangingConfig;
    }

    /**
     * 同期要求を開始し、読み方案内やお知らせダイアログの表示を始める
     */
    public void startDisplayNavigation() {
        if (null != mController) {
            int startFlg = 0;
            // Each enabled kind whose availability slot is false is requested and sets startFlg.
            // On the first start with any request, auto-bookmark is also requested and the sync
            // control is stopped for those flags once, which marks the session started.
            boolean availability[] = mSyncControl.getAvailability();
            resetSyncRequestInfo();

            ViewerContents contents = (ViewerContents) getIntent().
                    getSerializableExtra("viewerContents");
            if (!mController.isSampleOrRecommend()) {
                if (mController.isIndexEnabled() && !availability[0]) {
                    startFlg = 1;
                    mSyncRequest[SYNC_MANUAL_BOOKMARK] = true;
                }
                if (mController.isMarkerEnabled() && !availability[1]) {
                    startFlg = 1;
                    mSyncRequest[SYNC_MARKER] = true;
                }
                if (mStartAutoBookMarkSync && !availability[2]) {
                    startFlg = 1;
                    mSyncRequest[SYNC_AUTO_BOOKMARK] = true;
                }

                mSyncControl.applyListenerObject(this, mSyncRequest);
                if (false == isStarted && 1 == startFlg) {
                    if (false == mController.isSampleOrRecommend() && !availability[2]) {
                        mSyncRequest[SYNC_AUTO_BOOKMARK] = true;
                    }
                    mSyncControl.stopByFlags(mSyncRequest);
                    isStarted = true;
                }
            }
        }

        ViewerContents content = (ViewerContents) getIntent().getSerializableExtra
                ("viewerContents");
        boolean check = true;
        int turnStart = 1;
        // Content with a known format reads its format-specific page number, otherwise the generic
        // one. A value of 2 shows the end dialog and resets that same field to 0 in the database.
        // Any other value goes straight to the read-mode check.
        if (content.getFormat() != ContentFormat.UNDEFINED) {
            turnStart = content.getPageNoByFormat();
            check = false;
        } else {
            turnStart = content.getPageNo();
            check = true;
        }

        if (2 == turnStart) {
            showViewerEndDialog();

            if (true == check) {
                content.setPageNo(0);
            } else {
                content.setPageNoByFormat(0);
            }
            BookShelfDao.getInstance().updateVolumeDownloadInfo(content);
        } else {
            isShowingDialogRevised = false;
            startReadModeCheck();
        }
    }

    public void resetSyncRequestInfo() {
        // Clears all three request slots before a new set is built.
        for (int count = 0; count < mSyncRequest.length; count++) {
            mSyncRequest[count] = false;
        }
    }

    public void setIsInit() {
        // Marks both kinds as skipped, so the next onResume replays held results.
        skippedUserDialog[0] = true;
        skippedUserDialog[1] = true;
    }

    public TextOverlayView getZoomViewInstance() {

        // Creates the overlay again if it has been set to null.
        if (mZoomView == null) {
            mZoomView = new TextOverlayView(getApplicationContext());
        }

        return mZoomView;
    }

    public boolean getVisibleToast() {
        return isVisibleTost;
    }

    /**
     * 詳細設定画面を表示する
     */
    private void showDetailConfigActivity() {
        ViewerSettings viewerSetting = getShowDetailConfigData();
        // Needs settings from the running class (null returns at once). The screen opens only once
        // until onResume clears the index flag, and the direction at the time of opening is saved
        // for getStartConfigDirection.
        if (viewerSetting == null) {
            return;
        }
        if (mController.isIndexCalled()) {
            return;
        }
        setStartConfigDirection(direction());
        mController.setIndexCalled(true);
        Intent intent = new Intent(getApplicationContext(), ViewerDetailConfigActivity.class);
        intent.putExtra(ViewerBaseActivity.EXTRA_CONFIG, viewerSetting);
        startActivityForResult(intent, REQ_CODE_CONFIG);
    }

    protected ViewerSettings getShowDetailConfigData() {
        return null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On focus gain, reading progress is updated and an unfinished tutorial is asked to
        // continue. Any failure is ignored.
        if (hasFocus) {
            try {
                updateReadProgressMax();

                if (!FirstGuidancePreference.getInstance().isGuidanceComplete()) {
                    Intent intent = new Intent(getPackageName() + "ActionTutorialContinue");
                    sendBroadcast(intent);
                }

            } catch (Exception ex) {
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // No menu once the viewer has started ending. Otherwise the controller toggles its own
        // menu, and the platform Menu argument is never read.
        if (isViewerEnd) {
            return false;
        }

        getShowDetailConfigData();
        mController.onMenuToggle();

        return true;
    }

    /**
     * メニュー表示を開始する.
     */
    @Override
    public void openOptionsMenu() {
        // The platform options menu is bypassed: opening the menu goes straight to
        // onPrepareOptionsMenu with a null Menu.
        onPrepareOptionsMenu(null);
    }

    /**
     * 表示中ページの自動しおり情報を取得
     * @return しおり情報
     */
    public DownloadRecord getCurrentPageReadingBookmarkInfo() {
        return null;
    }
    /**
     *
     * @param direction 選択方向
     */

    public void setSelectDirection(Direction direction) {
        if (mController != null) {
            mController.setDirection(direction);
        }
    }

    /**
     *
     * @param startX X座標
     * @param startY Y座標
     */

    public void setSelectStartPoint(int startX,int startY) {
        if (mController != null) {
            mController.setSelectPointSize(startX, startY);
        }
    }

    /**
     *
     * @param endX X座標
     * @param endY Y座標
     */

    public void setSelectEndPoint(int endX,int endY) {
        if (mController != null) {
            mController.updateImageSize(endX, endY);
        }
    }

    public void setSelectVisibility(SelectStartMarkerView.OnSelectStartMarkerListener startMarkerListener,
            SelectEndMarkerView.OnSelectEndMarkerListener endMarkerListener, Direction direction) {
        if (mController != null) {
            mController.openCommonMenu(startMarkerListener,endMarkerListener,direction);
        }
    }

    /**
     *
     * @return 選択ポイントの表示サイズ
     */
    public Rect getSelectPointSize() {
        Rect result = null;
        if (mController != null) {
            result = mController.getSelectPointSize();
        }
        return result;
    }

    /**
     *
     * @return 詳細設定を開いた時点の方向
     */
    public boolean getStartConfigDirection() {
        return mStartConfigDirection;
    }

    /**
     *
     * @param aDirection view direction
     */

    public void setStartConfigDirection(boolean aDirection) {
        mStartConfigDirection = aDirection;
    }

    private boolean mStartConfigDirection;

    public void visibleSyncToast() {
        String string =
                getBaseContext().getString(R.string.viewer_information_system_sync_bookmark);
        // Marks the toast visible and clears isdrawDialog, so checkDisplaySyncDialog can run
        // again.
        isVisibleTost = true;
        isdrawDialog = false;
    }

    public void failedSyncToast() {
        String string =
                getBaseContext().getString(R.string.viewer_information_system_sync_bookmark_failed);
        ToastManager.getInstance().show(string, true, 2000);
    }

    public void failedSyncSysMaintenanceToast() {
        String string =
                getBaseContext().getString(R.string.viewer_information_system_sync_bookmark_sys_maintenance);

        ToastManager.getInstance().show(string, true, 2000);
    }

    public void hideSyncToast() {
        // The toast stays up while any sync is still active (none once the viewer has ended: a result
        // handed to the UI thread may run after onDestroy released the sync control).
        if (null == mSyncControl || !mSyncControl.hasAnyActive()) {
            ToastManager.getInstance().cancel(this.toString());
            isVisibleTost = false;
        }
    }

    public void inVisibleMenu(boolean aFlag) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the platform handler and the controller see every item, and the result is true if
        // either handles it.
        boolean result = super.onOptionsItemSelected(item);
        // 共通メニュー部分の共通処理
        if (mController.onOptionsItemSelected(item)) {
            result = true;
        }

        return result;
    }

    /**
     * @return trueはDialog表示
     */
    public boolean isDisplayDialog() {
        // Returns false in this class, which stops every mSyncHandler branch that checks it.
        return false;
    }


    public boolean isVisibleViewerMenu()
    {
        return mController.isVisibleViewerMenu();
    }

    public boolean isVisibleFontMenu () {
        // The font menu counts as visible when the controller reports its image menu drawn.
        return  mController.isImageMenuDrawn();
    }

    /**
     * ダウンロード中の項目を一覧に追加する
     */
    protected void setDownloadInfo(ArrayList<ShelfItem> mDownloads,
                                   final String contentsId, int icon, Long fileSize,
                                   final String title) {
        // The item's title holds the contents id, which every lookup in DownloadListener and
        // isExistDownloadInfo compares against, and its size holds icon.
        ShelfItem downloadItem = new ShelfItem();
        downloadItem.setTitle(contentsId);
        downloadItem.setSize(icon);
        downloadItem.setProgressRate(5);
        downloadItem.setDescription(title);
        long progress =
                LocalFileManager.getInstance(ViewerBaseActivity.this).getPartialFileSize(contentsId,fileSize);

        // Progress percent is the partial file size divided by icon, times 100, so 2500 of 10000
        // gives 25. icon serves as the total size, so it must be positive for a meaningful rate.
        progress = (long)((double)progress / (double)icon * 100.0);
        downloadItem.setProgressRate((int)progress);

        // The four handlers use the looper of the thread that called this method and receive the
        // Bundles DownloadListener posts. Start updates the subtitle, cancel the byte label,
        // progress the title plus removal of a completed item, and complete shows the failure.
        downloadItem.setStartHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String contentsId = msg.getData().getString(KEY_CONTENTS_ID);

                if (mController != null) {
                    mController.setSubtitle(contentsId);
                }
            }
        });
        downloadItem.setCancelHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String contentsId = msg.getData().getString(KEY_CONTENTS_ID);
                long byteCount = msg.getData().getLong(KEY_DOWNLOAD_BYTE);

                if (mController != null) {
                    mController.setBookmarkLabel(contentsId, byteCount);
                }
            }
        });
        downloadItem.setProgressHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String contentsId = msg.getData().getString(KEY_CONTENTS_ID);
                // ダウンロードが完了したアイテムを一覧から消す

                if (mController != null) {
                    mController.setTitleText(contentsId);
                    BookEntry aContents = null;
                    try {
                        aContents = BookShelfDao.getInstance().readBook(contentsId);
                    } catch(Exception ex) {
                        LogUtil2.printStackTrace(ex);
                        LogUtil2.errorWithTag(TAG,"handleMessage FinishHandler mShelfInstance.readBook(contentsId)失敗 " + contentsId);
                        return ;
                    }

                    // The item is removed only when the database reports the download complete. A
                    // failed read stops without changes.
                    if (aContents.getDownloadState() == DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
                        for (Iterator i = ViewerBaseActivity.this.mDownloads.iterator(); i.hasNext();) {
                            ShelfItem shelfItem = (ShelfItem) i.next();
                            if (shelfItem.getTitle().equals(contentsId)) {
                                ViewerBaseActivity.this.mDownloads.remove(shelfItem);
                                break;
                            }
                        }
                    }
                }
            }
        });
        downloadItem.setCompleteHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String contentsId = msg.getData().getString(KEY_CONTENTS_ID);
                FailureReason reason =
                        (FailureReason) msg.getData().getParcelable(KEY_FAILURE_REASON);

                if (mController != null) {
                    mController.showFailure(contentsId, reason);
                }
            }
        });
        mDownloads.add(downloadItem);
    }

    protected void crashlyticsLogException(Exception e, int line) {

        // Adds network state, title, volume, the sample flag, the message and LogUtil2's stack
        // trace for the given line as custom keys. Failures while setting keys are ignored, and
        // the exception is recorded in every case.
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("online", NetworkUtil.isOnline(this));
            FirebaseCrashlytics.getInstance().setCustomKey("net", NetworkUtil.getNetworkType(this));
            ViewerContents viewerContents = (ViewerContents) getIntent().getSerializableExtra(
                    "viewerContents");

            if (null != viewerContents) {
                String paramTitleId = viewerContents.getTitleId();
                String paramVolumeNo = viewerContents.getVolNo();
                boolean paramSample = (EntryPoint.STORE_SAMPLE == viewerContents.getEntryPoint()) ||
                        (EntryPoint.RECOMMEND == viewerContents.getEntryPoint());


        FirebaseCrashlytics.getInstance().setCustomKey("title_id", paramTitleId);
        FirebaseCrashlytics.getInstance().setCustomKey("vol_no", paramVolumeNo);
        FirebaseCrashlytics.getInstance().setCustomKey("sample", paramSample);
            }

            FirebaseCrashlytics.getInstance()
                    .setCustomKey("exception", e.getMessage());
            FirebaseCrashlytics.getInstance()
                    .setCustomKey("stacktrace", LogUtil2.getStackTrace(e,line));
        } catch (Exception ex) {
        }

        FirebaseCrashlytics.getInstance().recordException(e);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving for the detail screen or the help page keeps the statistics open. Any other
        // leave closes them as a screen close.
        if ((mController == null) || mController.isIndexCalled() || mIsShowHelp) {
            return;
        }
        endReadingStatistics(true);
    }

    private void showViewerEndDialog() {
        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(this);

        builder.setTitle(R.string.z5_title);
        builder.setMessage(R.string.z5_message);
        // OK and cancel both clear isShowingDialogRevised and continue with the read-mode check.
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        isShowingDialogRevised = false;
                        startReadModeCheck();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                isShowingDialogRevised = false;
                startReadModeCheck();
            }
        });
        builder.show();
    }
    private void startReadModeCheck() {
        // The first run marks the shelf announcement shown and opens the menu after a delay. The
        // read-mode hint then shows once if the guide preference allows, and its dismissal calls
        // back here. Once the hint has been shown, or when it is disabled, the bookmark notice
        // check runs instead.
        boolean isViewerFunction = ViewerPreference.getInstance().isShowReadModeGuide(this);
        if (true != ViewerPreference.getInstance().isShowViewerShelfAnnounce()) {
            ViewerPreference.getInstance().setShowViewerShelfAnnounce(true);
            openOptionsMenuDelayed();
        }
        if (!isShowReadMode && isViewerFunction) {
            isShowReadMode = true;
            showViewerReadModeView(1500, new DismissListener());
        } else {
            checkShowNoticeBookmark();
        }
    }

    /**
     * 少し遅らせてオプションメニューを開く
     */
    private void openOptionsMenuDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed run checks mController, which onDestroy may already have cleared.
                if (null != mController) {
                    mController.setShelfPriority(true);
                    openOptionsMenu();
                }
            }
        }, DELAY_OPENMENU_WITH_ANNOUNCE);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        ActivityUtil.registerActivity(this, isInMultiWindowMode);
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Detaches the bookmark and marker sync listeners with no position, logs and finishes. A
        // failure in that cleanup is only logged. The handler saved at class load always receives
        // the exception afterwards.
        try {
            boolean[] requests = new boolean[]{false,false};
            requests[SYNC_MANUAL_BOOKMARK] = true;
            requests[SYNC_MARKER] = true;

            mSyncControl.applyListener(
                    requests, null, false);

            LogUtil2.error("uncaughtException");
            ex.printStackTrace();
            finish();
        } catch (Exception e) {
            LogUtil2.error("uncaughtException error:" + e);
        }
        mUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
    public ReadModePosition getReadModeViewPosition() {
        return mReadModeViewPosition;
    }

    /**
     * 対象ファイルのダウンロード情報があるかの判定
     */
    public boolean isExistDownloadInfo(String contentsId) {
        // Matches the id against item titles, which setDownloadInfo fills with contents ids.
        for (ShelfItem item : mDownloads) {
            if (item.getTitle().equals(contentsId)) {
                return true;
            }
        }
        return false;
    }
    /**
     * ダウンロードリスナーを登録する
     */
    public void reqSetDownloadListener(String contentsId) {
        DownloadListener aDownloadCallback = new DownloadListener();
        mDownloadInstance.addDownloadListener(contentsId,aDownloadCallback);
    }

    /**
     * UIスレッドでビュワー内の本棚表示を更新する.
     */
    public void postRefreshViewerShelf() {
        // The runnable is kept so onDestroy can remove it if it has not run yet. mUiHandler is
        // null after onDestroy.
        mPostRefreshViewerShelfRunnable = new Runnable() {
            @Override
            public void run() {
                if (mController != null) {
                    mController.setPageLabelText(null);
                }
            }
        };
        mUiHandler.post(mPostRefreshViewerShelfRunnable);
    }

    /**
     * ページ情報をログに出力する
     * @param aPage ページ情報
     */
    public void moveToPage(DownloadRecord aPage) {
        // Only logs the record's position fields under labels. No page change happens here.
        LogUtil2.log("Now:" + aPage.getVolume() + " Max:" + aPage.getSortOrder() + " Offset:" +
                aPage.getFileSize() + " FlowId:" + aPage.getAddedAt() + " FlowIndex:" + aPage
                .getModifiedAt());
    }

    protected boolean getSearchEnable() {
        boolean result = false;
        if (mController != null) {
            result = mController.isSearchEnabled();
        }
        return result;
    }

    protected boolean isStartFromBookmarkShelf() {
        PurchaseItem marker = null;
        SyncRecord bookmark = null;

        ViewerContents contents = (ViewerContents) getIntent().getSerializableExtra(
                "viewerContents");

        // True when the intent's contents yield a bookmark or a marker.
        bookmark = contents.buildContentInfo();
        marker = contents.buildBookInfo();

        return bookmark != null || marker != null;
    }
    protected boolean isViewerFinishing() {
        // A missing permission also counts as finishing, just like an ended viewer.
        return (getViewerEnd() ||
                PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissionState(this,
                PermissionHelper.getAllPermissions()));
    }

    /**
     * Page step for execTurnPage. The swipe each value maps to depends on the reading direction.
     */
    public enum PageTurnKey {
        GO_PREV_PAGE,
        GO_NEXT_PAGE
    }

    /**
     * Direction of the synthetic swipe that execTurnPage dispatches.
     */
    protected enum SwipeDirection {
        RIGHT_TO_LEFT,
        LEFT_TO_RIGHT
    }

    /**
     * Where showViewerReadModeView placed the hint.
     */
    public enum ReadModePosition {
        POSITION_LEFT,
        POSITION_RIGHT,
        POSITION_VERTICAL
    }

    /**
     * Picks the message of showGuidanceToast.
     */
    public enum GuidanceDirection {
        LEFT,
        RIGHT,
        DOWN
    }

    public enum PageRequest {
        LEFT_PAGE_REQUEST,
        RIGHT_PAGE_REQUEST
    }
}
