/*
 * Downloads content files over HTTPS for a bound client and reports start, progress, restart,
 * failure and completion to every registered remote callback. A client calls the binder stub:
 * startDownload builds a ContentsDownloader, stores it in the downloaders map under its content ID
 * and runs it on a new thread. Cancel, delete and shelf-ID changes find that downloader through
 * the same map and set flags or fields that the running thread reads. The thread reads the volume
 * record from BookShelfDao, requests the body (continuing a recorded part with Range and
 * If-Range), writes a temporary file, renames it to the contents file and saves the outcome back
 * to the database. All failure paths go through sendFailed, which clears the DownloadManager
 * licence slot and sends failed, then completed.
 */
package jp.telbevo.reader.service.download;

import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DownloadManager;

import app.exception.ApiException2;
import app.exception.DatabaseException;
import app.exception.DownloadException2;
import app.exception.ShelfException;

import app.model.DownloadEntry;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.LogUtil2;
import app.util.DebugLog;
import app.util.NetworkUtil;
import app.util.ViewerDataUtil;
import app.util.ServerConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;

import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.control.helper.ApiHttpClient;
import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.main.MainApplication;
import jp.telbevo.reader.service.common.FailureReason;
import jp.telbevo.reader.service.common.ServiceUtils;
import jp.telbevo.reader.util.web.WebViewSettings;

public class ContentsDownloaderService extends Service {

    /**
     * Stored as the Crashlytics "code" key when an IOException ends a download.
     */
    private static String DEVICE_ERR_IOEXCEPTION = "java.io.IOException";
    /**
     * A full response whose computed size equals this value is read as a server reason code, not
     * content. When Content-Length is absent, fileSize falls back to this value, so such responses
     * take the same path.
     */
    private static int SERVER_ERR_RESPONS_SIZE = 2;

    /**
     * Supplies the URL parts, the extra request-header name and the copy buffer size; run and
     * createRequestURL trim every value they read from it.
     */
    private ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    private static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;

    /**
     * Guarded by synchronizing on the map itself. Each entry is removed in run's finally, and only
     * while it still maps to that same downloader.
     */
    private HashMap<String, ContentsDownloader> downloaders = new HashMap<String, ContentsDownloader>();
    /**
     * Every broadcast below synchronizes on this list, because a beginBroadcast must be closed by
     * finishBroadcast before another one may begin.
     */
    private final RemoteCallbackList<IContentsDownloaderCallback> callbacks = new RemoteCallbackList<IContentsDownloaderCallback>() {
    };

    /**
     * Returns null when no download for the ID was started or its thread has already finished.
     */
    private ContentsDownloader getDownloader(String contentsId) {
        synchronized (downloaders) {
            return downloaders.get(contentsId);
        }
    }

    /**
     * コンテンツダウンローダサービスのIFクラス
     */
    private IContentsDownloaderService.Stub contentsDownloaderSerciceIf = new IContentsDownloaderService.Stub() {

        @Override
        public void startDownload(String contentsId, String terminalId, String downloadRootDir, int shelfID, boolean isEnableDownload, long downloadingFileSize) throws RemoteException {
            try {
                ContentsDownloader downloader;
                // On Vanilla Ice Cream and later the service is promoted to a data-sync foreground
                // service before the thread starts. A repeat start skips this while such a
                // foreground service is already running.
                if (Build.VERSION_CODES.VANILLA_ICE_CREAM <= Build.VERSION.SDK_INT) {
                    if (!ServiceUtils.isSpecificForegroundServiceRunning(ContentsDownloaderService.this,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)) {
                        DebugLog.debug("start Foreground");
                        Notification notification = new DownloadNotificationBuilder(ContentsDownloaderService.this).build();
                        ContentsDownloaderService.this.startForeground(200, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    }
                }
                // The map entry is written before the thread is started. The map keeps one
                // downloader per content ID, so starting the same ID again replaces the entry.
                // Cancel, delete, shelf updates and progress de-duplication then reach only the
                // newest downloader.
                downloader = new ContentsDownloader(contentsId, terminalId, downloadRootDir, shelfID, isEnableDownload, downloadingFileSize);
                synchronized (downloaders) {
                    downloaders.put(contentsId, downloader);
                }
                // Each start gets its own plain thread, so downloads for different IDs run at the
                // same time with no limit.
                new Thread(downloader).start();
            } catch (DownloadException2 e) {
                // The constructor's DownloadException2 reaches the client as a RemoteException
                // with no message.
                throw new RemoteException();
            }
        }

        @Override
        public void cancelDownload(String contentsId) {
            // An unknown ID is ignored. cancel only sets a flag, which the copy loop sees after
            // its current read returns.
            ContentsDownloader downloader = getDownloader(contentsId);
            if (downloader != null) {
                downloader.cancel();
            }
        }

        @Override
        public void deleteDownload(String contentsId) {
            // Like cancel, but the flag also makes run delete the part file instead of keeping it
            // for resume.
            ContentsDownloader downloader = getDownloader(contentsId);
            if (downloader != null) {
                downloader.delete();
            }

        }

        @Override
        public void updateShelfID(String contentsId, int shelfID) {
            // Affects only callbacks sent after this point, because each callback reads shelfID
            // when it is sent.
            ContentsDownloader downloader = getDownloader(contentsId);
            if (downloader != null) {
                downloader.updateShelfID(shelfID);
            }
        }

        /**
         * 画面側コールバックの登録
         */
        @Override
        public void registerCallback(IContentsDownloaderCallback cb) {
            // A null callback is ignored instead of being registered.
            if (callbacks != null && cb != null) {
                callbacks.register(cb);
            }
        }

        /**
         * 画面側コールバックの解除
         */
        @Override
        public void unregisterCallback(IContentsDownloaderCallback cb) {
            if (callbacks != null && cb != null) {
                callbacks.unregister(cb);
            }
        }

        /**
         * サービスの停止
         */
        @Override
        public void stopDownloadService() {
            // Removes the notification and stops the service; running download threads are not
            // told to stop.
            stopForeground(true);
            stopSelf();
        }

    };

    /**
     * License request processing
     */
    public void drmLicenseRequest(final String contentId, String hashId,
                                  final String contentsURL, int shelfId,
                                  boolean promoFlg, boolean sampleFlg) {
        // run passes the title ID, volume number and content ID into the first three positions.
        // The sample and promo flags are handed to DownloadManager in swapped order.
        DownloadManager.getInstance().downloadAsync(contentId, hashId, contentsURL, shelfId, sampleFlg, promoFlg);
    }

    /**
     * License check processing
     *
     * @param contentId Contents ID
     * @param shelfId Shelf ID
     */
    public boolean drmLicenseCheck(String contentId, int shelfId) {
        // run sends completed for DCF content only when this returns true.
        return DownloadManager.getInstance().onDownloadEnd(contentId, shelfId);
    }


    /**
     * License cancel processing
     *
     * @param contentId Contents ID
     */
    public void drmLicenseCancel(String contentId) {
        // Called first in sendFailed, so every failure path clears the slot.
        DownloadManager.getInstance().clearSlot(contentId);

    }

    /**
     * コンテンツダウンローダクラス
     */
    class ContentsDownloader implements Runnable {

        private static final String file = "content.bwf"; // 固定
        private static final String fmt = "4";

        /**
         * Holds the two-byte body that the server sends in place of content.
         */
        private byte[] mErrorByte;

        private boolean restart = false;
        /**
         * volatile because the flags are written on a binder thread and read by the download
         * thread's loop.
         */
        private volatile boolean cancel = false;
        private volatile boolean delete = false;

        private String contentsID = "";
        private String terminalID = "";
        private String downloadRootDir = "";
        private int shelfID = 0;
        /**
         * Loaded at the start of run and stays null until then. keepResume checks it before
         * writing.
         */
        private DownloadEntry model = null;
        /**
         * The stream and connection are kept in fields so that run's finally can close whatever
         * the try opened.
         */
        private BufferedInputStream bis = null;
        private FileOutputStream fos = null;
        private HttpsURLConnection httpConnection = null;
        /**
         * One instance is reused for each failure report from this downloader.
         */
        private FailureReason failureReason = new FailureReason();
        /**
         * Last progress value sent for each content ID, stored as a string. Progress threads
         * compare against it to drop reports that arrive out of order.
         */
        private HashMap<String, String> mPrgressSize = new HashMap<String, String>();
        /**
         * When false, run ends with reason 20 before it creates any file or opens a connection.
         */
        private boolean isEnableDownload = true;
        private long downloadingFileSize = 0;

        /**
         * Files under 10 MiB get about five progress reports and larger files about ten (see
         * getFileSizePerCallback).
         */
        private final int PROGRESS_COUNT_SMALL = 5;
        private final int PROGRESS_COUNT_NORMAL = 10;

        private ContentsDownloader() {
        }

        /**
         * コンストラクタ
         *
         * @param contentsID
         * @param terminalID
         * @param downloadRootDir
         * @param shelfID
         * @param isEnableDownload
         * @param downloadingFileSize
         */
        public ContentsDownloader(String contentsID, String terminalID, String downloadRootDir, int shelfID, boolean isEnableDownload, long downloadingFileSize) throws DownloadException2 {
            this.contentsID = contentsID;
            this.terminalID = terminalID;
            this.downloadRootDir = downloadRootDir;
            this.shelfID = shelfID;
            this.isEnableDownload = isEnableDownload;
            this.downloadingFileSize = downloadingFileSize;
        }

        /**
         * Downloads the contents to the temporary file (resuming with a Range request when a
         * partial file is recorded), moves it to the contents file and records the status in the
         * database. Reason codes as for the fonts: 1 cancelled or deleted, 2 the volume is no
         * longer on the shelf, 4 incomplete, 13 I/O error, 14 timeout, 15 unexpected response,
         * 20 not enough storage; a 2-byte body is the server's own reason code.
         */
        @Override
        public void run() {
            // These locals are declared outside the try so the catch blocks can log them and pass
            // them to keepResume.
            String titleID = "";
            String versionID = "";
            boolean is_sample = false;
            boolean is_promo = false;
            String downloadingFilePath = null;
            String lastModified = null;
            long downloaded = 0;
            // Set once the DOWNLOADING state is saved. Before that point, the catch blocks leave
            // the database record as it was.
            boolean started = false;
            try {
                // A volume with no shelf record ends with reason 2, before any network access.
                model = BookShelfDao.getInstance().getTitleVolume(contentsID);
                if (model == null) {
                    sendFailed(2);
                    return;
                }
                titleID = model.getTitleId();
                versionID = model.getVolNo();
                is_sample = BookShelfDao.getInstance().hasSampleEntry(contentsID);
                // a volume that the app holds as a free read (book_free_reading) is asked for as one
                for (Object row : BookShelfDao.getInstance().loadFreeReadingList()) {
                    // Each row is cast to String[], with the title ID at index 0 and the volume
                    // number at index 1. A match on any row sets the flag, but never for a sample.
                    // A row of another type throws ClassCastException, which ends with reason 4.
                    is_promo |= !is_sample && titleID.equals(((String[]) row)[0]) && versionID.equals(((String[]) row)[1]);
                }
                if (!isEnableDownload) {
                    sendFailed(20);
                    return;
                }
                // The sample or the full contents version is chosen once and used for both the
                // temporary path and the final path.
                Long version = is_sample ? model.getSampleContentsVersion() : model.getContentsVersion();
                downloadingFilePath = createDownloadFileName(contentsID, version);
                File partFile = new File(downloadingFilePath);
                // Creates the temporary directory so that FileOutputStream can create the part
                // file.
                partFile.getParentFile().mkdirs();

                // 中断したダウンロードの再開
                long offset = 0;
                // The offset is the part file's real length, not the recorded downloaded size. For
                // example, a record of 3,000 with a 4,096-byte file sends Range bytes=4096-.
                if (model.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME && partFile.exists()) {
                    offset = partFile.length();
                    lastModified = model.getLastModified();
                }

                // If createRequestURL returns an empty string, new URL throws
                // MalformedURLException, an IOException, and the download ends with reason 13.
                httpConnection = ApiHttpClient.openConnection(new URL(createRequestURL(model, versionID, titleID, versionID, is_promo, is_sample)));
                httpConnection.setConnectTimeout(ApiHttpClient.connectTimeout);
                // A stall longer than 60 seconds raises SocketTimeoutException, which ends the
                // download with reason 14 and keeps the part for resume.
                httpConnection.setReadTimeout(60000);
                httpConnection.setRequestProperty("User-Agent", WebViewSettings.getUserAgent());
                String ua = CommonEnvironment.getStoredString();
                // The header value is the stored string followed by ";", or empty when nothing is
                // stored.
                httpConnection.setRequestProperty(resources.getString("BLbrowserUA").trim(), ua == null ? "" : ua + ";");
                // Asks for an uncompressed body so Content-Length, the bytes written and the Range
                // offsets all count the same bytes.
                httpConnection.setRequestProperty("Accept-Encoding", "identity");
                if (offset > 0) {
                    // Open-ended range from the offset. With If-Range, a server whose copy changed
                    // since lastModified answers 200 with the whole body, and the part is then
                    // overwritten.
                    httpConnection.setRequestProperty("Range", "bytes=" + offset + "-");
                    if (lastModified != null) {
                        httpConnection.setRequestProperty("If-Range", lastModified);
                    }
                }
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();

                int response = httpConnection.getResponseCode();
                if (response == HTTP_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    // The recorded part can't be continued: it is dropped and the download starts
                    // again from the first byte.
                    partFile.delete();
                    setDownloadStatusNormal();
                    BookShelfDao.getInstance().saveTitleVolume(model);
                    // The value comes from the last registered callback only. With no callbacks it
                    // stays 1, which sends reason 4. A result of 0 ends run with no further
                    // callback.
                    if (callRestartedCallback(contentsID, shelfID) != 0) {
                        sendFailed(4);
                    }
                    return;
                }
                // 206 means the server honoured the Range, so bytes are appended. 200 means a full
                // body, so the offset is reset and the file overwritten.
                boolean append = (response == HttpURLConnection.HTTP_PARTIAL);
                if (response != HttpURLConnection.HTTP_OK && !append) {
                    sendFailed(15);
                    return;
                }
                if (!append) {
                    offset = 0;
                }
                Map<String, List<String>> headers = httpConnection.getHeaderFields();
                // The new Last-Modified value replaces the one read from the record, so a later
                // resume sends the server's latest date.
                lastModified = getFirstHeader(headers, "Last-Modified");
                long length = httpConnection.getContentLengthLong();
                // For example, an offset of 4,096 and a Content-Length of 10,000 give 14,096. A
                // missing length (-1) gives 2.
                long fileSize = (length >= 0) ? offset + length : SERVER_ERR_RESPONS_SIZE;

                bis = new BufferedInputStream(httpConnection.getInputStream());
                // Checked only on full responses, so a 206 whose total happens to be 2 is written
                // as content. A 200 body of "07" gives reason 7, and a non-numeric body keeps
                // reason 4.
                if (!append && fileSize == SERVER_ERR_RESPONS_SIZE) {
                    // サーバエラー: the body is the reason code
                    mErrorByte = new byte[SERVER_ERR_RESPONS_SIZE];
                    // A single read may return fewer than two bytes or -1. Math.max keeps the
                    // String length at zero or more.
                    int n = bis.read(mErrorByte, 0, SERVER_ERR_RESPONS_SIZE);
                    int reason = 4;
                    try {
                        reason = Integer.parseInt(new String(mErrorByte, 0, Math.max(n, 0), "US-ASCII").trim());
                    } catch (NumberFormatException e) {
                        LogUtil2.logExceptionDetail(e);
                    }
                    sendFailed(reason);
                    return;
                }

                // The state and resume path are saved before the first byte is written, so a later
                // exception can mark the record for resume.
                model.setDownloadState(DownloadEntry.DownloadStatus.STATUS_DOWNLOADING);
                model.setResumeFilePath(downloadingFilePath);
                BookShelfDao.getInstance().saveTitleVolume(model);
                started = true;
                callBeginCallback(contentsID, shelfID);

                // append follows the 206 check, so a full 200 response overwrites any existing
                // part.
                fos = new FileOutputStream(partFile, append);
                // A non-numeric buffer-size value throws NumberFormatException after started is
                // set. The download then ends with reason 4, and the record is marked for resume.
                int size = Integer.parseInt(resources.getString("filecopyBufSize").trim());
                byte[] bytes = new byte[size];
                long step = getFileSizePerCallback(fileSize);
                // Reports start one step past the offset. For a resumed file, the first report
                // comes after one more step of new bytes.
                long nextReport = offset + step;
                downloaded = offset;
                // The flags are checked only between reads, so a cancel can wait up to one read
                // timeout.
                while (!cancel && !delete) {
                    int readOut = bis.read(bytes, 0, size);
                    if (readOut < 0) {
                        break;
                    }
                    fos.write(bytes, 0, readOut);
                    downloaded += readOut;
                    // The final chunk is never reported here. For example, with fileSize 1,000,000
                    // and a step of 200,000, reports go out after 200,000, 400,000, 600,000 and
                    // 800,000 bytes, and the 100% report follows the rename.
                    if (downloaded >= nextReport && downloaded < fileSize) {
                        callInProgressCallback(contentsID, downloaded, fileSize, shelfID);
                        nextReport = downloaded + step;
                    }
                }
                // Closed and nulled before the outcome is decided, so the rename sees every byte
                // and finally does not close the stream twice.
                fos.close();
                fos = null;

                if (delete) {
                    // 削除: nothing is kept to resume from
                    partFile.delete();
                    setDownloadStatusNormal();
                    BookShelfDao.getInstance().saveTitleVolume(model);
                    sendFailed(1);
                    return;
                }
                if (cancel) {
                    // Unlike delete, cancel keeps the part file and records the byte count and
                    // Last-Modified so the next start can resume.
                    setDownloadStatusResume(lastModified, downloaded);
                    BookShelfDao.getInstance().saveTitleVolume(model);
                    sendFailed(1);
                    return;
                }
                // The stream ended early, so the bytes so far are kept as a resumable part.
                if (downloaded < fileSize) {
                    LogUtil2.logForced("ContentsDownloader did not finish download");
                    setDownloadStatusResume(lastModified, downloaded);
                    BookShelfDao.getInstance().saveTitleVolume(model);
                    sendFailed(4);
                    return;
                }

                // 完了: the part file becomes the contents file
                String contentsFilePath = createContentsFileName(contentsID, version);
                File contentsFile = new File(contentsFilePath);
                contentsFile.getParentFile().mkdirs();
                // Removes any earlier contents file so the renamed part can take its place.
                contentsFile.delete();
                if (!partFile.renameTo(contentsFile)) {
                    // This exception lands in the generic catch: the part file stays, the record
                    // is marked for resume and the reason is 4.
                    throw new DownloadException2("rename failed: " + contentsFilePath);
                }
                // Reports the full size once. step equals totalSize, which passes the progress
                // thread's check even when an older value is stored.
                callInProgressCallback(contentsID, fileSize, fileSize, shelfID);
                setDownloadStatusNormal();
                model.setDownloadState(DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE);
                model.setDownloadDate(new java.sql.Date(System.currentTimeMillis()));
                BookShelfDao.getInstance().saveTitleVolume(model);
                BookShelfDao.getInstance().updateSavePath(contentsID, contentsFile.getAbsolutePath());

                if (DownloadEntry.FormatType.DCF.equals(model.getFormatType())) {
                    // Marlin content: completed is sent once both the file and the licence step
                    // have ended (DownloadManager's slots).
                    drmLicenseRequest(titleID, versionID, contentsID, shelfID, is_promo, is_sample);
                    // When the check returns false, run sends nothing more for this download.
                    if (drmLicenseCheck(contentsID, shelfID)) {
                        callCompletedCallback(contentsID, shelfID);
                    }
                } else {
                    callCompletedCallback(contentsID, shelfID);
                }
            } catch (SocketTimeoutException e) {
                LogUtil2.logForced("ContentsDownloader time out");
                // Keeps resume data only if the transfer had started, then reports reason 14.
                keepResume(started, lastModified, downloaded);
                sendFailed(14);
            } catch (IOException e) {
                // Also catches MalformedURLException and file errors, since both are IOExceptions.
                crashlyticsLogException(e, DEVICE_ERR_IOEXCEPTION, titleID, versionID, is_sample, WebViewSettings.getUserAgent(), CommonEnvironment.getStoredString());
                keepResume(started, lastModified, downloaded);
                sendFailed(13);
            } catch (Exception e) {
                LogUtil2.logExceptionDetail(e);
                crashlyticsLogException(e, titleID, versionID, is_sample, 10);
                keepResume(started, lastModified, downloaded);
                sendFailed(4);
            } finally {
                // Closes whatever the try left open. On the normal path fos is already null.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        LogUtil2.logExceptionDetail(e);
                    }
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        LogUtil2.logExceptionDetail(e);
                    }
                }
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                // The entry is dropped only if it is still this downloader's (a restart replaces it).
                synchronized (downloaders) {
                    // Two-argument remove: if a restart put a newer downloader under the same ID,
                    // that entry is left in place.
                    downloaders.remove(contentsID, this);
                }
            }
        }

        /** After a failure mid-transfer the part file is kept for a Range resume. */
        private void keepResume(boolean started, String lastModified, long downloaded) {
            // Nothing is written before started is set, so a RESUME record from an earlier attempt
            // stays as it was.
            if (!started || model == null) {
                return;
            }
            try {
                // The stored size is the byte count this thread has seen. The next resume still
                // uses the part file's length as its offset.
                setDownloadStatusResume(lastModified, downloaded);
                BookShelfDao.getInstance().saveTitleVolume(model);
            } catch (DatabaseException e) {
                LogUtil2.logExceptionDetail(e);
            }
        }

        /**
         * Reports the failure, then ends the download as the font service does (failed, then
         * completed): completed is what frees DownloadManager's shelf slot for the next queued
         * download.
         */
        private void sendFailed(int reason) {
            // Clears the licence slot first, then sends failed and completed in that order.
            drmLicenseCancel(contentsID);
            failureReason.setReason(reason);
            callFailedCallback(contentsID, failureReason);
            callCompletedCallback(contentsID, shelfID);
        }

        public void updateShelfID(int shelfID) {
            this.shelfID = shelfID;
        }

        // 宣言せずに検査例外をそのまま投げる
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * ダウンロードの中断
         */
        public void cancel() {
            cancel = true;
        }

        /**
         * ダウンロードの削除
         */
        public void delete() {
            delete = true;
        }

        /**
         * Clears all resume data; -1 is the size recorded as "none".
         */
        private void setDownloadStatusNormal() {
            model.setDownloadState(DownloadEntry.DownloadStatus.STATUS_NORMAL);
            model.setLastModified(null);
            model.setResumeFilePath(null);
            model.setResumeDate(null);
            model.setDownloadedSize(-1);
        }

        /**
         * The resume path set when the transfer started is left in place, and Last-Modified is
         * stored for the next If-Range.
         */
        private void setDownloadStatusResume(String strLastTimes, long iDownloadCount) {
            model.setDownloadState(DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME);
            model.setLastModified(strLastTimes);
            model.setDownloadedSize(String.valueOf(iDownloadCount));
        }

        /**
         * Failures while setting the custom keys are swallowed, so recordException still runs.
         */
        private void crashlyticsLogException(Exception e, String coment, String titleID, String versionID, boolean is_sample, String fromStr, String beforeStr) {
            try {
                FirebaseCrashlytics.getInstance().setCustomKey("code", coment);
                Context context = MainApplication.getAppContext();
                if (context != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("online", NetworkUtil.isOnline(context));
                    FirebaseCrashlytics.getInstance().setCustomKey("net", NetworkUtil.getNetworkType(context));
                }
                FirebaseCrashlytics.getInstance().setCustomKey("title_id", titleID);
                FirebaseCrashlytics.getInstance().setCustomKey("vol_no", versionID);
                FirebaseCrashlytics.getInstance().setCustomKey("sample", is_sample);
                FirebaseCrashlytics.getInstance().setCustomKey("UA", fromStr);
                FirebaseCrashlytics.getInstance().setCustomKey("defaultUA", beforeStr);
            } catch (Exception except) {
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        /**
         * Records the exception message and a stack-trace string built by LogUtil2 from size,
         * alongside the network state and volume keys.
         */
        protected void crashlyticsLogException(Exception e, String titleID, String versionID, boolean is_sample, int size) {
            try {
                Context context = MainApplication.getAppContext();
                if (context != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("online", NetworkUtil.isOnline(context));
                    FirebaseCrashlytics.getInstance().setCustomKey("net", NetworkUtil.getNetworkType(context));
                }
                FirebaseCrashlytics.getInstance().setCustomKey("title_id", titleID);
                FirebaseCrashlytics.getInstance().setCustomKey("vol_no", versionID);
                FirebaseCrashlytics.getInstance().setCustomKey("sample", is_sample);
                FirebaseCrashlytics.getInstance().setCustomKey("exception", e.getMessage());
                FirebaseCrashlytics.getInstance().setCustomKey("stacktrace", LogUtil2.stackTraceToString(e, size));
            } catch (Exception except) {
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        /**
         * ShelfException and ApiException2 are both rewrapped as DownloadException2, which run's
         * generic catch turns into reason 4.
         */
        private String createDownloadFileName(String contentsID, Long versionID) throws DownloadException2 {
            String downloadingFilePath = "";
            try {
                downloadingFilePath = CommonEnvironment.makeTmpFilePath(contentsID, versionID, CommonEnvironment.getEnvironmentModel().getTmpDir());
            } catch (ShelfException e) {
                throw new DownloadException2(e);
            } catch (ApiException2 e) {
                throw new DownloadException2(e);
            }
            return downloadingFilePath;
        }

        private String createContentsFileName(String contentsID, Long versionID) throws DownloadException2 {
            String contentsFilePath = "";
            try {
                contentsFilePath = CommonEnvironment.makeFilePath(contentsID, versionID, CommonEnvironment.getEnvironmentModel().getContentsDir());
            } catch (ShelfException e) {
                throw new DownloadException2(e);
            } catch (ApiException2 e) {
                throw new DownloadException2(e);
            }
            return contentsFilePath;
        }

        /**
         * The IDs come from the model and are URL-encoded; the flags are sent as 0 or 1. DCF
         * content adds type=2. A MalformedURLException yields an empty string.
         */
        private String createRequestURL(DownloadEntry model, String hashID, String titleID, String versionID, boolean is_promo, boolean is_sample) {
            String protocol = resources.getString("protocolHttps").trim();
            String host = ServerConfig.getInstance().getBaseHostCopy().trim();
            String contentdownloadurl = "/" + resources.getString("downloadTypeUrl").trim() + "/"
                    + resources.getString("downloadcontentsUrl").trim();

            String query = contentdownloadurl + "/?" + "title_id=" + URLEncoder.encode(model.getTitleId());
            query += "&vol_no=" + URLEncoder.encode(model.getVolNo());
            query += ((is_sample) ? "&sample_flg=1" : "&sample_flg=0");
            query += ((is_promo) ? "&promo_flg=1" : "&promo_flg=0");
            if (DownloadEntry.FormatType.DCF.equals(model.getFormatType())) {
                query += "&type=2";
            }

            URL url = null;

            try {
                // A port of -1 makes the URL use the protocol's default port.
                url = new URL(protocol, host, -1, query);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            return (url != null) ? url.toString() : "";
        }

        /**
         * For example, 4,000,000 bytes gives a step of 800,000 and 50 MiB gives 5,242,880. Sizes
         * below the divisor, such as 3, give 0, which is raised to 1.
         */
        private long getFileSizePerCallback(long iFileSize) {
            long iFileSizePerCallback = 0;

            if (iFileSize < 10 * 1024 * 1024) {
                iFileSizePerCallback = iFileSize / PROGRESS_COUNT_SMALL;
            } else {
                iFileSizePerCallback = iFileSize / PROGRESS_COUNT_NORMAL;
            }

            // 0以下にはしない
            if (iFileSizePerCallback <= 0L) {
                iFileSizePerCallback = 1;
            }

            return iFileSizePerCallback;
        }

        /**
         * The second argument carries the shelf ID, which callbacks receive as "version".
         */
        private void callBeginCallback(String contentsID, int version) {
            synchronized (callbacks) {
                try {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {

                        callbacks.getBroadcastItem(i).started(contentsID, version);
                    }
                } catch (RemoteException e) {
                    // A RemoteException from one callback stops the loop and propagates, but
                    // finishBroadcast still runs.
                    throw rethrowUnchecked(e);
                } finally {
                    callbacks.finishBroadcast();
                }
            }
        }

        private void callCompletedCallback(String contentsID, int version) {
            synchronized (callbacks) {
                try {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        callbacks.getBroadcastItem(i).completed(contentsID, version);
                    }
                } catch (RemoteException e) {
                    throw rethrowUnchecked(e);
                } finally {
                    callbacks.finishBroadcast();
                }
            }

        }

        private int callRestartedCallback(String contentsID, int version) {
            // Starts at 1 so that no registered callback counts as a failure. Each callback's
            // result overwrites the last one.
            int result = 1;

            synchronized (callbacks) {
                try {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        result = callbacks.getBroadcastItem(i).restarted(contentsID, version);
                    }
                } catch (RemoteException e) {
                    throw rethrowUnchecked(e);
                } finally {
                    callbacks.finishBroadcast();
                }
            }
            return result;
        }

        private void callFailedCallback(String contentsID, FailureReason reason) {
            synchronized (callbacks) {
                try {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        callbacks.getBroadcastItem(i).failed(contentsID, reason);
                    }
                } catch (RemoteException e) {
                    throw rethrowUnchecked(e);
                } finally {
                    callbacks.finishBroadcast();
                }
            }
        }

        /**
         * InProgressコールバック呼び出し
         *
         * @param contentsID
         * @param step
         * @param totalSize
         */
        private void callInProgressCallback(final String contentsID, final long step, final long totalSize, final int version) {
            // 低優先度の別スレッドで呼び出す。
            Thread callInProgressThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    synchronized (callbacks) {
                        // Looks up whichever downloader now holds the ID, which may be newer or
                        // null. When it is null, only the full-size report goes out.
                        ContentsDownloader downloader = getDownloader(contentsID);
                        long currentProgress = 0;
                        try {
                            if ((downloader != null) && (downloader.mPrgressSize.get(contentsID) != null) && !downloader.mPrgressSize.get(contentsID).equals("")) {
                                try {
                                    currentProgress = Long.parseLong(downloader.mPrgressSize.get(contentsID));
                                } catch (NumberFormatException e) {
                                    LogUtil2.logExceptionDetail(e);
                                    return;
                                }
                            } else {
                                currentProgress = 0;
                            }
                        } catch (NullPointerException e) {
                            LogUtil2.logExceptionDetail(e);
                            return;
                        }
                        if (((downloader != null) && (currentProgress < step)) || (step == totalSize)) {
                            try {
                                if (downloader != null) {
                                    downloader.mPrgressSize.put(contentsID, String.valueOf(step));
                                }
                                int n = callbacks.beginBroadcast();

                                for (int i = 0; i < n; i++) {
                                    try {
                                        callbacks.getBroadcastItem(i).inProgress(contentsID, step, version);
                                    } catch (RemoteException e) {
                                        // A client that fails to receive progress makes the
                                        // current downloader cancel, which keeps the part for
                                        // resume.
                                        ContentsDownloader concatDownloader = getDownloader(contentsID);
                                        if (concatDownloader != null) {
                                            concatDownloader.cancel();
                                        }
                                    }
                                }
                            } catch (NullPointerException e) {
                                LogUtil2.logExceptionDetail(e);
                            } finally {
                                callbacks.finishBroadcast();
                            }
                        }
                    }
                }
            });
            callInProgressThread.setPriority(Thread.MIN_PRIORITY);
            callInProgressThread.start();
        }
    }

    /**
     * Returns true when the converted or stored version differs from iContentsVersion, or the
     * converted format differs. For example, a converted version of 3 against an incoming 5
     * returns true. Outdated full contents get state 2, and their book data is removed; a failed
     * removal throws. On true, resume files for the content are cleared, and the new format and
     * version are stored with the converted fields reset.
     */
    private boolean checkFormatChange(Long iContentsVersion, ContentFormat currentFormat, DownloadEntry model, boolean isSample) throws DownloadException2 {
        Long dbContentsSize = null;
        ContentFormat dbFormat = null;
        if (isSample == false) {
            dbContentsSize = model.getConvertedVersion();
        } else {
            dbContentsSize = model.getSampleConvertedVersion();
        }
        if (isSample == false) {
            dbFormat = model.getConvertedFormat();
        } else {
            dbFormat = model.getSampleConvertedFormat();
        }

        boolean result = false;
        if (dbContentsSize != null && iContentsVersion != null) {
            if (dbContentsSize < iContentsVersion || dbFormat != currentFormat) {
                if (isSample == false) {
                    model.setContentsState(2);
                    boolean bRemoveBookContents = ViewerDataUtil.removeBookContents(model, MainApplication.getAppContext());
                    if (bRemoveBookContents == false) {
                        throw new DownloadException2();
                    }
                } else {
                    model.setSampleContentsState(2);
                }
                result = true;
            }
        }

        Long dbVersionId = null;
        if (isSample == false) {
            dbVersionId = model.getContentsVersion();
        } else {
            dbVersionId = model.getSampleContentsVersion();
        }
        if (dbVersionId != null && iContentsVersion != null) {
            if (dbVersionId.equals(iContentsVersion) == false) {
                result = true;
            }
        }

        if (result == true) {
            LocalFileManager manager = LocalFileManager.getInstance(MainApplication.getAppContext());
            manager.removeResumeFromAll(model.getContentsId());

            if (isSample == false) {
                model.setContentsFormat(currentFormat);
                model.setContentsVersion(iContentsVersion);
                model.setConvertedFormat(ContentFormat.UNDEFINED);
                model.setConvertedVersion(null);
            } else {
                model.setSampleContentsFormat(currentFormat);
                model.setSampleContentsVersion(iContentsVersion);
                model.setSampleConvertedFormat(ContentFormat.UNDEFINED);
                model.setSampleConvertedVersion(null);
            }
        }
        return result;
    }

    /**
     * ヘッダーから指定したキーの値を取得する
     *
     * @param headers
     * @param key
     * @return 最初に見つかった値
     */
    private String getFirstHeader(Map<String, List<String>> headers, String key) {
        String found = null;
        if (headers != null && key != null && headers.get(key) != null && headers.get(key).size() > 0) {
            // 定義的にはfields.get(key)は複数あってもよい
            found = headers.get(key).get(0);
        }
        return found;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        // Only an intent whose action is the interface's class name gets the binder. Any other
        // action gets null, so no connection is made.
        String action = intent.getAction();
        if (IContentsDownloaderService.class.getName().equals(action)) {
            binder = contentsDownloaderSerciceIf;
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not recreated after being killed; downloads start only through the
        // binder.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
}
