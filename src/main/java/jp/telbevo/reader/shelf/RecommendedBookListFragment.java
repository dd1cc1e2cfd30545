/*
 * Shows the recommended-books shelf in list form only: it binds to the recommend shelf id, forces
 * list mode, returns no grid adapter and hides the view-mode control. Tapping a row that is past
 * its time limit builds a dialog whose confirm listener deletes the book. Tapping any other row
 * stores the download model, posts a sample copy for entries in normal state and opens the book.
 * hasSelection records that a book was opened, so requestRefresh and the two drawer items post a
 * page refresh. Pull-to-refresh is switched off again after edit mode exits, tab changes and every
 * list display.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import app.analytics.AnalyticsTracker;
import app.dialog.WhiteListMessageDialog;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.model.DownloadEntry;
import app.shelf.BookShelfDao;
import app.shelf.TimeLimitChecker;
import app.util.LogUtil2;

public class RecommendedBookListFragment extends AbstractBSMainFragment {
	
	/**
	 * Set to true in onItemClick when a book is opened and never reset here; it gates
	 * postPageRefresh in requestRefresh and onItemSelected.
	 */
	private boolean hasSelection = false;
	
	/**
	 * Assigned in createListAdapter and returned by getCurrentAdapter, which returns null until
	 * the list adapter has been created.
	 */
	private ShelfListAdapter5 listAdapter = null;
	
    public RecommendedBookListFragment(int pageNum, BSFragmentActivity activity) {
        super(pageNum, activity);
		// shelfType and currentShelf both take the recommend shelf id, so getShelfType reports
		// that shelf.
		shelfInfo = ShelfInfo.getInstance();
		shelfType = shelfInfo.getRecommendShelfId();
		currentShelf = shelfType;
    }

    private void disablePullToRefresh() {
    	// The pull list view may not exist yet, so the call is skipped rather than dereferencing
    	// null.
    	if (getPullListView() != null) {
    		getPullListView().setPullToRefreshEnabled(false);
    	}
    }

    private void selectItem(View view, int index) {
    	// opens the book as the shelf lists do (onItemClick would call back here without end)
    	onTouchListItem(view, index);
    }

    private void setSelectedIndex(int index) {
    	// Writes the inherited pendingIndex, which getSelectedIndex reads back.
    	this.pendingIndex = index;
    }

	@Override
	public void onEditModeExit(int returnCode) {
		super.onEditModeExit(returnCode);
		// The options menu is closed and this fragment is registered again as the controller
		// callback before the refresh; pull-to-refresh is disabled after that refresh.
		this.activity.closeOptionsMenu();

		activity.getFragmentController().setCallback(this);
		activity.getFragmentController().refresh();
	    disablePullToRefresh();
    }

    @Override
    public boolean requestRefresh() {
    	// Always returns false; it only posts a page refresh once a book has been opened.
    	if (hasSelection) {
			this.activity.postPageRefresh();
		}
    	return false;
    }
    
    @Override
    public void onTabChanged(int index) {
    	disablePullToRefresh();
    }
    
    @Override
    protected void showShelfItems(boolean force, BSFragmentActivity.ShelfViewMode currentMode,
    		ArrayList books) {
    	// Ignores force and currentMode and always shows the list view without forcing.
    	super.showShelfItems(false, BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST, books);
	    disablePullToRefresh();
	}

    @Override
	protected void createShelfListView(ArrayList books) {
    	super.createShelfListView(books);
    	// The view-mode switcher is hidden because this shelf has no grid adapter to switch to.
    	getViewModeHelper().setVisible(false);
    }
    
	@Override
	protected ShelfItemAdapter getCurrentAdapter() {		
		return listAdapter;
	}
	
	protected int getSelectedIndex() {
		return this.pendingIndex;
	}
	
	@Override
	public String getTitle() {
	 return this.activity.getString(2131886101);		
	}

	@Override
	public void onItemSelected(int drawerItemType) {
		// Handles 1 and 13, the items offered by getItems (both close the list); other types are ignored.
		switch(drawerItemType) {
			case 1:
			case 13:
	        if (hasSelection) {
				this.activity.postPageRefresh();
			}
	      	this.activity.postUpdateShelf();
	      	this.activity.handleBack();
				break;
		}
	}

	@Override
	protected int getShelfType() {
		return this.shelfType;
	}
	
	@Override
	public BookListAdapter createListAdapter(Context context, int resource,
			ArrayList objects,  AbstractShelfFragment fragment) {
		// The resource argument is ignored in favour of the shelf_recommend_list_item layout.
		listAdapter = new ShelfListAdapter5(context, jp.telbevo.reader.R.layout.shelf_recommend_list_item, objects, fragment);
		return listAdapter;
	}

	@Override
	public ThumbnailAdapter createGridAdapter(Context context, int resource,
			ArrayList objects, AbstractShelfFragment fragment) {
		return null;
	}

	@Override
	public ArrayList getMenuItems() {
		// Returns null; the drawer items come from getItems instead.
		return null;
	}

	@Override
	public ArrayList getItems() {
		ArrayList menuList = new ArrayList();
		// Offers items 13 and 1 in that order; onItemSelected handles both.
		menuList.add(new MenuItemState(13, true));
		menuList.add(new MenuItemState(1, true));
		return menuList;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		
		// The index is stored and read back, so pos always equals position.
		setSelectedIndex(position);
		int pos = getSelectedIndex();
		// The download model is loaded before the time-limit check, so it is built even for
		// entries that end up in the over-limit branch.
		DownloadEntry downloadModel = bookItemFactory.loadEntry((BookEntry) shelfBooks.get(pos), shelfInfo.getRecommendShelfId());

		BookEntry entry = (BookEntry) shelfBooks.get(pos);
		if (new TimeLimitChecker(entry.getLocation(), entry.getPublisher()).isOverLimit()) {
			LogUtil2.logTagged("RecommendedBookListFragment", "#### " + "over time_limit");
			// The dialog receives a RemoveContentListener keyed by the entry's title key, and a
			// NoOpClickListener for its other choice.
			new WhiteListMessageDialog(activity, 2131886143,
								2131886151, 2131886156, 2131886157,
								new RemoveContentListener(((BookEntry) shelfBooks.get(pos)).getTitleKey()), new NoOpClickListener());
		} else {
		// The download model is handed to the activity before the book is opened.
		activity.setDownloadingModel(downloadModel);
		
		// Only entries in STATUS_NORMAL post a sample copy; entries in any other state are opened
		// without one.
		if (downloadModel.getDownloadState()==DownloadEntry.DownloadStatus.STATUS_NORMAL){
			this.activity.postCopySampleShelf2(downloadModel.getLocation(), downloadModel.getPublisher());	
		}
			// hasSelection is set before opening, so later refresh requests post a page refresh.
			hasSelection = true;
			selectItem(view, pos);
		}
	}

	@Override
	public MenuItemsProvider getShelfCallback() {
		return null;
	}

	private class NoOpClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	public class RemoveContentListener implements DialogInterface.OnClickListener {
		/**
		 * Holds the title key passed in from onItemClick.
		 */
		String contentId = null;
		public RemoveContentListener(String contentId) {
			this.contentId = contentId;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Deleting from the database comes first; if it throws DatabaseException, the shelf
			// removal, reload and analytics events are all skipped. A ShelfException stops the
			// steps that follow the one that raised it.
			try {
				// 蔵書リストから削除
				BookShelfDao.getInstance().deleteBook(this.contentId);
				removeShelfBook(this.contentId);
				activity.postShelfReload();
				Bundle options = new Bundle();
				// The "select" value "expiration" goes with the remove_content event, and a second
				// remove_content_limited event is logged with no parameters.
				options.putString("select", "expiration");
				
				AnalyticsTracker.getInstance().logEvent("remove_content", options);
				AnalyticsTracker.getInstance().logEvent("remove_content_limited");				

			} catch (DatabaseException e) {
				LogUtil2.logExceptionDetail(e);
			} catch (ShelfException e) {
				LogUtil2.logExceptionDetail(e);
			}
		}
		
	}

	@Override
	public boolean isHomeShelf() {
		return false;
	}
}
