/*
 * Receives marker-memo sync callbacks and turns them into UI: a finished sync goes to
 * ErrorCodeResolver with the marker message type, and a started server request opens the wait
 * dialog with the number it received.
 */
package jp.telbevo.reader.viewer.config.bookmark;

import app.shelf.ErrorCodeResolver;

import android.app.Activity;

import app.util.LogUtil2;

import app.marker.MarkerSyncController;

/**
 * ビューアの同期リスナー実装クラス（マーカーメモ）.<br/>
 *
 */
class ViewerSyncMarkerListener implements MarkerSyncController.SyncListener {
    /**
     * デバッグログ用タグ.
     */
	private static final String TAG = "ViewerSyncMarkerListener";

	/**
	 * 呼び出し元.
	 */
	private Activity activity = null;

	/**
	 * コンストラクタ.
	 */
	public ViewerSyncMarkerListener(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 同期処理結果（終了）を受け取ります.<br/>
	 */
	@Override
	public void receiveCompleteMarker(int control) {
        LogUtil2.logTagged(TAG, "##### [しおりマーカー] ##### receiveCompleteMarker.");
		// The fragment's applySyncStatus also calls this directly with controls 0, 1 or 2 to
		// replay a sync that has already finished.
		int msgLogType = 26; // マーカーメモ用の種別
		ErrorCodeResolver.getInstance().handleSyncResult(activity, msgLogType, control);
	}

	/**
	 * 同期処理結果（サーバ処理開始）を受け取ります.<br/>
	 */
	@Override
	public void receiveCompleteRequestSyncMarker(String num) {
        LogUtil2.logTagged(TAG, "##### [しおりマーカー] ##### receiveCompleteRequestSyncMarker.");

		// 同期の待受ダイアログを表示する
		ViewerBookmarkActivity.startSyncDialogThread(21, null, num);
	}

}
