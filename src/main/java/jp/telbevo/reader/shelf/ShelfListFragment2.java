/*
 * A shelf fragment that shows one shelf's items in a ListView, with a caption, a header bar and a
 * sort bar controller. Its list adapter is a ShelfListAdapter3 built over displayItems. The scroll
 * position is saved through saveScrollPosition and put back once when showShelfItems applies the
 * books. With no items to display, creating the view goes back instead of building it.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import app.model.DownloadEntry;
import app.sortbar.SortBarController;

public class ShelfListFragment2 extends ShelfFragment {
	
	private int savedFirstVisible = 0;
	private int savedTop = 0;

	public ShelfListFragment2(int initType, int shelfId, String shelfName,
			BSFragmentActivity callback) {
		super(initType, callback , shelfId , shelfName, false);
				
		// lastIndex is clamped after the pending items are appended: any value above 3 becomes 2,
		// and a value of 3 or less is kept. For example, 5 becomes 2 and 3 stays 3.
		loadItems();
		appendPendingItems(3);
				
		lastIndex = lastIndex > 3 ? 2 : lastIndex;
		currentShelf = shelfId;
	}

	/**
	 * The saved position is cleared after being applied, so a later restore without a new save
	 * scrolls to the top.
	 */
	private void restoreListScroll() {
		if (getView() == null) {
			return;
		}
		final ListView list = (ListView)getView().findViewById(R.id.shelf_grid_id);
		list.setSelectionFromTop(savedFirstVisible, savedTop);
		savedFirstVisible = 0;
		savedTop = 0;
	}
	
	@Override
	public void reload() {
		// The waiting selection is cleared before the base reload runs.
		clearWaitingSelection();
		super.reload();
	}

	@Override
	public void saveScrollPosition() {
		if (getView() == null) {
			return;
		}

		try {
			final ListView list = (ListView)getView().findViewById(R.id.shelf_grid_id);
			// The first visible child's top is usually zero or negative, which records how far
			// that row has scrolled off the screen. An empty list keeps the earlier values.
			if (list.getChildCount() > 0) {
				savedFirstVisible = list.getFirstVisiblePosition();
				savedTop = list.getChildAt(0).getTop();
			}
		} catch (Exception e) {
			savedFirstVisible = 0;
			savedTop = 0;
		}
	}
	
	@Override
	protected void showShelfItems(boolean hasNetwork , BSFragmentActivity.ShelfViewMode viewType , ArrayList newShelfBooks){
		// Scroll restoration has to follow applyBooks so the saved position refers to the new
		// contents.
		applyBooks(shelfBooks);
		restoreListScroll();
		if ( null != editHelper ) {
			// The edit bar expands only with network access and at least one item, and it stays
			// shown while the sort controller is visible.
			boolean hideBar = true;
			if (null != sortController && sortController.isVisible() ) hideBar  = false;
			editHelper.setVisibleExpanded(
			    hasNetwork && (displayItems.size() > 0), hideBar);
		}		
		
	}
	
	@Override
	protected View createShelfView(){
		// With no items, the fragment asks the activity to go back and returns null instead of a
		// view.
		if ( null == displayItems || displayItems.size() <= 0 ) {
			activity.handleBack();
			return null;
		}
		View view = getActivity().getLayoutInflater().inflate(R.layout.view_shelf_list, null);
		
		final TextView titleText = (TextView)view.findViewById(R.id.shelf_caption);
		// The caption is the first non-empty subtitle among waitingItems, falling back to
		// displayItems. Both lists must hold ShelfBookItem instances because of the casts.
		String str = "";
		for (int i = 0; i < waitingItems.size(); i++) {
			str = ((ShelfBookItem) waitingItems.get(i)).getSubtitle();
			if ( null != str && !"".equals(str) ) {
				titleText.setText(str);
				break;
			}
		}
		if ( "".equals(titleText.getText()) ) {
			for (int i = 0; i < displayItems.size(); i++) {
				str = ((ShelfBookItem) displayItems.get(i)).getSubtitle();
				if ( null != str && !"".equals(str) ) {
					titleText.setText(str);
					break;
				}
			}
		}
		titleText.setSelected(true);
		
		//ヘッダーバー
		view.findViewById(R.id.classic_reader_heads).setOnClickListener(this);
		//並び替え
		view.findViewById(R.id.sort_bar).setOnTouchListener(this);
		view.setOnTouchListener(this);
		
		editHelper = new SortBarController(this.activity, (ViewGroup)view.findViewById(R.id.sortbar_line));
		SortBarCallback listener = new SortBarCallback();
		editHelper.setListener(listener);
				
		return view;
	}

	@Override
	public ShelfListAdapter3 createGroupListAdapter(Context context ,ArrayList<DownloadEntry> items ,  AbstractShelfFragment fragment) {
		// Clears syncing so the new adapter's end-of-list check can start a sync again.
		syncing = false;
		
		ShelfListAdapter3 adapter = new ShelfListAdapter3(context, displayItems ,fragment);
		this.adapter =  adapter;
		return adapter;
	}	
}
