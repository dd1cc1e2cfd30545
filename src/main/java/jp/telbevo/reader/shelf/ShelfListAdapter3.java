/*
 * Binds download entries into list rows showing a cover, title, author names, file size, status
 * and new or free badges, a lock icon, a checkbox and a progress overlay. getView resets the
 * shared per-row state, sets the progress bar and overlay, loads the thumbnail, and then binds the
 * checkbox, status, badges and texts from the entry. A bounds listener places the progress bar and
 * overlay over the drawn image. Long clicks open the fragment's download-progress view, and every
 * bind runs checkPendingActions against the owning ShelfListFragment2's flags.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import app.model.DownloadEntry;
import app.shelf.DownloadManager;
import app.util.StringUtils;

public class ShelfListAdapter3 extends ShelfArrayAdapter {
	/**
	 * Caches a row's child views and is stored as the view's tag, so recycled rows skip the
	 * lookups.
	 */
	static class ListViewHolder {
		ImageView newBadge;
		ThumbnailView cover;
		TextView titleText;
		TextView authorText;
		CheckBox checkBox;
		ImageView statusIcon;
		ImageView lockIcon;
		ProgressBar progressBar;
		RelativeLayout infoLayout;
		TextView extraText;
	}

	public ShelfListAdapter3(Context context, ArrayList<DownloadEntry> list ,  AbstractShelfFragment shelfFragment) {
		super(context, 0, list , shelfFragment);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Stores the list layout's row size and checkbox ID in inherited fields.
		viewState.setListRows(94);
		checkboxId =R.id.check_list_id;

	}
	/**
	 * Must run after updateStatus, because that call sets displayState and readState. displayState
	 * 3, 2 and 1 give green, yellow and red status icons, with state 2 also highlighting the
	 * cover. readState 1 and 2 give the list-sized new and free badges.
	 */
	private void applyBackgrounds(ListViewHolder holder ,DownloadEntry entry){
		if(this.displayState == 3){
            holder.statusIcon.setBackgroundResource(R.drawable.btn_status_green);
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else if(this.displayState == 2){
            holder.statusIcon.setBackgroundResource(R.drawable.btn_status_yellow);
            holder.statusIcon.setVisibility(View.VISIBLE);

            //ハイライト
            holder.cover.setColorFilter(highlightFilter);

		}else if(this.displayState == 1){
            holder.statusIcon.setBackgroundResource(R.drawable.btn_status_red);
            holder.statusIcon.setVisibility(View.VISIBLE);
        }

		if (this.readState == 1) {
			holder.newBadge.setBackgroundResource(R.drawable.ico_new_list);
			holder.newBadge.setVisibility(View.VISIBLE);
		}else if(this.readState == 2){
			holder.newBadge.setBackgroundResource(R.drawable.ico_free_list);
			holder.newBadge.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Follows the same three exclusive steps as the grid adapter: start a sync at position
	 * lastIndex - 1, turn on select mode and reset the selection while syncing, or load the next
	 * page in read-only mode. Each flag is set before the work is scheduled, so it is not queued
	 * twice.
	 */
	private void checkPendingActions(int position){
		ShelfFragment fragment = (ShelfListFragment2)shelfFragment;
		if(!fragment.isSyncing() && position == fragment.getLastIndex() - 1){
            fragment.setSyncing(true);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					resetAndRefresh();
				}
			}, 300);
		}else if(!fragment.isSelectMode() &&  fragment.isSyncing()){
            fragment.setSelectMode(true);
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					resetSelection();
				}
			});
		}else if(!fragment.isLoadingNext() && fragment.isReadOnlyFlag() && !fragment.isPendingLoad() ){
			fragment.setLoadingNext(true);
		    fragment.reloadIfHasMore();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		//状態を初期化
		displayState = 0;
		readState = 0;
		isDownloading = false;

		final DownloadEntry entry = getBookAt(position);
		View view;
		ListViewHolder holder = null;
		// The "lead" entry uses a dummy layout without a holder tag, so it is never reused as a
		// book row.
		if (entry != null && entry.getId().equals("lead")) {
			view = inflater.inflate(R.layout.list_item_view_dummy, null);
		} else {
			if (convertView != null && (ListViewHolder) convertView.getTag() != null) {
				holder = (ListViewHolder) convertView.getTag();
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.nob_list_item_view, null);
				holder = new ListViewHolder();
				holder.cover = (ThumbnailView) view.findViewById(R.id.cover_img);
				holder.newBadge = (ImageView) view.findViewById(R.id.list_new_book);
				holder.lockIcon = (ImageView) view.findViewById(R.id.lock_image_id);
				holder.statusIcon = (ImageView) view.findViewById(R.id.list_status_image);
				holder.titleText = (TextView) view.findViewById(R.id.badge_text);
				holder.authorText = (TextView) view.findViewById(R.id.author);				
				holder.checkBox = (CheckBox) view.findViewById(R.id.check_list_id);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.cover_progressBar);
				holder.infoLayout = (RelativeLayout) view.findViewById(R.id.overlay_id);
				holder.extraText = (TextView) view.findViewById(R.id.list_extra);

				view.setTag(holder);
			}

			// A null entry keeps whatever the recycled row showed. Only its click and touch
			// listeners are removed before returning.
			if (entry == null) {
				view.setOnClickListener(null);
				view.setOnTouchListener(null);				
				return view;
			}else{
				//エントリがあれば前のエントリの設定を上書きされないように初期化
				holder.cover.setVisibility(View.VISIBLE);
				holder.cover.setColorFilter(null);
				holder.cover.setImageAlpha(255);
				holder.newBadge.setVisibility(View.INVISIBLE);
				holder.statusIcon.setVisibility(View.INVISIBLE);
				holder.checkBox.setChecked(false);
			}

			updateProgressBar(position, holder.progressBar , entry);
			// The overlay follows the progress bar. During a waiting download, though, a
			// non-waiting entry whose contents are available stays covered.
			if (DownloadManager.getInstance().isWaiting()) {
				if (DownloadManager.getInstance().isWaitingId(entry.getId())) {
					holder.infoLayout.setVisibility(holder.progressBar.getVisibility());
				} else {
					holder.infoLayout.setVisibility(
							shelfFragment.isContentsAvailable( entry.getId() )? View.VISIBLE : holder.progressBar.getVisibility());
				}
			} else {
				holder.infoLayout.setVisibility(holder.progressBar.getVisibility());
			}
			// The listener is attached before the load so the layout update can run when the
			// image's bounds are known.
			holder.cover.setOnNotifyImageUpdateListener(createThumbnailListener(holder));
			ThumbnailLoader.getInstance().load(holder.cover, entry.getThumbnailUrl(), false);
			holder.cover.setBorderSizeDp(1, 1);

			//チェックボックス
			bindCheckBox(holder.checkBox , position, entry.getId());
			//状態の更新
			updateStatus(entry);

			applyBackgrounds(holder ,entry);

			// ファイルサイズ表示
			ShelfUtil.bindFileSizeText(holder.extraText, entry, false);

			if(entry.getHint() != null && !entry.getHint().equals("")){
				holder.lockIcon.setVisibility(View.VISIBLE);
			}else{
				holder.lockIcon.setVisibility(View.INVISIBLE);
			}

			holder.titleText.setText(entry.getTitle());
			// Separates multiple author names with slashes, so "A|B" is shown as "A / B".
			holder.authorText.setText(StringUtils.replaceRegex(entry.getAuthorName(), "\\|", " / "));
			// The entry currently open in the activity hides its cover, checkbox and new badge.
			// GONE also frees the checkbox's space in the row.
			if(shelfFragment.activity.isCurrentContents(entry )) {
				holder.cover.setVisibility(View.INVISIBLE);
				holder.cover.setColorFilter(null);
				holder.checkBox.setVisibility(View.GONE);
				holder.newBadge.setVisibility(View.INVISIBLE);

			}
		}
		view.setOnClickListener(createCheckClickListener(entry.getId(), position));
		view.setOnLongClickListener(createLongClickListener(entry.getId(), position));
		attachTouchListener(view);
		checkPendingActions(position);
		return view;
	}

	/**
	 * Replaces the inherited long-click handler with one that asks the fragment to show download
	 * progress for this row's index. The fragment's return value tells Android whether the long
	 * click was consumed.
	 */
	@Override
	protected View.OnLongClickListener createLongClickListener(final String id, final int idx){
		return new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ShelfFragment fragment = (ShelfFragment)shelfFragment;
				return fragment.showDownloadProgress(v, idx);
			}
		};
	}

	/**
	 * Keeps the holder in a final local so the anonymous listener can reach the row's views. The
	 * progress bar is centered vertically on the image and aligned to its left edge, and the
	 * overlay covers the image exactly.
	 */
	protected ThumbnailBoundsListener createThumbnailListener(ListViewHolder holder){
		final ListViewHolder cach = holder;
		return new ThumbnailBoundsListener() {
			@Override
			public void onBoundsChanged(View view, int left, int top, int right, int bottom) {
				/** Progress */
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cach.progressBar
						.getLayoutParams();
                int h = bottom - top;
				params.topMargin = top + (h / 2) - params.height
						/ 2;
				params.leftMargin = left;
				int w = right - left;
				params.width = w;
				cach.progressBar.setLayoutParams(params);

				/** Overlay*/
				final RelativeLayout.LayoutParams overlayParam = (RelativeLayout.LayoutParams) cach.infoLayout.getLayoutParams();
				overlayParam.topMargin  = top;
				overlayParam.leftMargin = left;
				overlayParam.width = w;
				overlayParam.height = h;
				cach.infoLayout.setLayoutParams(overlayParam);
			
			}
		};
	}

}
