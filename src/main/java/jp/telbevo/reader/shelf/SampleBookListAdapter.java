package jp.telbevo.reader.shelf;

import android.content.Context;

import java.util.ArrayList;

import app.model.BookEntry;
import app.model.DownloadEntry;

/**
 * サンプル本棚用BookListAdapter.
 * 
 */
public class SampleBookListAdapter extends BookListAdapter
{

	/**
	 * コンストラクタ.
	 * @param context Activity
	 * @param viewMode ViewMode
	 * @param items アイテムのデータリスト
	 * @param fragment ShelfFragment
	 */
	public SampleBookListAdapter(Context context, int viewMode, ArrayList items, AbstractShelfFragment fragment) {
		super(context, viewMode, items, fragment);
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
		// 閲覧制限フラグ
		if ((entry.getEnabledFlag() == null) || (entry.getEnabledFlag().equals("0"))) {
			// A null or "0" enabled flag gives doneCount 3 whatever the download state.
			// Otherwise the flag becomes 0 only when the download is complete, and stays 1 in
			// every other state.
			this.doneCount = 3;
		} else if (status == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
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
		// A null or empty list makes every index disabled without consulting the base class.
		if ((this.items == null) || this.items.size() <= 0) {
			return false;
		} else {
			return super.isEnabled(index);
		}
	}

}
