/*
 * Runs the screen that hosts ViewerBookmarkFragment: onCreate turns away recreation and missing
 * permissions, applies the theme, reads the content and bookmark record from the launching intent,
 * places the fragment and takes its handler as uiHandler. Sync results arrive on the static
 * syncHandler, which maps each int code to a ViewerManager status report plus a message for
 * uiHandler, or, for codes 11, 21 and 22, to an inquiry or a dialog chosen by ViewerManager's
 * state code. The dialog thread and its handler are static and shared, and an instance clears them
 * on destroy only while it still owns that handler.
 */
package jp.telbevo.reader.viewer.config.bookmark;

import app.shelf.CommonEnvironmentViewer;
import app.shelf.ActionReceiverRegistrar;

import app.model.DownloadRecord;
import app.model.SyncRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;

import app.util.LogUtil2;
import app.util.PermissionHelper;
import app.util.ViewerDataUtil;

import app.marker.ReaderMarkerDialogs;
import app.marker.ViewerManager;

import theme.ThemeHelper;
import app.analytics.AnalyticsTracker;

import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.ViewerContents;

import java.util.HashMap;

import kotlin.Pair;

/**
 * しおりActivity
 */
public class ViewerBookmarkActivity extends FragmentActivity {

    /**
     * Stays null when onCreate ends before creating it; onDestroy unregisters only when it is set.
     */
    private BroadcastReceiver receiver;

    private ViewerContents viewerContents = null;
    private SyncRecord bookmarkConfig = null;
    /**
     * Defaults to TAB_BOOKMARK. onCreate passes its name to the fragment, so a setTab call after
     * onCreate changes only what trackCurrentTab reports.
     */
    private ViewerBookmarkFragment.TabType tab = ViewerBookmarkFragment.TabType.TAB_BOOKMARK;

    ViewerBookmarkFragment bookmarkFragment = null;

    /**
     * 同期ダイアログスレッド
     */
    private static ReaderMarkerDialogs syncThread;
    /**
     * 同期ハンドラ
     */
    static Handler syncHandler;
    /**
     * UIハンドラ
     */
    Handler uiHandler = null;
    /**
     * この画面が生成した同期ハンドラ
     */
    private Handler ownSyncHandler = null;

    /**
     * syncThreadのgetter
     *
     * @return 同期ダイアログスレッド
     */
    static ReaderMarkerDialogs getSyncThread() {
        // Static and shared by every instance of this activity; the instance that owns syncHandler
        // resets it to null at destroy.
        return syncThread;
    }

    /**
     * 同期ダイアログスレッド開始
     */
    public static void startSyncDialogThread(int pendingCommand, DownloadRecord config, String destination) {
        // Created lazily on the first call. The handler is attached at creation and re-attached
        // whenever the screen is created. The request is replaced and resent on every call.
        if (syncThread == null) {
            syncThread = new ReaderMarkerDialogs();
            // syncHandler is null before any instance has run onCreate and after the owning
            // instance is destroyed, so in those cases the new thread is handed null until a later
            // onCreate attaches a handler.
            syncThread.setHandler(syncHandler);
        }
        syncThread.setPendingRequest(pendingCommand, config, destination);
        syncThread.resendResult();
    }

    /**
     * ハンドラ初期化（バックグランド側から応答を受け取るハンドラ）
     */
    public void initSyncHandler() {

        // Built with the no-argument Handler constructor, so it runs on the looper of the calling
        // thread, which is the main thread when called from onCreate. Each call replaces the one
        // static handler that all instances share.
        syncHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                LogUtil2.logTagged("ViewerBookmarkActivity", "##### [しおりマーカー] ##### mSyncHandler enter.");
                // Messages that arrive while no dialog thread exists are dropped before their code
                // is read, for example after the owning instance's onDestroy has cleared
                // syncThread.
                if (getSyncThread() == null) {
                    return;
                }
                // The code is the int stored under "ret"; a missing key reads as 0, which no case
                // matches, so it falls to the default branch.
                int ret = msg.getData().getInt("ret");
                LogUtil2.logTagged("ViewerBookmarkActivity", "##### [しおりマーカー] ##### mSyncHandler syncEvent = " + ret);

                // 同期イベントに応じてUIハンドラへ通知する
                switch (ret) {
                    // Codes 6 and 7 report their status to ViewerManager and send uiHandler
                    // message 1003 with TRUE; code 8 does the same but with FALSE.
                    case 6:
                        ViewerManager.getInstance().handleStatus(6);
                        uiHandler.sendMessage(uiHandler.obtainMessage(1003, Boolean.TRUE));
                        break;
                    case 7:
                        ViewerManager.getInstance().handleStatus(7);
                        uiHandler.sendMessage(uiHandler.obtainMessage(1003, Boolean.TRUE));
                        break;
                    case 8:
                        ViewerManager.getInstance().handleStatus(8);
                        uiHandler.sendMessage(uiHandler.obtainMessage(1003, Boolean.FALSE));
                        break;
                    // For 11, 21 and 22 the ViewerManager state code picks the path: 3 starts an
                    // inquiry carrying the received code, 1 and 2 show dialogs 21 and 11 and stop
                    // the manager's loop, 0 shows dialog 22, and any other state does nothing.
                    // Example: ret 22 with state 2 shows dialog 11, not 22.
                    case 11:
                    case 21:
                    case 22:
                        int stateCode = ViewerManager.getInstance().getStateCode();
                        if (stateCode == 3) {
                            String destination = msg.getData().getString("data");
                            DownloadRecord config = msg.getData().getParcelable("page");
                            getSyncThread().startInquiry(ViewerManager.getInstance(), destination, config, ret);
                            break;
                        }
                        if (stateCode == 1) {
                            String destination = msg.getData().getString("data");
                            DownloadRecord config = msg.getData().getParcelable("page");
                            getSyncThread().showDialog(21, ViewerBookmarkActivity.this, config, destination);
                            //ループを抜ける
                            ViewerManager.getInstance().setLooping(false);
                        }
                        else if (stateCode == 2) {
                            String destination = msg.getData().getString("data");
                            DownloadRecord config = msg.getData().getParcelable("page");
                            getSyncThread().showDialog(11, ViewerBookmarkActivity.this, config, destination);
                            //ループを抜ける
                            ViewerManager.getInstance().setLooping(false);
                        }
                        else if (stateCode == 0) {
                            // Unlike the other states, the destination here comes from
                            // ViewerManager rather than the message's "data" entry, the
                            // controllers are resumed before the dialog, and the loop flag is left
                            // unchanged.
                            String destination = ViewerManager.getInstance().getLargerVersion();
                            ViewerManager.getInstance().resumeControllers();
                            DownloadRecord config = msg.getData().getParcelable("page");
                            getSyncThread().showDialog(22, ViewerBookmarkActivity.this, config, destination);
                        }
                        break;
                    // Code 12 sends message 1003 with FALSE without reporting any status to
                    // ViewerManager; code 26 does the same with message 1013.
                    case 12:
                        uiHandler.sendMessage(uiHandler.obtainMessage(1003, Boolean.FALSE));
                        break;
                    // Codes 17 and 18 report and send 1013 with TRUE, code 19 sends it with FALSE,
                    // and codes 23 to 25 all report and send 1021 with TRUE.
                    case 17:
                        ViewerManager.getInstance().handleStatus(17);
                        uiHandler.sendMessage(uiHandler.obtainMessage(1013, Boolean.TRUE));
                        break;
                    case 18:
                        ViewerManager.getInstance().handleStatus(18);
                        uiHandler.sendMessage(uiHandler.obtainMessage(1013, Boolean.TRUE));
                        break;
                    case 19:
                        ViewerManager.getInstance().handleStatus(19);
                        uiHandler.sendMessage(uiHandler.obtainMessage(1013, Boolean.FALSE));
                        break;
                    case 23:
                        ViewerManager.getInstance().handleStatus(23);
                        uiHandler.sendMessage(uiHandler.obtainMessage(1021, Boolean.TRUE));
                        break;
                    case 24:
                        ViewerManager.getInstance().handleStatus(24);
                        uiHandler.sendMessage(uiHandler.obtainMessage(1021, Boolean.TRUE));
                        break;
                    case 25:
                        ViewerManager.getInstance().handleStatus(25);
                        uiHandler.sendMessage(uiHandler.obtainMessage(1021, Boolean.TRUE));
                        break;
                    case 26:
                        uiHandler.sendMessage(uiHandler.obtainMessage(1013, Boolean.FALSE));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * しおり設定取得
     *
     * @return SyncRecord しおり設定
     */
    public SyncRecord getBookmarkConfig() {
        return bookmarkConfig;
    }

    /**
     * タブをトラッキング
     */
    public void trackCurrentTab() {
        // Only these two tabs are tracked; any other TabType value records no screen.
        if (tab == ViewerBookmarkFragment.TabType.TAB_BOOKMARK) {
            AnalyticsTracker.getInstance().trackScreen("view_bookmark");
        } else if (tab == ViewerBookmarkFragment.TabType.TAB_MARKERMEMO) {
            AnalyticsTracker.getInstance().trackScreen("view_marker");
        }
    }

    /**
     * タブ設定
     *
     */
    public void setTab(ViewerBookmarkFragment.TabType tab) {
        this.tab = tab;
    }

    /**
     * ビューワーコンテント取得
     *
     * @return ViewerContents ビューワーコンテント
     */
    public ViewerContents getViewerContents() {
        return this.viewerContents;
    }

    /**
     * Does not call super, so a back press leaves the activity open and only posts message 1031 to
     * the fragment's handler. uiHandler is set only when onCreate gets through the fragment setup.
     */
    @Override
    public void onBackPressed() {
        /* 即終了せずにFragmentへ通知する */
        uiHandler.sendMessage(uiHandler.obtainMessage(1031));
    }

    /**
     * 回転時の処理
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Records the rotation status; onCreate sets FINISH on recreation and onDestroy resets it
        // to INIT, so the shared status follows this screen's lifecycle.
        ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_ROTATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A SecurityException from any step below is caught and ignored, so every step after the
        // one that threw, including the receiver registration, is skipped.
        try {
            super.onCreate(savedInstanceState);

            // Records STATUS_FINISH and closes instead of rebuilding, so this instance never
            // creates a handler, fragment or receiver.
            if (savedInstanceState != null) {	/* Activity再生成の場合 */
                ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_FINISH);
                finish();
                return;
            }

            //権限チェック
            if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissionState(
                    this,
                    PermissionHelper.getAllPermissions())) {
                // Any permission state other than ALL_WITH_PERMISSION closes the screen before the
                // handler, intent data and fragment are set up.
                finish();
                return;
            }

            CommonEnvironmentViewer.initialize(this);
            ThemeHelper utils = new ThemeHelper();
            // The theme has to be set before setContentView, because Android applies it only to
            // views inflated after it is set.
            setTheme(utils.getThemeResId());
            utils.applyTheme(this);
            utils.setScreenFormat(8);
            setContentView(2131493149);
            setTitle(getString(2131886517).toString());

            // Rebuilt for each instance and attached to the thread, so results reach this screen.
            initSyncHandler();
            // Remembers which handler this instance built, so onDestroy can tell whether a newer
            // instance has since replaced the static one.
            ownSyncHandler = syncHandler;
            if (syncThread != null) {
                syncThread.setHandler(syncHandler);
            }

            Intent intent = getIntent();
            viewerContents = (ViewerContents) intent.getSerializableExtra("viewerContents");
            bookmarkConfig = intent.getParcelableExtra("config_bookmark");
            // Both extras must be present: if either is null, a NullPointerException is thrown
            // here and escapes onCreate, since only SecurityException is caught. The record is
            // then tagged with the content's title id and getVolNo value.
            bookmarkConfig.setTag(viewerContents.getTitleId());
            bookmarkConfig.setNote(viewerContents.getVolNo());

            // しおりFragment設定
            bookmarkFragment = ViewerBookmarkFragment.newInstance(viewerContents.getTitleId(), viewerContents.getVolNo(), tab.toString());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.viewer_bookmark_list_container, bookmarkFragment);
            // commit schedules the transaction instead of running it at once; uiHandler is read
            // from the fragment object right away, before that transaction runs.
            ft.commit();
            uiHandler = bookmarkFragment.getHandler();

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each action is the package name plus a fixed suffix, and all three simply
                    // finish the screen.
                    if (intent.getAction().equals(ViewerBookmarkActivity.this.getPackageName() + "StartUpLocalPushStartViewer")) {
                        finish();
                    } else if (intent.getAction().equals(ViewerBookmarkActivity.this.getPackageName() + "viewer_end")) {
                        finish();
                    } else if (intent.getAction().equals(ViewerBookmarkActivity.this.getPackageName() + "removedSD")) {
                        finish();
                    }
                }
            };

            // The single key pairs the ACTION kind with the first action, and its value lists the
            // other two, so the registrar receives all three actions that onReceive checks.
            HashMap filter = new HashMap<Pair<ActionReceiverRegistrar.FilterKind, String>, String[]>() {{
                put(new Pair<ActionReceiverRegistrar.FilterKind, String>(ActionReceiverRegistrar.FilterKind.ACTION,
                                ViewerBookmarkActivity.this.getPackageName() + "StartUpLocalPushStartViewer"),
                        new String[]{ViewerBookmarkActivity.this.getPackageName() + "viewer_end",
                                ViewerBookmarkActivity.this.getPackageName() + "removedSD"});
            }};

            ActionReceiverRegistrar actionReceiverRegistrar = new ActionReceiverRegistrar(this, receiver);
            actionReceiverRegistrar.register(filter, true);
        } catch (SecurityException se) {

        }
    }

    @Override
    protected void onDestroy() {
        if (null != receiver) {
            unregisterReceiver(receiver);
        }

        // Only the instance whose handler is still the static one clears the shared state: its
        // pending messages are removed and the handler and dialog thread are reset, so the next
        // startSyncDialogThread builds a new thread. An older instance destroyed after a newer one
        // was created leaves the newer handler in place.
        if (ownSyncHandler != null && syncHandler == ownSyncHandler) {
            syncHandler.removeCallbacksAndMessages(null);
            syncHandler = null;
            syncThread = null;
        }
        ownSyncHandler = null;

        super.onDestroy();

        // Runs after super.onDestroy and resets the status set by rotation or recreation.
        ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_INIT);
    }

    /**
     * onNewIntentが発行されたら自身のIntentを更新する。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the value getIntent returns changes; the content and bookmark record read in
        // onCreate are not reloaded.
        setIntent(intent);
    }

    /**
     * 再開時に読書統計へ通知する
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The action is the package name plus a fixed suffix; the extra is 1 here and 2 in
        // onUserLeaveHint, which tells the two events apart for the receiver.
        Intent intent = new Intent(getPackageName() + "ActionReadingStatistics");
        intent.putExtra("ReadingStatisticsAction", 1);
        sendBroadcast(intent);
    }

    /**
     * ホームキーを押す等の理由で一時退避する際に呼ばれるメソッド
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Intent intent = new Intent(getPackageName() + "ActionReadingStatistics");
        intent.putExtra("ReadingStatisticsAction", 2);
        sendBroadcast(intent);
    }
}
