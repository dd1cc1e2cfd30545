/*
 * Binds the downloaded-books list to one of two row layouts. Entries not yet read get a thumbnail
 * row (`shelf_item`) showing cover, title, author, date, size, progress and status overlays. Read
 * entries get a single-line text row (`history_item`) showing only the title key. For each
 * thumbnail row, `getView` resets the shared fields `doneCount` and `showProgress`, and
 * `bindBookView` then refreshes the download state and resets the overlays. Those shared fields,
 * together with `showMark` (which `bindItem` and `clearLoading` write), decide which cover icon,
 * volume number and mark are shown. Each row's click listener either forwards the click to the
 * registered item listener or, in edit mode, toggles that row's checkbox and selection.
 */
package jp.telbevo.reader.shelf;

import app.model.BookEntry;
import app.model.DownloadEntry;
import app.model.ShelfEntry;
import app.shelf.DownloadManager;
import app.util.LogUtil;
import app.util.StringUtils;

import app.exception.DatabaseException;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailBoundsListener;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;

/**
 * Booksアダプタクラス
 */
public class DownloadedBooksAdapter extends ShelfItemAdapter {

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public int getViewTypeCount() {
		// Matches the two values `getItemViewType` returns, so a recycled `convertView` always
		// comes from the same layout as the row it is reused for.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Read entries map to 1 (text row) and others to 0 (thumbnail row). Out-of-range positions
		// also give 0. For example, `getView` asks for position+1 on the last row and gets 0.
		if (items != null && position < items.size()) {
			BookEntry entry = items.get(position);
			if (entry.isRead()) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}
	
	// 0:リストモード 1:グループモード
	public enum ViewMode {
		LIST_MODE_SHOW,
		GROUP_MODE_SHOW
	}
	
	/**
	 * In list mode, downloadable entries get their title from the sub folder and show the
	 * volume-number badge. Group mode always uses the sample key and hides the badge.
	 */
	private ViewMode viewMode2 = ViewMode.LIST_MODE_SHOW;// リスト表示デフォルト
	
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            アプテキスト
	 * @param items
	 *           タイトルLIST
	 * @param shelf
	 *           本棚コールバック
	 * @param vm
	 *           表示モード（リスト、グループ）
	 */
	public DownloadedBooksAdapter(final Context context, final ArrayList items,final AbstractShelfFragment shelf,final ViewMode vm) {

		// アイテムコレクション

		super(context, 0, items,shelf);
		LogUtil.logTagged("DownloadedBooksListViewAdapter", "## start");

	
		// context
		this.context = context;
		// 表示モード
		this.viewMode2 = vm;

		// アイテムコレクション
		this.items = items;

		// LayoutInflater
		this.inflater3 = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.shelf = shelf;

		//select checkBox viewid
		this.viewMode = R.id.edit_mode_select_cb;
		
		// The constructor assigns `context`, `items`, `inflater3` and `shelf` itself, so
		// `createTextItemView` and `createThumbnailItemView` can use `inflater3` as soon as
		// `getView` runs.
		this.holder = shelf.getShelfHelper();

		// `getCount` reads `this.items`, which was assigned above, so the array gets one slot per
		// item present at construction.
		selectedItems = new boolean[getCount()];

		for (int i = 0; i < getCount(); i++) {

			selectedItems[i] = false;
		}
	}

	/**
	 * リストアイテムの表示画面を生成する
	 * 
	 * @param position
	 *            対象リストアイテムのindex
	 * @param convertView
	 *            対象リストアイテムのViewインスタンス
	 * @return リストアイテムのViewインスタンス。
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogUtil.logTagged("DownloadedBooksListViewAdapter",
				"## idx: " + position + " view: " + convertView);
		// ビューホルダー
		ViewHolder viewHolder;

		View view = null;
		String key = "";
		// Shared fields are reset for every row. If nothing sets them while this row is bound
		// (`bindItem` returns before writing them in edit mode), `updateStatusView` sees 0 and
		// leaves the cover icon and volume number hidden.
		doneCount = 0;
		showProgress = false;

		// ConvertViewがない場合
			if (convertView == null) {
			
				viewHolder = new ViewHolder();
			
				// The thumbnail row clears any touch listener and gets the normal list selector as
				// its background. The text row keeps its inflated background.
				if (getItemViewType(position) == 0) {
					// Inflationを生成する
					view = createThumbnailItemView(viewHolder);
					view.setOnTouchListener(null);
					view.setBackgroundResource(R.color.listview_normal_selector);
				} else {
					view = createTextItemView(viewHolder);
						
				}
				// The holder is stored on the view so a recycled view can be rebound without
				// repeating the `findViewById` lookups.
				view.setTag(viewHolder);

			} else {

				view = convertView;
				// Holder
				viewHolder = (ViewHolder) convertView.getTag();

			}
			ShelfEntry entry = null;
			// `entry` stays null and `key` stays "" when the position is outside the list.
			if (items != null && items.size() > 0
					&& items.size() > position) {
				// 書籍情報
				entry = (ShelfEntry) items.get(position);
				// 0,シリーズ作品ID
				key = entry.getTitleKey();
				// Unread entries have their shelf name looked up from their shelf order.
				// `getShelfName` yields null when no shelf has that id.
				if (!entry.isRead()) {
					String shelfName = ShelfInfo.getInstance().getShelfName(
						entry.getShelfOrder());
					entry.setShelfName(shelfName);
				}
			}

			// `getTitleKey` can yield null. Replacing it with "" gives the text row, the service
			// lookup and the click listener a non-null key.
			if (key == null) {

				key = "";

			}

			if (items != null && position < items.size()) {
				LogUtil.logTagged("DownloadedBooksListViewAdapter",
						"## display image total: " + items.size());
				if (getItemViewType(position) == 0) {
					bindBookView(entry, viewHolder, key);
					view.setOnClickListener(createClickListener(key, position));
					if (pendingPosition == position
							&& entry.getDownloadState() != DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
						pendingPosition = -1;
					}
					
					// The underline is hidden when the next row is a read (text) row. On the last
					// row, position+1 is out of range, gives type 0, and the underline stays
					// visible.
					View underline = view.findViewById(R.id.underline);
					if (underline != null) {
						// 見た目をカバーするため、
						// 次の項目が”既読”の場合、
						// この項目に下線はかぶさない
						if (getItemViewType(position + 1) == 1) {
							underline.setVisibility(View.INVISIBLE);
						} else {
							underline.setVisibility(View.VISIBLE);
						}
					}

				} else {
					// Text rows only show the title key. Their holder has `summaryText` alone set,
					// so `bindBookView` must not run for them.
					viewHolder.summaryText.setText(key);
				}
			}

			return view;
	}
	
	
	/**
	 * リストアイテムのビューセット
	 * 
	 * @param entry
	 *            対象リストアイテムの情報
	 * @param viewHolder
	 *            対象リストアイテムのビューホルダー
	 * @param key
	 *            対象リストアイテムのシリーズキー
	 */
	private void bindBookView(ShelfEntry entry, ViewHolder viewHolder,
			String key) {
		// The stored download state is only updated when the service reports `STATUS_DOWNLOADING`;
		// other differences are ignored. A `DatabaseException` is logged and binding continues
		// with the entry's own state.
		try {
			DownloadEntry.DownloadStatus status1 = shelf.shelfService.getTitleVolume(key)
					.getDownloadState();
			if (entry.getDownloadState() != status1) {
					if (status1 == DownloadEntry.DownloadStatus.STATUS_DOWNLOADING) {
						entry.setDownloadState(status1);
					}
			}
		} catch (DatabaseException e) {
		
			LogUtil.logException(e);
		}

		onItemUpdated(entry);
		onItemReset(entry);
		// Overlays are hidden and the checkbox cleared first, because a recycled view still
		// carries the previous row's visibility and checked state.
		viewHolder.coverIcon.setVisibility(View.INVISIBLE);

		viewHolder.checkBox.setChecked(false);
		viewHolder.statusText.setVisibility(View.INVISIBLE);
		viewHolder.badgeIcon.setVisibility(View.INVISIBLE);
		viewHolder.markIcon.setVisibility(View.INVISIBLE);

		updateCheckBox(viewHolder.checkBox, key);

		if (entry != null) {

			// The progress container copies the progress bar's visibility in every case but one.
			// When downloads are waiting, this key is not the waiting one, the entry is not
			// downloadable, and the shelf reports its contents available, the container is forced
			// to `VISIBLE`.
			updateProgress(viewHolder.progressBar, entry);
			if (DownloadManager.getInstance().isWaiting()) {
				if (DownloadManager.getInstance().isWaitingId(key)) {
					viewHolder.progressContainer
							.setVisibility(viewHolder.progressBar.getVisibility());

				} else {
					if (entry.isDownloadable(false)) {
						viewHolder.progressContainer
								.setVisibility(viewHolder.progressBar.getVisibility());
					} else {
						viewHolder.progressContainer
								.setVisibility(this.shelf
										.isContentsAvailable(key)? View.VISIBLE
										: viewHolder.progressBar.getVisibility());
					}
				}
			} else {
				viewHolder.progressContainer
						.setVisibility(viewHolder.progressBar.getVisibility());
			}
			
			// サムネイルリスナーの生成
			viewHolder.thumbnail.setOnNotifyImageUpdateListener(createSizeChangeListener(viewHolder));
			// The bounds listener is registered before the load starts, so the progress views
			// follow the thumbnail's drawn bounds.
			ThumbnailLoader.getInstance().load(viewHolder.thumbnail, entry.getSourceId(), false);
			viewHolder.thumbnail.setBorderSizeDp(1, 1);

			// Both calls read shared state: `showMark` (from `clearLoading`) and `doneCount` (from
			// `bindItem` or the reset in `getView`).
			updateMarkVisibility(viewHolder);
			updateStatusView(viewHolder, entry);
			
			// ★ 書籍情報
			if (viewMode2 == ViewMode.LIST_MODE_SHOW) {
				if (entry.isDownloadable(false)) {
					viewHolder.titleText.setText(entry.getSubFolder());
				} else {
					viewHolder.titleText.setText(entry.getSampleKey());
				}
				// The contents key is shown with every '|' replaced by " / ". For example, "A|B"
				// becomes "A / B".
				viewHolder.authorText
						.setText(StringUtils.replaceRegex(entry.getContentsKey(),
								"\\|", " / "));

			} else {
				viewHolder.titleText.setText(entry.getSampleKey());
				viewHolder.authorText
						.setText(StringUtils.replaceRegex(entry.getContentsKey(),
								"\\|", " / "));
			}

			viewHolder.dateText.setVisibility(View.VISIBLE);
			// The display date is inserted into the `shelf_item_date` format string.
			viewHolder.dateText.setText(context.getString(R.string.shelf_item_date, entry.getDisplayDate()));
			ShelfUtil.bindFileSizeText(viewHolder.countText, entry, true);
		}
	}
	
	/**
	 * Applies the state set by bindItem: 3 and 1 show done_mark_1 and done_mark_0 on the
	 * cover, 4 shows the volume number, and 0 leaves the cover icon hidden. Edit mode hides all of
	 * them. shelf must be a AbstractBSMainFragment or the cast throws.
	 */
	private void updateStatusView(ViewHolder viewHolder, BookEntry entry) {
		if (doneCount == 3) {
			viewHolder.coverIcon
					.setBackgroundResource(R.drawable.done_mark_1);
			if (((AbstractBSMainFragment) shelf)
					.isEditMode()) {
				viewHolder.coverIcon.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.coverIcon
						.setVisibility(View.VISIBLE);
			}
		} else if (doneCount == 1) {
			viewHolder.coverIcon
					.setBackgroundResource(R.drawable.done_mark_0);
			if (((AbstractBSMainFragment) shelf)
					.isEditMode()) {
				viewHolder.coverIcon.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.coverIcon
				.setVisibility(View.VISIBLE);
			}
		} else if (doneCount == 4) {
			if (((AbstractBSMainFragment) shelf)
					.isEditMode()) {
				viewHolder.coverIcon.setVisibility(View.INVISIBLE);
				viewHolder.statusText.setVisibility(View.INVISIBLE);
				viewHolder.badgeIcon.setVisibility(View.INVISIBLE);	
			} else {
				viewHolder.coverIcon.setVisibility(View.INVISIBLE);
				if (viewMode2 == ViewMode.GROUP_MODE_SHOW) {
					viewHolder.statusText
							.setVisibility(View.INVISIBLE);
					viewHolder.badgeIcon.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.statusText
							.setVisibility(View.VISIBLE);
					viewHolder.badgeIcon.setVisibility(View.VISIBLE);
					viewHolder.markIcon.setVisibility(View.INVISIBLE);
					// 巻数
					int volumeNumber = entry.getPriority();
					String vIString = String.valueOf(volumeNumber);
					int nowWidth = viewHolder.statusText
							.getLayoutParams().width;
					// `statusTextWidth` was captured at inflation. A recycled row that was widened
					// for a four-digit number therefore returns to the layout width for shorter
					// ones.
					int newWidth  = viewHolder.statusTextWidth;
					// More than three characters (e.g. 1200 gives "1200") switches to the maximum
					// width; otherwise the width from the inflated layout is used.
					if (vIString.length() > 3) {
						newWidth  = getContext().getResources().getDimensionPixelSize(R.dimen.volume_number_max_width_dp);
					} 
					viewHolder.statusText.getLayoutParams().width = newWidth;
					viewHolder.statusText
							.setTextColor(getContext().getResources()
									.getColor(R.color.list_item_text_color));
					viewHolder.statusText.setText(vIString);
				}
			}
		}
	}
	private void updateMarkVisibility(ViewHolder vh) {
		// The mark shows only outside edit mode and only when `showMark` is set, which requires a
		// non-empty icon URL. Like `updateStatusView`, this needs `shelf` to be an
		// `AbstractBSMainFragment`.
		if (((AbstractBSMainFragment) shelf)
				.isEditMode()) {
			vh.markIcon.setVisibility(View.INVISIBLE);
		} else if (showMark) {
			vh.markIcon.setVisibility(View.VISIBLE);
		} else {
			vh.markIcon.setVisibility(View.INVISIBLE);
		}
	}
	protected ThumbnailBoundsListener createSizeChangeListener(final ViewHolder vh) {
		return new ThumbnailBoundsListener() {
			@Override
			public void onBoundsChanged(View v, int left, int top, int right,int bottom) {
				// プログレスバーのサイズと座標をサムネイルに合わせる。また、プログレスバーのコンテナのサイズと座標をサムネイルに合わせる。
				RelativeLayout.LayoutParams progressBarParams = (RelativeLayout.LayoutParams) vh.progressBar.getLayoutParams();
				// The bar is vertically centred on the thumbnail and matches its width, and the
				// container covers the thumbnail exactly. For example, bounds 10,20,110,170 with a
				// bar height of 8 give height 150, bar topMargin 20+75-4=91, leftMargin 10, width
				// 100, and a 100x150 container at 10,20.
				int height = bottom - top;
				progressBarParams.topMargin = top + (height / 2) - (progressBarParams.height / 2);
				progressBarParams.leftMargin = left;
				progressBarParams.width = right - left;
				vh.progressBar.setLayoutParams(progressBarParams);
				
				RelativeLayout.LayoutParams progressContainerParams = (RelativeLayout.LayoutParams) vh.progressContainer.getLayoutParams();
				progressContainerParams.topMargin = top;
				progressContainerParams.leftMargin = left;
				int width = right - left;
				progressContainerParams.width = width;
				progressContainerParams.height = height;
				vh.progressContainer.setLayoutParams(progressContainerParams);
			}
		};
	}

	// doneCount: 0=DL完了, 1=DL未完了, 3=購入時間なし, 4=巻数表示
	@Override
	protected void bindItem(BookEntry entry) {
		// In edit mode nothing is written, so `doneCount` and `showProgress` keep the values
		// `getView` reset (0 and false).
		if (shelf.isEditMode()) {
			return;
		}
		DownloadEntry.DownloadStatus status = entry.getDownloadState();
		// In list mode a downloadable entry gives 4. Otherwise, a null or "0" purchase time gives
		// 3; a purchase time with a completed download gives 0; any other state gives 1.
		if (viewMode2 == ViewMode.LIST_MODE_SHOW && entry.isDownloadable(false)) {
			showProgress = false;
			doneCount = 4;
		} else {
			showProgress = true;
			if (entry.getPurchaseTime() != null && !entry.getPurchaseTime().equals("0")) {
				if (status == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
					doneCount = 0;
				} else {
					doneCount = 1;
				}
			} else {
				doneCount = 3;
			}
		}
	}
	
	@Override
	protected void clearLoading(BookEntry entry) {
		String markUrl = entry.getIconUrl();
		
		// The mark is shown only when the entry has a non-null, non-empty icon URL.
		if(markUrl == null || markUrl.equals("")) {			
			showMark = false;
			
		} else {
			showMark = true;
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
			// A null or empty list disables every position; otherwise the superclass decides.
			if (items != null && items.size() > 0) {
				return super.isEnabled(position);
				
			}
		return false;
	}

	
	
	
	/**
	 * リストアイテムのクリックリスナー生成
	 * 
	 * @param key
	 * @return クリックリスナー
	 */
	protected View.OnClickListener createClickListener(final String key,
			final int p) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Outside edit mode, the click goes to the listener set by
				// `setOnItemClickListener`, with a null parent, the position captured at bind time
				// and id 0. It is dropped when the fragment's load state is `STATE_DONE`.
				if (!((AbstractBSMainFragment) shelf).isEditMode()) {
					AdapterView.OnItemClickListener listener = getOnItemClickListener(DownloadedBooksAdapter.this);
					if (listener != null) {
						// The check and dispatch are done while holding the `items` list's
						// monitor.
						synchronized (items) {
							int loadState = AbstractBSMainFragment.MODE_NONE;
							if (shelf instanceof AbstractBSMainFragment) {
								loadState = ((AbstractBSMainFragment) shelf)
										.getLoadState();
							}
							if (loadState == AbstractBSMainFragment.STATE_DONE) {
								// do nothing
							} else {
								listener.onItemClick(null, view,
										p, 0L);
							}
						}

					}

				} else {
					// Shadows the field with its AbstractBSMainFragment form.
					AbstractBSMainFragment shelf = (AbstractBSMainFragment) DownloadedBooksAdapter.this.shelf;
					// `viewMode` holds the checkbox view id assigned in the constructor. A checked
					// box is unchecked and its key removed from the fragment's selection;
					// otherwise it is checked and the key added.
					CheckBox checkbox = (CheckBox) view
							.findViewById(viewMode);
					if (checkbox.isChecked()) {
						checkbox.setChecked(false);
						shelf.removeSelected(key);
					} else {
						checkbox.setChecked(true);
						shelf.addSelected(key);
					}

				}
			}
		};
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	private AdapterView.OnItemClickListener onItemClickListener = null;

	/**
	 * The static accessor lets the anonymous click listener read the listener currently stored on
	 * this adapter at click time.
	 */
	static AdapterView.OnItemClickListener getOnItemClickListener(DownloadedBooksAdapter adapter) {
		return adapter.onItemClickListener;
	}

	/**
	 * One of the two create methods fills each holder. Text rows set only `summaryText`; thumbnail
	 * rows set every other field and leave `summaryText` null.
	 */
	static class ViewHolder {

		ThumbnailView thumbnail;

		ImageView coverIcon;

		TextView titleText;

		TextView authorText;

		TextView dateText;

		CheckBox checkBox;

		ImageView badgeIcon;

		TextView statusText;

		int statusTextWidth;

		ProgressBar progressBar;

		RelativeLayout progressContainer;

		TextView summaryText;   //单行时用于显示文本

		TextView countText;

		ImageView markIcon;
	}

	/**
	 * Sized and cleared in the constructor, one slot per item present then.
	 */
	protected boolean[] selectedItems = null;

	protected ArrayList checkedItemList = new ArrayList();
	
	private int pendingPosition = -1;
	private LayoutInflater inflater3;
	protected boolean showMark = false;
	
	private View createTextItemView(ViewHolder viewHolder) {
		// The layout is inflated without a parent. Click and long-click are disabled so the read
		// row does not react to taps.
		View view = inflater3.inflate(
				R.layout.history_item, null);
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		view.setLongClickable(false);
		viewHolder.thumbnail = null;
		viewHolder.coverIcon = null;
		viewHolder.titleText = null;
		// 著者
		viewHolder.authorText = null;
		// dateテキスト
		viewHolder.dateText = null;
		// チェックボックス
		viewHolder.checkBox = null;
		viewHolder.badgeIcon = null;
		// 状態テキスト
		viewHolder.statusText = null;
		// progress
		viewHolder.progressBar = null;
		viewHolder.progressContainer = null;
		// サマリーテキスト
		viewHolder.summaryText = (TextView) view.findViewById(R.id.recommended_summary);
		// The summary is kept to one line and truncated with an ellipsis at the end.
		viewHolder.summaryText.setSingleLine(true);
		viewHolder.summaryText.setEllipsize(TextUtils.TruncateAt.END);
		// 巻数
		viewHolder.countText = null;

		viewHolder.markIcon = null;
		return view;
	}
	
	private View createThumbnailItemView(ViewHolder viewHolder) {
		
		View view ;
		view = inflater3.inflate(
					R.layout.shelf_item, null);
			// サムネイル
		viewHolder.thumbnail = (ThumbnailView) view
					.findViewById(R.id.listImage);
			// カバーアイコン
		viewHolder.coverIcon = (ImageView) view
					
					.findViewById(R.id.cover_icon);
			// 書籍タイトル
		viewHolder.titleText = (TextView) view
					.findViewById(R.id.listTextTitle);
			// 著者
		viewHolder.authorText = (TextView) view
					
					.findViewById(R.id.listTextAuthor);
			// dateテキスト
		viewHolder.dateText = (TextView) view
					
					.findViewById(R.id.listtextdate);
			// チェックボックス
		viewHolder.checkBox = (CheckBox) view
					.findViewById(R.id.edit_mode_select_cb);

		viewHolder.badgeIcon = (ImageView) view
				.findViewById(R.id.badgeIcon);
		viewHolder.statusText = (TextView) view
					.findViewById(R.id.statusText);
		// The layout width is recorded before any binding changes it, so `updateStatusView` can
		// restore it.
		viewHolder.statusTextWidth = viewHolder.statusText.getLayoutParams().width;
		viewHolder.countText = (TextView) view
				.findViewById(R.id.number_volumes);
		viewHolder.progressBar = (ProgressBar) view
				.findViewById(R.id.progress_bar);
		viewHolder.progressContainer = (RelativeLayout) view
				.findViewById(R.id.progress_container);
		viewHolder.summaryText = null;
		viewHolder.markIcon = (ImageView) view
				.findViewById(R.id.black_mark_img);
		
		return view;
	}

}
