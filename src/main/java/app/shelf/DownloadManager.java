/*
 * Tracks book downloads on behalf of a bound remote downloader service and relays that service's
 * callbacks to per-content listeners. Requests enter through enqueueDownload. SHELF-source
 * downloads run one at a time, counted by threadCount, and later ones wait in waitQueue until the
 * completed callback hands the slot to the next queued item; other sources start at once. Active
 * downloads live in downloadMap and are mirrored in a persisted preference, so resumeAll and
 * cancelAll can still find them later. attach must run first to bind the service and set the
 * context, and a three-row slot table lets a download's end and its DRM license step, run on a
 * worker thread by downloadAsync, meet in either order.
 */
package app.shelf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import app.exception.DatabaseException;
import app.exception.DownloadException2;
import app.exception.DrmException;
import app.exception.ShelfException;
import app.model.DownloadEntry;
import app.model.DownloadEntry.DownloadStatus;
import app.preference.AccountManager;
import app.preference.DownloadingContentsIdPreference;
import app.util.DebugLog;
import app.util.DeviceUtil;
import app.util.ExceptionSite;
import app.util.LogUtil2;

import com.intertrust.wasabi.ErrorCodeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.service.common.FailureReason;
import jp.telbevo.reader.service.download.IContentsDownloaderCallback;
import jp.telbevo.reader.service.download.IContentsDownloaderService;
import jp.telbevo.reader.shelf.ShelfUtil;

import shelf.DrmLicenseManager;

/**
 * Singleton over static state: every field declared below is static, so the instance mainly
 * carries the context and attached flag from the superclass, which attach and detach set.
 */
public class DownloadManager extends BaseDao {
    private static String logTag = "DownloadManager";

    protected DownloadManager() {
        ;
    }

    /**
     * Creates the instance on first call and returns the same one afterwards. The static callbacks
     * below read instance.context directly, so they rely on getInstance having run and attach
     * having set a context.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Carried in each DownloadItem and passed to the listener's onCompleted; this class does not
     * branch on it.
     */
    public enum ShelfCategory {
        /** 書棚 */
        SHELF,
        /** サブシェルフ */
        SUBSHELF,
        HOME_RECENT,
        HOME_RECENT_ADD,
        /** ホームおすすめブック */
        HOME_RECOMMEND;
    }

    /**
     * Where a request came from. Only SHELF downloads are limited to one at a time and queued; the
     * other values start immediately in enqueueDownload. Only SHELF items are restarted by the
     * restarted callback or chain to the next queued download on completion.
     */
    public enum DownloadSource {
        SHELF,
        STORE_SAMPLE,
        STORE_READ;
    }

    /**
     * BULK marks queue items added by addBulkDownload, which getNonBulkIds filters out.
     */
    public enum DownloadKind {
        BULK,
        DEFAULT;
    }

    /**
     * States of a slot row, stored as toString() text in the status column: NONE after claiming or
     * reset, DOWNLOAD_END when the download finished first, DRM_END when the license step finished
     * first.
     */
    public enum DownloadState {
        NONE,
        DOWNLOAD_END,
        DRM_END;
    }

    /**
     * Number of SHELF downloads holding the run slot. enqueueDownload only increments it from
     * zero, so it stays 0 or 1. startNextWaitDownload keeps it when it starts the next queued item
     * and decrements it otherwise, and cancelAll resets it to 0.
     */
    private static int threadCount = 0;
    /* 作品ID,ダウンロード状態, 結果を管理するデータ */
    private static String[][] slots = new String[3][3];
    /* 配列index */
    /** 作品ID */
    private static int slotIdColumn =0;
    /** ダウンロード状態 */
    private static int slotStatusColumn=1;
    /** 結果 */
    private static int slotResultColumn=2;

    /**
     * Active downloads keyed by contentsId; the callbacks send no notification for ids missing
     * from it. Writes go through putDownload and removeDownload so the persisted id list stays in
     * step.
     */
    private static Map downloadMap = Collections.synchronizedMap(new HashMap());
    /**
     * Waiting-mode flag, set by setWaiting and cleared by clearWaiting. While it is false,
     * enqueueDownload records each requested id in waitingIds.
     */
    private static boolean waitFlag = false;
    /**
     * Ids recorded by enqueueDownload outside waiting mode. While waiting mode is on,
     * addToWaitQueue keeps an already queued item whose id is listed here instead of replacing it.
     */
    private static List waitingIds = Collections.synchronizedList(new LinkedList());
    /**
     * Integer template ids managed by addExcluded, removeExcluded and containsExcluded;
     * clearWaiting empties it.
     */
    private static List excludedIds = Collections.synchronizedList(new LinkedList());
    /**
     * Pending downloads in FIFO order; startNextWaitDownload starts the head next. Iteration and
     * index loops over it hold its lock, because a synchronized list only guards single calls.
     */
    private static List waitQueue = Collections.synchronizedList(new LinkedList());

    /** 本ダウンロードの存在確認用のカラム */
    private static DownloadingContentsIdPreference downloadStore = null;

    private static DownloadManager instance = null;

    /**
     * One listener per contentsId; a later addListener for the same id replaces the earlier one.
     * The service callback is registered while this map is non-empty, see addListener and
     * removeListener.
     */
    private static HashMap listeners = new HashMap();

    /**
     * Receives the service proxy. Binding is asynchronous, so service stays null until
     * onServiceConnected runs, and callers that bind and then use service in the same step skip
     * the call while it is still null.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IContentsDownloaderService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // 再接続する
            if (getInstance().isAttached()) {
                // Clearing attached first is what makes attach bind again, since attach skips
                // binding when attached is true and the context is unchanged.
                getInstance().setAttached(false);
                getInstance().attach(getInstance().getContext());
            }
        }
    };

    /**
     * Remote downloader proxy, null while disconnected; every call site checks it before use.
     */
    private static IContentsDownloaderService service = null;

    /**
     * Receives events from the service. Each handler first looks up the listener for the
     * contentsId and sends nothing without one; notifications also need the item to be present in
     * downloadMap.
     */
    private static IContentsDownloaderCallback.Stub callback = new IContentsDownloaderCallback.Stub() {
        // 実行中・待機中のダウンロードがなければフォアグラウンドサービスを停止する
        private void stopForegroundIfIdle() throws RemoteException {
            // Acts only on API level 35 and above; on older releases the service is left running.
            if (Build.VERSION.SDK_INT < 35) {
                return;
            }
            if (service == null) {
                return;
            }
            // Stops only when nothing is queued and nothing is active.
            if ((waitQueue == null || waitQueue.isEmpty()) && (downloadMap == null || downloadMap.isEmpty())) {
                DebugLog.log("stop Foreground");
                service.stopDownloadService();
            }
        }

        @Override
        public void completed(String contentsId, int shelfId) throws RemoteException {
            if (listeners != null) {
                DownloadListener listener = (DownloadListener)listeners.get(contentsId);
                if (listener != null) {
                    if (downloadMap != null) {
                        DownloadItem item = (DownloadItem)downloadMap.get(contentsId);
                        if (item != null) {
                            listener.onCompleted(contentsId, item.getTitleName(), shelfId, item.getCategory());
                            // The finished id leaves downloadMap and the persisted list before the
                            // next start. For a SHELF item the run slot then passes to the queue
                            // head, or is released when the queue is empty.
                            removeDownload(contentsId);
                            if (item.getFormat() == DownloadSource.SHELF) {
                                startNextWaitDownload();
                            }
                        }
                    }
                    // Runs even when the item was missing from downloadMap, since the stop test
                    // only looks at the two collections.
                    stopForegroundIfIdle();
                }
            }
        }

        @Override
        public void failed(String contentsId, FailureReason reason) throws RemoteException {
            LogUtil2.logForced("download failed: contentsID: " + contentsId);
            // The entry stays in downloadMap here, and onFailed is sent only while it is present.
            DownloadListener listener = (DownloadListener)listeners.get(contentsId);
            if (listener != null) {
                if (downloadMap != null && downloadMap.get(contentsId) != null) {
                    listener.onFailed(contentsId, reason);
                }
                // 特定の失敗理由では待機中のダウンロードも破棄する
                if (reason.getReason() == 4 || reason.getReason() == 16 || reason.getReason() == 20) {
                    // For these reason codes the whole wait queue is dropped and downloads left
                    // mid-way are marked interrupted in the database. After the foreground check
                    // the listener gets onFatalError.
                    if (waitQueue != null) {
                        waitQueue.clear();
                    }
                    try {
                        BookShelfDao.getInstance().markInterruptedDownloads();
                    } catch (DatabaseException e) {
                        LogUtil2.logExceptionDetail(e);
                    }
                    // Runs after the queue is cleared, so the service stops here only if
                    // downloadMap is also empty.
                    stopForegroundIfIdle();
                    listener.onFatalError();
                }
            }
        }

        // Progress is forwarded only while the id is active; size is passed through unchanged.
        @Override
        public void inProgress(String contentsId, long size, int shelfId) {
            if (listeners != null) {
                DownloadListener listener = (DownloadListener)listeners.get(contentsId);
                if (listener != null) {
                    LogUtil2.logDebug("downloading... : contentsID: " + contentsId + " size: " + size + " byte");
                    if (downloadMap != null) {
                        DownloadItem item = (DownloadItem)downloadMap.get(contentsId);
                        if (item != null) {
                            listener.onProgress(contentsId, size, item.getTitleName(), shelfId);
                        }
                    }
                }
            }
        }

        // 再開した場合は0、それ以外は1を返す
        @Override
        public int restarted(String contentsId, int shelfId) throws RemoteException {
            // Starts at 1 and becomes 0 only after startDownload is issued. A missing listener, a
            // non-SHELF item, a missing database entry, a null service or a DatabaseException all
            // report not restarted.
            int ret = 1;
            if (listeners != null && listeners.get(contentsId) != null && downloadMap != null) {
                DownloadItem item = (DownloadItem)downloadMap.get(contentsId);
                if (item != null && item.getFormat() == DownloadSource.SHELF) {
                    //既存のファイルを消す
                    LocalFileManager.getInstance(instance.context).removeContents(contentsId);
                    try {
                        // The stored entry supplies the total size used in the free-space check.
                        DownloadEntry download = BookShelfDao.getInstance().getTitleVolume(item.getBookId());
                        if (download != null && service != null) {
                            // String.matches treats the downloads directory path as a regular
                            // expression that must match the whole url. The external-storage check
                            // is picked only on such a match, and regex metacharacters such as '.'
                            // in the path match any character.
                            long sdcardSize;
                            boolean hasEnogughDisk;

                            /*ダウンロード先を確認して、必要な容量を取得できているかチェック */
                            if (item.getUrl().matches(LocalFileManager.getDownloadsDir(instance.context).getPath())) {
                                sdcardSize = LocalFileManager.getInstance(instance.context).getExternalFileSize(download);
                                hasEnogughDisk = ShelfUtil.hasEnoughExternalDiskForDownload(download.getTotalSize(), sdcardSize);
                            } else {
                                sdcardSize = LocalFileManager.getInstance(instance.context).getInternalFileSize(download);
                                hasEnogughDisk = ShelfUtil.hasEnoughInternalDiskForDownload(download.getTotalSize(), sdcardSize);
                            }
                            // The item is resubmitted with its own file name, url and priority. It
                            // stays in downloadMap, so no slot bookkeeping changes.
                            service.startDownload(item.getBookId(), item.getFileName(), item.getUrl(), item.getPriority(), hasEnogughDisk, sdcardSize);
                            ret = 0;
                        }
                    } catch (DatabaseException e) {
                        LogUtil2.logExceptionDetail(e);
                    }
                }
            }
            return ret;
        }

        // Forwards the start only for ids that are active.
        @Override
        public void started(String contentsId, int shelfId) {
            if (listeners != null) {
                DownloadListener listener = (DownloadListener)listeners.get(contentsId);
                if (listener != null && downloadMap != null) {
                    DownloadItem item = (DownloadItem)downloadMap.get(contentsId);
                    if (item != null) {
                        listener.onStarted(contentsId, item.getTitleName(), shelfId);
                    }
                }
            }
        }
    };

    /**
     * Binds with the attached context and returns true only when the bind call succeeded and a
     * proxy is already connected. Because the connection arrives later through serviceConnection,
     * a call made before onServiceConnected has run returns false even though binding goes ahead.
     * Returns false without binding when not attached.
     */
    public boolean bindDownloadService() {
        boolean ret = false;
        if (attached) {
            Intent intent = new Intent(IContentsDownloaderService.class.getName());
            intent.setPackage(context.getPackageName());
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) && (service != null) ) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Linear search of the slot rows for one claimed by this id.
     */
    public boolean hasSlot(String contentsId) {
        boolean ret = false;
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i][slotIdColumn] != null && slots[i][slotIdColumn].equals(contentsId)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Ids of queued items other than BULK ones, in queue order; active downloads are not included.
     */
    public LinkedList getNonBulkIds() {
        LinkedList ret = new LinkedList();
        if (waitQueue != null) {
            synchronized (waitQueue) {
                for (Iterator iterator = waitQueue.iterator(); iterator.hasNext();) {
                    DownloadItem item = (DownloadItem)iterator.next();
                    if (item.getMode() != DownloadKind.BULK) {
                        ret.add(item.getBookId());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * An active entry wins over a queued one; returns null if neither holds the id.
     */
    public DownloadItem getDownloadItem(String contentsId) {
        DownloadItem ret = null;
        if (downloadMap != null && downloadMap.containsKey(contentsId)) {
            return (DownloadItem)DownloadManager.downloadMap.get(contentsId);
        }
        if (waitQueue != null) {
            synchronized (waitQueue) {
                for (int i = 0; i < waitQueue.size(); i++) {
                    if (((DownloadItem)waitQueue.get(i)).getBookId().equals(contentsId)) {
                        ret = (DownloadItem)waitQueue.get(i);
                        break;
                    }
                }
            }
        }
        return ret;
    }



    /**
     * Active ids in map order, followed by queued ids in queue order; hasDownloads and
     * cancelAllDownloads build on it.
     */
    public ArrayList getAllIds() {
        ArrayList ret = new ArrayList();
        if (downloadMap != null) {
            for (Iterator iterator = downloadMap.keySet().iterator(); iterator.hasNext();) {
                String key= (String)iterator.next();
                ret.add(key);
            }
        }
        if (waitQueue != null) {
            synchronized (waitQueue) {
                for (Iterator iterator = waitQueue.iterator(); iterator.hasNext();) {
                    DownloadItem item = (DownloadItem)iterator.next();
                    ret.add(item.getBookId());
                }
            }
        }
        return ret;
    }

    /**
     * Claims a slot row for contentsId, then runs the DRM license steps on a new thread.
     * Afterwards onDrmEnd decides whether the download already ended, and if so completed is fired
     * through the local callback. When all three rows are taken no row is claimed, so onDrmEnd
     * finds no match and returns true, and completion fires as soon as the license step ends.
     */
    public void downloadAsync(final String titleId, final String volumeId, final String contentsId,
                              final int requestId, final boolean sample, final boolean automatic) {
        if (slots == null) {
            return;
        }
        Thread run = new Thread(new Runnable() {
            @Override
            public void run() {
                // The three caught types are logged or recorded and the thread carries on to
                // onDrmEnd, so a failed license step still completes the handshake.
                try {
                    //DRMライセンス取得
                    DrmLicenseManager.getInstance().setLastStage(ExceptionSite.DownloadManager_getDrmLicense);
                    DrmLicenseManager.getInstance().initializeRuntime(context);
                    DrmLicenseManager.getInstance().personalizeEngine();
                    // ライセンスを発行可能にする
                    if (DrmLicenseManager.isAccountReadyForLicense()) {
                        DrmLicenseManager.getInstance().broadbandRegistration(null);
                    } else {
                        DrmLicenseManager.getInstance().markReadyToLicense();
                    }

                    //ライセンスが発行済みかを確認して、未発行の場合はライセンスを発行する。
                    String ccId = DrmLicenseManager.buildContentId(titleId, volumeId, sample);
                    // Acquisition runs only when checkLicense reports no valid license for the
                    // built content id.
                    boolean isLicenseValid = DrmLicenseManager.getInstance().checkLicense(ccId);

                    if (!isLicenseValid) {
                        //ライセンス未発行の場合、ライセンスを取得する
                        DrmLicenseManager.getInstance().acquireContentLicense(titleId,volumeId, sample,  automatic);
                    }
                } catch (DrmException e) {
                    LogUtil2.logExceptionDetail(e);
                } catch (NullPointerException e) {
                    LogUtil2.logExceptionDetail(e);
                } catch (ErrorCodeException e) {
                    DrmLicenseManager.recordError(e);
                }
                if (onDrmEnd(contentsId)) {
                    try {
                        // requestId is passed in the shelfId position of completed.
                        callback.completed(contentsId, requestId);
                    } catch (RemoteException e) {
                        LogUtil2.logExceptionDetail(e);
                    }
                }
            }
        });

        // The slot row is filled before the worker thread starts; a row holding null or ""
        // counts as free.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][slotIdColumn] == null || slots[i][slotIdColumn].equals("")) {
                slots[i][slotIdColumn] = contentsId;//初期状態
                slots[i][slotStatusColumn] = DownloadState.NONE.toString();
                slots[i][slotResultColumn] = null;
                break;
            }
        }
        // Started only after the row is claimed, so onDrmEnd on the worker can find it.
        run.start();
    }

    /**
     * Ids of all queued items in queue order, bulk ones included.
     */
    public LinkedList getWaitIds() {
        LinkedList ret = new LinkedList();
        if (waitQueue != null) {
            synchronized (waitQueue) {
                for (Iterator iterator = waitQueue.iterator(); iterator.hasNext();) {
                    DownloadItem item = (DownloadItem)iterator.next();
                    ret.add(item.getBookId());
                }
            }
        }
        return ret;
    }


    /**
     * Returns the shared queue itself, not a copy, so a caller's changes affect what starts next.
     */
    public List getOrCreateWaitQueue() {
        if (waitQueue == null) {
            waitQueue = new LinkedList();
        }
        return waitQueue;
    }

    /**
     * Drops all local tracking and resets the run slot and listeners, then asks the service to
     * cancel every id in the persisted store. It binds once per id with the given context and
     * cancels only when the proxy is already connected. It unbinds once afterwards if it bound and
     * the context differs from the attached one. The persisted ids are left in the store, and with
     * an empty store nothing is bound.
     */
    public void cancelAll(Context activity) {
        if (downloadMap != null) {
            downloadMap.clear();
        }
        if (waitQueue != null) {
            waitQueue.clear();
        }
        threadCount = 0;
        listeners.clear();
        List list = new ArrayList();
        if (downloadStore != null) {
            list = downloadStore.getDownloadingContentsIds();
        }
        Intent intent = new Intent(IContentsDownloaderService.class.getName());
        intent.setPackage(activity.getPackageName());
        boolean bound = false;
        for (int i = 0; i < list.size(); i++) {
            if (activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                bound = true;
                try {
                    if (service != null) {
                        service.cancelDownload((String)list.get(i));
                    }
                } catch (RemoteException e) {
                    LogUtil2.logExceptionDetail(e);
                }
            }
        }
        if (bound && activity != context) {
            activity.unbindService(serviceConnection);
        }

    }

    /**
     * Leaves waiting mode and forgets both the waiting ids and the excluded ids.
     */
    public void clearWaiting() {
        if (waitingIds != null) {
            waitingIds.clear();
        }
        if (excludedIds != null) {
            excludedIds.clear();
        }
        waitFlag = false;
    }

    public boolean isWaitingId(String contentsId) {
        boolean ret = false;
        if (waitingIds != null) {
            ret = waitingIds.contains(contentsId);
        }
        return ret;
    }

    public boolean isWaiting() {
        return waitFlag;
    }

    /**
     * Ids are boxed Integers and contains compares with equals, so the value decides, not the
     * object.
     */
    public boolean containsExcluded(Integer templateId) {
        boolean ret = false;
        if (excludedIds != null) {
            ret = excludedIds.contains(templateId);
        }
        return ret;
    }

    /** Whether any download is running or queued. */
    public boolean isActive() {
        return hasDownloads();
    }

    public boolean isQueued(String contentsId) {
        return isDownloadingOrQueued(contentsId);
    }

    /** The account is the shared sample user, not a registered one. */
    public boolean isSampleUser() {
        // Loads the stored account on every call before reading its status.
        AccountManager account = AccountManager.getInstance();
        account.load();
        return account.getAccountStatus() == AccountManager.AccountStatus.NOT_REGISTERED;
    }

    /**
     * True when getAllIds has at least one active or queued id; the full id list is built just to
     * decide.
     */
    public boolean hasDownloads() {
        boolean ret = true;
        ArrayList list = getAllIds();
        if (list == null || list.size() <= 0) {
            ret = false;
        }
        return ret;
    }

    /**
     * Binds only when not yet attached. A context change while already attached is not handled
     * here; attach itself covers that.
     */
    public void startIfNeeded(Context activity) {
        if (!attached) {
            attach(activity); // bind service
        }
    }

    /**
     * A null id or listener is ignored. The service callback is registered only on the step from
     * zero listeners and only if the proxy is connected. A listener added while service is null is
     * stored without registering, and later additions don't retry because the map is then
     * non-empty. A RemoteException there is wrapped, and the listener is not stored.
     */
    public void addListener(String contentsId, DownloadListener listener) throws DownloadException2 {
        if (contentsId == null || listener == null) {
            return;
        }
        if(listeners.keySet().size() == 0 && service != null) {
            try {
                service.registerCallback(callback);
            } catch (RemoteException e) {
                throw new DownloadException2(e);
            }
        }
        listeners.put(contentsId, listener);
    }

    /**
     * Removes one occurrence of the id.
     */
    public void removeWaitingId(String contentsId) {
        if (isWaitingId(contentsId) && waitingIds != null) {
            waitingIds.remove(contentsId);
        }
    }

    /**
     * The cast makes remove take the Integer object, so List.remove(Object) runs instead of
     * remove(int), which would treat the id as an index.
     */
    public void removeExcluded(int templateId) {
        if (containsExcluded(templateId) && excludedIds != null) {
            excludedIds.remove((Integer)templateId);
        }
    }

    /**
     * ダウンロード中のものも再開できるようにする
     * 正常にダウンロードが終了しないまま終了した場合など
     */
    public void resumeAll(Context activity) {
        // Reads the ids still left in the persisted store. Each one whose database entry is still
        // DOWNLOADING is switched to DOWNLOAD_RESUME and saved. Every id is then removed from the
        // store, even when the database step failed, so a second call finds nothing.
        List list = new ArrayList();
        if (downloadStore != null) {
            list = downloadStore.getDownloadingContentsIds();
        }
        for (int i = 0; i < list.size(); i++) {
            try {
                DownloadEntry download = BookShelfDao.getInstance().getTitleVolume((String)list.get(i));
                if (download != null && download.getDownloadState() == DownloadStatus.STATUS_DOWNLOADING) {
                    download.setDownloadState(DownloadStatus.STATUS_DOWNLOAD_RESUME);
                    BookShelfDao.getInstance().saveTitleVolume(download);
                }
            } catch (DatabaseException e) {
                LogUtil2.logExceptionDetail(e);
            }
            if (downloadStore != null) {
                downloadStore.removeDownloadingContentsId((String)list.get(i));
            }
        }
    }

    public void setWaiting(boolean waiting) {
        waitFlag = waiting;
    }

    /**
     * Adds even if the id is already present; removeExcluded takes out one occurrence.
     */
    public void addExcluded(Integer templateId) {
        if (excludedIds != null) {
            excludedIds.add(templateId);
        }
    }

    /**
     * Appends a BULK item to the wait queue without starting anything or touching threadCount; it
     * runs when startNextWaitDownload reaches it. It is skipped when waits contains the entry's
     * id, and waits must be non-null. Unlike addToWaitQueue, it checks for no duplicate among
     * items already queued.
     */
    public void addBulkDownload(final DownloadEntry download, final int shelfId,
                                final String terminalId, final DownloadSource format,
                                final ShelfCategory category, final String displayStatus, final String contentsId, final LinkedList waits) {
        if (waits.isEmpty() || !waits.contains(download.getContentsId())) {
            if (waitQueue != null) {
                DownloadItem item = new DownloadItem(download.getContentsId(), download.getTitleName(), contentsId, terminalId, format, category, shelfId, download.getDownloadState(), displayStatus, DownloadKind.BULK);//キューにダウンロード情報追加。
                waitQueue.add(item);
            }
        }
    }

    /**
     * A null id is ignored.
     */
    public void removeListener(String contentsId) throws DownloadException2 {
        if (contentsId == null) {
            return;
        }
        listeners.remove(contentsId);
        // The callback is unregistered when the last listener goes; the call is skipped while
        // service is null.
        if(listeners.keySet().size() == 0 && service != null) {
            try {
                service.unregisterCallback(callback);
            } catch (RemoteException e) {
                throw new DownloadException2(e);
            }
        }
    }

    /**
     * Switching to a different context unbinds the old one first and clears attached, so the new
     * context binds. With the same context and attached already true no new bind happens. attached
     * ends true even when the bind call fails or activity is null, and the persisted id store is
     * looked up for the new context.
     */
    @Override
    public void attach(Context activity) {
        if (this.context!=null && this.context!=activity) {
            // unbind the previous activity before we forget it forever
            if (serviceConnection != null) {
                this.context.unbindService(serviceConnection);
                attached = false;
            }
        }
        this.context = activity;
        if (this.context != null && !attached) {
            Intent intent = new Intent(IContentsDownloaderService.class.getName());
            intent.setPackage(this.context.getPackageName());
            this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        downloadStore = DownloadingContentsIdPreference.getInstance(this.context);
        attached = true;
    }

    /**
     * Throws DownloadException2 through sneakyThrow when not attached, since the method declares
     * no checked exception. A queued item is updated locally without contacting the service.
     * Otherwise the change goes to the service, or is dropped when the proxy is not yet connected.
     */
    public void updateShelfId(final String contentsId, final int shelfId) {
        if (!attached) {
            throw sneakyThrow(new DownloadException2("DownloadManager not started yet"));
        }

        if (updateWaitItemStatus(contentsId, shelfId)) {
            return;
        }

        Intent intent = new Intent(IContentsDownloaderService.class.getName());
        intent.setPackage(context.getPackageName());
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                if (service != null) {
                    service.updateShelfID(contentsId, shelfId);
                }
            } catch (RemoteException e) {
                throw sneakyThrow(new DownloadException2(e));
            }
        }
    }

    // 宣言せずに検査例外をそのまま投げる
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so their
        // code path visibly ends.
        throw (T) thrown;
    }

    /**
     * Unbinds only if attached; context and attached are reset either way.
     */
    @Override
    public void detach() {
        if (this.context!=null && serviceConnection!=null && attached) {
            this.context.unbindService(serviceConnection);
        }
        this.context = null;
        attached = false;
    }

    /**
     * すべてのダウンロード停止
     */
    public void cancelAllDownloads() throws DownloadException2, DatabaseException {
        // Returns silently when not attached, whereas cancelDownload throws.
        if (!attached) {
            return;
        }
        // Clearing the queue first leaves getAllIds with active ids only, so only those are sent
        // to the service.
        if (waitQueue != null) {
            waitQueue.clear();
        }
        ArrayList list = getAllIds();
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            String id = (String)iterator.next();
            Intent intent = new Intent(IContentsDownloaderService.class.getName());
            intent.setPackage(context.getPackageName());
            // Binds once per id. A RemoteException aborts the remaining ids and skips
            // markInterruptedDownloads.
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                try {
                    if (service != null) {
                        service.cancelDownload(id);
                    }
                } catch (RemoteException e) {
                    throw new DownloadException2(e);
                }
            }
        }
        BookShelfDao.getInstance().markInterruptedDownloads();
    }

    /**
     * Removes a queued copy first, writing its status back to the database, then asks the service
     * to cancel. The service call is made even when the id was only queued.
     */
    public void cancelDownload(final String contentsId)
            throws DownloadException2 {
        if (!attached) {
            throw new DownloadException2("DownloadManager not started yet");
        }
        removeWaitItem(contentsId);
        Intent intent = new Intent(IContentsDownloaderService.class.getName());
        intent.setPackage(context.getPackageName());
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                if (service != null) {
                    service.cancelDownload(contentsId);
                }
            } catch (RemoteException e) {
                throw new DownloadException2(e);
            }
        }
    }

    /**
     * Resets every row holding the id, whereas the end handlers stop at the first match.
     */
    public void clearSlot(String contentsId) {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][slotIdColumn] != null && slots[i][slotIdColumn].equals(contentsId)) {
                slots[i][slotIdColumn] = null;
                slots[i][slotStatusColumn] = DownloadState.NONE.toString();
                slots[i][slotResultColumn] = null;
            }
        }
    }


    //ダウンロード完了
    public boolean onDownloadEnd(String contentsId, int result) {
        // One half of a handshake with onDrmEnd on the row claimed by downloadAsync: whichever
        // finishes second resets the row and returns true, and the first records its state and
        // returns false. Example: onDrmEnd(id) runs first, sets DRM_END and returns false;
        // onDownloadEnd(id, 0) then sees DRM_END, frees the row and returns true. An id with no
        // row, or a null slots, returns true at once.
        boolean end = true;

        if (slots == null) {
            return true;
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][slotIdColumn] != null && slots[i][slotIdColumn].equals(contentsId)) {
                if (slots[i][slotStatusColumn].equals(DownloadState.DRM_END.toString())) {//DRM登録処理が既に終了している場合はliistenerに通知。
                    slots[i][slotIdColumn] = null;//初期状態
                    slots[i][slotStatusColumn] = DownloadState.NONE.toString();
                    slots[i][slotResultColumn] = null;
                    break;
                } else {
                    slots[i][slotStatusColumn] = DownloadState.DOWNLOAD_END.toString();
                    slots[i][slotResultColumn] = String.valueOf(result);
                    end = false;
                    break;
                }
            }
        }
        return end;

    }

    /**
     * Scans active items for one whose getPriority equals templateId, holding the map's lock
     * because iterating a synchronized map is not covered by its per-call locking.
     */
    public boolean hasItemWithId(int templateId) {
        boolean ret = false;
        if (downloadMap != null) {
            synchronized (downloadMap) {
                for (Iterator iterator = downloadMap.values().iterator(); iterator.hasNext();) {
                    DownloadItem item = (DownloadItem)iterator.next();
                    if (templateId == item.getPriority()) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    //DRM登録完了
    public boolean onDrmEnd(String contentsId) {
        // Mirror of onDownloadEnd: frees the row and returns true when the download already ended,
        // otherwise marks DRM_END and returns false. A repeated call before the download ends
        // finds DRM_END rather than DOWNLOAD_END, so it keeps returning false.
        boolean end = true;

        if (slots == null) {
            return true;
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][slotIdColumn] != null && slots[i][slotIdColumn].equals(contentsId)) {
                if (slots[i][slotStatusColumn].equals(DownloadState.DOWNLOAD_END.toString())) {//ダウンロードが既に終了している場合はliistenerに通知。
                    slots[i][slotIdColumn] = null;//初期状態
                    slots[i][slotStatusColumn] = DownloadState.NONE.toString();
                    slots[i][slotResultColumn] = null;
                    break;
                } else {
                    slots[i][slotStatusColumn] = DownloadState.DRM_END.toString();
                    slots[i][slotResultColumn] = null;
                    end = false;
                    break;
                }
            }
        }
        return end;
    }

    /**
     * Checks the queue under its lock, then the active map; a match in either is enough.
     */
    public boolean isDownloadingOrQueued(String contentsId) {
        boolean ret = false;
        if (waitQueue != null) {
            synchronized (waitQueue) {
                for (Iterator iterator = waitQueue.iterator(); iterator.hasNext();) {
                    DownloadItem item = (DownloadItem)iterator.next();
                    if (item != null && item.getBookId().equals(contentsId)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        if (downloadMap != null && downloadMap.get(contentsId) != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Matches shelfId against getPriority, first among active items via hasItemWithId, then in the
     * queue. updateWaitItemStatus writes shelf ids into that same field for queued items.
     */
    public boolean hasDownloadId(int shelfId) {
        boolean result = false;
        if (hasItemWithId(shelfId)) {
            result = true;
        } else if (waitQueue != null) {
            synchronized (waitQueue) {
                for (Iterator iterator = waitQueue.iterator(); iterator.hasNext();) {
                    DownloadItem item = (DownloadItem)iterator.next();
                    if (shelfId == item.getPriority()) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same flow as cancelDownload, but asks the service to delete instead of cancel.
     */
    public void deleteDownload(final String contentsId)
            throws DownloadException2 {
        if (!attached) {
            throw new DownloadException2("DownloadManager not started yet");
        }
        removeWaitItem(contentsId);
        Intent intent = new Intent(IContentsDownloaderService.class.getName());
        intent.setPackage(context.getPackageName());
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                if (service != null) {
                    service.deleteDownload(contentsId);
                }
            } catch (RemoteException e) {
                throw new DownloadException2(e);
            }
        }
    }

    /**
     * Stores the new shelf id into the first queued item with this id and returns true. It returns
     * false when the id is not queued, so updateShelfId then goes to the service.
     */
    private boolean updateWaitItemStatus(String contentsId, int shelfId) {
        boolean ret = false;
        if (waitQueue != null) {
            synchronized (waitQueue) {
                for (int i = 0; i < waitQueue.size(); i++) {
                    if (((DownloadItem)waitQueue.get(i)).getBookId().equals(contentsId)) {
                        ((DownloadItem)waitQueue.get(i)).setPriority(shelfId);

                        ret = true;
                        LogUtil2.logTagged(logTag, "waitDownload delete:size=" + waitQueue.size() + " contents=" + contentsId);
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Drops the id from both the active map and the persisted store, keeping the two in step.
     */
    private static void removeDownload(String contentsId) {
        if (downloadMap != null) {
            downloadMap.remove(contentsId);
        }
        //本ダウンロードの存在確認用のカラムを削除
        if (downloadStore != null) {
            downloadStore.removeDownloadingContentsId(contentsId);
        }
    }

    /**
     * Adds to both the active map and the persisted store; resumeAll and cancelAll read the store,
     * not the map.
     */
    private static void putDownload(String contentsId, DownloadItem item) {
        if (downloadMap != null) {
            downloadMap.put(contentsId, item);
        }
        //本のダウンロードーの存在確認用のカラムを更新
        if (downloadStore != null) {
            downloadStore.addDownloadingContentsId(contentsId);
        }
    }

    /**
     * Removes the first queued item with this id, drops it from waitingIds and writes its stored
     * DownloadStatus back to the database. A DatabaseException is logged and the removal stands.
     * Removal by index is followed by break, so the shifted indexes are never read.
     */
    private void removeWaitItem(final String contentsId) {
        if (waitQueue != null) {
            synchronized (waitQueue) {
                String bookId = null;
                DownloadStatus kind = null;
                for (int i = 0; i < waitQueue.size(); i++) {
                    if (((DownloadItem)waitQueue.get(i)).getBookId().equals(contentsId)) {
                        bookId = ((DownloadItem)waitQueue.get(i)).getBookId();
                        kind = ((DownloadItem)waitQueue.get(i)).getKind();
                        removeWaitingId(bookId);
                        waitQueue.remove(i);
                        try {
                            BookShelfDao.getInstance().updateDownloadStatus(bookId, kind);
                        } catch (DatabaseException e) {
                            LogUtil2.logExceptionDetail(e);
                        }
                        LogUtil2.logTagged(logTag, "waitDownload delete:size=" + waitQueue.size() + " contents=" + contentsId);
                        break;
                    }
                }
            }
        }
    }



    /**
     * Appends a new item, or replaces a queued one with the same book id by moving the new item to
     * the tail. The replacement is skipped only when waiting mode is on and that id is in
     * waitingIds; the older item then keeps its place.
     */
    private void addToWaitQueue(final DownloadItem item) {
        DownloadItem wait = null;
        if (waitQueue != null) {
            synchronized (waitQueue) {
                for (Iterator iterator = waitQueue.iterator(); iterator.hasNext();) {
                    DownloadItem queued = (DownloadItem)iterator.next();
                    if (queued.getBookId().equals(item.getBookId())) {
                        wait = queued;
                        break;
                    }
                }
                if (wait != null) {
                    //リストに登録済みの場合
                    if (!isWaiting() || !isWaitingId(wait.getBookId())) {
                        waitQueue.remove(wait);
                        waitQueue.add(item);
                        LogUtil2.logTagged(logTag, "waitDownload set:size=" + waitQueue.size() + " contents=" + item.getBookId());
                    }
                } else if (waitQueue != null) {
                    waitQueue.add(item);
                    LogUtil2.logTagged(logTag, "waitDownload add:size=" + waitQueue.size() + " contents=" + item.getBookId());
                }
            }
        }
    }

    /**
     * Hands the single shelf download slot to the head of the queue. On success threadCount is
     * left unchanged; when the queue is empty or the service is not reached the slot is released.
     */
    private static void startNextWaitDownload() {
        DownloadItem item;
        if (waitQueue != null) {
            if (waitQueue.size() > 0) {
                item = (DownloadItem)waitQueue.get(0);
                //キューに登録されている作品を再開する
                try {
                    Intent intent = new Intent(IContentsDownloaderService.class.getName());
                    intent.setPackage(instance.context.getPackageName());
                    if (service != null && instance.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                        // The head leaves the queue only when the service is reached; otherwise
                        // it stays queued and the slot is released below.
                        waitQueue.remove(0);
                        // Registered as active before startDownload so the service's callbacks for
                        // it find the item.
                        putDownload(item.getBookId(), item);//ダウンロード情報をダウンロードキューに登録。

                        //既存のファイルを消す
                        LocalFileManager.getInstance(instance.context).removeContents(item.getBookId());
                        //DB内のコンテンツ情報を取得する。
                        DownloadEntry download = BookShelfDao.getInstance().getTitleVolume(item.getBookId());
                        boolean hasEnogughDisk;
                        long sdcardSize;

                        /*ダウンロード先を確認して、必要な容量を取得できているかチェック */
                        if (item.getUrl().matches(LocalFileManager.getDownloadsDir(instance.context).getPath())) {
                            sdcardSize = LocalFileManager.getInstance(instance.context).getExternalFileSize(download);
                            hasEnogughDisk = ShelfUtil.hasEnoughExternalDiskForDownload(download.getTotalSize(), sdcardSize);
                        } else {
                            sdcardSize = LocalFileManager.getInstance(instance.context).getInternalFileSize(download);
                            hasEnogughDisk = ShelfUtil.hasEnoughInternalDiskForDownload(download.getTotalSize(), sdcardSize);
                        }

                        //ダウンロード開始
                        service.startDownload(item.getBookId(), item.getFileName(), item.getUrl(), item.getPriority(), hasEnogughDisk, sdcardSize);
                        LogUtil2.logTagged(logTag, "waitDownload start: size=" + waitQueue.size() + " contentsId" + item.getBookId());
                    } else if (threadCount > 0) {
                        threadCount--;
                    }
                } catch (RemoteException e) {
                    // The head was already taken off the queue, so after removeDownload the failed
                    // item is neither queued nor active.
                    LogUtil2.logForced("startDownload error: contentsID=" + item.getBookId());
                    if (threadCount > 0) {
                        threadCount--;
                    }
                    removeDownload(item.getBookId());
                } catch (DatabaseException e) {
                    LogUtil2.logExceptionDetail(e);
                    if (threadCount > 0) {
                        threadCount--;
                    }
                    removeDownload(item.getBookId());
                }
            } else if (threadCount > 0) {
                threadCount--;
            }
            LogUtil2.logTagged(logTag, "downloading thread =" + threadCount);
        }
    }

    /**
     * ダウンロードを開始する。
     * 書棚からのダウンロードが実行中の場合は待機キューに登録してfalseを返す。
     */
    public boolean enqueueDownload(final DownloadEntry download, final int shelfId,
                                   final String terminalId, final DownloadSource format,
                                   final ShelfCategory category, final String displayStatus)
            throws DownloadException2, ShelfException {
        final String contentsId = download.getContentsId();

        // Recorded before the attached check, so the id stays in waitingIds even when the call
        // throws.
        if (!isWaiting() && waitingIds != null) {
            waitingIds.add(contentsId);
        }
        if (!attached) {
            throw new ShelfException("DownloadManager not started yet");
        }
        // An id that is already active returns true without contacting the service.
        if (downloadMap != null) {
            final DownloadItem downloadItem = (DownloadItem)downloadMap.get(contentsId);
            if (downloadItem != null && downloadItem.getBookId().equals(contentsId)) {
                //既にダウンロード中の場合
                return true;
            }
        }

        // The file name sent to the service is the device terminal id. The terminalId parameter
        // goes in the url position and decides external versus internal storage below.
        final String fileName = DeviceUtil.getTerminalId();
        Intent intent = new Intent(IContentsDownloaderService.class.getName());
        intent.setPackage(context.getPackageName());
        // When bind fails nothing is recorded and control falls through to the return checks; when
        // the proxy is null no item is created either.
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                if (service != null) {
                    final DownloadItem item = new DownloadItem(contentsId, download.getTitleName(), fileName, terminalId, format, category, shelfId, download.getDownloadState(), displayStatus);//キューにダウンロード情報追加。
                    if (format == DownloadSource.SHELF) {
                        // Only one SHELF download runs at a time: the first request takes the
                        // slot, and later ones are queued and report false.
                        if (threadCount < 1) {
                            //まだスレッドが起動していない場合
                            threadCount++;
                        } else {
                            addToWaitQueue(item);
                            return false;
                        }
                        putDownload(contentsId, item);
                    } else {
                        putDownload(contentsId, item);
                    }
                    //既存のファイルを消す
                    LocalFileManager.getInstance(context).removeContents(contentsId);
                    // terminalId is matched as a whole-string regular expression against the
                    // downloads directory path to choose between the external and internal size
                    // checks.
                    boolean hasEnogughDisk;
                    long sdcardSize;

                    /*ダウンロード先を確認して、必要な容量を取得できているかチェック */
                    if (terminalId.matches(LocalFileManager.getDownloadsDir(context).getPath())) {
                        sdcardSize = LocalFileManager.getInstance(context).getExternalFileSize(download);
                        hasEnogughDisk = ShelfUtil.hasEnoughExternalDiskForDownload(download.getTotalSize(), sdcardSize);
                    } else {
                        sdcardSize = LocalFileManager.getInstance(context).getInternalFileSize(download);
                        hasEnogughDisk = ShelfUtil.hasEnoughInternalDiskForDownload(download.getTotalSize(), sdcardSize);
                    }

                    service.startDownload(contentsId, fileName, terminalId, shelfId, hasEnogughDisk, sdcardSize);
                }
            } catch (RemoteException e) {
                // The slot taken above is given back, and the active entry and persisted id are
                // removed before the error is rethrown; the queue is not advanced.
                if (format == DownloadSource.SHELF) {
                    if (threadCount > 0) {
                        threadCount--;
                    }
                }
                removeDownload(contentsId);
                throw new DownloadException2(e);
            }
            LogUtil2.logTagged(logTag, "downloading thread =" + threadCount);
        }
        // A SHELF call returns false whenever the run slot is held at this point, which includes
        // the case where this call took the slot and started the download. It returns true only
        // while the slot is free, for example after a failed bind with no SHELF download running.
        // Other sources return true.
        if (format == DownloadSource.SHELF && threadCount > 0) {
            return false;
        }
        return true;
    }


}
