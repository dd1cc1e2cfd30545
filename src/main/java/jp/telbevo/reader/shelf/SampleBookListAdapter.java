package jp.telbevo.reader.shelf;

import android.content.Context;

import java.util.ArrayList;

import app.model.BookEntry;
import app.model.BookItem;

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
		// 閲覧制限フラグ
		if ((entry.getEnabledFlag() == null) || (entry.getEnabledFlag().equals("0"))) {
			// A null or "0" enabled flag gives downloadFlag 3 whatever the download state.
			// Otherwise the flag becomes 0 only when the download is complete, and stays 1 in
			// every other state.
			this.downloadFlag = 3;
		} else if (status == BookItem.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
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
		// A null or empty list makes every index disabled without consulting the base class.
		if ((this.items == null) || this.items.size() <= 0) {
			return false;
		} else {
			return super.isEnabled(index);
		}
	}

}
