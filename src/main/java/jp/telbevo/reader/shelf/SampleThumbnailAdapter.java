package jp.telbevo.reader.shelf;

import android.content.Context;

import java.util.ArrayList;

import app.shelf.DownloadManager;
import app.model.BookEntry;
import app.model.DownloadEntry;

/**
 * サンプル本棚用ThumbnailAdapter.
 * 
 */
public class SampleThumbnailAdapter extends ThumbnailAdapter
{

	/**
	 * コンストラクタ.
	 * @param context Activity
	 * @param viewMode ViewMode
	 * @param items アイテムのデータリスト
	 * @param fragment ShelfFragment
	 */
	public SampleThumbnailAdapter(Context context, int viewMode, ArrayList items, AbstractShelfFragment fragment) {
		// The menu resource id comes from the fragment's activity, so fragment and its activity
		// must be set when this adapter is constructed.
		super(context, viewMode, fragment.activity.getMenuResId(), items, fragment);
	}

	/**
	 * サンプルシリーズとして設定.
	 * @return true:シリーズ
	 */
	@Override
	protected boolean isSeriesEnabled() {
		// シリーズではない
		return false;
	}

	/**
	 * 選択状態の設定.
	 * @param entry 書籍情報
	 */
	@Override
	protected void bindItem(final BookEntry entry) {
		// 選択ステータス
		if (entry.getViewerFlag() == 0) {
			this.pendingCount = 1;
		} else {
			this.pendingCount = 0;
		}
		// ダウンロード状態
		final DownloadEntry.DownloadStatus status = entry.getDownloadState();
		// フォント設定済みフラグ
		this.showProgress = true;
		// ダウンロード可能かどうかのフラグ
		this.doneCount = 1;
		// This matches the list adapter, except that a RESUME status also gives flag 0 while
		// DownloadManager is waiting.
		if ((entry.getEnabledFlag() == null) || (entry.getEnabledFlag().equals("0"))) {
			this.doneCount = 3;
		} else if ((status == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE)
				|| ((status == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME) && DownloadManager.getInstance()
						.isWaiting())) {
			this.doneCount = 0;
		}
	}

	/**
	 * 選択可/選択不可.
	 * @param index インデックス
	 * @return true:選択可 false:選択不可
	 */
	@Override
	public boolean isEnabled(int index) {
		// A null or empty list makes every index disabled.
		if ((this.items == null) || this.items.size() <= 0) {
			return false;
		} else {
			return super.isEnabled(index);
		}
	}

}
