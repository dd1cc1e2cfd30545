/*
 * Binds each row of the free-reading history list, which holds book rows and message rows. getView
 * builds a row or reuses a recycled one through its ItemHolder tag. It resets the adapter's shared
 * status fields, then fills a book row's thumbnail, progress bar, status icon, title, author,
 * date, size text and listeners from one BookEntry. bindItem turns an entry's state into the
 * doneCount code that updateStatusIcon draws, and createLayoutListener keeps the progress bar
 * aligned with the thumbnail once the thumbnail knows its bounds.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.shelf.BookShelfDao;
import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailBoundsListener;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;
import app.model.BookEntry;
import app.model.DownloadEntry;
import app.util.LogUtil2;
import app.util.StringUtils;

/**
 * 読み放題履歴シェルフのアダプタークラス<br>
 * 
 *
 */
public class FreeReadBookHistoryAdapter extends BookListAdapter {

	/**
	 * Caches the child views of one row in the row's tag so that a recycled row skips the lookups.
	 * Book rows fill every field except messageText; message rows fill only messageText. getView
	 * chooses which set to use from the view type.
	 */
	static class ItemHolder {
		ThumbnailView thumbnail;
		ImageView iconLeft;
		ImageView newMark;
		ImageView statusIcon;
		TextView titleText;
		TextView dateText;
		TextView authorText;
		CheckBox checkBox;
		ProgressBar progressBar;
		TextView messageText; // only for message view
		RelativeLayout progressContainer;
		TextView sizeText;
	}

	private static final String LOG_TAG = "FreeReadBookHistoryAdapter";

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param layoutResourceId
	 * @param data
	 * @param fragment シェルフフラグメント
	 */
	public FreeReadBookHistoryAdapter(Context context, int layoutResourceId, ArrayList data
			, AbstractShelfFragment fragment) {
		super(context, layoutResourceId, data, fragment);
		LogUtil2.logi(LOG_TAG, "## start");
		// a touch in edit mode ticks this row's check box
		viewMode = R.id.selection_checkbox;
	}

	/**
	 * Stores the entry's status in the shared doneCount field, which updateStatusIcon reads. A
	 * null or "0" enabled flag gives 3 (expired icon), a completed download gives 0 (no icon), and
	 * any other state gives 1 (downloading icon). The enabled-flag test runs first, so a disabled
	 * entry shows as expired even when it is downloaded. The null test comes before equals, so a
	 * missing flag causes no exception.
	 */
	@Override
	protected void bindItem(BookEntry item) {
		showProgress = true;
		pendingCount = 0;

		DownloadEntry.DownloadStatus downloadState = item.getDownloadState();

		showProgress = true;

		// ステータス種別を設定
		if (item.getEnabledFlag() == null || item.getEnabledFlag().equals("0")) {
			doneCount = 3;
		} else if (downloadState == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
			doneCount = 0;
		} else {
			doneCount = 1;
		}
	}

	private View createItemView(ItemHolder holder) {
		// The view is inflated with a null parent, so the root's layout_ attributes from the
		// layout file are not applied here.
		View itemView = inflater.inflate(itemLayoutRes, null);
		holder.thumbnail = (ThumbnailView) itemView.findViewById(R.id.shelf_list_item_image);
		holder.iconLeft = (ImageView) itemView.findViewById(R.id.left_corner_icon);
		holder.newMark = (ImageView) itemView.findViewById(R.id.shelf_new_mark);
		holder.statusIcon = (ImageView) itemView.findViewById(R.id.status_icon_view);
		holder.titleText = (TextView) itemView.findViewById(R.id.shelf_list_title);
		holder.dateText = (TextView) itemView.findViewById(R.id.shelf_list_date);
		holder.authorText = (TextView) itemView.findViewById(R.id.shelf_list_autor);
		holder.checkBox = (CheckBox) itemView.findViewById(R.id.selection_checkbox);
		holder.progressBar = (ProgressBar) itemView.findViewById(R.id.shelf_list_download_progress_bar);
		holder.progressContainer = (RelativeLayout) itemView.findViewById(R.id.shelf_list_download_base_layout);
		holder.sizeText = (TextView) itemView.findViewById(R.id.tv_file_size);
		// Book rows never use messageText, so it stays null.
		holder.messageText = null;
		return itemView;
	}

	/**
	 * doneCount 0 changes nothing, so the icon keeps the INVISIBLE state that getView sets just
	 * before this call.
	 */
	private void updateStatusIcon(ItemHolder holder, BookEntry item) {
		// ステータスアイコン設定
		if (doneCount == 3) {
			holder.statusIcon.setBackgroundResource(R.drawable.status_icon_expired);
			holder.statusIcon.setVisibility(View.VISIBLE);
		} else if (doneCount == 2) {
			holder.statusIcon.setBackgroundResource(R.drawable.status_icon_pending);
			holder.statusIcon.setVisibility(View.VISIBLE);
			// 153 out of 255 shows a pending thumbnail at 60% opacity. getView sets the alpha back
			// to 255 before this runs, so a recycled row does not stay dimmed.
			holder.thumbnail.setImageAlpha(153);
		} else if (doneCount == 1) {
			holder.statusIcon.setBackgroundResource(R.drawable.status_icon_downloading);
			holder.statusIcon.setVisibility(View.VISIBLE);
		} else if (doneCount == 4) {
			// Code 4 hides the icon explicitly. The other codes either show an icon or leave the
			// INVISIBLE state from getView.
			holder.statusIcon.setVisibility(View.INVISIBLE);
		}
	}

	private View createMessageView(ItemHolder holder) {
		View itemView = inflater.inflate(R.layout.shelf_list_message, null);
		// Message rows get no click or long-click handling, so tapping a message does nothing.
		itemView.setOnClickListener(null);
		itemView.setOnLongClickListener(null);
		itemView.setLongClickable(false);
		holder.thumbnail = null;
		holder.iconLeft = null;
		holder.newMark = null;
		holder.statusIcon = null;
		holder.titleText = null;
		holder.authorText = null;
		holder.dateText = null;
		holder.checkBox = null;
		holder.progressBar = null;
		holder.progressContainer = null;
		holder.sizeText = null;

		// On a message row this text view is the only holder field that is set.
		holder.messageText = (TextView) itemView.findViewById(R.id.shelf_message_text);

		// A long message is cut to one line ending in an ellipsis, so the row keeps a single-line
		// height.
		holder.messageText.setSingleLine(true);
		holder.messageText.setEllipsize(TextUtils.TruncateAt.END);
		return itemView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		View itemView = convertView;

		// doneCount, pendingCount and showProgress are adapter fields shared by all rows, so they
		// are reset before each row is bound.
		doneCount = 0;
		pendingCount = 0;
		showProgress = false;

		// viewがnullの時
		if (convertView == null) {
			holder = new ItemHolder();

			// Type 0 is a book row; any other type is a message row. A recycled convertView reuses
			// the holder from its tag, so the list must hand back only views of the same type for
			// the holder's fields to match.
			if (getItemViewType(position) == 0) {
				itemView = createItemView(holder);
				itemView.setOnTouchListener(null);
				itemView.setBackgroundResource(R.drawable.bg_selector_book_item);
			} else {
				itemView = createMessageView(holder);
			}

			/* リストのViewHolderを保持 */
			itemView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		String bookId;
		BookEntry item = null;

		// Three cases are possible. If there is data, a position past the end gets an empty id. If
		// the list is empty and a header exists, the header is returned on its own. In any other
		// case the id is empty.
		if (items != null && items.size() > 0) {
			/* item 取得 */
			if (items.size() <= position) {
				bookId = "";
			} else {
				item = (BookEntry) items.get(position);
				bookId = item.getTitleKey();
			}
		// リストが空の場合はヘッダービューを返す
		} else if (headerView != null) {
			// With 1 or 3 columns the header is laid out with its button; any other column count
			// uses the plain layout.
			if (columns == 1 || columns == 3) {
				ShelfUtil.layoutItemViewWithButton(headerView, this.holder);
			} else {
				ShelfUtil.layoutItemView(headerView, this.holder);
			}
			return headerView;
		} else {
			bookId = "";
		}

		// A null title key becomes "" so that the check-box binding and the message text below
		// never receive null.
		if (bookId == null) {
			bookId = "";
		}

		if (items != null && position < items.size()) {
			// メッセージ表示の場合
			if (getItemViewType(position) != 0) {
				// A message row shows the entry's title key as its text and skips every book
				// binding below.
				holder.messageText.setText(bookId);

				return itemView;
			}
			onItemUpdated(item);
			// Alpha and colour filter are reset because a recycled row may still carry the dimming
			// from updateStatusIcon for an earlier item.
			holder.thumbnail.setImageAlpha(255);
			holder.thumbnail.setColorFilter(null);

			/* 書影 */
			holder.thumbnail.setVisibility(View.VISIBLE);

			/* 左上のアイコン */
			holder.iconLeft.setVisibility(View.INVISIBLE);

			/* ステータスアイコン */
			holder.statusIcon.setVisibility(View.INVISIBLE);

			/* チェックボタン */
			holder.checkBox.setChecked(false);
			// The box is unchecked first, and then updateCheckBox sets its state and visibility
			// from bookId.
			updateCheckBox(holder.checkBox, bookId);

			if (item == null) {
				return itemView;
			}

			// プログレスバー
			updateProgress(holder.progressBar, item);
			// The container copies the visibility that updateProgress chose for the bar, so a
			// hidden bar also hides its frame.
			holder.progressContainer.setVisibility(holder.progressBar.getVisibility());
			// holder.thumbnailの大きさをもとに holder.progressBar の大きさを決める
			holder.thumbnail.setOnNotifyImageUpdateListener(createLayoutListener(holder));

			/* 書影の読込 */
			ThumbnailLoader.getInstance().load(holder.thumbnail, item.getSourceId(), false);
			// Draws a 1 dp border around the thumbnail.
			holder.thumbnail.setBorderSizeDp(1, 1);

			updateStatusIcon(holder, item);

			// The file size shows only when the shelf is a main shelf fragment sorted by download
			// size. Every other shelf passes false.
			boolean isSizeVisible = false;
			if (shelf instanceof AbstractBSMainFragment) {
				AbstractBSMainFragment mainFragment = (AbstractBSMainFragment) shelf;
				isSizeVisible = (mainFragment.getSortOrder() == BookShelfDao.SortOrder.ORDER_BY_DL_SIZE);
			}
			ShelfUtil.bindFileSizeText(holder.sizeText, item, isSizeVisible);

			/* タイトル */
			holder.titleText.setText(item.getSampleKey());

			/* New マーク */
			if (item.getIconUrl() != null && !item.getIconUrl().equals("")) {
				// The new mark depends on iconUrl being non-empty. The same field is parsed for
				// the date below.
				holder.newMark.setVisibility(View.VISIBLE);
			} else {
				holder.newMark.setVisibility(View.INVISIBLE);
			}

			/* 著者 */
			// 区切り文字「|」を「 / 」に置換する
			holder.authorText.setText(StringUtils.replaceRegex(item.getContentsKey(), "\\|", " / "));

			holder.dateText.setVisibility(View.VISIBLE);

			/* 最終閲覧日 */
			holder.dateText.setText("");
			if (StringUtils.isEmpty(item.getIconUrl()) == false) {
				// The regex splits on a hyphen, a space or a colon. A value shaped a-b-c d:e:f
				// gives six parts, and the first three fill the date string. Fewer than three
				// parts leave the date blank.
				String[] infos = item.getIconUrl().split("-| |:");
				if (infos.length >= 3) {
					holder.dateText.setText(shelf.getString(R.string.shelf_list_item_date_text,
							infos[0], infos[1], infos[2]));
				}
			}

			// The listener is cleared before it is conditionally added again, so a recycled row
			// does not keep an earlier row's touch listener when its check box is now visible.
			itemView.setOnTouchListener(null);
			if (holder.checkBox.getVisibility() != View.VISIBLE) {
				View.OnTouchListener touchListener = createTouchListener();
				itemView.setOnTouchListener(touchListener);
			}

			View.OnClickListener clickListener = createClickListener(bookId, position);
			// タッチした場合
			itemView.setOnClickListener(clickListener);

			// 長押し対応
			itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (itemLongClickListener != null) {
						// The call forwards a null parent view and id 0. When no listener is set,
						// returning false leaves the long press unconsumed.
						return itemLongClickListener.onItemLongClick(null, v, position, 0);
					}

					return false;
				}
			});

			// 読書中のコンテンツのサムネイルは非表示にする
			if (shelf.activity.isCurrentContents(item)) {
				// The thumbnail of the content that is open right now is hidden.
				holder.thumbnail.setVisibility(View.INVISIBLE);
				holder.thumbnail.setColorFilter(null);
			}

			View divider = itemView.findViewById(R.id.shelf_divider);
			if (divider != null) {
				// The divider is hidden when the next row is a message row (type 1), so no
				// separator line is drawn against the message.
				if (getItemViewType(position + 1) == 1) {
					divider.setVisibility(View.INVISIBLE);
				} else {
					divider.setVisibility(View.VISIBLE);
				}
			}
		}

		return itemView;
	}

	@Override
	public boolean isEnabled(int position) {
		// With no items the only view is the header, so no position is enabled and taps on the
		// header are ignored.
		if (items == null || items.size() <= 0) {
			return false;
		}
		return super.isEnabled(position);
	}

	/**
	 * サムネイル画像の上に、ダウンロード経過を示す {@link android.widget.ProgressBar} の現在位置を反映させる
	 * {@link ThumbnailBoundsListener} を生成して返す
	 *
	 * @param holder リスナーで {@link android.view.View} にアクセスするための情報が格納された {@link ItemHolder}
	 * @return {@link ThumbnailBoundsListener} のインターフェースを実装したインスタンス
	 */
	protected ThumbnailBoundsListener createLayoutListener(final ItemHolder holder) {
		return new ThumbnailBoundsListener() {
			@Override
			public void onBoundsChanged(View v, int left, int top, int right, int bottom) {
				// The bar is centred vertically on the thumbnail and spans its width. For example,
				// top 10, bottom 110 and a bar height of 20 give a topMargin of 10 + 50 - 10 = 50.
				RelativeLayout.LayoutParams lp =
						(RelativeLayout.LayoutParams) holder.progressBar.getLayoutParams();
				lp.topMargin = top + (bottom - top) / 2 - lp.height / 2;
				lp.leftMargin = left;
				lp.width = right - left;
				// プログレスバーの大きさを決める
				holder.progressBar.setLayoutParams(lp);

				RelativeLayout.LayoutParams rl =
						(RelativeLayout.LayoutParams) holder.progressContainer.getLayoutParams();
				// The container is set to the thumbnail's exact bounds, so it covers the cover
				// image.
				rl.topMargin = top;
				rl.leftMargin = left;
				rl.width = lp.width;
				rl.height = bottom - top;
				// プログレスバーのコンテナを書影と同じ大きさにする
				holder.progressContainer.setLayoutParams(rl);
			}
		};
	}
}
// end of file
