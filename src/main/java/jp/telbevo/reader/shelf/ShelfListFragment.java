/*
 * Shows one shelf's books through a ShelfGridAdapter built over displayItems, with a title bar and
 * sort bar created in createShelfView. The constructor loads items, passes the column count to
 * appendPendingItems, clamps lastIndex and finishes loading. reload clears displayItems and
 * reloads the adapter when none of them has a download date. If displayItems is empty when the
 * view is built, the activity is asked to go back and no view is returned.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.telbevo.reader.R;
import app.model.DownloadEntry;
import app.sortbar.SortBarController;

public class ShelfListFragment extends ShelfFragment {

	public int spanCount = 0;

	public ShelfListFragment(int shelfViewType, int shelfId, String name, BSFragmentActivity activity) {
		super(shelfViewType, activity, shelfId, name, true);
		loadItems();
		spanCount = getColumnCount();
		appendPendingItems(spanCount);
		// For example, with spanCount 3, a lastIndex of 5 becomes 2 and a lastIndex of 3 stays 3.
		lastIndex = lastIndex>spanCount ? 2 : lastIndex;
		onAfterContentsLoaded();
		currentShelf = shelfId;
	}

	@Override
	public void reload() {
		clearWaitingSelection();
		createGroupGridView(shelfBooks);
		if (displayItems!=null && displayItems.size()>0 && adapter!=null) {
			Iterator iterator = this.displayItems.iterator();
			// Stops at the first entry whose resolved DownloadEntry has a download date and only
			// redraws. If no entry has one, displayItems is cleared and the adapter reloads from
			// the shelf before redrawing.
			while (true) {
				if (iterator.hasNext()) {
					DownloadEntry item = resolveItem((ShelfBookItem)iterator.next());
					if (item==null || item.getDownloadDate() == null) {
						continue;
					}
				} else {
					// no item has been downloaded yet
					displayItems.clear();
					adapter.reloadFromShelf();
				}
				adapter.notifyDataSetChanged();
				break;
			}
		}
		super.reload();
	}

	@Override
	protected void showShelfItems(boolean isCacheVisible, BSFragmentActivity.ShelfViewMode shelfViewMode, ArrayList downloadingItems) {
		createGroupGridView(shelfBooks);
		if (editHelper!=null) {
			// The change flag is true when there is no sort controller or it is hidden. The bar
			// expands only when the cache is visible and there are items.
			boolean changed = sortController==null || !sortController.isVisible();
			editHelper.setVisibleExpanded(isCacheVisible && displayItems.size() > 0, changed);
		}
	}

	public boolean isFeatureEnabled() {
		return itemManager.isChanged();
	}

	@Override
	protected View createShelfView() {
		ArrayList items = displayItems;
		if (items == null || items.size() <= 0) {
			activity.handleBack();
			return null;
		}
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.list_shelf, null);
		FrameLayout titleLayout = (FrameLayout)view.findViewById(R.id.fl_customized_title);
		titleLayout.setBackgroundResource(R.color.monochrome);
		TextView titleView = (TextView)view.findViewById(R.id.tv_shelf_title);
		// The title comes from the first waiting item with a non-empty subtitle; when the title
		// view still reads empty, displayItems are searched the same way.
		for (int i = 0; i < waitingItems.size(); i++) {
			String title = ((ShelfBookItem)waitingItems.get(i)).getSubtitle();
			if (title==null || "".equals(title)) {
				continue;
			}
			titleView.setText(title);
			break;
		}
		if ("".equals(titleView.getText())) {
			for (int i = 0; i < displayItems.size(); i++) {
				String title = ((ShelfBookItem)displayItems.get(i)).getSubtitle();
				if (title==null || "".equals(title)) {
					continue;
				}
				titleView.setText(title);
				break;
			}
		}
		titleView.setSelected(true);
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		view.findViewById(R.id.rl_center).setOnTouchListener(this);
		view.setOnTouchListener(this);
		editHelper = new SortBarController(activity, (ViewGroup)view.findViewById(R.id.ll_top_bar));
		SortBarCallback listener = new SortBarCallback();
		editHelper.setListener(listener);

		return view;
	}
	
	@Override
	public ShelfGridAdapter createGroupAdapter(Context context, ArrayList items, AbstractShelfFragment shelf) {
		syncing = false;
		// Always wraps displayItems rather than the items argument, and is kept in adapter for
		// reload and configuration changes.
		ShelfGridAdapter gridAdapter = new ShelfGridAdapter(getActivity(), displayItems, shelf);
		adapter = gridAdapter;
		return gridAdapter;
	}

	
	@Override
	public void onShelfViewReady(View shelfView) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-runs onAfterContentsLoaded after each configuration change, then redraws if an
		// adapter exists.
		onAfterContentsLoaded();
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}

}
