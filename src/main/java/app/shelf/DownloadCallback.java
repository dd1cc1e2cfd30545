/*
 * Declares the events of a book download; the started, ready and progress events also carry the
 * item's shelf category and position.
 */
package app.shelf;

import jp.telbevo.reader.service.common.FailureReason;

/**
 * 書籍ダウンロードの状態を通知するListener(callback)のインターフェイス
 */
public interface DownloadCallback {

    public void onStarted(String bookId, DownloadManager.ShelfCategory shelfType, int position, String format);

    public void onReady(String filename, DownloadManager.ShelfCategory shelfType, int position);

    /**
     * Unlike the other events, completion carries no book, file or position.
     */
    public void onCompleted();

    public void onProgress(String file, long inProgress, DownloadManager.ShelfCategory shelfType, int position);

    public void onFailed(String file, FailureReason reason);
}
