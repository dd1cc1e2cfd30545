package jp.telbevo.reader.shelf;

import android.content.Context;

import java.util.ArrayList;

import app.shelf.DownloadManager;
import app.model.BookEntry;
import app.model.BookItem;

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
	protected void setSelectState(final BookEntry entry) {
		// 選択ステータス
		if (entry.getViewerFlag() == 0) {
			this.selectStatus = 1;
		} else {
			this.selectStatus = 0;
		}
		// ダウンロード状態
		final BookItem.DownloadStatus status = entry.getDownloadState();
		// フォント設定済みフラグ
		this.fontSet = true;
		// ダウンロード可能かどうかのフラグ
		this.downloadFlag = 1;
		// This matches the list adapter, except that a RESUME status also gives flag 0 while
		// DownloadManager is waiting.
		if ((entry.getEnabledFlag() == null) || (entry.getEnabledFlag().equals("0"))) {
			this.downloadFlag = 3;
		} else if ((status == BookItem.DownloadStatus.STATUS_DOWNLOAD_COMPLETE)
				|| ((status == BookItem.DownloadStatus.STATUS_DOWNLOAD_RESUME) && DownloadManager.getInstance()
						.isWaiting())) {
			this.downloadFlag = 0;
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
