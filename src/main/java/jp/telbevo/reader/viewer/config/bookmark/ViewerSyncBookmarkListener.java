/*
 * Receives bookmark sync callbacks and turns them into UI: a finished sync goes to
 * ErrorCodeResolver with the bookmark message type, and a started server request opens the wait
 * dialog with the number it received.
 */
package jp.telbevo.reader.viewer.config.bookmark;

import app.shelf.ErrorCodeResolver;

import android.app.Activity;

import app.util.LogUtil2;

import app.marker.PrimaryPlayer;

/**
 * ビューアの同期リスナー実装クラス（しおり）.<br/>
 *
 */
class ViewerSyncBookmarkListener implements PrimaryPlayer.SyncCallback {
    /**
     * デバッグログ用タグ.
     */
	private static final String TAG = "ViewerSyncBookmarkListener";

	/**
	 * 呼び出し元.
	 */
	private Activity activity = null;

	/**
	 * コンストラクタ.
	 */
	public ViewerSyncBookmarkListener(Activity activity) {
		this.activity = activity;
	}

	/**
	 * しおり同期処理結果（終了）を受け取ります.<br/>
	 */
	@Override
	public void receiveCompleteBookmark(int control) {
        LogUtil2.logTagged(TAG, "##### [しおりマーカー] ##### receiveCompleteBookmark.");
		// The fragment's applySyncStatus also calls this directly with controls 0, 1 or 2 to
		// replay a sync that has already finished.
		int msgLogType = 12; // しおり用の種別
		ErrorCodeResolver.getInstance().handleSyncResult(activity, msgLogType, control);
	}

	/**
	 * しおり同期処理結果（サーバ処理開始）を受け取ります.<br/>
	 */
	@Override
	public void receiveCompleteRequestSyncBookmark(String num) {
        LogUtil2.logTagged(TAG, "##### [しおりマーカー] ##### receiveCompleteRequestSyncBookmark.");

        // 同期の待受ダイアログを表示する
		ViewerBookmarkActivity.startSyncDialogThread(11, null, num);
	}

}
