/*
 * Runs store and cloud communication for the reader as an Android bound service: binder calls
 * queue background requests, and results go back to registered listeners. Each binder request
 * builds a Requestor for one request type, puts it in mRequestors under that type and submits it
 * to mExecutors. While that entry exists, a second request of the same type is dropped silently.
 * Requestor.run switches on the type and calls the service's sync methods, which use
 * StoreApiClient and BookShelfDao and finish through the end and fail callback helpers. Those
 * helpers, and the last step of run, remove the entry so the type can be requested again.
 * mSyncModel is shared state: the shelf-sync inquiry fills it and a later synchronize with shelf
 * value 1 or 3 saves it.
 */
package jp.telbevo.reader.service.synchronization;

import app.model.BookEntry;
import app.model.DownloadEntry;
import app.model.DownloadRecord;
import app.model.ShelfCollection;
import app.model.ShelfInfo;
import app.model.ViewerState;
import app.preference.AccountManager;
import app.preference.ErrorStateStore;
import app.preference.HomePreference;
import app.preference.LastMemberCheck;
import app.preference.ShelfStateStore;
import app.shelf.BookShelfDao;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import app.util.LogUtil2;

import app.exception.ApiException2;
import app.exception.DatabaseException;
import app.exception.HttpResponseException;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.util.web.WebViewUtil;

/**
 * ストア通信サービス
 */
public class StoreService extends Service {
    /** 通信タイプ:お知らせ取得 */
    private static final int REQUEST_TYPE_NOTIFICATION = 0;

    /** 通信タイプ:レコメンド取得 */
    private static final int REQUEST_TYPE_RECOMMEND = 2;

    /** 通信タイプ:同期 */
    private static final int REQUEST_TYPE_SYNCHRONIZE = 3;

    /** 通信タイプ:本棚同期設定状態取得 */
    private static final int REQUEST_TYPE_SHEIF_SYNC_INQUIRY = 4;

    /** 通信タイプ:読書位置 Get */
    private static final int REQUEST_TYPE_GET_READING_BOOK = 5;

    /** 通信タイプ:読書位置(しおり)問い合わせ */
    private static final int REQUEST_TYPE_BOOKMARK_INQUIRY = 6;

    /** 通信タイプ:読書位置 Set */
    private static final int REQUEST_TYPE_SET_READING_BOOK = 7;

    /** 通信タイプ:読書位置同期 */
    private static final int REQUEST_TYPE_SYNC_BOOKMARK = 8;

    /** 通信タイプ:アプリ終了同期 */
    private static final int REQUEST_TYPE_APP_END_SYNCHRONIZE = 9;
    /** 通信タイプ:リーダー状態同期 */
    private static final int REQUEST_TYPE_SUSPEND_SYNCHRONIZE = 10;
    /** 通信タイプ: 最近読んだ本同期 */
    private static final int REQUEST_TYPE_UPDATE_RECENTLY_READ = 11;
    /** 通信タイプ: 目印(しおり以外)問い合わせ */
    private static final int REQUEST_TYPE_MARKER_INQUIRY = 12;
    /** 通信タイプ: 目印(しおり以外) 同期 */
    private static final int REQUEST_TYPE_SYNC_MARKER = 13;
    /** 通信タイプ: 目印(しおり以外) 自動同期（リーダー終了）*/
    private static final int REQUEST_TYPE_VIEWER_END_MARKER_INQUIRY = 14;
    /** 通信タイプ:無料マンガ取得 */
    private static final int REQUEST_TYPE_FREEREADING = 15;

    /** 連載作品 初回前の巻を取らない */
    private static final String CONTINUING_PUBLICATION_OMIT = "1";

    /** Bind用 */
    private IStoreService.Stub iBinder = new IStoreService.Stub() {
        // A single sync listener is held, so registering a second client replaces the first one's
        // listener.
        @Override
        public void registerStoreSyncListener(StoreSyncListener callback) {
            mStoreSyncCallback = callback;
        }

        // The argument is not compared with the held listener, so any call clears whatever sync
        // listener is registered.
        @Override
        public void removeRegisterStoreSyncListener(StoreSyncListener callback) {
            mStoreSyncCallback = null;
        }

        // Bookmark listeners live in a RemoteCallbackList, so several clients can be registered at
        // once and each one gets every broadcast.
        @Override
        public void registerStoreBookMarkListener(StoreBookMarkListener callback) {
            if (mStoreBookmarkCallbacks != null) {
                mStoreBookmarkCallbacks.register(callback);
            }
        }

        @Override
        public void removeRegisterStoreBookMarkListener(StoreBookMarkListener callback) {
            if (mStoreBookmarkCallbacks != null) {
                mStoreBookmarkCallbacks.unregister(callback);
            }
        }

        // Marker listeners are kept apart from bookmark listeners, so only the marker end and fail
        // helpers reach them.
        @Override
        public void registerStoreMarkerListener(StoreMarkerListener callback) {
            if (mStoreMarkerCallbacks != null) {
                mStoreMarkerCallbacks.register(callback);
            }
        }

        @Override
        public void removeRegisterStoreMarkerListener(StoreMarkerListener callback) {
            if (mStoreMarkerCallbacks != null) {
                mStoreMarkerCallbacks.unregister(callback);
            }
        }

        // The stub methods are synchronized on the stub, so checking and filling a slot happen as
        // one step against other binder calls. A duplicate inquiry while one is pending returns
        // with no callback, and the caller learns nothing about it. The sync value 0 is stored
        // only to fill the field; the inquiry path never reads it.
        @Override
        public synchronized void requestBookMarkInquiry(int title, int vol, int fileFormatType, long fileLastModified) {
            Requestor r = mRequestors.get(REQUEST_TYPE_BOOKMARK_INQUIRY);
            if (r != null) {
                return;
            }
            r = new Requestor(REQUEST_TYPE_BOOKMARK_INQUIRY);
            r.setBookMarkData(title, vol, 0);
            r.setFileFormatType(fileFormatType);
            r.setFileLastModified(fileLastModified);
            mRequestors.put(REQUEST_TYPE_BOOKMARK_INQUIRY, r);
            mExecutors.execute(r);
        }

        // A notification request needs no parameters, so startRequest's generic slot handling is
        // enough.
        @Override
        public synchronized void requestNotification() {
            startRequest(REQUEST_TYPE_NOTIFICATION);
        }

        // The history-based recommend request shares the REQUEST_TYPE_RECOMMEND slot with
        // requestTitleRecommendList, so only one recommend request of either kind can be pending.
        @Override
        public synchronized void requestHistoryRecommendList(boolean buy_alert_order, String no_contain_title, String no_contain_author) {
            Requestor r = mRequestors.get(REQUEST_TYPE_RECOMMEND);
            if (r != null) {
                return;
            }
            r = new Requestor(REQUEST_TYPE_RECOMMEND);
            r.setRecommendData(buy_alert_order, no_contain_title, no_contain_author);
            mRequestors.put(REQUEST_TYPE_RECOMMEND, r);
            mExecutors.execute(r);
        }

        @Override
        public synchronized void requestSheifSyncInquiry() {
            startRequest(REQUEST_TYPE_SHEIF_SYNC_INQUIRY);
        }

        // A shelf value of 4 routes to the app-end slot, and any other value routes to the normal
        // synchronize slot. The two slots are separate, so one of each can run at the same time.
        // Both go through the same branch of run, and only the failure reporting differs by type.
        @Override
        public synchronized void requestSynchronize(boolean refreshOnly, int shelf) {
            if (shelf == 4) {
                Requestor r = mRequestors.get(REQUEST_TYPE_APP_END_SYNCHRONIZE);
                if (r != null) {
                    return;
                }
                r = new Requestor(REQUEST_TYPE_APP_END_SYNCHRONIZE);
                r.setSynchronizeData(refreshOnly, shelf);
                mRequestors.put(REQUEST_TYPE_APP_END_SYNCHRONIZE, r);
                mExecutors.execute(r);
            } else {
                Requestor r = mRequestors.get(REQUEST_TYPE_SYNCHRONIZE);
                if (r != null) {
                    return;
                }
                r = new Requestor(REQUEST_TYPE_SYNCHRONIZE);
                r.setSynchronizeData(refreshOnly, shelf);
                mRequestors.put(REQUEST_TYPE_SYNCHRONIZE, r);
                mExecutors.execute(r);
            }
        }

        // Title and volume travel as decimal strings in the record's title and author fields.
        // syncGetReadingBook reads the author back as the volume and pads it to three digits, so
        // title 123 and volume 5 give the key "auto_bookmark_123_005".
        @Override
        public synchronized void requestGetReadingBook(int title, int volume, int fileFormatType, long fileLastModified) {
            Requestor r = mRequestors.get(REQUEST_TYPE_GET_READING_BOOK);
            if (r != null) {
                return;
            }
            r = new Requestor(REQUEST_TYPE_GET_READING_BOOK);
            DownloadRecord readingBookModel = new DownloadRecord();
            readingBookModel.setTitle(Integer.toString(title));
            readingBookModel.setAuthor(Integer.toString(volume));
            r.setReadingBookData(readingBookModel);
            r.setFileFormatType(fileFormatType);
            r.setFileLastModified(fileLastModified);
            mRequestors.put(REQUEST_TYPE_GET_READING_BOOK, r);
            mExecutors.execute(r);
        }

        // The caller's record is stored as given. syncSetReadingBook builds its key from the
        // record's title and author strings and sends no listener callback.
        @Override
        public synchronized void requestSetReadingBook(DownloadRecord readingBookModel, int fileFormatType, long fileLastModified) {
            Requestor r = mRequestors.get(REQUEST_TYPE_SET_READING_BOOK);
            if (r != null) {
                return;
            }
            r = new Requestor(REQUEST_TYPE_SET_READING_BOOK);
            r.setReadingBookData(readingBookModel);
            r.setFileFormatType(fileFormatType);
            r.setFileLastModified(fileLastModified);
            mRequestors.put(REQUEST_TYPE_SET_READING_BOOK, r);
            mExecutors.execute(r);
        }

        // In syncSetBookMarks, a sync value of 1 pulls the store's bookmarks and 2 pushes the
        // local ones. Any other value makes no request and sends no callback; run then frees the
        // slot.
        @Override
        public synchronized void requestSyncBookMark(int sync, int title, int volume, int fileFormatType, long fileLastModified) {
            Requestor req = mRequestors.get(REQUEST_TYPE_SYNC_BOOKMARK);
            if (req != null) {
                return;
            }
            req = new Requestor(REQUEST_TYPE_SYNC_BOOKMARK);
            req.setBookMarkData(title, volume, sync);
            req.setFileFormatType(fileFormatType);
            req.setFileLastModified(fileLastModified);
            mRequestors.put(REQUEST_TYPE_SYNC_BOOKMARK, req);
            mExecutors.execute(req);
        }

        // Delegates with refreshOnly false, so the recently-read history is always sent to the
        // store.
        @Override
        public void requestSuspendSynchronize(int shelf) {
            requestSuspendSynchronizeExtend(false, shelf);
        }

        // Only the normal synchronize slot and this type's own slot are checked, so an app-end
        // sync in flight does not block a suspend sync.
        @Override
        public synchronized void requestSuspendSynchronizeExtend(boolean refreshOnly, int shelf) {
            Requestor sync = mRequestors.get(REQUEST_TYPE_SYNCHRONIZE);
            Requestor suspendSync = mRequestors.get(REQUEST_TYPE_SUSPEND_SYNCHRONIZE);
            if ((sync == null) && (suspendSync == null)) {
                //同期リクエストがない場合のみ処理を受け付ける
                Requestor r = new Requestor(REQUEST_TYPE_SUSPEND_SYNCHRONIZE);
                r.setSynchronizeData(refreshOnly, shelf);
                mRequestors.put(REQUEST_TYPE_SUSPEND_SYNCHRONIZE, r);
                mExecutors.execute(r);
            }
        }
        // The one-argument setter leaves mShelfSync at 0. When refreshOnly is true, the run branch
        // makes no request and sends no callback.
        @Override
        public synchronized void requestUpdateRecentlyRead(boolean refreshOnly) {
            Requestor req = mRequestors.get(REQUEST_TYPE_UPDATE_RECENTLY_READ);
            if (req != null) {
                return;
            }
            req = new Requestor(REQUEST_TYPE_UPDATE_RECENTLY_READ);
            req.setSynchronizeData(refreshOnly);
            mRequestors.put(REQUEST_TYPE_UPDATE_RECENTLY_READ, req);
            mExecutors.execute(req);
        }
        // Sync value 0 is passed because the inquiry branch reads only the marker title and
        // volume.
        @Override
        public synchronized void requestMarkerInquiry(int title, int volume, int fileFormatType, long fileLastModified) {
            Requestor r = mRequestors.get(REQUEST_TYPE_MARKER_INQUIRY);
            if (r != null) {
                return;
            }
            r = new Requestor(REQUEST_TYPE_MARKER_INQUIRY);
            r.setMarkerData(title, volume, 0);
            r.setFileFormatType(fileFormatType);
            r.setFileLastModified(fileLastModified);
            mRequestors.put(REQUEST_TYPE_MARKER_INQUIRY, r);
            mExecutors.execute(r);
        }
        // Mirrors requestSyncBookMark for markers: sync 1 pulls and 2 pushes in syncSetMarkers.
        @Override
        public synchronized void requestSyncMarker(int sync, int title, int volume, int fileFormatType, long fileLastModified) {
            Requestor req = mRequestors.get(REQUEST_TYPE_SYNC_MARKER);
            if (req != null) {
                return;
            }
            req = new Requestor(REQUEST_TYPE_SYNC_MARKER);
            req.setMarkerData(title, volume, sync);
            req.setFileFormatType(fileFormatType);
            req.setFileLastModified(fileLastModified);
            mRequestors.put(REQUEST_TYPE_SYNC_MARKER, req);
            mExecutors.execute(req);
        }
        // The run branch for this type sends no listener callback. A store error is kept only as
        // an error code in ErrorStateStore.
        @Override
        public synchronized void requestViewerEndSyncMarker(int title, int volume, int fileFormatType, long fileLastModified) {
            Requestor req = mRequestors.get(REQUEST_TYPE_VIEWER_END_MARKER_INQUIRY);
            if (req != null) {
                return;
            }
            req = new Requestor(REQUEST_TYPE_VIEWER_END_MARKER_INQUIRY);
            req.setMarkerData(title, volume, 0);
            req.setFileFormatType(fileFormatType);
            req.setFileLastModified(fileLastModified);
            mRequestors.put(REQUEST_TYPE_VIEWER_END_MARKER_INQUIRY, req);
            mExecutors.execute(req);
        }
        // The free-reading fetch needs no parameters; the results are stored in the database and
        // preferences, not passed through the request.
        @Override
        public synchronized void requestFreeReadingInfo() {
            startRequest(REQUEST_TYPE_FREEREADING);
        }
        // The arrays are kept by reference and read on the worker thread. If the caller changes
        // them before the request runs, the changed values are what get sent.
        @Override
        public synchronized void requestTitleRecommendList(int[] title, int[] volume) {
            Requestor r = mRequestors.get(REQUEST_TYPE_RECOMMEND);
            if (r != null) {
                return;
            }
            r = new Requestor(REQUEST_TYPE_RECOMMEND);
            r.setRecommendData(title, volume);
            mRequestors.put(REQUEST_TYPE_RECOMMEND, r);
            mExecutors.execute(r);
        }
    };

    /** Requestsオブジェクト */
    private HashMap<Integer, Requestor> mRequestors = new HashMap<Integer, Requestor>() {
        // get, put and remove lock the map itself, so worker threads removing entries cannot
        // corrupt it while binder threads read or insert. Other HashMap methods are not overridden
        // and take no lock.
        @Override
        public synchronized Requestor get(Object key) {
            return super.get(key);
        }

        @Override
        public synchronized Requestor put(Integer key, Requestor value) {
            return super.put(key, value);
        }

        @Override
        public synchronized Requestor remove(Object key) {
            return super.remove(key);
        }
    };

    /** Executorsオブジェクト */
    private ExecutorService mExecutors = Executors.newScheduledThreadPool(9);

    /**
     * Shared by every Requestor thread; the bookmark helpers lock this list while broadcasting.
     */
    private RemoteCallbackList<StoreBookMarkListener> mStoreBookmarkCallbacks = new RemoteCallbackList<StoreBookMarkListener>();
    /**
     * Read by worker threads without a lock; the binder methods can replace or clear it at any
     * time.
     */
    private StoreSyncListener mStoreSyncCallback;
    /**
     * Broadcast target for marker inquiry and marker sync results only.
     */
    private RemoteCallbackList<StoreMarkerListener> mStoreMarkerCallbacks = new RemoteCallbackList<StoreMarkerListener>();

    /** 本棚スレッドMODEL */
    ShelfCollection mSyncModel = null;

    /**
     * Every bound client gets the same stub, so all clients share one set of request slots and
     * listeners.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * shutdown lets queued and running requestors finish but accepts no new tasks; an execute call
     * after this throws RejectedExecutionException.
     */
    @Override
    public void onDestroy() {
        mExecutors.shutdown();
        super.onDestroy();
    }

    /**
     * 通信リクエストタスク
     */
    class Requestor implements Runnable {
        /** RequestType */
        private int mRequestType;

        /**
         * A Requestor carries every kind of parameter, but each request type sets and reads only
         * its own group. The bookmark group is filled by setBookMarkData.
         */
        private int mBookMarkTitle;
        private int mBookMarkVol;
        private int mBookMarkSync;
        /**
         * The marker group mirrors the bookmark group and is filled by setMarkerData for marker
         * inquiry, marker sync and viewer-end marker requests.
         */
        private int mMarkerSync;
        private int mMarkerTitle;
        private int mMarkerVol;
        /**
         * For a get request this record is rewritten in place with the store's data, and that same
         * object is then handed to the listener.
         */
        private DownloadRecord mReadingBookModel;

        /**
         * run compares this with 3 and 1 to decide whether to save mSyncModel. The app-end route
         * stores 4 here.
         */
        private int mShelfSync;
        /**
         * When true, the synchronize branch skips the shelf and recently-read transfers. The
         * recovery path in run can also set it to true.
         */
        private boolean mRefreshOnly;

        /**
         * These three fields hold the history-based recommend parameters and are read only when
         * mRecommendType is RECOMMEND_TYPE_HISTORY.
         */
        private boolean mRecommendFirst;
        private String mRecommendTrack;
        private String mRecommendUUID;

        /** ファイル形式種別 */
        private int mFileFormatType;
        /** ファイルLastModifiedDate */
        private long mFileLastModified;
        // レコメンド作品リスト取得種別（dbタイトルとボリューム）
        private int[] mRecommendTitle;
        /**
         * Parallel to mRecommendTitle: the title and volume at the same index are passed together
         * to loadRecommendInfoByIds.
         */
        private int[] mRecommendVol;
        /**
         * These are instance fields used as constants; they only select between the two
         * getRecommendInfo overloads in run.
         */
        protected int RECOMMEND_TYPE_TITLE = 0;
        protected int RECOMMEND_TYPE_HISTORY = 1;
        // 取得方法
        private int mRecommendType = RECOMMEND_TYPE_TITLE;

        /**
         * The sync value is read only by the REQUEST_TYPE_SYNC_BOOKMARK branch.
         */
        public void setBookMarkData(int title, int volume, int sync) {
            mBookMarkTitle = title;
            mBookMarkVol = volume;
            mBookMarkSync = sync;
        }

        /**
         * Sets title mode, so run calls the array overload of getRecommendInfo.
         */
        public void setRecommendData(int[] title, int[] volume) {
            mRecommendTitle = title;
            mRecommendVol = volume;
            mRecommendType = RECOMMEND_TYPE_TITLE;
        }

        /**
         * Shelf-level synchronize and suspend-sync requests use this two-argument form.
         */
        public void setSynchronizeData(boolean refreshOnly, int shelf) {
            mRefreshOnly = refreshOnly;
            mShelfSync = shelf;
        }

        /**
         * mShelfSync is left at its default of 0 here.
         */
        public void setSynchronizeData(boolean refreshOnly) {
            mRefreshOnly = refreshOnly;
        }

        /**
         * The parameters buy_alert_order, dbTitle and dbAuthor map to mRecommendFirst,
         * mRecommendTrack and mRecommendUUID, and history mode is selected.
         */
        public void setRecommendData(boolean buy_alert_order, String dbTitle, String dbAuthor) {
            mRecommendFirst = buy_alert_order;
            mRecommendTrack = dbTitle;
            mRecommendUUID = dbAuthor;
            mRecommendType = RECOMMEND_TYPE_HISTORY;
        }

        /**
         * A value of 0 makes every bookmark and marker path fail or return before any store call.
         */
        public void setFileFormatType(int fileFormatType){
            mFileFormatType =fileFormatType;
        }

        /**
         * A value of 0 makes every bookmark and marker path fail or return before any store call.
         * Any value other than DownloadEntry.DEFAULT_DATE is appended to the cloud key along with
         * the format type.
         */
        public void setFileLastModified(long fileLastModified){
            mFileLastModified =fileLastModified;
        }
        /**
         * The sync value is read only by the REQUEST_TYPE_SYNC_MARKER branch.
         */
        public void setMarkerData(int title, int volume, int sync) {
            mMarkerSync = sync;
            mMarkerTitle = title;
            mMarkerVol = volume;
        }

        /**
         * The reading-book record is shared by the get and set reading-book branches.
         */
        public void setReadingBookData(DownloadRecord readingBookModel) {
            mReadingBookModel = readingBookModel;
        }

        /**
         * Requestor生成
         *
         * @param requestType
         */
        public Requestor(int requestType) {
            // Only the type is fixed at construction. The binder method must call the matching
            // setters before execute, because run reads the fields on another thread.
            mRequestType = requestType;
        }

        @Override
        public void run() {
            // Each run takes its own session from StoreApiClient. Failures are reported through
            // that session's finished flag and error info instead of as exceptions.
            RequestState requestState = StoreApiClient.getInstance().getSession();
            // Volumes are sent as at least three digits: 7 becomes "007" and 1234 stays "1234".
            NumberFormat numfmt = new DecimalFormat("000");
            // Branches that return early skip the final remove; they free their slot through a
            // fail or end callback instead.
            switch (mRequestType) {
                case REQUEST_TYPE_NOTIFICATION:
                    // お知らせ取得
                    getNotificationInfo(requestState, this);
                    break;
                case REQUEST_TYPE_RECOMMEND:
                    // レコメンド取得
                    if (mRecommendType == RECOMMEND_TYPE_TITLE) {
                        // タイトル＆巻数指定
                        getRecommendInfo(requestState, mRecommendTitle, mRecommendVol, this);
                    } else {
                        // 履歴指定
                        getRecommendInfo(requestState, mRecommendFirst, mRecommendTrack, mRecommendUUID, this);
                    }
                    break;
                // The app-end and normal synchronize types share this code; only the type used for
                // failure reports and the slot freed differ.
                case REQUEST_TYPE_APP_END_SYNCHRONIZE:
                case REQUEST_TYPE_SYNCHRONIZE:
                    try {
                        // Both rebuild flags are read once here, and the rest of the branch uses
                        // these snapshots.
                        boolean rebuild = ShelfStateStore.isShelfRebuildActive();
                        boolean rebuild2 = ShelfStateStore.isShelfRebuildRecovery();
                        // In recovery mode the pre-rebuild steps and the purchase-history fetch
                        // are skipped, and refreshOnly is forced. Only the refresh-only rebuild
                        // branch below can then do work.
                        if(rebuild2) {
                            mRefreshOnly = true;
                        } else {
                            // The backup and migration steps must finish before the history is
                            // fetched again.
                            if(rebuild) {
                                rebuildPreSynchronize();
                            }
                            // getPurchaseHistory turns its exceptions into the session's finished
                            // state, so the check below catches both server and local errors.
                            getPurchaseHistory(requestState);
                            if (requestState.isFinished()) {
                                ViewerState vs = requestState.getErrorInfo();
                                // The request's own type is reported here, so an app-end failure
                                // still reaches failedSynchronize through its own case.
                                storeSyncFailCallback(mRequestType, vs, this);
                                //同期スレッドModel初期状態に戻す
                                mSyncModel = null;
                                return;
                            }
                        }
                        // refreshOnly skips all network transfer of the shelf and the
                        // recently-read list.
                        if (!mRefreshOnly) {
                            BookShelfDao db = BookShelfDao.getInstance();
                            String shelf[] = db.getShelfTypeNames(); //0:ユーザMODE、1:同期モード
                            //現USERMODEが未設定かを判断し処理を切り分ける
                            boolean isNew = true;
                            // Sync mode "0" pulls the store's shelf into the local database; any
                            // other sync mode pushes the local shelf to the store.
                            if (shelf[1].equals("0")) {
                                // Shelf values 3 and 1 reuse the model fetched by an earlier
                                // requestSheifSyncInquiry instead of fetching again, so that
                                // inquiry must have completed first.
                                if (mShelfSync == 3 || mShelfSync == 1) {
                                    // Overwrites the local shelf with the cached cloud model
                                    // before its title is recorded as the shelf name.
                                    db.saveSyncData("shelf", mSyncModel);
                                    db.updateShelfName(mSyncModel.getTitle(), "0"); //タイトル本棚名登録
                                    db.clearKeepFlagsExceptCurrent(); // keep更新（履歴に未設定の本棚は再登録リスト保持を解除）
                                    //同期スレッドModel初期状態に戻す
                                    mSyncModel = null;
                                } else {
                                    // synchronizeBookShelf returns true only when it replaced the
                                    // local shelf, and reports its errors through the session.
                                    isNew = synchronizeBookShelf(requestState, "0", this);
                                    if (requestState.isFinished()) {
                                        ViewerState vs = requestState.getErrorInfo();
                                        // Failures here are reported as REQUEST_TYPE_SYNCHRONIZE
                                        // even for an app-end request; the slot freed still comes
                                        // from the requestor's own type.
                                        storeSyncFailCallback(REQUEST_TYPE_SYNCHRONIZE, vs, this);
                                        return;
                                    }
                                }
                                // The relation cleanup runs only after the shelf was replaced or
                                // during a rebuild, so an unchanged shelf skips the database work.
                                if (isNew || rebuild) {
                                    // The order is fixed: overlaps are removed, then group order
                                    // is rebuilt, then promotion samples are cleaned.
                                    db.removeRelationOverlaps();
                                    addRelationAfterSynchronization();
                                    cleanRelationAfterSynchronization();
                                    if (rebuild) {
                                        // Cookies are cleared before the rebuild's restore steps
                                        // start.
                                        WebViewUtil.cleanCookies();
                                        rebuildAfterSynchronize();
                                    }
                                    // The listener may be cleared by another thread at any moment,
                                    // so it is checked right before use.
                                    if (mStoreSyncCallback != null) {
                                        // This notice comes before the final success callback, so
                                        // the sync listener gets two calls on this path.
                                        mStoreSyncCallback.endsheifSyncInquiry(5, null);
                                    }
                                }
                            } else {
                                //同期スレッドModel初期状態に戻す
                                mSyncModel = null;

                                // The local shelf is loaded into a fresh model and uploaded. The
                                // server returns the registered model, whose title becomes the
                                // local shelf name.
                                ShelfCollection requestModel = new ShelfCollection();
                                BookShelfDao.getInstance().loadRecords("shelf", requestModel, null);
                                ShelfCollection mRegisterModel = null;

                                try {
                                    // syncCloudData reports server errors through the session, so
                                    // the finished check must come before the result is used.
                                    mRegisterModel = StoreApiClient.getInstance().syncCloudData(requestState, requestModel, "shelf");

                                    if (requestState.isFinished()) {
                                        ViewerState vs = requestState.getErrorInfo();
                                        storeSyncFailCallback(REQUEST_TYPE_SYNCHRONIZE, vs, this);
                                        return;
                                    }

                                    // The shelf name comes from the server's answer, not from the
                                    // uploaded model.
                                    BookShelfDao.getInstance().updateShelfName(mRegisterModel.getTitle(), "0"); // タイトル本棚名登録
                                } catch (Exception e) {
                                    LogUtil2.logExceptionDetail(e);
                                    ViewerState vs = new ViewerState();
                                    vs.setCurrentPage(ViewerState.MAX_INDEX);
                                    storeSyncFailCallback(REQUEST_TYPE_SYNCHRONIZE, vs, this);
                                    return;
                                }
                            }
                            // Runs after either shelf direction, so the recently-read list is sent
                            // only when the shelf step succeeded.
                            StoreApiClient.getInstance().syncRecentlyRead(requestState);
                            if (requestState.isFinished()) {
                                ViewerState vs = requestState.getErrorInfo();
                                storeSyncFailCallback(mRequestType, vs, this);
                                return;
                            }
                        } else if (rebuild) {
                            // rebuildAfterSynchronize resumes from the stored step, so a recovery
                            // run picks up where an interrupted rebuild stopped.
                            rebuildAfterSynchronize();
                            if (mStoreSyncCallback != null) {
                                mStoreSyncCallback.endsheifSyncInquiry(5, null);
                            }
                            // Only recovery mode sends recently-read data on the refresh-only
                            // path.
                            if (rebuild2) {
                                StoreApiClient.getInstance().syncRecentlyRead(requestState);
                                if (requestState.isFinished()) {
                                    ViewerState vs = requestState.getErrorInfo();
                                    storeSyncFailCallback(mRequestType, vs, this);
                                    return;
                                }
                            }
                        }
                        // Success is keyed as REQUEST_TYPE_SYNCHRONIZE, so both the normal and
                        // app-end types reach endSynchronize, while the slot freed comes from the
                        // requestor's own type.
                        storeSyncEndCallback(REQUEST_TYPE_SYNCHRONIZE, null, null, this);
                    } catch (Exception e) {
                        // Any unexpected exception, including database errors, becomes the generic
                        // MAX_INDEX error code.
                        LogUtil2.logExceptionDetail(e);
                        ViewerState vs = new ViewerState();
                        vs.setCurrentPage(ViewerState.MAX_INDEX);
                        storeSyncFailCallback(mRequestType, vs, this);
                    }
                    break;
                // The inquiry stores the fetched cloud shelf in mSyncModel for a later
                // synchronize. On success it sends its own end callback.
                case REQUEST_TYPE_SHEIF_SYNC_INQUIRY:
                    // 本棚同期設定状態取得
                    synchronizeBookShelfforConfig(requestState, this);
                    // A failure is reported as REQUEST_TYPE_SYNCHRONIZE, so the listener gets
                    // failedSynchronize rather than failedsheifSyncInquiry.
                    if (requestState.isFinished()) {
                        ViewerState vs = requestState.getErrorInfo();
                        storeSyncFailCallback(REQUEST_TYPE_SYNCHRONIZE, vs, this);
                        //同期スレッドModel初期状態に戻す
                        mSyncModel = null;
                    }
                    break;
                // syncGetReadingBook sends its own end or fail callback, and that callback frees
                // the slot.
                case REQUEST_TYPE_GET_READING_BOOK:
                    // 読書位置(しおり)取得
                    syncGetReadingBook(requestState, mReadingBookModel,mFileFormatType,mFileLastModified,this);
                    break;
                // Setting the reading position sends no listener callback in any case.
                case REQUEST_TYPE_SET_READING_BOOK:
                    // 読書位置(しおり)変更
                    syncSetReadingBook(requestState, mReadingBookModel,mFileFormatType,mFileLastModified);
                    // A failed upload is kept only as an error code in ErrorStateStore, so later
                    // code can find out about it.
                    if (requestState.isFinished()) {
                        ErrorStateStore.getInstance().saveErrorCode(requestState.getErrorInfo().getCurrentPage());
                    }
                    // No callback helper runs on this path, so the slot is freed here; the remove
                    // at the end of run then finds nothing.
                    mRequestors.remove(mRequestType);
                    break;
                // The title goes as plain decimal and the volume as three-digit text; syncInquiry
                // appends both to the key.
                case REQUEST_TYPE_BOOKMARK_INQUIRY:
                    // しおり同期問い合わせ
                    syncInquiry(requestState, mRequestType, Integer.toString(mBookMarkTitle), numfmt.format(mBookMarkVol), mFileFormatType, mFileLastModified, this);
                    break;
                // The same inquiry code serves markers and picks its key prefix and listener list
                // from mRequestType.
                case REQUEST_TYPE_MARKER_INQUIRY:
                    // マーカー同期問い合わせ
                    syncInquiry(requestState, mRequestType, Integer.toString(mMarkerTitle), numfmt.format(mMarkerVol), mFileFormatType, mFileLastModified, this);
                    break;
                // The volume is formatted here, because syncSetBookMarks takes it as a string.
                case REQUEST_TYPE_SYNC_BOOKMARK:
                    // しおり同期
                    String volume = numfmt.format(mBookMarkVol);
                    // syncSetBookMarks sends no callback for a sync value other than 1 or 2, so
                    // the final remove is what frees the slot then.
                    syncSetBookMarks(requestState, mBookMarkSync, Integer.toString(mBookMarkTitle), volume,mFileFormatType,mFileLastModified, this);
                    break;
                // Only the recently-read history is synchronized; no shelf data is touched.
                case REQUEST_TYPE_SUSPEND_SYNCHRONIZE:
                    // 履歴のみ同期
                    try {
                        // With refreshOnly set, success is reported at once without any request.
                        if (!mRefreshOnly){
                            StoreApiClient.getInstance().syncRecentlyRead(requestState);
                            if (requestState.isFinished()) {
                                ViewerState vs = requestState.getErrorInfo();
                                storeSyncFailCallback(mRequestType, vs, this);
                                return;
                            }
                        }
                        storeSyncEndCallback(mRequestType, null, null, this);
                    } catch (Exception e) {
                        LogUtil2.logExceptionDetail(e);
                        ViewerState vs = new ViewerState();
                        vs.setCurrentPage(ViewerState.MAX_INDEX);
                        storeSyncFailCallback(mRequestType, vs, this);
                    }
                    break;
                // Unlike the suspend sync, a refresh-only request here sends no callback at all.
                case REQUEST_TYPE_UPDATE_RECENTLY_READ:
                    // The slot is freed by the final remove when nothing is sent.
                    if (!mRefreshOnly) {
                        try {
                            StoreApiClient.getInstance().syncRecentlyRead(requestState);
                            if (requestState.isFinished()) {
                                ViewerState vs = requestState.getErrorInfo();
                                storeSyncFailCallback(mRequestType, vs, this);
                                return;
                            }
                            storeSyncEndCallback(mRequestType, null, null, this);
                        } catch (Exception e) {
                            LogUtil2.logExceptionDetail(e);
                            ViewerState vs = new ViewerState();
                            vs.setCurrentPage(ViewerState.MAX_INDEX);
                            storeSyncFailCallback(mRequestType, vs, this);
                        }
                    }
                    break;
                // The label "volume" declared in the bookmark case is reused; Java switch cases
                // share one scope.
                case REQUEST_TYPE_SYNC_MARKER:
                    volume = numfmt.format(mMarkerVol);
                    syncSetMarkers(requestState, mMarkerSync, Integer.toString(mMarkerTitle), volume, mFileFormatType, mFileLastModified, this);
                    break;
                // Viewer-end marker sync pushes local changes only. It never reports to the
                // listeners, and the slot is freed explicitly as for the set-reading-book case.
                case REQUEST_TYPE_VIEWER_END_MARKER_INQUIRY:
                    volume = numfmt.format(mMarkerVol);
                    autoSynchronizeMarkers(requestState, Integer.toString(mMarkerTitle), volume, mFileFormatType, mFileLastModified, this);
                    if (requestState.isFinished()) {
                        ErrorStateStore.getInstance().saveErrorCode(requestState.getErrorInfo().getCurrentPage());
                    }
                    mRequestors.remove(mRequestType);
                    break;
                // getFreeReadingInfo always ends with exactly one end or fail callback.
                case REQUEST_TYPE_FREEREADING: {
                    StoreService.this.getFreeReadingInfo(requestState, this);
                }
                break;
            }
            // Frees the slot for paths that return normally without a callback; early returns
            // above rely on their callback helper instead.
            mRequestors.remove(mRequestType);
        }

        //Rebuild同期前処理
        protected void rebuildPreSynchronize() throws DatabaseException, RemoteException {
            // The listener is told that the sync has started before the first persisted step.
            if (mStoreSyncCallback != null) {
                mStoreSyncCallback.syncStart();
            }
            // Each step runs only while the stored rebuild state is at or below the step's id, and
            // the state is saved before the step's work. A restart therefore redoes an interrupted
            // step and skips finished ones. This relies on the ids rising in the order the steps
            // appear.
            if (ShelfStateStore.getShelfRebuild() <= ShelfStateStore.RebuildState.BACKUP_HISTORY.getId()) {
                setRebuildState(ShelfStateStore.RebuildState.BACKUP_HISTORY);
                BookShelfDao.getInstance().backupTables();
            }
            if (ShelfStateStore.getShelfRebuild() <= ShelfStateStore.RebuildState.DELETE_HISTORY.getId()) {
                setRebuildState(ShelfStateStore.RebuildState.DELETE_HISTORY);
                BookShelfDao.getInstance().migrateTitleVolume();
            }
            // This step only records the state; the history fetch itself is the getPurchaseHistory
            // call that follows in run.
            if (ShelfStateStore.getShelfRebuild() <= ShelfStateStore.RebuildState.REGET_HISTORY.getId()) {
                setRebuildState(ShelfStateStore.RebuildState.REGET_HISTORY);
            }
        }

        /**
         * The state is saved before progress is reported, so a failed listener call cannot lose
         * the step. Listener exceptions are swallowed so progress reporting never stops the
         * rebuild.
         */
        public void setRebuildState(ShelfStateStore.RebuildState state) {
            ShelfStateStore.setShelfRebuild2(state.getId());
            try {
                if (mStoreSyncCallback != null) {
                    mStoreSyncCallback.syncProgress(state.getId());
                }
            } catch (Exception e){
            }
        }

        //Rebuild同期後処理
        protected void rebuildAfterSynchronize() throws DatabaseException, RemoteException {
            // Uses the same resume rule as rebuildPreSynchronize, for the steps after the shelf
            // transfer.
            if (ShelfStateStore.getShelfRebuild() <= ShelfStateStore.RebuildState.RESTORE_HISTORY.getId()) {
                setRebuildState(ShelfStateStore.RebuildState.RESTORE_HISTORY);
                BookShelfDao.getInstance().runMigration();
            }
            if (ShelfStateStore.getShelfRebuild() <= ShelfStateStore.RebuildState.DELETE_FILE.getId()) {
                setRebuildState(ShelfStateStore.RebuildState.DELETE_FILE);
                BookShelfDao.getInstance().restoreFromBackup();
            }
            // A failed compaction is printed and skipped, so the rebuild can still reach its end.
            if (ShelfStateStore.getShelfRebuild() <= ShelfStateStore.RebuildState.DELETE_BACKUP.getId()) {
                try {
                    setRebuildState(ShelfStateStore.RebuildState.DELETE_BACKUP);
                    BookShelfDao.getInstance().compactDatabase();
                } catch (DatabaseException e) {
                    e.printStackTrace();
                }
            }
            // Any exception thrown by an earlier step skips both this notice and the reset below.
            if (mStoreSyncCallback != null) {
                mStoreSyncCallback.syncEnd();
            }
            // The reset comes last, so an interrupted rebuild keeps its stored state and the next
            // synchronize resumes it.
            ShelfStateStore.resetShelfRebuild();
        }
    }

    /**
     * Pushes local marker changes for a volume when the viewer closes, with no listener callback.
     * Errors are only logged, or left in the session for run to store.
     */
    private void autoSynchronizeMarkers(RequestState requestState, String title, String volume, int fileFormatType, long fileLastModified, Requestor requestor) {
        try {
            // Example: title "12", volume "003", format 2 and modified time 1500 give
            // "markermemo_12_003_2_1500". When the modified time equals
            // DownloadEntry.DEFAULT_DATE, the key stays "markermemo_12_003".
            String key = "markermemo_" + title + "_" + volume;
            // A format of 0 or a modified time of 0 ends the sync silently, before any database or
            // network access.
            if (fileFormatType == 0) return;
            if (0L == fileLastModified) return;
            if (DownloadEntry.DEFAULT_DATE != fileLastModified) {
                key = "markermemo_" + title + "_" + volume + "_" + String.valueOf(fileFormatType) + "_" + String.valueOf(fileLastModified);
            }
            ShelfCollection requestModel = new ShelfCollection();
            // Index 0 is the local revision and index 1 is the change flag; the upload happens
            // only when the flag is 1.
            int[] revisions = BookShelfDao.getInstance().getMarkerRevisions(title, volume);
            if (revisions[1] == 1) {
                // The local marker records under this key fill the request model before upload.
                BookShelfDao.getInstance().loadRecords(key, requestModel, null);

                //ストア処理
                StoreApiClient.getInstance().syncCloudData(requestState, requestModel, key);
                // On a server error the local marker record is left unchanged, so the next attempt
                // sees the same flag.
                if (requestState.isFinished()) {
                    return;
                }
                // The record under the key is updated with the title of the uploaded model and the
                // value "0".
                BookShelfDao.getInstance().updateMarker(key, requestModel.getTitle(), "0");
            }
        } catch (ApiException2 e) {
            // Each catch only logs; no fail callback exists for this request type.
            LogUtil2.logExceptionDetail(e);
        } catch (IOException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * 読書位置(しおり)取得
     *
     * @param readingBookModel
     */
    public void syncGetReadingBook(RequestState requestState, DownloadRecord readingBookModel
            , int fileFormatType, long fileLastModified, Requestor requestor) {

        // Prepared up front so every local failure reports the generic MAX_INDEX code; server
        // failures pass the session's own error info instead.
        ViewerState vs = new ViewerState(); // エラー時
        vs.setCurrentPage(ViewerState.MAX_INDEX);
        try {
            NumberFormat numfmt = new DecimalFormat("000");
            // The volume text is parsed as a long and padded: "5" becomes "005". A non-numeric
            // author throws NumberFormatException, and the final catch reports it as a failure.
            String volume = numfmt.format(Long.valueOf(readingBookModel.getAuthor()).longValue());
            String key = "auto_bookmark_" + readingBookModel.getTitle() + "_" + volume;
            // These checks run after the key is built but before any network call; each fails with
            // the prepared code.
            if (0 == fileFormatType) {
                storeBookmarkFailCallback(REQUEST_TYPE_GET_READING_BOOK, vs, requestor);
                return;
            }
            if (0L == fileLastModified) {
                storeBookmarkFailCallback(REQUEST_TYPE_GET_READING_BOOK, vs, requestor);
                return;
            }
            // Files with a real modified time get a key that also includes the format type and
            // that time, so a different file version uses a separate cloud record.
            if (DownloadEntry.DEFAULT_DATE != fileLastModified) {
                key = "auto_bookmark_" + readingBookModel.getTitle() + "_" + volume
                        + "_" + String.valueOf(fileFormatType) + "_" + String.valueOf(fileLastModified);
            }

            // Fetches with type "0", the same argument synchronizeBookShelf uses to pull;
            // syncInquiry passes "1" instead.
            ShelfCollection requestModel = StoreApiClient.getInstance().getCloudData(requestState, key, "0");
            if (requestState.isFinished()) {
                storeBookmarkFailCallback(REQUEST_TYPE_GET_READING_BOOK, requestState.getErrorInfo(), requestor);
                return;
            }
            // Each series row overwrites the whole record, so with several rows only the last one
            // remains. An empty or missing list leaves the caller's title and volume strings in
            // place.
            if (requestModel.getSeriesList() != null && requestModel.getSeriesList().size() > 0) {
                ArrayList<String[]> series = requestModel.getSeriesList();
                for (String[] elem : series) {
                    readingBookModel.setTitle(elem[0]);
                    readingBookModel.setAuthor(elem[1]);
                    readingBookModel.setVolume(Integer.parseInt(elem[2]));
                    readingBookModel.setSortOrder(Integer.parseInt(elem[3]));
                    // The page count arrives as a decimal and is truncated, so "12.7" becomes 12.
                    readingBookModel.setPageCount((int) Double.parseDouble(elem[4]));
                    readingBookModel.setFileSize(Long.parseLong(elem[5]));
                    readingBookModel.setAddedAt(Long.parseLong(elem[6]));
                    readingBookModel.setModifiedAt(Long.parseLong(elem[7]));
                    // The status comes from the model's title parsed as an integer, so a
                    // non-numeric title throws and ends in the failure callback.
                    readingBookModel.setStatus(Integer.valueOf(requestModel.getTitle()));
                    readingBookModel.setDefaultSort(requestModel.getSortOrder());
                }
            }
            // The fetched model is saved locally even when it has no series rows.
            BookShelfDao.getInstance().saveSyncData(key, requestModel);
            // Sort orders "3" and "6" skip the content-format refresh.
            if (!"3".equals(requestModel.getSortOrder()) && !"6".equals(requestModel.getSortOrder())) {
                BookEntry entry = BookShelfDao.getInstance().getVolumeInfo(
                        readingBookModel.getTitle(), readingBookModel.getAuthor(), false);
                // Only an entry whose format is still UNDEFINED is refreshed; entries that already
                // have a format stay as they are.
                if (entry != null && ContentFormat.UNDEFINED == entry.getDownloadStatus()) {
                    entry.refreshContentFormat();
                }
            }
            // Target 2 (the viewer's "auto bookmark sync ended"; it shows the position's date, and
            // nothing when none is stored) and the cover URL are what the listener receives.
            storeBookmarkEndCallback(REQUEST_TYPE_GET_READING_BOOK, 2, requestModel.getCoverUrl(), readingBookModel, requestor);
        } catch (ApiException2 e) {
            // Every exception type ends the same way: it is logged, then the prepared MAX_INDEX
            // failure is sent.
            LogUtil2.logExceptionDetail(e);
            storeBookmarkFailCallback(REQUEST_TYPE_GET_READING_BOOK, vs, requestor);
        } catch (IOException e) {
            LogUtil2.logExceptionDetail(e);
            storeBookmarkFailCallback(REQUEST_TYPE_GET_READING_BOOK, vs, requestor);
        } catch (HttpResponseException e) {
            LogUtil2.logExceptionDetail(e);
            storeBookmarkFailCallback(REQUEST_TYPE_GET_READING_BOOK, vs, requestor);
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
            storeBookmarkFailCallback(REQUEST_TYPE_GET_READING_BOOK, vs, requestor);
        }
    }

    /**
     * しおり同期処理 リーダー非接続
     *
     * @param syncType
     * @param title
     * @param volume
     * @param requestor
     */
    public void syncSetBookMarks(RequestState requestState, int syncType, String title,
                                 String volume, int fileFormatType, long fileLastModified, Requestor requestor) {
        // Stays null for any sync value other than 1 or 2, and then no callback is sent.
        ShelfCollection bookmarkRequestModel = null;
        ViewerState vs = new ViewerState(); // エラー時
        vs.setCurrentPage(ViewerState.MAX_INDEX);
        // A format of 0 or a modified time of 0 fails before any key is built or network call is
        // made.
        if (fileFormatType == 0){
            storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, vs, requestor);
            return;
        }
        if (0L == fileLastModified) {
            storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, vs, requestor);
            return;
        }
        // Pull direction: the store's bookmarks replace the local ones only when the store holds a
        // newer revision.
        if (syncType == 1) {
            bookmarkRequestModel = new ShelfCollection();
            // The key follows the rule in autoSynchronizeMarkers but with the "manual_bookmark_"
            // prefix, for example "manual_bookmark_12_003".
            String key = "manual_bookmark_" + title + "_" + volume;
            if (DownloadEntry.DEFAULT_DATE != fileLastModified) {
                key = "manual_bookmark_" + title + "_" + volume
                        + "_" + String.valueOf(fileFormatType) + "_" + String.valueOf(fileLastModified);
            }
            //リクエスト送信
            try {
                // Fetches with type "0", the same as the reading-position fetch.
                ShelfCollection registRequestModel = StoreApiClient.getInstance().getCloudData(requestState, key, "0");
                if (requestState.isFinished()) {
                    storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, requestState.getErrorInfo(), requestor);
                    return;
                }
                // revisions[0] is the local revision number compared against the store's.
                int[] revisions = BookShelfDao.getInstance().getBookmarkRevision(title, volume);
                // The model's title holds the store revision. With store "7" and local 5 the store
                // copy is saved; with store "5" and local 5 the local copy is kept.
                if (registRequestModel.getTitle() != null && Integer.valueOf(registRequestModel.getTitle()).intValue() > revisions[0]) {
                    //クラウドデータが大きければ書き込み
                    bookmarkRequestModel = registRequestModel;
                    // Local bookmarks are overwritten only in the newer-store case.
                    BookShelfDao.getInstance().saveSyncData(key, bookmarkRequestModel);
                }
                // Target 1 is reported whether or not anything was saved; endSyncBookMark takes no
                // arguments, so the listener cannot tell the two apart.
                storeBookmarkEndCallback(REQUEST_TYPE_SYNC_BOOKMARK, 1, null, null, requestor);
            } catch (ApiException2 e) {
                LogUtil2.logExceptionDetail(e);
                storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, vs, requestor);
            } catch (IOException e) {
                LogUtil2.logExceptionDetail(e);
                storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, vs, requestor);
            } catch (HttpResponseException e) {
                LogUtil2.logExceptionDetail(e);
                storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, vs, requestor);
            } catch (Exception e) {
                LogUtil2.logExceptionDetail(e);
                storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, vs, requestor);
            }
        } else if (syncType == 2) {
            // Push direction: the local bookmarks are sent only when the change flag is set.
            bookmarkRequestModel = new ShelfCollection();
            String key = "manual_bookmark_" + title + "_" + volume;
            if (DownloadEntry.DEFAULT_DATE != fileLastModified) {
                key = "manual_bookmark_" + title + "_" + volume
                        + "_" + String.valueOf(fileFormatType) + "_" + String.valueOf(fileLastModified);
            }
            // Local records are loaded before the flag check, so the database is read even when
            // nothing is sent.
            BookShelfDao.getInstance().loadRecords(key, bookmarkRequestModel, null);
            int[] revisions = BookShelfDao.getInstance().getBookmarkRevision(title, volume);
            // With no local change, no request is made and no callback is sent; run's final remove
            // frees the slot.
            if (revisions[1] == 1) {
                try {
                    //ストア処理
                    StoreApiClient.getInstance().syncCloudData(requestState, bookmarkRequestModel, key);
                    // On a server error the local revision is not updated, so the push can be
                    // retried later.
                    if (requestState.isFinished()) {
                        storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, requestState.getErrorInfo(), requestor);
                        return;
                    }
                    // The local record is updated with the revision title returned in the model
                    // and the value "0".
                    BookShelfDao.getInstance().updateBookmarkRevision(key, bookmarkRequestModel.getTitle(), "0");
                    // For REQUEST_TYPE_SYNC_BOOKMARK the end helper calls endSyncBookMark with no
                    // arguments, so the target and cover URL passed here reach no listener.
                    storeBookmarkEndCallback(REQUEST_TYPE_SYNC_BOOKMARK, 2, bookmarkRequestModel.getCoverUrl(), null, requestor);
                } catch (ApiException2 e) {
                    LogUtil2.logExceptionDetail(e);
                    storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, vs, requestor);
                } catch (IOException e) {
                    LogUtil2.logExceptionDetail(e);
                    storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, vs, requestor);
                } catch (Exception e) {
                    LogUtil2.logExceptionDetail(e);
                    storeBookmarkFailCallback(REQUEST_TYPE_SYNC_BOOKMARK, vs, requestor);
                }
            }
        }
    }

    /**
     * Asks the store for the revision of the volume's bookmarks (REQUEST_TYPE_BOOKMARK_INQUIRY) or
     * markers (REQUEST_TYPE_MARKER_INQUIRY) and answers the viewer which way to sync: 1 take the
     * store's (newer there), 2 send this device's (changed here), 3 both changed (the user chooses;
     * the store's date goes with it), 0 nothing to do.
     */
    private void syncInquiry(RequestState requestState, int requestType, String title, String volume,
                             int fileFormatType, long fileLastModified, Requestor requestor) {
        // One method covers both inquiry types. This flag picks the key prefix, the revision
        // source and the listener list.
        boolean marker = requestType == REQUEST_TYPE_MARKER_INQUIRY;
        // The generic MAX_INDEX error is used for local failures and exceptions; store failures
        // carry the session's own error info.
        ViewerState vs = new ViewerState();
        vs.setCurrentPage(ViewerState.MAX_INDEX);
        // Either missing value fails the inquiry without a network call.
        if (fileFormatType == 0 || 0L == fileLastModified) {
            inquiryFailed(requestType, vs, requestor);
            return;
        }
        String key = (marker ? "markermemo_" : "manual_bookmark_") + title + "_" + volume;
        // The format type and modified time are added only for real file versions, matching the
        // keys used by the sync methods.
        if (DownloadEntry.DEFAULT_DATE != fileLastModified) {
            key = key + "_" + String.valueOf(fileFormatType) + "_" + String.valueOf(fileLastModified);
        }
        try {
            // Type "1" is passed here, unlike the "0" used by the pull and fetch paths.
            ShelfCollection cloud = StoreApiClient.getInstance().getCloudData(requestState, key, "1");
            if (requestState.isFinished()) {
                inquiryFailed(requestType, requestState.getErrorInfo(), requestor);
                return;
            }
            // The local revisions come from the same DAO tables the sync methods update.
            int[] revisions = marker ? BookShelfDao.getInstance().getMarkerRevisions(title, volume)
                    : BookShelfDao.getInstance().getBookmarkRevision(title, volume);
            // A missing store revision counts as not newer; a non-numeric one throws and is
            // reported as a failure.
            boolean newer = cloud.getRevNo() != null && Integer.parseInt(cloud.getRevNo()) > revisions[0];
            boolean changed = revisions[1] == 1;
            // Example: store revision "8", local revision 6 and change flag 1 give 3; store "8"
            // with flag 0 gives 1; no store revision with flag 1 gives 2.
            int target = newer ? (changed ? 3 : 1) : (changed ? 2 : 0);
            if (marker) {
                // The store's last-update date goes in the position that the end helper passes as
                // mRegisterUuid to the listener.
                storeMarkerEndCallback(requestType, target, cloud.getLastUpdateDate(), null, requestor);
            } else {
                storeBookmarkEndCallback(requestType, target, cloud.getLastUpdateDate(), null, requestor);
            }
        } catch (Exception e) {
            // Parse errors and DAO errors land here along with network errors.
            LogUtil2.logExceptionDetail(e);
            inquiryFailed(requestType, vs, requestor);
        }
    }

    /**
     * Sends the failure to the marker listeners for marker inquiries and to the bookmark listeners
     * for every other type.
     */
    private void inquiryFailed(int requestType, ViewerState vs, Requestor requestor) {
        if (requestType == REQUEST_TYPE_MARKER_INQUIRY) {
            storeMarkerFailCallback(requestType, vs, requestor);
        } else {
            storeBookmarkFailCallback(requestType, vs, requestor);
        }
    }

    /**
     * マーカ同期処理 リーダー非接続
     *
     * @param syncType
     * @param title
     * @param volume
     * @param requestor
     */
    public void syncSetMarkers(RequestState requestState, int syncType, String title,
                               String volume, int fileFormatType, long fileLastModified, Requestor requestor) {
        // Stays null unless the sync value is 1 or 2; any other value sends no callback.
        ShelfCollection markerRequestModel = null;
        ViewerState vs = new ViewerState(); // エラー時
        vs.setCurrentPage(ViewerState.MAX_INDEX);
        // A format of 0 or a modified time of 0 fails before any key is built or network call is
        // made.
        if (fileFormatType == 0){
            storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, vs, requestor);
            return;
        }
        if (0L == fileLastModified) {
            storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, vs, requestor);
            return;
        }
        // Pull direction, the same as in syncSetBookMarks.
        if (syncType == 1) {
            markerRequestModel = new ShelfCollection();
            String key = "markermemo_" + title + "_" + volume;
            if (DownloadEntry.DEFAULT_DATE != fileLastModified) {
                key = "markermemo_" + title + "_" + volume
                        + "_" + String.valueOf(fileFormatType) + "_" + String.valueOf(fileLastModified);
            }
            //リクエスト送信
            try {
                // Fetches with type "0", the same as the bookmark pull.
                ShelfCollection registRequestModel = StoreApiClient.getInstance().getCloudData(requestState, key, "0");
                if (requestState.isFinished()) {
                    storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, requestState.getErrorInfo(), requestor);
                    return;
                }
                // The marker revisions are read after the fetch, so a failed fetch never touches
                // the DAO.
                int[] revisions = BookShelfDao.getInstance().getMarkerRevisions(title, volume);
                // Example: store revision "4" against local 3 saves the store copy; "3" against 3
                // keeps the local one.
                if (registRequestModel.getTitle() != null && Integer.valueOf(registRequestModel.getTitle()).intValue() > revisions[0]) {
                    // 登録した分より大きくなければ登録しない
                    markerRequestModel = registRequestModel;
                    // Local markers are overwritten only in the newer-store case.
                    BookShelfDao.getInstance().saveSyncData(key, markerRequestModel);
                }
                // Reported as target 1 whether or not anything was saved; endSyncMarker takes no
                // arguments.
                storeMarkerEndCallback(REQUEST_TYPE_SYNC_MARKER, 1, null, null, requestor);
            } catch (ApiException2 e) {
                LogUtil2.logExceptionDetail(e);
                storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, vs, requestor);
            } catch (IOException e) {
                LogUtil2.logExceptionDetail(e);
                storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, vs, requestor);
            } catch (HttpResponseException e) {
                LogUtil2.logExceptionDetail(e);
                storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, vs, requestor);
            } catch (Exception e) {
                LogUtil2.logExceptionDetail(e);
                storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, vs, requestor);
            }
        } else if (syncType == 2) {
            // Push direction, the same as in syncSetBookMarks.
            markerRequestModel = new ShelfCollection();
            String key = "markermemo_" + title + "_" + volume;
            if (DownloadEntry.DEFAULT_DATE != fileLastModified) {
                key = "markermemo_" + title + "_" + volume
                        + "_" + String.valueOf(fileFormatType) + "_" + String.valueOf(fileLastModified);
            }
            // Unlike the bookmark push, the change flag is checked before loading the local
            // records, so an unchanged volume skips the load.
            int[] revisions = BookShelfDao.getInstance().getMarkerRevisions(title, volume);
            // With no local change, nothing is sent and no callback fires; run's final remove
            // frees the slot.
            if (revisions[1] == 1) {
                // The local marker records under the key fill the request model before upload.
                BookShelfDao.getInstance().loadRecords(key, markerRequestModel, null);
                try {
                    //ストア処理
                    StoreApiClient.getInstance().syncCloudData(requestState, markerRequestModel, key);
                    // On a server error the local marker record is left unchanged, so the push can
                    // be retried later.
                    if (requestState.isFinished()) {
                        storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, requestState.getErrorInfo(), requestor);
                        return;
                    }
                    // The marker record is updated with the title of the uploaded model and the
                    // value "0".
                    BookShelfDao.getInstance().updateMarker(key, markerRequestModel.getTitle(), "0");
                    // The marker end helper calls endSyncMarker with no arguments for this type,
                    // so the target and cover URL reach no listener.
                    storeMarkerEndCallback(REQUEST_TYPE_SYNC_MARKER, 2, markerRequestModel.getCoverUrl(), null, requestor);
                } catch (ApiException2 e) {
                    LogUtil2.logExceptionDetail(e);
                    storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, vs, requestor);
                } catch (IOException e) {
                    LogUtil2.logExceptionDetail(e);
                    storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, vs, requestor);
                } catch (Exception e) {
                    LogUtil2.logExceptionDetail(e);
                    storeMarkerFailCallback(REQUEST_TYPE_SYNC_MARKER, vs, requestor);
                }
            }
        }
    }

    /**
     * 読書位置を変更
     *
     * @param readingBookModel
     */
    public void syncSetReadingBook(RequestState requestState, DownloadRecord readingBookModel, int fileFormatType, long fileLastModified) {
        // A record without a title or author returns before any key is built or network call is
        // made.
        if (readingBookModel.getTitle() == null || readingBookModel.getAuthor() == null) {
            return;
        }

        // This method sends no callback on any path; run reads the session afterwards and stores
        // an error code.
        ShelfCollection bs = new ShelfCollection();
        // The author string is used in the key as given.
        String key = "auto_bookmark_" + readingBookModel.getTitle() + "_" + readingBookModel.getAuthor();
        // A format of 0 or a modified time of 0 returns silently, leaving the session unfinished,
        // so run stores no error code.
        if (fileFormatType == 0) return;
        if (0L == fileLastModified) return;
        if (DownloadEntry.DEFAULT_DATE != fileLastModified) {
            key = "auto_bookmark_" + readingBookModel.getTitle() + "_" + readingBookModel.getAuthor()
                    + "_" + String.valueOf(fileFormatType) + "_" + String.valueOf(fileLastModified);
        }
        // The record is passed to loadRecords, which builds the upload model from it together with
        // the stored rows.
        BookShelfDao.getInstance().loadRecords(key, bs, readingBookModel);
        try {
            // The model is replaced by the server's answer, and that answer is what gets saved
            // locally.
            bs = StoreApiClient.getInstance().syncCloudData(requestState, bs, key);
            // On a server error the local copy is not rewritten; the error stays in the session
            // for run to store.
            if (requestState.isFinished()) {
                return;
            }
            // The stored copy always matches what the server accepted.
            BookShelfDao.getInstance().saveSyncData(key, bs);
        } catch (ApiException2 e) {
            LogUtil2.logExceptionDetail(e);
        } catch (IOException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * お知らせ情報を取得する。
     */
    public void getNotificationInfo(RequestState requestState, Requestor requestor) {
        try {
            // The DAO call takes the session, so store errors come back through isFinished rather
            // than as exceptions.
            ShelfInfo shelfInfo = BookShelfDao.getInstance().getContentsInfo(requestState);
            if (requestState.isFinished()){
                // The session's own error info is passed on so the listener receives the server's
                // code and message.
                storeSyncFailCallback(REQUEST_TYPE_NOTIFICATION, requestState.getErrorInfo(), requestor);
            } else {
                // The fetched info is handed to endNotification as the callback value.
                storeSyncEndCallback(REQUEST_TYPE_NOTIFICATION, null, shelfInfo, requestor);
            }
        } catch (Exception e) {
            // Exceptions become the generic MAX_INDEX error sent to failedNotification.
            LogUtil2.logExceptionDetail(e);
            ViewerState vs = new ViewerState();
            vs.setCurrentPage(ViewerState.MAX_INDEX);
            storeSyncFailCallback(REQUEST_TYPE_NOTIFICATION, vs, requestor);
        }
    }

    /**
     * 履歴情報を同期する。
     */
    public void getPurchaseHistory(RequestState requestState) {
        try {
            // The DAO fetches and stores the purchase history and reports store errors through the
            // session.
            BookShelfDao.getInstance().syncContents(requestState);
        } catch (Exception e) {
            // Exceptions are not rethrown; they are turned into session state so run's isFinished
            // check handles both kinds of failure.
            LogUtil2.logExceptionDetail(e);
            ViewerState vs = new ViewerState();
            vs.setCurrentPage(ViewerState.MAX_INDEX);
            // The session is marked finished before its error info is set.
            requestState.setFinished(true);
            requestState.setErrorInfo(vs);
        }
    }


    /**
     * 本棚同期 ブックシェルフ
     *
     */
    public boolean synchronizeBookShelf(RequestState requestState, String type, Requestor requestor) {
        // Stays false unless the local shelf is replaced, and run uses it to decide on relation
        // cleanup.
        boolean ret = false;
        // Type "1" reports to the listener itself, while type "0" leaves errors in the session for
        // the caller.
        try {
            // The store's shelf is fetched under the fixed key "shelf" with the caller's type as
            // the second argument.
            ShelfCollection bs = StoreApiClient.getInstance().getCloudData(requestState, "shelf", type);
            // For type "0" the session already holds the error and run reports it.
            if (requestState.isFinished()){
                if ("1".equals(type)) {
                    storeSyncFailCallback(REQUEST_TYPE_SHEIF_SYNC_INQUIRY, requestState.getErrorInfo(), requestor);
                } else if ("0".equals(type)) {
                    //NOP
                }
                // Returns false on a store error whatever the type.
                return false;
            }
            // Index 0 is compared with the cloud title below; both entries are passed to
            // getSyncStatusCode for type "1".
            String shelf[] = BookShelfDao.getInstance().getShelfTypeNames(); //0:ユーザMODE、1:同期モード
            //現USERMODEが未設定かを判断し処理を切り分ける
            String result = null;
		  	// 既に同期モードのmodelがある、又は既存のModelと異なる
            if ("0".equals(type) && !shelf[0].equals(bs.getTitle())) {
				// Locked shelf ids are read before the cloud shelf overwrites the local one and
				// are applied again afterwards, so locks set before the overwrite survive it.
				ArrayList<Integer> lockedShelfIds = BookShelfDao.getInstance().getLockedShelfIds();
                // Only reached for type "0" with a cloud title different from the current name.
                BookShelfDao.getInstance().saveSyncData("shelf", bs);
                if(lockedShelfIds != null && lockedShelfIds.size() > 0) {
                    BookShelfDao.getInstance().lockShelves(lockedShelfIds);
                }
                // The cloud title is recorded as the shelf name, so the next call with the same
                // cloud data skips the overwrite.
                BookShelfDao.getInstance().updateShelfName(bs.getTitle(), "0"); //タイトル本棚名登録
                BookShelfDao.getInstance().clearKeepFlagsExceptCurrent(); // keep更新（履歴に未設定の本棚は再登録リストの保持を解除）
                result = "0";
                // Tells run that relation cleanup is needed.
                ret = true;
            }
            // The status code is computed from both local mode names and the cloud title, and only
            // for the inquiry type.
            if ("1".equals(type)) {
                result = BookShelfDao.getInstance().getSyncStatusCode(shelf[0], shelf[1], bs.getTitle());
            }
            if ("1".equals(type)) {
                // The cover URL goes to the listener as the target and the status string as the
                // value, which storeSyncEndCallback parses to an int.
                storeSyncEndCallback(REQUEST_TYPE_SHEIF_SYNC_INQUIRY, bs.getCoverUrl(), result, requestor);
            } else if ("0".equals(type)) {
                //NOP
            }
        } catch (Exception e){
            // Errors for type "1" go straight to the listener; for type "0" they are put in the
            // session so run reports them.
            LogUtil2.logExceptionDetail(e);
            ViewerState vs = new ViewerState();
            vs.setCurrentPage(ViewerState.MAX_INDEX);
            if ("1".equals(type)) {
                storeSyncFailCallback(REQUEST_TYPE_SHEIF_SYNC_INQUIRY, vs, requestor);
            } else if ("0".equals(type)) {
                // Marks the session finished so run's isFinished check sends the failure.
                requestState.setFinished(true);
                requestState.setErrorInfo(vs);
            }
        }
        // Exceptions leave ret at whatever it held when they were thrown.
        return ret;
    }

    /**
     * 本棚同期 ブックシェルフ取得＆同期可否判断
     *
     */
    public void synchronizeBookShelfforConfig(RequestState requestState, Requestor requestor) {
        // Fills the shared mSyncModel, which a later synchronize with shelf value 1 or 3 saves
        // without fetching again.
        try {
            // The field is replaced even when the fetch fails, so a later synchronize would see
            // whatever the failed fetch returned.
            mSyncModel = StoreApiClient.getInstance().getCloudData(requestState, "shelf", "0");
            // On a store error nothing is sent here; run then reports the failure as
            // REQUEST_TYPE_SYNCHRONIZE.
            if (requestState.isFinished()){
                return;
            }
            // Status 3 is the default; status 1 takes precedence during a rebuild, and status 0
            // applies when the model lacks a cover URL or a title.
            String result = String.valueOf(3);
            if(ShelfStateStore.isShelfRebuildActive()) {
                // The rebuild check comes first, so the model's contents are not examined during a
                // rebuild.
                result = String.valueOf(1);
            } else {
                // Either missing field gives status 0.
                if (mSyncModel != null && (mSyncModel.getCoverUrl() == null || mSyncModel.getTitle() == null)) {
                    result = String.valueOf(0);
                }
            }
            // The status goes to endsheifSyncInquiry as a number parsed from this string, and the
            // cover URL goes as the target.
            storeSyncEndCallback(REQUEST_TYPE_SHEIF_SYNC_INQUIRY, mSyncModel.getCoverUrl(), result, requestor);
        } catch (Exception e) {
            // Exceptions become session errors so run's check after this call reports them.
            LogUtil2.logExceptionDetail(e);
            ViewerState vs = new ViewerState();
            vs.setCurrentPage(ViewerState.MAX_INDEX);
            requestState.setFinished(true);
            requestState.setErrorInfo(vs);
        }
    }

    /**
     * 無料マンガ取得
     *
     * @param requestState
     */
    public void getFreeReadingInfo(RequestState requestState,Requestor requestor) {
        // The method works in three stages, and each turns an exception into a MAX_INDEX error
        // while the later stages still run. Books collected before a failure are still stored.
        ArrayList<BookEntry> buyHistoryList = new ArrayList<>();
        ArrayList mFreeReadingList = null;
        ViewerState vs = null;
        StoreApiClient storeApiClient = StoreApiClient.getInstance();
        ArrayList<BookEntry> historys = null;
        try {
            // A null answer is saved as an empty string, so the preference is always overwritten.
            String primefree = storeApiClient.getPrimeFreeBook(requestState);
            // 無料マンガの項目を保存
            HomePreference.getInstance().setPrimeFree(primefree != null?primefree: "");
        } catch (Exception e) {
            vs = new ViewerState();
            vs.setCurrentPage(ViewerState.MAX_INDEX);
        }
        try {
            // Lists are fetched for a fixed sequence of category numbers and concatenated in that
            // order. An exception in any fetch skips the remaining fetches and the tag links.
            historys = storeApiClient.getFreeReadingBooks(requestState, 10);
            if (historys != null && historys.size() > 0) {
                buyHistoryList.addAll(historys);
            }
            historys = storeApiClient.getFreeReadingBooks(requestState, 9);
            if (historys != null && historys.size() > 0) {
                buyHistoryList.addAll(historys);
            }
            historys = storeApiClient.getFreeReadingBooks(requestState, 13);
            if (historys != null && historys.size() > 0) {
                buyHistoryList.addAll(historys);
            }
            historys = storeApiClient.getFreeReadingBooks(requestState, 14);
            if (historys != null && historys.size() > 0) {
                buyHistoryList.addAll(historys);
            }
            historys = storeApiClient.getFreeReadingBooks(requestState, 19);
            if (historys != null && historys.size() > 0) {
                buyHistoryList.addAll(historys);
            }
            historys = storeApiClient.getFreeReadingBooks(requestState, 20);
            if (historys != null && historys.size() > 0) {
                buyHistoryList.addAll(historys);
            }
            historys = storeApiClient.getFreeReadingBooks(requestState, 15);
            if (historys != null && historys.size() > 0) {
                buyHistoryList.addAll(historys);
            }
            historys = storeApiClient.getFreeReadingBooks(requestState, 16);
            if (historys != null && historys.size() > 0) {
                buyHistoryList.addAll(historys);
            }
            historys = storeApiClient.getFreeReadingBooks(requestState, 17);
            if (historys != null && historys.size() > 0) {
                buyHistoryList.addAll(historys);
            }
            // A null answer is saved as an empty string.
            String mTagLinks = storeApiClient.getTagLinks(requestState);
            // タグを保存
            HomePreference.getInstance().setFreeRecommends(mTagLinks != null?mTagLinks: "");
        } catch (Exception e) {
            vs = new ViewerState();
            vs.setCurrentPage(ViewerState.MAX_INDEX);
        }
        //サーバ状態を保存
        if(buyHistoryList.size() > 0) {
            // The database is changed only when at least one book was fetched, so an empty result
            // keeps the earlier free-reading rows.
            try {
                // The login state is checked through AccountManager and decides both which rows
                // are removed and whether local state is restored.
                boolean login = (AccountManager.getInstance().getAccountStatus() == AccountManager.AccountStatus.CORRECT_ACCOUNT);
                BookShelfDao dao = BookShelfDao.getInstance();
                // DBの状態を保存
                mFreeReadingList = login? null: dao.loadFreeReadingList();
                // Only the rows for the current login state are removed before the fetched books
                // are inserted.
                dao.removeFreeReading2(login ? BookShelfDao.LoginState.LOGIN_ON : BookShelfDao.LoginState.LOGIN_OFF);
                //API履歴の登録
                dao.insertVolumeRelations(buyHistoryList);
                //状態入れ直し
                if(mFreeReadingList != null && mFreeReadingList.size() > 0) {
                    // When logged out, the free-reading rows read before the removal are written
                    // back after the insert, so their saved state is kept across the refresh.
                    dao.saveFreeReadings(mFreeReadingList);
                }
            }catch(Exception e){
                vs = new ViewerState();
                vs.setCurrentPage(ViewerState.MAX_INDEX);
            }
        }
        // Reporting order: a session error wins, then any local stage error, and otherwise
        // success.
        if (requestState.isFinished()){
            storeSyncFailCallback(REQUEST_TYPE_FREEREADING, requestState.getErrorInfo(), requestor);
        } else if (vs != null){
           storeSyncFailCallback(REQUEST_TYPE_FREEREADING, vs, requestor);
        } else {
            // Success carries 1 when any book was fetched and 0 when none was, passed to
            // endFreeReading as an Integer.
            storeSyncEndCallback(REQUEST_TYPE_FREEREADING, null, buyHistoryList.size()>0?1:0,requestor);
        }
    }

    /**
     * Called right after overlapping relations are removed during synchronize.
     */
    private void addRelationAfterSynchronization() {
        BookShelfDao.getInstance().rebuildGroupOrder();
    }

    /**
     * Called last in the post-sync relation cleanup.
     */
    private void cleanRelationAfterSynchronization() {
        BookShelfDao.getInstance().cleanPromotionSamples();
    }
    /**
     * 通信開始
     * @param requestType
     */
    private void startRequest(int requestType) {
        // Not synchronized itself; its callers are the synchronized stub methods, which keep the
        // check and insert atomic.
        Requestor r = mRequestors.get(requestType);
        if (r != null) {
            return;
        }
        // No setters are called, so only types that need no parameters may go through here.
        r = new Requestor(requestType);
        mRequestors.put(requestType, r);
        mExecutors.execute(r);
    }

    /**
     * 通信成功時 コールバック
     */
    private void storeSyncEndCallback(int requestType, String target, Object value, Requestor requestor) {
        // The slot is freed before the listener check, so a request finishing with no listener
        // still frees its type.
        mRequestors.remove(requestor.mRequestType);
        // A local copy is checked for null and used as the lock, while the calls below go through
        // the field.
        StoreSyncListener callback = mStoreSyncCallback;
        if (callback == null) {
            return;
        }
        // Locking on the listener serializes callbacks from different worker threads.
        synchronized (callback) {
            try {
                // Every successful sync callback refreshes the last-check date.
                updateLastAccessTime();
                switch (requestType) {
                    case REQUEST_TYPE_NOTIFICATION:
                        mStoreSyncCallback.endNotification((ShelfInfo) value);
                        break;
                    case REQUEST_TYPE_FREEREADING:
                        mStoreSyncCallback.endFreeReading((Integer) value);
                        break;
                    case REQUEST_TYPE_RECOMMEND:
                        mStoreSyncCallback.endRecommend();
                        break;
                    case REQUEST_TYPE_SYNCHRONIZE:
                    case REQUEST_TYPE_SUSPEND_SYNCHRONIZE:
                    case REQUEST_TYPE_UPDATE_RECENTLY_READ:
                        mStoreSyncCallback.endSynchronize();
                        break;
                    case REQUEST_TYPE_SHEIF_SYNC_INQUIRY:
                        // For this type the value must be a numeric string; a parse error is
                        // swallowed by the catch below, so the listener gets no call.
                        mStoreSyncCallback.endsheifSyncInquiry(Integer.parseInt((String) value), target);
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * エラー時に接続元Activityへ処理エラーを通知
     *
     * @param requestType
     */
    private void storeSyncFailCallback(int requestType, ViewerState viewerState, Requestor requestor) {
        // Frees the slot first, for the same reason as in storeSyncEndCallback.
        mRequestors.remove(requestor.mRequestType);
        StoreSyncListener callback = mStoreSyncCallback;
        if (callback == null) {
            return;
        }
        synchronized (callback) {
            try {
               // The error code is carried in the ViewerState's current-page field and the message
               // in its bookmark field.
               String errorcode = viewerState.getCurrentPage();
                String errormsg = viewerState.getBookmark();
                // On every failure that has a listener, a broadcast with the package name plus
                // "endapp" goes out before the listener call.
                sendBroadcast(new Intent(getPackageName() + "endapp"));
                switch (requestType) {
                    case REQUEST_TYPE_NOTIFICATION:
                        mStoreSyncCallback.failedNotification(errorcode, errormsg);
                        break;
                    case REQUEST_TYPE_FREEREADING:
                        mStoreSyncCallback.failedFreeReading(errorcode, errormsg);
                        break;
                    case REQUEST_TYPE_RECOMMEND:
                        mStoreSyncCallback.failedRecommend(errorcode, errormsg);
                        break;
                    case REQUEST_TYPE_SYNCHRONIZE:
                    case REQUEST_TYPE_SUSPEND_SYNCHRONIZE:
                    case REQUEST_TYPE_UPDATE_RECENTLY_READ:
                    // App-end failures share the synchronize listener method, and nothing here
                    // tells them apart from normal sync failures.
                    case REQUEST_TYPE_APP_END_SYNCHRONIZE:
                        mStoreSyncCallback.failedSynchronize(errorcode, errormsg);
                        break;
                    case REQUEST_TYPE_SHEIF_SYNC_INQUIRY:
                        mStoreSyncCallback.failedsheifSyncInquiry(errorcode, errormsg);
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * (BookMark)通信成功時 コールバック
     */
    private void storeBookmarkEndCallback(int requestType, int target, String mRegisterUuid, DownloadRecord readingBook, Requestor requestor) {
        // The slot is freed before broadcasting, so a new request of the same type may start while
        // listeners are still being called.
        mRequestors.remove(requestor.mRequestType);
        // Locking the list keeps two worker threads from nesting beginBroadcast, which
        // RemoteCallbackList rejects with IllegalStateException.
        synchronized (mStoreBookmarkCallbacks) {
            ArrayList<StoreBookMarkListener> delCallbacks = null;
            int i = 0;
            int N;
            try {
                updateLastAccessTime();
                // A failure before the broadcast starts returns without calling any listener.
                N = mStoreBookmarkCallbacks.beginBroadcast();
            } catch (Exception e) {
                return;
            }
            try {
                for (i = 0; i < N; i++) {
                    // Each listener call has its own catch, so one failing client does not stop
                    // delivery to the rest.
                    try {
                        switch (requestType) {
                            case REQUEST_TYPE_BOOKMARK_INQUIRY:
                                mStoreBookmarkCallbacks.getBroadcastItem(i).endBookMarkInquiry(target, mRegisterUuid);
                                break;
                            case REQUEST_TYPE_SYNC_BOOKMARK:
                                mStoreBookmarkCallbacks.getBroadcastItem(i).endSyncBookMark();
                                break;
                            case REQUEST_TYPE_GET_READING_BOOK:
                                mStoreBookmarkCallbacks.getBroadcastItem(i).endGetReadingBook(target, mRegisterUuid, readingBook);
                                break;
                            case REQUEST_TYPE_SET_READING_BOOK:
                                mStoreBookmarkCallbacks.getBroadcastItem(i).endSetReadingBook();
                                break;
                        }
                    } catch (Exception e) {
                        if (delCallbacks == null) {
                            delCallbacks = new ArrayList<StoreBookMarkListener>();
                        }
                        // Listeners that threw are collected here and unregistered only after
                        // finishBroadcast.
                        delCallbacks.add(mStoreBookmarkCallbacks.getBroadcastItem(i));
                    }
                }
                // finishBroadcast must pair with the beginBroadcast above, on both the normal and
                // the exception path.
                mStoreBookmarkCallbacks.finishBroadcast();
            } catch (Exception e) {
                mStoreBookmarkCallbacks.finishBroadcast();
                return;
            }
            try {
                if (delCallbacks != null) {
                    for (i = 0; i < delCallbacks.size(); i++) {
                        mStoreBookmarkCallbacks.unregister(delCallbacks.get(i));
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * (BookMark)エラー時に接続元Activityへ処理エラーを通知
     *
     * @param requestType
     */
    private void storeBookmarkFailCallback(int requestType, ViewerState viewerState, Requestor requestor) {
        // Frees the slot before broadcasting, as in the success helper; no last-check date is
        // updated on failure.
        mRequestors.remove(requestor.mRequestType);
        synchronized (mStoreBookmarkCallbacks) {
            ArrayList<StoreBookMarkListener> delCallbacks = null;
            String errortxt = "";
            int i = 0;
            int N;
            try {
                N = mStoreBookmarkCallbacks.beginBroadcast();
            } catch (Exception e) {
                return;
            }
            try {
                // Only the error code is passed to bookmark listeners; the message field is not
                // used.
                errortxt = viewerState.getCurrentPage();
                // The "endapp" broadcast is sent even when no bookmark listener is registered.
                sendBroadcast(new Intent(getPackageName() + "endapp"));
                for (i = 0; i < N; i++) {
                    try {
                        switch (requestType) {
                            case REQUEST_TYPE_BOOKMARK_INQUIRY:
                                mStoreBookmarkCallbacks.getBroadcastItem(i).failedBookMarkInquiry(errortxt);
                                break;
                            case REQUEST_TYPE_SYNC_BOOKMARK:
                                mStoreBookmarkCallbacks.getBroadcastItem(i).failedSyncBookMark(errortxt);
                                break;
                            case REQUEST_TYPE_GET_READING_BOOK:
                                mStoreBookmarkCallbacks.getBroadcastItem(i).failedGetReadingBook(errortxt);
                                break;
                            case REQUEST_TYPE_SET_READING_BOOK:
                                mStoreBookmarkCallbacks.getBroadcastItem(i).failedSetReadingBook(errortxt);
                                break;

                        }
                    } catch (Exception e) {
                        if (delCallbacks == null) {
                            delCallbacks = new ArrayList<StoreBookMarkListener>();
                        }
                        // Listeners that threw are unregistered after the broadcast, as in the
                        // success helper.
                        delCallbacks.add(mStoreBookmarkCallbacks.getBroadcastItem(i));
                    }
                }
                mStoreBookmarkCallbacks.finishBroadcast();
            } catch (Exception e) {
                mStoreBookmarkCallbacks.finishBroadcast();
                return;
            }
            try {
                if (delCallbacks != null) {
                    for (i = 0; i < delCallbacks.size(); i++) {
                        mStoreBookmarkCallbacks.unregister(delCallbacks.get(i));
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * (Marker)通信成功時 コールバック
     */
    private void storeMarkerEndCallback(int requestType, int target, String mRegisterUuid, DownloadRecord readingBook, Requestor requestor) {
        // The slot is freed before broadcasting, as in the bookmark helper.
        mRequestors.remove(requestor.mRequestType);
        // Locks the marker list so only one broadcast runs on it at a time.
        synchronized (mStoreMarkerCallbacks) {
            int i = 0;
            int N;
            try {
                updateLastAccessTime();
                N = mStoreMarkerCallbacks.beginBroadcast();
            } catch (Exception e) {
                return;
            }
            try {
                // There is no per-listener catch here: an exception from one listener ends the
                // loop, and later listeners are skipped.
                for (i = 0; i < N; i++) {
                    switch (requestType) {
                        case REQUEST_TYPE_MARKER_INQUIRY:
                            mStoreMarkerCallbacks.getBroadcastItem(i).endMarkerInquiry(target, mRegisterUuid);
                            break;
                        case REQUEST_TYPE_SYNC_MARKER:
                            mStoreMarkerCallbacks.getBroadcastItem(i).endSyncMarker();
                            break;
                    }
                }
                mStoreMarkerCallbacks.finishBroadcast();
            } catch (Exception e) {
                // The catch still closes the broadcast so the next one can begin.
                mStoreMarkerCallbacks.finishBroadcast();
            }
        }
    }

    /**
     * (Marker)エラー時に接続元Activityへ処理エラーを通知
     *
     * @param requestType
     */
    private void storeMarkerFailCallback(int requestType, ViewerState viewerState, Requestor requestor) {
        // Frees the slot before broadcasting, as in the other fail helpers.
        mRequestors.remove(requestor.mRequestType);
        synchronized (mStoreMarkerCallbacks) {
            String errortxt = "";
            int i = 0;
            int N;
            try {
                N = mStoreMarkerCallbacks.beginBroadcast();
            } catch (Exception e) {
                return;
            }
            try {
                // Only the error code reaches marker listeners, and the "endapp" broadcast goes
                // out before them.
                errortxt = viewerState.getCurrentPage();
                sendBroadcast(new Intent(getPackageName() + "endapp"));
                // An exception from one listener ends the loop for all remaining listeners, as in
                // storeMarkerEndCallback.
                for (i = 0; i < N; i++) {
                    switch (requestType) {
                        case REQUEST_TYPE_MARKER_INQUIRY:
                            mStoreMarkerCallbacks.getBroadcastItem(i).failedMarkerInquiry(errortxt);
                            break;
                        case REQUEST_TYPE_SYNC_MARKER:
                            mStoreMarkerCallbacks.getBroadcastItem(i).failedSyncMarker(errortxt);
                            break;
                    }
                }
                mStoreMarkerCallbacks.finishBroadcast();
            } catch (Exception e) {
                mStoreMarkerCallbacks.finishBroadcast();
            }
        }
    }

    /**
     * 最終ログイン日更新
     */
    private void updateLastAccessTime() {
        // The current time is taken in GMT.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // A new LastMemberCheck receives the date; nothing else is kept in this service.
        LastMemberCheck checker = new LastMemberCheck();
        checker.setLastCheckDate(date);
    }

    /**
     * Decides a shelf direction from getSyncStatusCode and pulls or pushes the shelf without any
     * listener callback. Status "1" saves the cloud shelf locally, "2" uploads the local shelf,
     * and any other status does nothing. Errors are only logged or left in the session.
     */
    public void autoSynchronizeBookShelf(RequestState requestState) {
        try {
            // Fetches with type "0", as in synchronizeBookShelf.
            ShelfCollection requestModel = StoreApiClient.getInstance().getCloudData(requestState, "shelf", "0");
            if (requestState.isFinished()) return;
            // Both local mode names are passed to getSyncStatusCode with the cloud title to choose
            // the direction.
            String shelf[] = BookShelfDao.getInstance().getShelfTypeNames(); //0:ユーザMODE、1:同期モード
            //同期可否判定
            String result = BookShelfDao.getInstance().getSyncStatusCode(shelf[0], shelf[1], requestModel.getTitle());
            // The pull path writes the cloud shelf and its title, then clears keep flags, the same
            // way synchronize does.
            if ("1".equals(result)) {
                // No locked shelves are saved and restored on this path, unlike
                // synchronizeBookShelf.
                BookShelfDao.getInstance().saveSyncData("shelf", requestModel);
                BookShelfDao.getInstance().updateShelfName(requestModel.getTitle(), "0"); // タイトル本棚名登録
                BookShelfDao.getInstance().clearKeepFlagsExceptCurrent();
            } else if ("2".equals(result)) {
                // The push path uploads the local shelf and takes the shelf name from the server's
                // answer.
                ShelfCollection syncModel = new ShelfCollection();
                BookShelfDao.getInstance().loadRecords("shelf", syncModel, null);
                // syncCloudData reports server errors through the session, so the finished check
                // must come before the answer is used.
                ShelfCollection registSyncModel = StoreApiClient.getInstance().syncCloudData(requestState, syncModel, "shelf");
                if (requestState.isFinished()) return;
                BookShelfDao.getInstance().updateShelfName(registSyncModel.getTitle(), "0"); //タイトル本棚名登録
            }
        } catch (ApiException2 e) {
            LogUtil2.logExceptionDetail(e);
        } catch (IOException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (HttpResponseException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (Exception e2) {
            LogUtil2.logExceptionDetail(e2);
        }
    }

    /**
     * レコメンド作品取得
     *
     * @param requestState
     * @param dbTitles
     * @param dbVolumes
     * @param requestor
     */
    public void getRecommendInfo(RequestState requestState, int[] dbTitles, int[] dbVolumes, Requestor requestor) {
        // Title mode: the title and volume at the same index go to the DAO together, and the DAO
        // reports store errors through the session.
        try {
            BookShelfDao db = BookShelfDao.getInstance();
            // No data is returned to the listener; endRecommend takes no arguments.
            db.loadRecommendInfoByIds(requestState, dbTitles, dbVolumes);
            if (requestState.isFinished()){
                storeSyncFailCallback(REQUEST_TYPE_RECOMMEND, requestState.getErrorInfo(), requestor);
            } else {
                storeSyncEndCallback(REQUEST_TYPE_RECOMMEND, null, null, requestor);
            }
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
            ViewerState vs = new ViewerState();
            vs.setCurrentPage(ViewerState.MAX_INDEX);
            storeSyncFailCallback(REQUEST_TYPE_RECOMMEND, vs, requestor);
        }
    }

    /**
     * レコメンド作品取得
     *
     * @param requestState
     * @param buy_alert_order
     * @param no_contain_title
     * @param no_contain_author
     * @param requestor
     */
    public void getRecommendInfo(RequestState requestState, boolean buy_alert_order, String no_contain_title, String no_contain_author, Requestor requestor) {
        // History mode sends the order flag and the excluded title and author to the DAO, with the
        // same reporting as title mode.
        try {
            BookShelfDao db = BookShelfDao.getInstance();
            // Results are written by the DAO, not returned, and the listener is only told that the
            // fetch ended or failed.
            db.loadRecommendInfo(requestState, buy_alert_order,no_contain_title,no_contain_author);
            if (requestState.isFinished()){
                storeSyncFailCallback(REQUEST_TYPE_RECOMMEND, requestState.getErrorInfo(), requestor);
            } else {
                storeSyncEndCallback(REQUEST_TYPE_RECOMMEND, null, null, requestor);
            }
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
            ViewerState vs = new ViewerState();
            vs.setCurrentPage(ViewerState.MAX_INDEX);
            storeSyncFailCallback(REQUEST_TYPE_RECOMMEND, vs, requestor);
        }
    }
}
