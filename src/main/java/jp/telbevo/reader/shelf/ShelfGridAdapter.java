/*
 * Binds download entries into grid cells showing a cover thumbnail, status and new or free badges,
 * a lock icon, a checkbox, a progress bar and an overlay. getView resets the shared per-row state,
 * updates it from the entry, draws the icons from it, and then lets the overlay and the
 * current-contents check hide indicators. When the thumbnail's drawn bounds change, the bounds
 * listener lines the progress bar, overlay, badge, status icon, checkbox and lock icon up with the
 * image. Each bind also runs checkPendingActions, which uses flags on the owning fragment to
 * schedule a refresh, a selection reset or the next page at most once per trigger.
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
import app.util.DeviceUtil;
import app.util.StringUtils;

public class ShelfGridAdapter extends ShelfArrayAdapter {
	/**
	 * Caches a cell's child views and is stored as the view's tag, so recycled cells skip the
	 * findViewById lookups.
	 */
	static class GridViewHolder {
        CheckBox checkBox;
        ImageView newBadge;
        ImageView statusIcon;
        ImageView lockIcon;
        TextView badgeText;
        ThumbnailView cover;
        ProgressBar progressBar;
        RelativeLayout overlay;
    }

	public ShelfGridAdapter(Context context, ArrayList<DownloadEntry> list, AbstractShelfFragment shelfFragment) {
		super(context, 0, list, shelfFragment);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The column and row sizes differ between tablet mode and other devices.
		if(DeviceUtil.isTabletMode( shelfFragment.activity )){
			viewState.setColumns(144);
			viewState.setListRows(186);
		}else{
			viewState.setColumns(92);
			viewState.setListRows(122);
		}
		// Stores the grid layout's checkbox ID in the inherited checkboxId field.
		checkboxId = R.id.check_grid_id;
	}

	/**
	 * Gives all eight cached child views the same visibility. An empty cell uses it to hide
	 * everything, and a filled cell uses it to show everything before the individual resets.
	 */
	private void setItemVisibility(GridViewHolder holder, int flag){
        holder.checkBox.setVisibility(flag);
        holder.newBadge.setVisibility(flag);
        holder.statusIcon.setVisibility(flag);
        holder.cover.setVisibility(flag);
        holder.badgeText.setVisibility(flag);
        holder.progressBar.setVisibility(flag);
        holder.overlay.setVisibility(flag);
        holder.lockIcon.setVisibility(flag);
	}
	/**
	 * A positive numeric badge wins over the text form. Otherwise badgeStr must be a decimal
	 * integer, and Integer.valueOf normalizes it, so "007" shows as "#7". When neither applies,
	 * the text stays as getView cleared it.
	 */
	private void setBadgeText(GridViewHolder holder, int badge, String badgeStr){
		if(badge > 0){
			holder.badgeText.setText("#" + badge);
		}else if(!StringUtils.isEmpty(badgeStr)){
			holder.badgeText.setText("#" + Integer.valueOf(badgeStr));
		}
	}
	/**
	 * Runs on every bind, and the three branches exclude each other. Each branch sets its fragment
	 * flag before scheduling work, so later binds of the same or other rows do not queue the same
	 * action again.
	 */
	private void checkPendingActions(int position){
		ShelfFragment fragment = (ShelfListFragment)shelfFragment;
		// Binding the row at lastIndex - 1 starts a sync. For example, with lastIndex 10, binding
		// position 9 posts resetAndRefresh to run 300 ms later.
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
	/**
	 * Reads displayState and readState, which updateStatus sets during getView, so it must run
	 * after updateStatus. A state of 0 leaves the icons as getView reset them, which is hidden.
	 */
	private void applyBackgrounds(GridViewHolder holder ,DownloadEntry entry){
		// displayState 3, 2 and 1 select the green, yellow and red status icons. Only state 2 also
		// tints the cover with highlightFilter.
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

		// readState 1 shows the new badge and readState 2 shows the free badge.
		if (this.readState == 1) {
			if(DeviceUtil.isTabletMode( shelfFragment.activity )){
				 holder.newBadge.setBackgroundResource(R.drawable.ico_new_big);
			}else{
				 holder.newBadge.setBackgroundResource(R.drawable.ico_new_big);
			}
			holder.newBadge.setVisibility(View.VISIBLE);
		}else if(this.readState == 2){
			if(DeviceUtil.isTabletMode( shelfFragment.activity )){
				 holder.newBadge.setBackgroundResource(R.drawable.ico_free_big);
			}else{
				 holder.newBadge.setBackgroundResource(R.drawable.ico_free_big);
			}
			holder.newBadge.setVisibility(View.VISIBLE);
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
		GridViewHolder holder = null;
		// The "lead" entry gets its own layout without a holder tag. Because it has no tag, it can
		// never be reused as a book cell: the tag check below forces a fresh inflate when it comes
		// back as convertView.
		if (entry != null && entry.getId().equals("lead")) {
			view = inflater.inflate(((ShelfListFragment) shelfFragment).activity
					.getShelfIconRes(), null);
		} else {
			if (convertView != null && (GridViewHolder) convertView.getTag() != null) {
				holder = (GridViewHolder) convertView.getTag();
				view = convertView;
			} else {
				view = inflater.inflate(((ShelfListFragment) shelfFragment).activity.getShelfLayoutRes(), null);
				holder = new GridViewHolder();
				holder.checkBox = (CheckBox) view.findViewById(R.id.check_grid_id);
				holder.newBadge = (ImageView) view.findViewById(R.id.new_book);
				holder.lockIcon = (ImageView) view.findViewById(R.id.lock_image_id);
				holder.statusIcon = (ImageView) view.findViewById(R.id.status_image);
				holder.cover = (ThumbnailView) view.findViewById(R.id.cover_img);
				holder.badgeText = (TextView) view.findViewById(R.id.badge_text);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.cover_progressBar);
				holder.overlay = (RelativeLayout) view.findViewById(R.id.overlay_id);
				view.setTag(holder);
			}
			//※convertViewは再利用されるので状態をもとに戻す必要があるみたい。
			if (entry == null) {
				setItemVisibility(holder, View.INVISIBLE);
				view.setOnClickListener(null);
				view.setOnLongClickListener(null);
				view.setOnTouchListener(null);
				return view;
			}else{
				//エントリがあれば前のエントリの設定を上書きされないように初期化
				setItemVisibility(holder, View.VISIBLE);
				holder.cover.setImageAlpha(255);
				holder.cover.setColorFilter(null);

				holder.newBadge.setVisibility(View.INVISIBLE);
				holder.statusIcon.setVisibility(View.INVISIBLE);
				holder.checkBox.setChecked(false);
				holder.overlay.setVisibility(View.INVISIBLE);
				holder.lockIcon.setVisibility(View.INVISIBLE);
				holder.badgeText.setText("");
			}

			// The entry is non-null from here on. The lead branch only runs for non-null entries,
			// and a null entry returned above.
			bindCheckBox(holder.checkBox , position, entry.getId());

			//状態を更新
			updateStatus(entry);
			//上書き
			if(DownloadManager.getInstance().isWaiting() && shelfFragment.isContentsAvailable( entry.getId() )){
				displayState = 0;
				readState = 0;
			}
			applyBackgrounds(holder ,entry);

			// A non-empty hint is the only condition that shows the lock icon.
			if(entry.getHint() != null && !entry.getHint().equals("")){
				holder.lockIcon.setVisibility(View.VISIBLE);
			}else{
				holder.lockIcon.setVisibility(View.INVISIBLE);
			}

			updateProgressBar(position, holder.progressBar, entry);

			// The overlay normally follows the progress bar's visibility. During a waiting
			// download, however, an entry other than the waiting one stays covered whenever its
			// contents are available.
			if (DownloadManager.getInstance().isWaiting()) {
				if (DownloadManager.getInstance().isWaitingId(entry.getId())) {
					holder.overlay.setVisibility(holder.progressBar.getVisibility());
				} else {
					holder.overlay.setVisibility(
							shelfFragment.isContentsAvailable( entry.getId() )? View.VISIBLE : holder.progressBar.getVisibility());
				}
			} else {
				holder.overlay.setVisibility(holder.progressBar.getVisibility());
			}

			// The listener is attached before the load starts, so the image's bounds callback can
			// already position the cell's child views when the load completes.
			holder.cover.setOnNotifyImageUpdateListener(createThumbnailListener(holder));
			ThumbnailLoader.getInstance().load(holder.cover, entry.getThumbnailUrl(), false);
			holder.cover.setBorderSizeDp(1, 1);
			// The badge number is written only when the fragment's feature flag is off. Otherwise
			// the text stays empty from the reset above.
			if(!((ShelfListFragment) shelfFragment).isFeatureEnabled()){
				setBadgeText(holder, entry.getBadgeNumber() , entry.getBadgeNumberText());
			}

			// The entry currently open in the activity keeps its slot but hides its cover and
			// indicators.
			if (shelfFragment.activity.isCurrentContents(entry)) {
				holder.cover.setVisibility(View.INVISIBLE);
				holder.cover.setColorFilter(null);
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.statusIcon.setVisibility(View.INVISIBLE);
				holder.lockIcon.setVisibility(View.INVISIBLE);
				holder.newBadge.setVisibility(View.INVISIBLE);

			}

			// オーバーレイ表示中はバッジ類を隠す
			if(holder.overlay.getVisibility() == View.VISIBLE){
				if(holder.newBadge != null ){
					holder.newBadge.setVisibility(View.INVISIBLE);
				}
				holder.statusIcon.setVisibility(View.INVISIBLE);
				holder.lockIcon.setVisibility( View.INVISIBLE );
			}
		}
		// entry is non-null here for both book cells and the lead cell, so getId is safe.
		view.setOnClickListener(createCheckClickListener(entry.getId(), position));
		view.setOnLongClickListener(createLongClickListener(entry.getId(), position));
		attachTouchListener(view);
		checkPendingActions(position);
		return view;
	}

	/**
	 * Reacts to the thumbnail's drawn rectangle, which can be smaller than the view, and places
	 * the other child views relative to it through RelativeLayout margins.
	 */
	protected ThumbnailBoundsListener createThumbnailListener(GridViewHolder holder){
		return new ThumbnailBoundsListener() {
			@Override
			public void onBoundsChanged(View view, int left, int top, int right, int bottom) {
				final int topMargin =top;
				final int leftMargin =left;

                /** Progress */
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.progressBar
                        .getLayoutParams();
                int h = bottom - top;
                int w = right - left;
                // Centers the bar vertically on the image and stretches it to the image width. For
                // example, with top 10, bottom 110 and a bar height of 20, the top margin is 10 +
                // 50 - 10 = 50.
                params.topMargin = topMargin + (h / 2) - params.height / 2;
                params.width = w;
                holder.progressBar.setLayoutParams(params);

				/** Overlay*/
				final RelativeLayout.LayoutParams overlayParam = (RelativeLayout.LayoutParams) holder.overlay.getLayoutParams();
				overlayParam.topMargin  = top;
				overlayParam.leftMargin = left;
				overlayParam.width = w;
				overlayParam.height = h;
				holder.overlay.setLayoutParams(overlayParam);

				/** NEW FREE BADGES*/
				if(holder.newBadge != null) {
					final RelativeLayout.LayoutParams newBadgeParam = (RelativeLayout.LayoutParams) holder.newBadge.getLayoutParams();
					// Places the badge at the image's top-right corner, pushed 2 dp above it and 2
					// dp past its right edge.
					newBadgeParam.topMargin = topMargin - dpToPx(2);
					newBadgeParam.leftMargin = right - newBadgeParam.width + dpToPx(2);
					holder.newBadge.setLayoutParams(newBadgeParam);
				}
                /** Status icon ↓ ↑*/
                RelativeLayout.LayoutParams dlStatusLs = (RelativeLayout.LayoutParams) holder.statusIcon
                        .getLayoutParams();
                // Places the status icon inside the image's bottom-right corner with a 4 px inset.
                dlStatusLs.topMargin = bottom - dlStatusLs.height - 4;
                dlStatusLs.leftMargin = right - dlStatusLs.width - 4;
                holder.statusIcon.setLayoutParams(dlStatusLs);

                /** Checkbox */
                RelativeLayout.LayoutParams checkboxParam = (RelativeLayout.LayoutParams) holder.checkBox
                        .getLayoutParams();
				// The checkbox and the lock icon use the same bottom-left position, inset by 4 px.
				checkboxParam.topMargin = bottom - checkboxParam.height - 4;
				checkboxParam.leftMargin = leftMargin + 4;
                holder.checkBox.setLayoutParams(checkboxParam);

				RelativeLayout.LayoutParams lockParam = (RelativeLayout.LayoutParams) holder.lockIcon.getLayoutParams();
				lockParam.topMargin = bottom - lockParam.height - 4;
				lockParam.leftMargin = leftMargin + 4;
				holder.lockIcon.setLayoutParams(lockParam);

			}
		};
	}
	/**
	 * The display density is read once, when the adapter is created.
	 */
	private float scale = context.getResources().getDisplayMetrics().density;
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel for positive values. For example, 3
	 * dp at density 1.5 gives 4.5 + 0.5 = 5 px.
	 */
	public int dpToPx(int dp) {
		return (int) (dp * scale + 0.5f);
	}

}
