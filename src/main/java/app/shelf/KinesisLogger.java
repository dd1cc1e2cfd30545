/*
 * Sends reading logs to Amazon Kinesis through a KinesisRecorder and sends title-history logs
 * through StoreApiClient, keeping each unsent title payload in KinesisLogPreference under its log
 * type. initialize registers the logger with NetworkMonitor and builds the recorder on a
 * background thread. State moves from UNINITIALIZED to INITIALIZING to INITIALIZED, and falls back
 * to UNINITIALIZED on failure so that a later network return retries. When the network comes back,
 * the recorder queue and the stored title payloads are flushed, or the flush waits through
 * retryPending until the recorder is ready. Title payloads grow by one entry per call, and all
 * title-log work is serialised on titleLogLock.
 */
package app.shelf;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.model.SyncEntry;
import app.network.NetworkMonitor;
import app.preference.AccountManager;
import app.preference.KinesisLogPreference;
import app.preference.ShelfDetailPreference;
import app.util.DateUtil;
import app.util.DebugLog;
import app.util.JsonUtils;
import app.util.LogUtil2;
import app.util.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.telbevo.reader.control.helper.ApiHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KinesisLogger implements NetworkMonitor.NetworkListener {
    // KinesisRecorderの初期化状態を管理するenum
    private enum RecorderState {
        UNINITIALIZED, // 初期状態（何もしていない）
        INITIALIZING,  // 初期化処理中（重複実行を防ぐため）
        INITIALIZED    // 初期化完了
    }

    // -----------------------------------------------------------------------------
    // Field
    //------------------------------------------------------------------------------
    public static int SYNC_LOG_TYPE = 8;
    /**
     * Each type code is both the "type" value in the title JSON and the preference slot for its
     * unsent payload, so at most one stored payload exists per type.
     */
    public static int NOSYNC_LOG_TYPE = 9;

    private Context appContext = null;
    /**
     * Caps the entries in a payload's title_list; buildTitleListJson drops the oldest entry once
     * the list reaches this size.
     */
    private int maxTitleCount = 10000;
    /**
     * Holds the most recently started title-log thread, which flushStoredLogsAsync checks so that
     * it can skip a flush while that thread is alive.
     */
    private Thread workerThread = null;

    /**
     * Both fields are volatile because the init thread writes them while network callbacks and
     * async senders read them; recorder is assigned before state becomes INITIALIZED.
     */
    private volatile KinesisRecorder recorder = null;
    private volatile RecorderState state = RecorderState.UNINITIALIZED;
    /**
     * Set when the network returns before the recorder is ready. Whichever of onNetworkAvailable
     * or initializeRecorder clears it with compareAndSet performs the single deferred send.
     */
    private final AtomicBoolean retryPending = new AtomicBoolean(false); // 再送待機フラグ
    /**
     * Serialises title-log threads so that the read, append and store of each type's JSON never
     * interleave.
     */
    private final Object titleLogLock = new Object();

    // ---------------------------------------------------------------------------------------------
    // Singleton Constructor
    // ---------------------------------------------------------------------------------------------
    private static volatile KinesisLogger instance;
    /**
     * Double-checked locking on the volatile field creates the single instance once, even when
     * several threads call at the same time.
     */
    public static KinesisLogger getInstance() {
        if (instance == null) {
            synchronized (KinesisLogger.class) {
                if (instance == null) {
                    instance = new KinesisLogger();
                }
            }
        }
        return instance;
    }

    private KinesisLogger() {
    }

    @Override
    public void onNetworkAvailable() {
        DebugLog.c("Kinesisデバッグ：オンラインに復帰。Kinesis Recorderの状態を確認します。");

        // 初期化が完了していれば、即座に送信処理を行う
        if (state == RecorderState.INITIALIZED) {
            sendPendingRecords();
        } else {
            // 初期化が未完了だった場合、処理を予約する
            DebugLog.c("Kinesisデバッグ：Kinesisの準備ができていません。再送タスクを予約します。");
            retryPending.set(true);
            // State is checked again after the flag is set. If initialisation finished in between,
            // initializeRecorder has already passed its own compareAndSet, and without this check
            // the flag would wait for the next network event.
            if (state == RecorderState.INITIALIZED && retryPending.compareAndSet(true, false)) {
                sendPendingRecords();
            }

            // 未初期化（または初期化失敗後）であれば、初期化を試みる
            if (state == RecorderState.UNINITIALIZED) {
                // A failed initialisation returns to UNINITIALIZED, so a network return starts a
                // new attempt; while INITIALIZING, no second attempt is started.
                startInitialization();
            }
        }
    }

    @Override
    public void onNetworkLost() {
        // 何もしない
    }

    // 未送信レコードをまとめて送信
    private void sendPendingRecords() {
        // Two separate channels are flushed: the recorder queue, which is skipped while recorder
        // is null, and the title payloads kept in preferences.
        DebugLog.c("Kinesisデバッグ：読書統計ログ（KinesisRecorder）：未送信レコードの送信");
        flushRecorderAsync();
        DebugLog.c("Kinesisデバッグ：閲覧履歴ログ（StoreManager）：未送信レコードの送信");
        flushStoredLogsAsync();
    }

    // -----------------------------------------------------------------------------
    // Init Method
    // -----------------------------------------------------------------------------
    public void initialize(Context context) {
        // Only the first call takes effect; later calls return here, even when they pass another
        // context.
        if (appContext != null) {
            return; // すでに呼び出し済み
        }
        appContext = context.getApplicationContext();
        NetworkMonitor.INSTANCE.initialize(appContext);
        NetworkMonitor.INSTANCE.addListener(this);
        startInitialization(); // 初期化を開始
    }

    /**
     * 初期化プロセスの開始。UNINITIALIZED状態の場合のみ実行。
     */
    public synchronized void startInitialization() {
        // Because the method is synchronized, two callers cannot both pass this check, so only one
        // init thread is started per attempt.
        if (state != RecorderState.UNINITIALIZED) {
            DebugLog.c("Kinesisデバッグ：ステータスが「未初期化」以外のため初期化SKIP");
            return;
        }
        state = RecorderState.INITIALIZING;
        new Thread(this::initializeRecorder).start();
    }

    /**
     * KinesisRecorderの初期化本体。バックグラウンドスレッドで実行される。
     */
    private void initializeRecorder() {
        // Saved records live in the app-private "kinesis" directory, so records not yet submitted
        // remain on the device between runs.
        final File dir = appContext.getDir("kinesis", Context.MODE_PRIVATE);
        try {
            DebugLog.c("Kinesisデバッグ：initializeKinesisRecorder start");
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    appContext,
                    "YOUR_COGNITO_IDENTITY_POOL_ID", // Cognito Identity Pool ID
                    Regions.AP_NORTHEAST_1
            );

            recorder = new KinesisRecorder(dir, Regions.AP_NORTHEAST_1, credentialsProvider);

            state = RecorderState.INITIALIZED;
            DebugLog.c("Kinesisデバッグ：initializeKinesisRecorder end. State is now INITIALIZED.");

            // もし保留中の送信タスクがあれば、初期化完了後に実行する
            if (retryPending.compareAndSet(true, false)) {
                DebugLog.c("Executing scheduled retry task after initialization.");
                sendPendingRecords();
            }
        } catch (Exception e) {
            DebugLog.c("Kinesisデバッグ：初期化失敗");
            FirebaseCrashlytics.getInstance().recordException(e);
            state = RecorderState.UNINITIALIZED; // 失敗したら未初期化に戻す
        }
    }

    // -----------------------------------------------------------------------------
    // KINESIS send Method
    // -----------------------------------------------------------------------------

    /**
     * タイトルログ送信 非同期実行用RUNNABLE
     */
    private void sendTitleLog(boolean syncLogFLG, String titleId, String volNo) {
        // Sends the new payload of its own type, then retries whatever is stored for the other
        // type. The stored payload of its own type has already been merged into the new one by
        // buildTitleListJson. For example, true builds and sends type 8, then sends the stored
        // type 9.
        if (syncLogFLG){    // 同期ログ

            // 陳列棚同期
            // - 陳列棚同期のログを送信
            //   (失敗したらLocalの保存領域に保存)
            String requestJson = buildTitleListJson(titleId, volNo, SYNC_LOG_TYPE);
            sendPayload(requestJson, SYNC_LOG_TYPE);
            // - NSYNCログを送信
            //   (送信済みだったらtrueが返る)
            sendStoredType(NOSYNC_LOG_TYPE);
        }else{    // 非同期ログ

            // 陳列棚非同期
            // - 陳列棚非同期のログを送信
            //   (失敗したらLocalの保存領域に保存)
            String requestJson = buildTitleListJson(titleId, volNo, NOSYNC_LOG_TYPE);
            sendPayload(requestJson, NOSYNC_LOG_TYPE);
            // - SYNCログを送信
            //   (送信済みだったらtrueが返る)
            sendStoredType(SYNC_LOG_TYPE);
        }
    }

    /**
     * 未送信ログあれば送信 非同期実行用RUNNABLE
     */
    private void flushStoredLogs() {
        // - SYNCログを送信
        //   (送信済みだったらtrueが返る)
        sendStoredType(SYNC_LOG_TYPE);
        // - NSYNCログを送信
        //   (送信済みだったらtrueが返る)
        sendStoredType(NOSYNC_LOG_TYPE);
    }

    /**
     * KINESIS書き込み 非同期実行用RUNNABLE
     */
    private void submitRecord(String data, String streamName) {
        try {
            // Saves the record to the recorder queue, then submits everything queued; an
            // AmazonClientException is only logged at debug level.
            recorder.saveRecord(data.getBytes(), streamName);
            recorder.submitAllRecords();
        } catch (AmazonClientException e) {
            LogUtil2.logDebug(e.getMessage());
        }
    }

    /**
     * KINESIS未送信ログあれば送信する 非同期実行用RUNNABLE
     */
    private void flushRecorder() {
        try {
            recorder.submitAllRecords();
        } catch (AmazonClientException e) {
            LogUtil2.logDebug(e.getMessage());
        }
    }

    /**
     * KINESIS用ログ送信 非同期テクスト
     */
    public void sendLogAsync(String titleId, String volNo, boolean syncLogFLG) {
        // Each call starts a new thread without checking workerThread, so no call is dropped.
        // titleLogLock runs them one at a time, in lock order rather than in call order.
        workerThread = new Thread(() -> {
            synchronized (titleLogLock) {
                sendTitleLog(syncLogFLG, titleId, volNo);
            }
        });
        workerThread.start();
    }

    /**
     * KINESIS未送信ログあれば送信する 非同期テクスト
     */
    public void flushStoredLogsAsync() {
        // The flush is skipped while the latest title-log thread runs, because that thread already
        // sends the stored payload of the other type and merges its own.
        if (workerThread != null && workerThread.isAlive()) return;

        workerThread = new Thread(() -> {
            synchronized (titleLogLock) {
                flushStoredLogs();
            }
        });
        workerThread.start();
    }

    /**
     * KINESIS常時書き込み 非同期テクスト
     */
    public void submitRecordAsync(String data, String streamName) {
        // A record is dropped, not queued, before the recorder exists or when the data or stream
        // name is empty.
        if (recorder == null || StringUtils.isEmpty(data) || StringUtils.isEmpty(streamName)) return;

        new Thread(() ->
                submitRecord(data, streamName)
        ).start();
    }

    /**
     * KINESIS常時フラッシュ 非同期テクスト
     */
    public void flushRecorderAsync() {
        // レコーダが未初期化なら何もせず終わる
        if (recorder == null) return;
        new Thread(() ->
                flushRecorder()
        ).start();
    }

    //----------------------------------------------------------------------------
    // API call
    //----------------------------------------------------------------------------

    /**
     * 保存済みの未送信ログがあれば送信
     * @param type ログ種別
     * @return 成功/失敗  （未送信ログが無い場合は成功リターン）
     */
    public boolean sendStoredType(final int type) {
        // Returns true when nothing is stored for the type, so "nothing to send" counts as sent.
        String requestJson = KinesisLogPreference.getInstance().getJsonString(type);

        if ( requestJson!=null && !requestJson.isEmpty() ) {
            return sendPayload(requestJson, type);
        }else{
            return true;
        }
    }

    /**
     * ログ送信処理
     * @param requestJson 送信ログ投文字列
     * @param logType  DIV種別
     * @return 送信した結果を返却  (false:送信失敗／true:送信済み)
     */
    public boolean sendPayload(String requestJson, int logType) {
        // The request state starts at REQUEST_TIMEOUT, and that stays its status code unless
        // putKinesisLog2 changes it.
        final RequestState requestState = new RequestState();
        requestState.setStatusCode(ApiHttpClient.REQUEST_TIMEOUT);
        boolean synced = false;

        try {
            synced = StoreApiClient.getInstance().putKinesisLog2(requestState, requestJson);
            // When isFinished() is true, the payload is stored as this type's unsent log,
            // replacing any earlier one; when it is false, the stored log for the type is removed.
            if (requestState.isFinished()) {
                // 未送信ログとして保存
                KinesisLogPreference.getInstance().setJsonString(requestJson, logType);
            } else {
                // 保存済みの未送信ログを削除
                KinesisLogPreference.getInstance().removeJsonString(logType);
            }
        } catch (Exception e) {
            // On any exception the payload is stored for a later retry, and synced stays false.
            KinesisLogPreference.getInstance().setJsonString(requestJson, logType);
        }
        return synced;
    }

    /**
     * 最後に開いた書籍の情報を履歴に追加したJSON文字列を作成
     */
    private String buildTitleListJson(final String titleId, final String volId, final int dataType) {
        JSONObject data = null;
        AccountManager accountManager;

        try {
            // The stored unsent payload of the same type is the base, so each new title is
            // appended to the history still waiting to be sent.
            String lastJson = KinesisLogPreference.getInstance().getJsonString(dataType);
            accountManager = AccountManager.getInstance();
            accountManager.load();

            boolean isNotRegistered = accountManager.getAccountStatus() == AccountManager.AccountStatus.NOT_REGISTERED;
            // sync becomes JSON null for unregistered accounts and the shelf's isFixed() value
            // otherwise.
            boolean isSyncBookshelf = ShelfDetailPreference.getInstance().isFixed();

            // 前回のログがない場合は新規作成
            JSONArray logTitles;
            if (lastJson == null || lastJson.isEmpty()) {
                data = new JSONObject();
                data.put("user_id", accountManager.getUserId());
                data.put("app_uuid", KinesisLogPreference.getInstance().getAppUuid());
                data.put("type", dataType);
                data.put("bookstore_group_id", "00000");
                data.put("sync", isNotRegistered ? JSONObject.NULL : Boolean.valueOf(isSyncBookshelf));

                logTitles = new JSONArray();
            } else {
                // An existing payload keeps its app_uuid, type and bookstore_group_id; only
                // user_id and sync are refreshed.
                data = new JSONObject(lastJson);
                data.put("user_id", accountManager.getUserId());
                data.put("sync", isNotRegistered ? JSONObject.NULL : Boolean.valueOf(isSyncBookshelf));

                logTitles = data.getJSONArray("title_list");
                // At the cap, the oldest entry is removed before the append below, so a list of
                // 10000 becomes 9999 and then 10000 again and never goes past the cap.
                if (logTitles != null && logTitles.length() >= maxTitleCount) {
                    logTitles = JsonUtils.removeAt(0, logTitles); // 先頭要素を削除
                }
            }

            if (logTitles != null) {
                // 最終アクセス書籍履歴に追加する情報
                JSONObject addedTitleInfo = new JSONObject();
                addedTitleInfo.put("title_id", titleId);
                addedTitleInfo.put("vol_no", volId);
                addedTitleInfo.put("timestamp", DateUtil.formatDate(new Date(), DateUtil.DateFormatType.JST)); // タイムスタンプ
                logTitles.put(addedTitleInfo);

                data.put("title_list", logTitles);
            }
        } catch (JSONException e) {
            // Malformed stored JSON fails in new JSONObject, which leaves data null and gives an
            // empty string. A payload without title_list fails in getJSONArray and is returned
            // without the new entry.
            LogUtil2.logDebug(e.getMessage());
        }

        return (data == null) ? "" : data.toString();
    }

    //----------------------------------------------------------------------------
    // JSON変換
    //----------------------------------------------------------------------------

    /**
     * JSONフォーマット変換
     * @param syncData 変換対象
     * @return JSON文字列（失敗時は空文字）
     */
    /** Same as serializeRecord. */
    public static String toLogText(SyncEntry syncData) {
        return serializeRecord(syncData);
    }

    /**
     * Maps a SyncEntry to the reading-log JSON. A null user_id or dt_read_end source and negative
     * page values become JSON null; for example, getLastPage() of -1 gives "read_progress": null.
     */
    public static String serializeRecord(SyncEntry syncData) {
        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put("user_id", syncData.getBookId() == null ? JSONObject.NULL : syncData.getBookId());
            data.put("sample_flg", syncData.getMode());
            data.put("title_id", syncData.getTitle());
            data.put("vol_no", syncData.getPath());
            data.put("dt_read_start", syncData.getLocalPath());
            data.put("dt_read_end", syncData.getFolderName() == null ? JSONObject.NULL : syncData.getFolderName());
            data.put("read_progress", syncData.getLastPage() < 0 ? JSONObject.NULL : syncData.getLastPage());
            data.put("read_progress_max", syncData.getMaxPage() < 0 ? JSONObject.NULL : syncData.getMaxPage());
            data.put("reader", syncData.getPrefix());
            data.put("os", syncData.getAltPath());
            data.put("bookmark_num", syncData.getSyncCount());
            data.put("marker_num", syncData.getFailCount());
            data.put("memo_num", syncData.getPendingCount());
            data.put("file_format", syncData.getSaleKind().getFormatType());
            data.put("bookstore_group_id", syncData.getSyncToken());
            // SYNC_OFF maps to false and SYNC_ON to true, and every other state maps to JSON null.
            switch (syncData.getSyncState()) {
                case SYNC_OFF:
                    data.put("sync", false);
                    break;
                case SYNC_ON:
                    data.put("sync", true);
                    break;
                default:
                    data.put("sync", JSONObject.NULL);
                    break;
            }
            data.put("app_uuid", syncData.getMemo());
        } catch (JSONException e) {
            LogUtil2.logDebug(e.getMessage());
        }
        return (data == null) ? "" : data.toString();
    }


}
