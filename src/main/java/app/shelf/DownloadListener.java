package app.shelf;

import jp.telbevo.reader.service.common.FailureReason;

/**
 * DownloadManagerが1件のダウンロードの状態を通知するListener. Registered per contents id with
 * DownloadManager.addListener.
 */
public interface DownloadListener {

    public void onStarted(String contentsId, String titleName, int shelfId);

    public void onProgress(String contentsId, long size, String titleName, int shelfId);

    public void onCompleted(String contentsId, String titleName, int shelfId, DownloadManager.ShelfCategory category);

    public void onFailed(String contentsId, FailureReason reason);

    /** The failure also dropped every queued download. */
    public void onFatalError();
}
