package app.marker;

import android.content.Context;

import app.model.DownloadRecord;
import app.shelf.ErrorCodeResolver;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import app.util.LogUtil2;

import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.service.synchronization.IStoreService;
import jp.telbevo.reader.service.synchronization.StoreBookMarkListener;
import jp.telbevo.reader.viewer.ViewerContents;

/**
 * Bookmark sync with the store, the counterpart of {@link MarkerSyncController} for bookmarks,
 * driven by {@link ViewerManager} (slot 0: the manual bookmarks, slot 2: the auto bookmark, the
 * reading position).
 *
 * <p>Manual bookmarks follow the same steps and status table as the markers: an inquiry (status
 * 1); the store either syncs at once (status 3) or reports newer bookmarks with their date
 * (status 2), and the user then chooses to take them (stop), keep this device's (start) or decide
 * later (pause). The auto bookmark is the reading position: with a record set, start sends it to
 * the store; without one, start asks the store for the position read on another device and hands
 * it to the {@link PlayerCallback}.</p>
 *
 * <p>A result that arrives while no listener is set is kept as the index (1 sync ended, 2 inquiry
 * failed, 3 sync failed; 0 none), and an auto bookmark result is kept until it has been shown
 * (setAudible(false)).</p>
 */
public class PrimaryPlayer {

    /** Manual bookmark sync results. */
    public interface SyncCallback {
        /** Sync ended (0) or failed (error code). */
        void receiveCompleteBookmark(int errorCode);

        /** The store has newer bookmarks, of the given date: the user chooses. */
        void receiveCompleteRequestSyncBookmark(String updateDate);
    }

    /** Auto bookmark (reading position) results. */
    public interface PlayerCallback {
        /** select 2: the position read on another device, to offer to the user; else an error. */
        void receiveCompleteAutoBookmark(int select, DownloadRecord page, String dialogMessage);
    }

    private static final int NONE = -1;

    /** Same table as MarkerSyncController: row = event, column = status (0 to 3). */
    private static final int[][] STATUS_TABLE = {
        {1, NONE, 1, NONE},
        {NONE, 0, NONE, NONE},
        {NONE, 3, NONE, NONE},
        {NONE, 3, NONE, NONE},
        {NONE, 2, NONE, NONE},
        {NONE, 0, NONE, NONE},
        {NONE, NONE, 3, NONE},
        {NONE, NONE, 3, NONE},
        {NONE, NONE, 0, NONE},
        {NONE, NONE, NONE, 0},
        {NONE, NONE, NONE, 0},
    };

    private final Context context;
    private final boolean enabled;
    private final ContentFormat bookType;
    private final String title;
    private int titleId = 0;
    private int volNo = 0;
    private int startPage = 0;
    private int startPosition = 0;
    private long timestamp = 0L;

    private final StoreApiClient syncManager;
    private RequestState syncParams;
    private boolean listenerRegistered = false;

    private SyncCallback listener = null;
    private PlayerCallback callback = null;
    private DownloadRecord record = null;

    private int status = 0;
    private int resultState = 0;
    private String bookmarkData = null;
    private boolean completed = false;
    private boolean stopping = false;
    private boolean looping = false;
    private boolean releasing = false;

    private int pendingSelect = 0;
    private DownloadRecord pendingBookmark = null;
    private String pendingMessage = null;

    public PrimaryPlayer(Context context, ViewerContents contents, boolean execute) {
        this.context = context;
        this.enabled = execute;
        // The store keys the bookmarks by title id and volume number and the file's last update.
        this.startPage = toInt(contents.getTitleId());
        String position = contents.getVolNo();
        this.startPosition = toInt(position);
        this.bookType = contents.getContentFormat();
        if (contents.getLastUpdate() != null) {
            this.timestamp = contents.getLastUpdate();
        }
        this.titleId = toInt(contents.getTitleId());
        this.volNo = toInt(contents.getVolNo());
        this.title = contents.getTitle();
        this.syncParams = new RequestState();
        this.syncManager = StoreApiClient.getInstance();
        registerBookMarkListener();
    }

    private static int toInt(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void registerBookMarkListener() {
        if (syncManager.getStoreService() == null || listenerRegistered) {
            return;
        }
        syncManager.addBookMarkListener(bookMarkListener);
        listenerRegistered = true;
    }

    private final StoreBookMarkListener.Stub bookMarkListener = new StoreBookMarkListener.Stub() {
        @Override
        public void endBookMarkInquiry(int returnType, String updateDate) {
            if (returnType == 1 || returnType == 2) {
                syncManager.requestSyncBookMark(syncParams, returnType, startPage, startPosition, bookType, timestamp);
                changeStatus(returnType == 1 ? 2 : 3);
            } else if (returnType == 3) {
                bookmarkData = updateDate;
                changeStatus(4);
                if (listener != null && !stopping) {
                    listener.receiveCompleteRequestSyncBookmark(updateDate);
                }
            } else {
                changeStatus(1);
                if (listener != null && !stopping) {
                    listener.receiveCompleteBookmark(3);
                }
            }
        }

        @Override
        public void endSyncBookMark() {
            changeStatus(9);
            completed = true;
            deliver(0, 1);
        }

        @Override
        public void failedBookMarkInquiry(String error) {
            changeStatus(5);
            int errCode = ErrorCodeResolver.getInstance().resolveErrorCode(error);
            deliver(errCode == 0 ? 2 : errCode, 2);
        }

        @Override
        public void failedSyncBookMark(String error) {
            changeStatus(10);
            int errCode = ErrorCodeResolver.getInstance().resolveErrorCode(error);
            deliver(errCode == 0 ? 1 : errCode, 3);
        }

        @Override
        public void endGetReadingBook(int code, String message, DownloadRecord readingBook) {
            pendingSelect = code;
            pendingBookmark = readingBook;
            pendingMessage = message;
            if (callback != null && !stopping) {
                callback.receiveCompleteAutoBookmark(code, readingBook, message);
            }
        }

        @Override
        public void failedGetReadingBook(String error) {
            int errCode = ErrorCodeResolver.getInstance().resolveErrorCode(error);
            if (callback != null && !stopping) {
                callback.receiveCompleteAutoBookmark(errCode == 0 ? 15 : errCode, null, error);
            }
        }

        @Override
        public void endSetReadingBook() {
            LogUtil2.logTagged("PrimaryPlayer", "reading position sent");
        }

        @Override
        public void failedSetReadingBook(String error) {
            LogUtil2.logTagged("PrimaryPlayer", "reading position not sent: " + error);
        }
    };

    /** Hands a sync result to the listener, or keeps it as the index when none is set. */
    private void deliver(int errorCode, int state) {
        if (listener != null && !stopping) {
            listener.receiveCompleteBookmark(errorCode);
        } else {
            resultState = state;
        }
    }

    private int getNextStatus(int eventNo) {
        return STATUS_TABLE[eventNo][status];
    }

    private boolean changeStatus(int eventNo) {
        int next = getNextStatus(eventNo);
        if (next == NONE) {
            LogUtil2.logForced("PrimaryPlayer: no status for event " + eventNo + " in status " + status);
            return false;
        }
        status = next;
        if (releasing && !isActive()) {
            release();
        }
        return true;
    }

    /** Starts the bookmark inquiry, when enabled and the status allows it. */
    private boolean startInquiry() {
        IStoreService service = syncManager.getStoreService();
        if (!enabled || service == null || getNextStatus(0) == NONE) {
            return false;
        }
        try {
            service.requestBookMarkInquiry(startPage, startPosition, bookType.getFormatType(), timestamp);
        } catch (android.os.RemoteException e) {
            LogUtil2.logException(e);
            return false;
        }
        completed = false;
        return changeStatus(0);
    }

    public void prepare() {
        registerBookMarkListener();
        stopping = false;
    }

    /**
     * With a choice pending (status 2): keep this device's bookmarks and send them. Otherwise:
     * send the record as the reading position, or ask for the position read elsewhere, then start
     * the bookmark inquiry.
     */
    public void start() {
        if (status == 2) {
            syncManager.requestSyncBookMark(syncParams, 2, startPage, startPosition, bookType, timestamp);
            changeStatus(7);
            bookmarkData = null;
            return;
        }
        if (!enabled) {
            return;
        }
        if (record != null) {
            syncManager.requestSetReadingBook(syncParams, record, bookType, timestamp);
        } else if (callback != null) {
            syncManager.requestGetReadingBook(syncParams, titleId, volNo, bookType, timestamp);
        }
        startInquiry();
    }

    public void restart() {
        startInquiry();
    }

    /** With a choice pending: take the store's bookmarks. */
    public void stop() {
        if (status == 2) {
            syncManager.requestSyncBookMark(syncParams, 1, startPage, startPosition, bookType, timestamp);
            changeStatus(6);
            bookmarkData = null;
        }
    }

    /** With a choice pending: decide later, nothing is synced. */
    public void pause() {
        if (getNextStatus(8) != NONE) {
            changeStatus(8);
            bookmarkData = null;
        }
    }

    /** The kept result has been handled: clears it. */
    public void suspend() {
        resultState = 0;
    }

    public void resume() {
        registerBookMarkListener();
    }

    /** The store did not answer in time: the wait is given up and reported as cancelled. */
    public void onTimeout() {
        if (status == 1) {
            changeStatus(5);
        } else if (status == 3) {
            changeStatus(10);
        } else {
            pause();
        }
        deliver(2, 3);
    }

    public void notifyStatus(int notified) {
        LogUtil2.logTagged("PrimaryPlayer", "status " + notified + " in " + status);
    }

    /**
     * While the store has still to answer (the bookmark inquiry that the viewer's end starts), the
     * bookmark listener stays until the answer has been handled, so changed bookmarks are still sent.
     */
    public void release() {
        releasing = isActive();
        if (!releasing && syncManager.getStoreService() != null && listenerRegistered) {
            syncManager.removeBookMarkListener(bookMarkListener);
            listenerRegistered = false;
        }
        listener = null;
        callback = null;
        syncParams = null;
        bookmarkData = null;
    }

    /** Not waiting for the store. */
    public boolean isReady() {
        return status == 0 || status == 2;
    }

    /** Waiting for the store. */
    public boolean isActive() {
        return status == 1 || status == 3;
    }

    public boolean isCompleted() {
        return completed;
    }

    public SyncCallback getListener() {
        return listener;
    }

    /**
     * Throws when a listener is already set (clearListener first). A choice that is pending and
     * could not be offered (looping) is offered to the new listener.
     */
    public void setListener(SyncCallback listener) throws IllegalAccessException {
        if (this.listener != null) {
            throw new IllegalAccessException();
        }
        this.listener = listener;
        if (looping && status == 2 && bookmarkData != null && listener != null) {
            looping = false;
            listener.receiveCompleteRequestSyncBookmark(bookmarkData);
        }
    }

    public void clearListener() throws IllegalAccessException {
        listener = null;
    }

    public PlayerCallback getCallback() {
        return callback;
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public DownloadRecord getRecord() {
        return record;
    }

    public void setRecord(DownloadRecord record) {
        this.record = record;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    /** false once the auto bookmark result has been shown: it is no longer kept. */
    public void setAudible(boolean audible) {
        if (!audible) {
            pendingSelect = 0;
            pendingBookmark = null;
            pendingMessage = null;
        }
    }

    /** true while a pending choice could not be offered, so the next listener gets it. */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** While stopping, results are kept instead of being handed to the listeners. */
    public void setStopping(boolean stopping) {
        this.stopping = stopping;
    }

    public int getIndex() {
        return resultState;
    }

    /** The date of the store's newer bookmarks, while a choice is pending. */
    public String getVersion() {
        return bookmarkData;
    }

    /** The status, 0 to 3 (see the table). */
    public int getPageCount() {
        return status;
    }

    public boolean hasPendingAutoResult() {
        return pendingSelect == 2;
    }

    public DownloadRecord getPendingBookmark() {
        return pendingBookmark;
    }

    public String getPendingMessage() {
        return pendingMessage;
    }
}
