/*
 * Runs a bound Android service that downloads font zip archives over HTTPS, one worker thread per
 * requested font, and unpacks each one into the font directory. Clients bind through the IDL stub,
 * register callbacks and call startDownload. Workers report only by posting messages to a Handler,
 * and handleMessageImpl then updates the batch state (mState, mCompleteNum and the static
 * downloader list) and broadcasts progress, failure, completion and information events to the
 * registered callbacks. A start request that arrives while the service is not in the initial state
 * is held and replayed once every completion message of the current batch has been counted.
 */
package jp.telbevo.reader.service.font;

import app.shelf.CommonEnvironment;

import app.exception.ExtractException;
import app.exception.ReceiveDataParseException;

import app.model.ParcelableItem;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import app.util.LogUtil2;
import app.util.ZipExtractor;
import app.util.ServerConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import jp.telbevo.reader.control.helper.ApiHttpClient;
import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.service.common.FailureReason;
import jp.telbevo.reader.util.web.WebViewSettings;

/**
 * フォントダウンロードサービスクラス<br>
 *  インターフェース定義 @see IFontDownloaderService
 */
public class FontDownloaderService extends Service {

    /** 状態：初期化中 */
    private static final int STATE_INIT        = 1;

    /** 状態：ダウンロード中 */
    private static final int STATE_DOWNLOADING = 2;

    /** 状態：失敗 */
    private static final int STATE_FAILED      = 3;

    /** メッセージ：完了 */
    private static final int MESSAGE_COMPLETED = 1;

    /** メッセージ：キャンセル */
    private static final int MESSAGE_CANCEL    = 2;

    /** メッセージ：エラー */
    private static final int MESSAGE_ERROR     = 3;

    /** Connection timeout time(msec) */
    private static final int TIME_OUT_DELAY_CONNECTION = 3000;

    /** Socket timeout time(msec) */
    private static final int TIME_OUT_DELAY_SO = 60000;

    /** resources */
    private static ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    /** ダウンローダインスタンスリスト */
    private static ArrayList<FontDownloader> sDownloaders = new ArrayList<FontDownloader>();

    /** サーバーエラーレスポンス */
    private static int SERVER_ERR_RESPONS_SIZE = 2;

    /** コールバックリスト */
    private final RemoteCallbackList<IFontDownloaderCallback> callbacks =
            new RemoteCallbackList<IFontDownloaderCallback>();

    /**
     * Created in onCreate. Workers post here so that handleMessageImpl and the callback broadcasts
     * run on the thread that created the Handler, not on the download threads.
     */
    private Handler mDownloadCallbackHandler;

    /**
     * Only STATE_INIT lets startDownload begin at once. start sets DOWNLOADING, any error or
     * cancel message sets FAILED, and init returns the state to INIT.
     */
    private int mState = STATE_INIT;

    /**
     * When this is true after all completion messages of a batch are counted, handleMessageImpl
     * calls start again with the latest mFonts instead of reporting completion; cancelDownload and
     * start clear it.
     */
    private boolean mIsStartReserve = false;

    /**
     * Each startDownload call overwrites this, so a held start uses the most recent list.
     */
    private List<ParcelableItem> mFonts  = null;

    /** ダウンロード完了状況 */
    private int mCompleteNum = 0;

    /**
     * フォントダウンロードサービスIDLインターフェース実装
     * インターフェース詳細は IFontDownloaderService 参照.
     */
    private IFontDownloaderService.Stub fontDownloaderServiceIf = new IFontDownloaderService.Stub() {
        // Sets every worker's cancel flag and posts one cancel message per worker with arg1 1.
        // handleMessageImpl turns each into a failed callback with reason 1, followed by a
        // completed callback.
        @Override
        public void cancelDownload() {
            mIsStartReserve = false;

            for (FontDownloader downloader : sDownloaders) {
                downloader.cancel();

                Message msg = mDownloadCallbackHandler.obtainMessage(
                        MESSAGE_CANCEL,
                        1,
                        0,
                        downloader.getFont());

                mDownloadCallbackHandler.sendMessage(msg);
            }
        }

        @Override
        public void registerCallback(IFontDownloaderCallback cb) {
            // A null callback is ignored instead of being registered.
            if (callbacks != null && cb != null) {
                callbacks.register(cb);
            }
        }

        // The list is stored first, so a held request still keeps these fonts for the later start.
        @Override
        public void startDownload(List<ParcelableItem> fonts) {
            mFonts = fonts;

            if (mState == STATE_INIT) {
                start();
            } else {
                mIsStartReserve = true;
            }

        }

        @Override
        public void unregisterCallback(IFontDownloaderCallback cb) {
            if (callbacks != null && cb != null) {
                callbacks.unregister(cb);
            }
        }
    };


    /**
     * ダウンロードインスタンスのクラス
     *
     */
    class FontDownloader implements Runnable {

        /** ダウンロードするフォント情報  */
        private ParcelableItem mFont ;


        /** ダウンロードキャンセルされたか  */
        private boolean mIsDownloadCancel = false;

        /**
         * コンストラクタ
         * @param font ダウンロードするフォント情報
         */
        private FontDownloader(ParcelableItem font) {
            super();
            mFont = font;
        }

        /**
         * ダウンロードするフォント情報を取得
         * @return フォント情報
         */
        private ParcelableItem getFont() {
            return mFont;
        }


        /**
         * スレッド本体
         * フォントのダウンロード処理
         */
        @Override
        public void run() {
            // These are declared outside the try so the finally block can close them and delete
            // the temporary files on every exit path.
            HttpURLConnection conn = null;
            FileOutputStream fileOut = null;
            BufferedInputStream bin = null;
            String partFile = null;
            String tmpFile = null;

            try {

                // Despite its name, this holds the user agent string sent as the User-Agent header
                // below.
                String contentType = WebViewSettings.getUserAgent();
                tmpFile = createDownloadFileName(mFont.getText());

                {
                    // Data is written to a ".part" file and renamed to the final name only after a
                    // complete download.
                    partFile = tmpFile + ".part";

                    // Connection
                    conn = ApiHttpClient.openConnection(new URL(createRequestURL(mFont)));

                    // 接続タイムアウトを設定
                    conn.setConnectTimeout(TIME_OUT_DELAY_CONNECTION);

                    // ソケットタイムアウト設定
                    conn.setReadTimeout(TIME_OUT_DELAY_SO);

                    // バッファ
                    int size = Integer.parseInt(resources.getString("filecopyBufSize").trim());
                    // The buffer size comes from the "filecopyBufSize" resource. A non-numeric
                    // value throws NumberFormatException, which the generic handler reports as
                    // MESSAGE_ERROR + 1 = 4.
                    byte[] bytes = new byte[size];

                    // The part file is created before connecting, so it exists even when the
                    // connection fails; the finally block deletes it.
                    fileOut = new FileOutputStream(partFile);

                    // Authenticator.setDefault replaces the default authenticator for the whole
                    // process, and the credentials are read from resources on each challenge.
                    boolean authUse = Boolean.parseBoolean(resources.getString("fontAuthUse").trim());
                    if (authUse) {
                        // BasicAuth用情報設定
                        Authenticator.setDefault(new Authenticator() {
                            @Override
                            public PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(
                                        resources.getString("fontAuthUser")
                                            .trim(),
                                        resources
                                            .getString("fontAuthPass")
                                            .trim()
                                            .toCharArray());
                            }
                        });
                    }

                    // User-Agent : app自身を表すようにする
                    conn.setRequestProperty("User-Agent", contentType);

                    // The header named by the "BLbrowserUA" resource is sent empty when the stored
                    // string is null, otherwise with ";" appended.
                    String ua = CommonEnvironment.getStoredString();

                    if (ua == null ) {
                        conn.setRequestProperty(resources.getString("BLbrowserUA").trim(), "");
                    } else {
                        ua += ";";

                        conn.setRequestProperty(resources.getString("BLbrowserUA").trim(), ua);
                    }

                    // Asking for identity encoding keeps the body bytes equal to the
                    // Content-Length that the size check below compares against.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();

                    LogUtil2.logTd("download_api_GET", "tpfont");

                    // レスポンスコードの取得
                    int response = conn.getResponseCode();

                    // HttpResponse 200 以外はエラー
                    if (response != HttpURLConnection.HTTP_OK) {
                        // A non-200 reply becomes ReceiveDataParseException and is reported as
                        // MESSAGE_ERROR + 12 = 15.
                        throw new ReceiveDataParseException("HTTP response: " + conn.getResponseMessage());
                    }

                    // An unknown length (-1) is mapped to SERVER_ERR_RESPONS_SIZE. As a result,
                    // both a missing length and a body of exactly 2 bytes take the server-error
                    // branch.
                    long fileSize = -1;
                    if (conn.getContentLength() >= 0) {
                        fileSize = (long) conn.getContentLength();
                    } else {
                        fileSize = SERVER_ERR_RESPONS_SIZE;
                    }
                    long downloaded = 0;

                    if (SERVER_ERR_RESPONS_SIZE == fileSize) {
                        // サーバエラー
                        bin = new BufferedInputStream(conn.getInputStream());
                        // Up to two bytes are read, but only the first decides the code: '1' gives
                        // 3+2=5, '2' gives 6, '3' gives 7, and any other byte gives 4.
                        byte[] errResponse = new byte[2];
                        bin.read(errResponse, 0, SERVER_ERR_RESPONS_SIZE);
                        int errResult = FontDownloaderService.MESSAGE_ERROR;
                        if (errResponse[0] == '1') {
                            errResult += 2;
                        } else if (errResponse[0] == '2') {
                            errResult += 3;
                        } else if (errResponse[0] == '3') {
                            errResult += 4;
                        } else {
                            errResult += 1;
                        }
                        sendErrorMessage(errResult, mFont);
                        LogUtil2.logTd("download_api_response", String.valueOf(errResult));
                        // Returning skips the rename and unzip, but the finally block still runs,
                        // deletes the files and posts completion.
                        return;
                    } else {
                        bin = new BufferedInputStream(conn.getInputStream());
                    }

                    // ダウンロードし readOut で localFile に出力
                    while (!mIsDownloadCancel) {
                        // The loop stops at end of stream or when the cancel flag is seen between
                        // reads; cancel() and sendErrorMessage both set that flag.
                        int readOut = bin.read(bytes, 0, size);
                        if (readOut <= -1) {
                            break;
                        }
                        downloaded += readOut;
                        fileOut.write(bytes, 0, readOut);
                        fileOut.flush();

                        Thread.yield();
                    }

                    // キャンセル処理
                    if (mIsDownloadCancel) {
                        // sendErrorMessage returns at once here because the flag is already set,
                        // so a cancel is reported only through the message posted by
                        // cancelDownload.
                        new File(partFile).delete();
                        sendErrorMessage(1, mFont);
                    } else if (fileSize > downloaded) {
                        // ファイルサイズダウンロードサイズ比較
                        LogUtil2.logForced("ContentsDownloader did not finish download");
                        // A short body is an error. For example, a Content-Length of 1000 with
                        // only 800 bytes read reports MESSAGE_ERROR + 1 = 4.
                        LogUtil2.logForced("***** fileSize: " + fileSize + " downloaded: " + downloaded);
                        sendErrorMessage(
                                FontDownloaderService.MESSAGE_ERROR + 1,
                                mFont);
                    } else {
                        File from = new File(partFile);
                        File to = new File(tmpFile);

                        // A failed rename is only logged and unzip is still attempted on tmpFile;
                        // any exception it throws goes to the catch blocks below.
                        if (!from.renameTo(to)) {
                            LogUtil2.logForced("rename fail");
                        }
                        tmpFile = createDownloadFileName(mFont.getText());

                        // フォントディレクトリへ展開
                        ZipExtractor.unzip(CommonEnvironment.getInstance().getFontDir().getAbsolutePath(), tmpFile, false);
                    }
                }

            } catch (InterruptedIOException exception) {
                // InterruptedIOException is a subclass of IOException, so it must be caught first.
                // Timeouts report 14 and other I/O failures report 13.
                LogUtil2.logForced("FontDownloader time out");
                sendErrorMessage(
                        FontDownloaderService.MESSAGE_ERROR + 11,
                        mFont);
            } catch (IOException exception) {
                LogUtil2.logForced("ContentsDownloader thread exit with failure IOException");
                sendErrorMessage(
                        FontDownloaderService.MESSAGE_ERROR + 10,
                        mFont);
            } catch (ReceiveDataParseException exception) {
                // Parse failures (non-200 replies) and extraction failures both report 15.
                LogUtil2.logForced("ContentsDownloader thread exit with failure ReceiveDataParseException");
                sendErrorMessage(
                        FontDownloaderService.MESSAGE_ERROR + 12,
                        mFont);
            } catch (ExtractException exception) {
                LogUtil2.logForced("ContentsDownloader thread exit with failure ExtractException");
                sendErrorMessage(
                        MESSAGE_ERROR + 12,
                        mFont);
            } catch (Exception exception) {
                //不明エラー
                LogUtil2.logExceptionDetail(exception);
                // Any other exception reports 4.
                sendErrorMessage(
                        MESSAGE_ERROR + 1,
                        mFont);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }

                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (Exception exception) {
                        LogUtil2.logExceptionDetail(exception);
                    }
                }

                if (bin != null) {
                    try {
                        bin.close();
                    } catch (Exception exception) {
                        LogUtil2.logExceptionDetail(exception);
                    }
                }

                // The downloaded zip and the part file are deleted on every path, so nothing is
                // left in the downloads directory after extraction or failure.
                String x = createDownloadFileName(mFont.getText());

                String y = tmpFile + ".part";

                File xFile = new File(x);
                if (xFile.exists()) {
                    xFile.delete();
                }

                File yFile = new File(y);
                if (yFile.exists()) {
                    yFile.delete();
                }

                // sendErrorMessage also sets this flag, so the font directory is cleared after any
                // reported error, not only after a cancel.
                if (mIsDownloadCancel) {
                    String path = createDownloadFileName(mFont.getText()) + ".part";
                    File errfile = new File(path);
                    if (errfile.exists()) {
                        errfile.delete();
                    }

                    LocalFileManager lfm = LocalFileManager.getInstance(FontDownloaderService.this);

                    lfm.clearFontDir();
                }

                // Completion is posted on every path, including errors, so that
                // handleMessageImpl's count can reach the number of downloaders.
                sendMessage(MESSAGE_COMPLETED, mFont);
            }
        }

        /**
         * ダウンロード用一時ファイル名生成
         * @param baseName
         * @return ファイル名
         */
        private String createDownloadFileName(String baseName) {
            // The directory is created if missing. The name depends only on baseName, so repeated
            // calls return the same path, which run and its finally block rely on.
            File dir = LocalFileManager.getDownloadsDirInternal(FontDownloaderService.this);
            String head = getResourceBundle().getString("tmpfilePrefix").trim();
            String tail = getResourceBundle().getString("tmpfileSuffix").trim();

            dir.mkdirs();

            File file = new File(dir, head + baseName + tail);

            return file.getAbsolutePath();
        }

        /**
         * リクエスト先URLの生成
         * @param font
         * @return リクエスト先URL
         */
        private String createRequestURL(ParcelableItem font) {

            // For a font whose text is "abc", the result is the base URL followed by "abc.zip".
            String baseUrl = getFontBaseURL() + font.getText() + ".zip";

            return baseUrl;
        }

        /**
         * 本Android端末から見た base URL
         * @return baseURL上のセグメント
         */
        private String getFontBaseURL() {
            String prot = getResourceBundle().getString("protocolHttps").trim();

            String host = ServerConfig.getInstance().getBaseHostCopy().trim();
            String file = File.separator
                    + getResourceBundle().getString("fontResURL").trim();

            URL result = null;

            try {
                // Port -1 selects the protocol's default port. The path starts with File.separator
                // followed by the "fontResURL" resource.
                result = new URL(prot, host, -1, file);
            } catch (MalformedURLException e) {
                LogUtil2.logExceptionDetail(e);
            }

            // If the URL could not be built, this returns "". The request URL then has no
            // protocol, so new URL throws MalformedURLException, an IOException that run reports
            // as 13.
            String fontBaseURL = (result != null) ? result.toString() : "";
            LogUtil2.logDebug("fontBaseURL:" + fontBaseURL);

            return fontBaseURL;
        }

        /**
         * エラーメッセージを出力
         * @param what   エラー状態
         * @param data   フォント
         */
        private void sendErrorMessage(int what, Object data) {

            // Only the first error of each worker is reported: the flag is set after posting, so
            // later calls return here. Setting the flag also stops the read loop.
            if (mIsDownloadCancel) {
                return;
            }

            // The message's what is always MESSAGE_ERROR, and the specific code travels in arg1,
            // which handleMessageImpl passes on as the failure reason.
            Message msg = mDownloadCallbackHandler.obtainMessage(
                    MESSAGE_ERROR, what, 0, data);

            mDownloadCallbackHandler.sendMessage(msg);

            mIsDownloadCancel = true;
        }

        /**
         * メッセージを出力
         * @param what   エラー状態
         * @param data   フォント
         */
        private void sendMessage(int what, Object data) {
            // This plain message carries only the font; arg1 is 0.
            Message msg = mDownloadCallbackHandler.obtainMessage(what, data);

            mDownloadCallbackHandler.sendMessage(msg);
        }

        /**
         * キャンセル動作設定
         *  ダウンロード中はスレッドを止めときたい
         */
        public void cancel() {
            // This only sets the flag. The worker notices it between buffer reads, so a read
            // already in progress finishes or times out first.
            mIsDownloadCancel = true;
        }
    }

    /**
     * resources取得
     */
    private static ResourceBundle getResourceBundle() {
        // The bundle is loaded once, when the class is initialised, and shared by all instances.
        return resources;
    }

    /**
     * 開始コールバックを呼び出す
     */
    private void callBeginCallback(ParcelableItem font) throws RemoteException {
        // beginBroadcast must be paired with finishBroadcast, which is why finishBroadcast sits in
        // finally. Synchronizing on the list keeps the broadcasts from the different call* methods
        // from overlapping.
        synchronized (callbacks) {
            try {
                final int N = callbacks.beginBroadcast();
                int i = 0;
                for (i = 0; i < N; i++) {
                    callbacks.getBroadcastItem(i).started(font);
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * 完了コールバックを呼び出す
     */
    private void callCompletedCallback() throws RemoteException {
        synchronized (callbacks) {
            try {
                final int N = callbacks.beginBroadcast();
                int i = 0;
                for (i = 0; i < N; i++) {
                    callbacks.getBroadcastItem(i).completed();
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * 失敗コールバックを呼び出す
     */
    private void callFailed(ParcelableItem item, int reason) throws RemoteException {
        // Wraps the integer error code in a FailureReason so it can be passed through the callback
        // interface.
        FailureReason failureReason = new FailureReason();

        failureReason.setReason(reason);

        callFailedCallback(item, failureReason);
    }

    /**
     * 失敗コールバックを呼び出す
     */
    private void callFailedCallback(
            ParcelableItem item,
            FailureReason failureReason) throws RemoteException {
        synchronized (callbacks) {
            try {
                final int N = callbacks.beginBroadcast();
                int i = 0;
                for (i = 0; i < N; i++) {
                    callbacks.getBroadcastItem(i).failed(item, failureReason);
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * 処理中コールバックを呼び出す
     */
    private void callInProgressCallback(ParcelableItem item, long rate) throws RemoteException {
        synchronized (callbacks) {
            try {
                final int N = callbacks.beginBroadcast();
                int i = 0;
                for (i = 0; i < N; i++) {
                    callbacks.getBroadcastItem(i).inProgress(item, rate);
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * 情報コールバックを呼び出す
     */
    private void callInformationCallback() throws RemoteException {
        synchronized (callbacks) {
            try {
                final int N = callbacks.beginBroadcast();
                int i = 0;
                for (i = 0; i < N; i++) {
                    callbacks.getBroadcastItem(i).information(mFonts);
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * メッセージハンドラ
     */
    private void handleMessageImpl(Message msg) {
        // For all three message kinds, obj is the font the worker or cancel concerns.
        ParcelableItem font = (ParcelableItem) msg.obj;

        try {
            switch (msg.what) {
                case MESSAGE_COMPLETED:
                    mCompleteNum++;

                    if (mState == STATE_DOWNLOADING) {
                        // Each finished worker sends progress with rate 1, but only while the
                        // state is DOWNLOADING. After an error the state is FAILED, so no progress
                        // follows.
                        callInProgressCallback(font, 1);
                    }

                    // スレッド全完了
                    if (mCompleteNum >= sDownloaders.size()) {
                        init();

                        if (mIsStartReserve == false) {
                            callCompletedCallback();
                        } else {
                            start();
                        }
                    }
                    break;

                case MESSAGE_CANCEL:
                case MESSAGE_ERROR:
                    // arg1 is the worker's error code, or 1 for a cancel. A completed callback
                    // follows every failure, so clients can receive completed several times in one
                    // batch. The FAILED state makes later startDownload calls wait for the batch
                    // to finish.
                    callFailed(font, msg.arg1);
                    callCompletedCallback();
                    mState = STATE_FAILED;
                    break;

                default:
                    break;
            }
        } catch (RemoteException exception) {
            // A failing remote callback resets the counters and the downloader list; completion
            // messages from workers still running are then counted against the emptied list.
            init();
        }
    }

    /**
     * 初期化
     */
    private void init() {
        mState = STATE_INIT;
        mCompleteNum = 0;
        // The list is static, so clearing it affects the downloaders seen by every instance of
        // this service.
        sDownloaders.clear();
    }

    /**
     * スレッド開始
     */
    private void start() {
        // 全ダウンローダ開始
        mIsStartReserve = false;

        // The state is set inside the loop, so an empty list leaves the state at INIT, starts no
        // threads and sends no information callback.
        for (ParcelableItem font: mFonts) {
            FontDownloader downloader = new FontDownloader(font);
            sDownloaders.add(downloader);
            Thread thread = new Thread(downloader);

            thread.start();

            mState = STATE_DOWNLOADING;
        }

        try {
            if (mState == STATE_DOWNLOADING) {
                // This sends the font list to clients once the threads are running. A
                // RemoteException here is ignored and does not stop the downloads.
                callInformationCallback();
            }
        } catch (RemoteException e) {
            //  何もしない。メッセージの送信のみ。
        }

    }




    @Override
    public IBinder onBind(Intent intent) {
        // The stub is returned only when the intent action equals the IDL interface's class name;
        // any other bind gets null.
        if (IFontDownloaderService.class.getName().equals(intent.getAction())) {
            return fontDownloaderServiceIf;
        } else {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The no-argument Handler binds to the looper of the thread that runs onCreate, so it must
        // be created before any start can post messages to it.
        mDownloadCallbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleMessageImpl(msg);
            }
        };
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
