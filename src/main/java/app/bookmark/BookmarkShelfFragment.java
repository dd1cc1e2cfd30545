/*
 * Shows a shelf of titles and, for a chosen title, a detail panel that slides up with two tabs
 * listing its bookmarks and marker memos. Loading runs on two worker threads. CheckThread copies
 * the sort bar's sorted books into listItems and posts 1001. LoadThread fetches the two lists for
 * one title and posts 1011 on success or 1012 on failure. The handler receives those results, plus
 * title selection (1002) and content opening (1013, 1014), and moves displayState between INIT,
 * DISP_FIRST (title list only) and DISP_SECOND (detail panel open), while both threads and
 * onFilter lock listItems while filling it.
 */
package app.bookmark;

import app.shelf.BookmarkStore;
import app.shelf.BookShelfDao;

import app.model.BookEntry;
import app.model.PurchaseItem;
import app.model.ShelfEntry;
import app.model.SyncRecord;

import app.preference.SortShelfPreference;

import app.menu.MenuCallback;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;

import app.sortbar.ListActionListener;
import app.sortbar.SortBarController2;

import app.util.LogUtil2;
import app.util.PermissionHelper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.exception.BookmarkException;
import app.exception.DatabaseException;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.AbstractShelfFragment;
import jp.telbevo.reader.shelf.BSFragmentActivity;

/**
 * Also acts as its own menu callback and item provider: getShelfCallback returns this, and
 * getItems and onItemSelected work with menu ids 1 and 13.
 */
public class  BookmarkShelfFragment extends AbstractShelfFragment implements MenuCallback, MenuItemsProvider
{
	private static final String LOG_TAG = "Book\uff4darkShelfFragment";
	
	/** アイテムリスト */
	private ArrayList<ShelfEntry>   listItems   = new ArrayList<ShelfEntry>();

	/** しおり・マーカーメモリスト */
	private ArrayList bookmarks = null;
	/**
	 * Both lists are replaced together by loadData on a LoadThread; once it returns neither is
	 * null, though either may be empty, so the handler and onResume test their sizes to decide
	 * whether the panel has anything to show.
	 */
	private ArrayList markerMemos = null;

	/**
	 * Each worker thread sets its own field back to null after posting its result.
	 */
	private CheckThread checkThread = null;

	private LoadThread loadThread = null;

	/**
	 * Inflated by setupTabs and kept so the next setupTabs call can remove them from the content
	 * frame before adding fresh ones.
	 */
	private FrameLayout bookmarkTabView = null;
	private FrameLayout markerMemoTabView = null;

	/** 表示状態 */
	private DisplayState displayState = DisplayState.INIT;
	/**
	 * Tab that setupTabs selects when it rebuilds the panel; reset to the bookmark tab whenever
	 * the panel is closed or turns out empty.
	 */
	private Tab currentTab = Tab.TAB_BOOKMARK;

	/**
	 * Looked up again on every setupTabs call; selectTab uses them, so it must not run before
	 * setupTabs has set them.
	 */
	private TextView bookmarkTabButton = null;
	private TextView markerMemoTabButton = null;
    
    /**
     * Created once in createShelfView; supplies the sorted books read by loadListItems and reports
     * filtering and selection through ShelfListener.
     */
    private SortBarController2 shelfViewer = null;

	/**
	 * Set by message 1002: LoadThread gets its own copies of shelfId and shelfName, and title is
	 * the heading setupTabs shows.
	 */
	private String shelfId = null;
	private String shelfName = null;
	private String title = null;
	/**
	 * True while a slide of the detail panel is running; requestRefresh treats that as busy and
	 * returns true.
	 */
	private boolean animating = false;


    public BookmarkShelfFragment(int screen_id, BSFragmentActivity activity) {
		super(screen_id, activity);
	}

	/**
	 * Created without a looper argument, so messages run on the looper of the thread that
	 * constructs the fragment; the worker threads post here so that view changes and state updates
	 * happen on that thread. The same handler is passed to every list adapter.
	 */
	private Handler handler = new Handler() {
		// メッセージ
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil2.logtrace(LOG_TAG, "##### [しおり本棚] ##### message = " + msg);
			switch (msg.what) {
				// A failed check drops back to INIT and leaves through handleBack. On success with
				// the panel open, the panel's lists are reloaded for the same title instead of
				// calling updateList, which would reset displayState to DISP_FIRST.
				case 1001: // 本棚一覧の読込完了
					if ("success".equals((String)msg.obj)) {
						if (displayState == DisplayState.DISP_SECOND) {
							loadThread = new LoadThread(BookmarkShelfFragment.this.handler, shelfId, shelfName);
							loadThread.start();
						} else {
							updateList();
						}
					} else {
						displayState = DisplayState.INIT;
						activity.handleBack();
					}
					break;
				// The panel is shown only when at least one list has entries: if already open
				// (DISP_SECOND) it is just made visible with rebuilt tabs, otherwise it slides in.
				// With both lists empty the panel is hidden, the title list redrawn and the
				// selection cleared; for example, getBookmarks returns an empty list and
				// getMarkers throws, so loadData still reports success with two empty lists.
				case 1011: // しおり・マーカーメモの読込成功
					if (bookmarks != null && bookmarks.size() > 0 ||
					    markerMemos != null && markerMemos.size() > 0) {
						if (getView() != null) {
							setupTabs(title, currentTab);
							if (displayState == DisplayState.DISP_SECOND) {
								View v = (LinearLayout)getView().findViewById(R.id.detailPanel);
								v.setVisibility(View.VISIBLE);
							}
							else
							{
								showDetailPanel();
							}
						}
					} else {
						if (getView() != null) {
							View v = (LinearLayout)getView().findViewById(R.id.detailPanel);
							if (v.getVisibility() == View.VISIBLE) {
								v.setVisibility(View.GONE);
							}
							updateList();
						}
						displayState = DisplayState.DISP_FIRST;
						currentTab = Tab.TAB_BOOKMARK;
						shelfId = null;
						shelfName = null;
					}
					break;
				// Also sent by LoadThread on failure and by touchListener and requestRefresh while
				// the panel is open. Tabs are rebuilt before the slide-down so the leaving panel
				// shows current contents, and the title list is redrawn if the loading view had
				// hidden it.
				case 1012: // 詳細を閉じる（読込失敗時も）
					if (getView() != null) {
						View detailPanel = (LinearLayout) getView().findViewById(R.id.detailPanel);
						if (detailPanel.getVisibility() == View.VISIBLE) {
							setupTabs(title, currentTab);
							hideDetailPanel();
						}
						ListView listView = (ListView) getView().findViewById(R.id.shelfListView);
						if (listView.getVisibility() != View.VISIBLE) {
							updateList();
						}
					}
					currentTab = Tab.TAB_BOOKMARK;
					shelfId = null;
					shelfName = null;
					break;
				// Looks up the stored volume by the record's tag and note; a DatabaseException is
				// only printed, so the activity can receive a null info.
				case 1013:
				{
					SyncRecord syncRecord = (SyncRecord) msg.obj;
					BookEntry info = null;
					try {
						info = BookShelfDao.getInstance().getVolumeInfo(syncRecord.getTag(), syncRecord.getNote(), false);
					} catch (DatabaseException e) {
						e.printStackTrace();
					}
					activity.handleDownloadedBook(info, syncRecord);
				}
				break;
				// Same lookup for a purchase item, keyed by its title and code, before the
				// activity opens the content; info stays null if the lookup throws.
				case 1014:
				{
					PurchaseItem purchaseItem = (PurchaseItem) msg.obj;
					BookEntry info = null;
					try {
						info = BookShelfDao.getInstance().getVolumeInfo(purchaseItem.getTitle(), purchaseItem.getCode(), false);
					} catch (DatabaseException e) {
						e.printStackTrace();
					}
					activity.openDownloadedContent(info, purchaseItem);
				}
				break;
				// The payload is a three-element array: shelf id, shelf name, then the panel
				// heading. The result comes back as 1011 or 1012.
				case 1002: // 本棚選択
				{
					String[] values = (String[])msg.obj;
					shelfId = values[0];
					shelfName = values[1];
					title = values[2];
					loadThread = new LoadThread(BookmarkShelfFragment.this.handler, shelfId, shelfName);
					loadThread.start();
				}
				break;
				default:
					break;
			}
		}
	};

	/**
	 * Slides the panel down by its own height (Y from 0 to 1.0 of itself) after removing both
	 * touch listeners, so touches no longer send 1012. The panel is kept VISIBLE so the slide is
	 * drawn; only when it ends does the panel become GONE and displayState return to DISP_FIRST.
	 */
	private void hideDetailPanel() {
		if (getView() == null) {
			return;
		}
		final LinearLayout detailPanel = (LinearLayout) getView().findViewById(R.id.detailPanel);
		detailPanel.setVisibility(View.VISIBLE);
		View shelfArea = getView().findViewById(R.id.shelfarea);
		shelfArea.setOnTouchListener(null);
		detailPanel.setOnTouchListener(null);
		Animation inAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, // FromX
				Animation.RELATIVE_TO_SELF, 0.0f, // ToX
				Animation.RELATIVE_TO_SELF, 0.0f, // FromY
				Animation.RELATIVE_TO_SELF, 1.0f // ToY
		);
		// Same duration as the slide-in in showDetailPanel.
		inAnim.setDuration(BATCH_SIZE);
		inAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { } // アニメーション開始時の処理
			@Override
			public void onAnimationEnd(Animation animation) { // アニメーション終了時の処理
				if (getView() != null) {
					View v = (LinearLayout) getView().findViewById(R.id.detailPanel);
					if (v != null) {
						v.setVisibility(View.GONE);
						v.clearAnimation();
					}
				}
				displayState = DisplayState.DISP_FIRST;
				animating = false;
			}
			@Override
			public void onAnimationRepeat(Animation animation) { } // アニメーション繰り返し時の処理
		});
		// Unlike startAnimation, setAnimation only attaches the animation to run when the view is
		// next drawn; animating stays true until onAnimationEnd clears it.
		detailPanel.setAnimation(inAnim);
		animating = true;
	}

	/**
	 * Slides the panel up from one own height below (Y from 1.0 to 0.0) and puts touchListener on
	 * both the shelf area and the panel. displayState becomes DISP_SECOND only when the slide
	 * ends, so touches during the slide pass through.
	 */
	private void showDetailPanel() {
		if (getView() == null) {
			return;
		}
		final LinearLayout detailPanel = (LinearLayout)getView().findViewById(R.id.detailPanel);
		detailPanel.setVisibility(View.VISIBLE);
		View shelfArea = getView().findViewById(R.id.shelfarea);
		shelfArea.setOnTouchListener(touchListener);
		detailPanel.setOnTouchListener(touchListener);
		detailPanel.setOnClickListener(null);
		Animation inAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,1.0f,
				Animation.RELATIVE_TO_SELF,0.0f );
			inAnim.setDuration(BATCH_SIZE);	// アニメーション時間を設定
			inAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }// アニメーション開始時の処理
				@Override
				public void onAnimationEnd(Animation animation) {	// アニメーション終了時の処理
					displayState = DisplayState.DISP_SECOND;
					if (getView() != null) {
						View v = (LinearLayout) getView().findViewById(R.id.detailPanel);
						if (v != null) {
							v.clearAnimation();
						}
					}
						animating = false;
				}
				@Override
				public void onAnimationRepeat(Animation animation) { }// アニメーション繰り返し時の処理
			});
		detailPanel.setAnimation(inAnim);	// アニメーションを設定
		animating = true;
	}

	/**
	 * Consumes the touch and closes the panel only while it is fully open; otherwise it returns
	 * false and the touch goes on to the views below.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if (displayState == DisplayState.DISP_SECOND) {
				handler.sendMessage(handler.obtainMessage(1012));
				return true;
			}
			return false;
		}
	};


	/**
	 * Marks one button selected and shows only that tab's view; any other value changes nothing.
	 */
	private void selectTab(Tab tab) {
		if (tab == Tab.TAB_BOOKMARK) {
			currentTab = Tab.TAB_BOOKMARK;
			bookmarkTabButton.setSelected(true);
			markerMemoTabButton.setSelected(false);
			bookmarkTabView.setVisibility(View.VISIBLE);
			markerMemoTabView.setVisibility(View.GONE);
		} else if (tab == Tab.TAB_MARKERMEMO) {
			currentTab = Tab.TAB_MARKERMEMO;
			bookmarkTabButton.setSelected(false);
			markerMemoTabButton.setSelected(true);
			bookmarkTabView.setVisibility(View.GONE);
			markerMemoTabView.setVisibility(View.VISIBLE);
		}
	}

	public enum Tab {
		TAB_BOOKMARK,
		TAB_MARKERMEMO
	}

	/**
	 * Reads the Tab that setupTabs stored as the view tag, so it only fits the two tab buttons.
	 */
	public class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Tab tab = (Tab) v.getTag();
			selectTab(tab);
		}
	}

	/**
	 * INIT until the first successful check, DISP_FIRST while only the title list shows,
	 * DISP_SECOND while the detail panel is open.
	 */
	public enum DisplayState {
		INIT,
		DISP_FIRST,
		DISP_SECOND
	}

	/**
	 * Fetches one title's bookmarks and marker memos away from the handler's thread while holding
	 * the listItems lock, so it never overlaps CheckThread or onFilter.
	 */
	private class LoadThread extends Thread {
		private Handler handler;
		private String shelfId;
		private String shelfName;
		LoadThread(Handler handler, String shelfId, String shelfName) {
			this.handler = handler;
			this.shelfId = shelfId;
			this.shelfName = shelfName;
		}
		@Override
		public void run() {
			boolean result = false;
			synchronized (listItems) {
				result = loadData(shelfId, shelfName);
			}
			if (result) {
				// loadData succeeds when either list came back, even empty; the handler then
				// decides whether there is anything to show.
				handler.sendMessage(handler.obtainMessage(1011, "success"));
			} else {
				handler.sendMessage(handler.obtainMessage(1012, "fail"));
			}
			loadThread = null;
		}
	}

	/**
	 * Rebuilds listItems from the sort bar under the lock and reports "success" or "fail" as
	 * message 1001.
	 */
	private class CheckThread extends Thread {
		private Handler handler;
		CheckThread(Handler handler) {
			this.handler = handler;
		}
		@Override
		public void run() {
			String result = "fail";
			synchronized (listItems) {
				boolean loaded = loadListItems();
				if (loaded) {
					result = "success";
				}
			}
			handler.sendMessage(handler.obtainMessage(1001, result));
			checkThread = null;
		}
	}

	/**
	 * A new empty view is inflated each time; updateList clears the empty frame before adding it,
	 * so only one copy is attached.
	 */
	public View createEmptyView() {
		LayoutInflater inflater = activity.getLayoutInflater();
		return inflater.inflate(R.layout.bookmark_empty, null);
	}

	/**
	 * Detaches the adapters from the title list and both tab lists; each lookup is null-checked,
	 * so a list that is not present is skipped.
	 */
	private void clearAdapters() {
		View root = getView();
		if (root != null) {
			ListView listView = (ListView) root.findViewById(R.id.shelfListView);
			if (listView != null) {
				listView.setAdapter(null);
			}
			ListView bookmarkListView = (ListView) root.findViewById(R.id.bookmarkListView);
			if (bookmarkListView != null) {
				bookmarkListView.setAdapter(null);
			}
			ListView markerMemoListView = (ListView) root.findViewById(R.id.markerMemoListView);
			if (markerMemoListView != null) {
				markerMemoListView.setAdapter(null);
			}
		}
	}

	/**
	 * Reverse of showLoadingView: hides the loading view and shows the title list.
	 */
	private void showListView() {
		if (getView() == null) {
			return;
		}
		View loadingView = (FrameLayout) getView().findViewById(R.id.loadingview);
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		ListView listView = (ListView) getView().findViewById(R.id.shelfListView);
		if (listView != null) {
			listView.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Rebuilds both tabs from the current bookmarks and markerMemos. The previous tab views are
	 * removed from the content frame first, so repeated calls from 1011, 1012 and onResume don't
	 * stack views. Ends with selectTab, which needs the buttons set just above.
	 */
	private void setupTabs(String title, Tab tab) {
		if (getView() == null) {
			return;
		}

		TextView shelfTitle = (TextView) getView().findViewById(R.id.shelftitle);
		shelfTitle.setText(title);

		bookmarkTabButton = (TextView) getView().findViewById(R.id.bookmarktab_button);
		bookmarkTabButton.setTag(Tab.TAB_BOOKMARK);
		bookmarkTabButton.setOnClickListener(new TabClickListener());

		markerMemoTabButton = (TextView) getView().findViewById(R.id.markermemotab_button);
		markerMemoTabButton.setTag(Tab.TAB_MARKERMEMO);
		markerMemoTabButton.setOnClickListener(new TabClickListener());

		FrameLayout content = (FrameLayout) getView().findViewById(R.id.content);

		LayoutInflater inflater = activity.getLayoutInflater();

		if (bookmarkTabView != null) {
			content.removeView(bookmarkTabView);
		}
		if (markerMemoTabView != null) {
			content.removeView(markerMemoTabView);
		}

		// ブックマークタブ
		bookmarkTabView = (FrameLayout) inflater.inflate(R.layout.bookmark_tab, null);
		content.addView(bookmarkTabView);
		ListView bookmarkListView = (ListView) bookmarkTabView.findViewById(R.id.bookmarkListView);
		bookmarkListView.setAdapter(new BookmarkListAdapter(activity, bookmarks, handler, false));

		// マーカーメモタブ
		markerMemoTabView = (FrameLayout) inflater.inflate(R.layout.markermemo_tab, null);
		content.addView(markerMemoTabView);
		ListView markerMemoListView = (ListView) markerMemoTabView.findViewById(R.id.markerMemoListView);
		markerMemoListView.setAdapter(new MarkerMemoListAdapter(activity, markerMemos, handler, false));

		selectTab(tab);
	}

	/**
	 * Binds listItems to the title list, or shows the empty view when there are none. It always
	 * sets displayState to DISP_FIRST, so a caller that needs DISP_SECOND must set it again
	 * afterwards, as onResume does.
	 */
	private void updateList() {
		if (getView() == null) {
			return;
		}

		if (listItems != null && !listItems.isEmpty()) {
			ListView listView = (ListView) getView().findViewById(R.id.shelfListView);
			listView.setAdapter(new BookmarkShelfAdapter(activity, listItems, handler));
			listView.setOnItemClickListener(null);
			((FrameLayout) getView().findViewById(R.id.emptyView)).removeAllViews();
			
			// Always true here, since this branch only runs with a non-empty list.
			shelfViewer.setVisible(listItems.size() > 0);
		} else {
			FrameLayout emptyView = (FrameLayout)getView().findViewById(R.id.emptyView);
			emptyView.removeAllViews();
			emptyView.addView(createEmptyView());
		}
		displayState = DisplayState.DISP_FIRST;
		showListView();
	}


	@Override
	public void onRefresh() {
		LogUtil2.logtrace(LOG_TAG, "##### [しおり本棚] ##### onRefreshData");
	}
	
	/**
	 * Returns true when it handled the request itself, by cancelling a busy sort or running slide,
	 * or by closing an open panel through 1012; otherwise it detaches the adapters and returns
	 * false.
	 */
	@Override
	public boolean requestRefresh() {
        if ((shelfViewer != null && shelfViewer.isSortingBusy()) || animating) {
            shelfViewer.cancel(false);
            return true;
    	}
		if (displayState == DisplayState.DISP_SECOND) {
			handler.sendMessage(handler.obtainMessage(1012));
			return true;
		}
		clearAdapters();
		return false;
	}
	
	/**
	 * Detaches the adapters and repeats the full check behind the loading view.
	 */
	@Override
	public void reload() {
		LogUtil2.logtrace(LOG_TAG, "##### [しおり本棚] ##### onRefresh");
		clearAdapters();
        startLoad();
	}
	
	/**
	 * Returns true if either lookup returned a list. Both fields are nulled first so a failure
	 * cannot leave the previous title's lists, and the finally block swaps any null for an empty
	 * list. Example: getBookmarks returns a list and getMarkers throws, giving true with
	 * markerMemos empty.
	 */
	private boolean loadData(String shelfId, String shelfName) {
		// どちらかのリストが取得できていれば成功
		boolean result = false;
		bookmarks = null;
		markerMemos = null;
		try {
			bookmarks = BookmarkStore.getInstance().getBookmarks(shelfId, shelfName);
			markerMemos = BookmarkStore.getInstance().getMarkers(shelfId, shelfName, false);
		} catch (BookmarkException e) {
			LogUtil2.logExceptionDetail(e);
		} finally {
			if (bookmarks == null) {
				bookmarks = new ArrayList();
			} else {
				result = true;
			}
			if (markerMemos == null) {
				markerMemos = new ArrayList();
			} else {
				result = true;
			}
		}
		return result;
	}	
	
	/**
	 * Copies the sort bar's list-mode books into listItems, casting each to ShelfEntry. Returns
	 * false, leaving listItems empty, when there is no sort bar or no sorted list.
	 */
	private boolean loadListItems() {
		listItems.clear();
		if (shelfViewer != null) {
			ArrayList<BookEntry> bookEntries = shelfViewer.getSortedBooks(SortBarController2.ViewMode.MODE_LIST);
			if (bookEntries != null) {
				for (BookEntry bookEntry : bookEntries) {
					listItems.add((ShelfEntry) bookEntry);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Hides the title list behind the loading view until showListView or updateList runs.
	 */
	private void showLoadingView() {
		if (getView() == null) {
			return;
		}
		ListView listView = (ListView) getView().findViewById(R.id.shelfListView);
		if (listView != null) {
			listView.setVisibility(View.GONE);
		}
		View loadingView = (FrameLayout) getView().findViewById(R.id.loadingview);
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Called from onViewCreated and reload; the result arrives as message 1001.
	 */
	private void startLoad() {
		showLoadingView();
		checkThread = new CheckThread(handler);
		checkThread.start();
	}
	
    /**
     * onFilter replaces listItems under the same lock the worker threads use and then redraws; the
     * other callbacks refresh the fragment controller, and onSelected also shows the loading view
     * until a later redraw.
     */
    protected class ShelfListener implements ListActionListener {
        @Override
        public void onSelected(SortBarController2 ctrl) {
            activity.getFragmentController().refresh();
            showLoadingView();
        }
    
        @Override
        public void onDeselected(SortBarController2 ctrl) {
            activity.getFragmentController().refresh();
        }
    
        @Override
        public void onReleased(SortBarController2 ctrl) {
            updateList();
            activity.getFragmentController().refresh();
        }
    
        @Override
        public void onFilter(SortBarController2 ctrl, ArrayList bookEntries) {
            synchronized (listItems) {
                listItems.clear();
                for (Object bookEntry : bookEntries) {
                    listItems.add((ShelfEntry) bookEntry);
                }
                updateList();
                showListView();
            }
            activity.getFragmentController().refresh();
        }
    }

	@Override
	protected void prepareShelfData() {
	}

	@Override
	protected View createShelfView() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View bmroot = inflater.inflate(R.layout.bookmark_shelf, null);
		// Only the first call creates the sort bar; later calls return a new layout while the sort
		// bar stays bound to the first one.
		if (shelfViewer == null) {
			shelfViewer = new SortBarController2(activity, (ViewGroup) bmroot.findViewById(R.id.shelf_root));
			ShelfListener listener = new ShelfListener();
			shelfViewer.setCallback(listener);
			shelfViewer.applyShelfSort(-2);
		}
		return bmroot;
	}

	@Override
	public ArrayList<MenuItemState> getMenuItems() {
		return null;
	}

	/**
	 * Offers menu items 13 and 1, both enabled; onItemSelected reacts to the same two ids.
	 */
	@Override
	public ArrayList<MenuItemState> getItems() {
		ArrayList<MenuItemState> items = new ArrayList<MenuItemState>();
		items.add(new MenuItemState(13, true));
		items.add(new MenuItemState(1, true));
		return items;
	}

	@Override
	public boolean handleMenuItem(int id) {
		return true;
	}

	@Override
	public void clearSelection() {
	}

	@Override
	public void onEditModeExit(int mode) {
	}

    @Override
    public MenuItemsProvider getShelfCallback() {
        return this;
    }

    @Override
    public boolean isHomeShelf() {
        return false;    
    }

	@Override
	protected void refreshShelfView() {
	}

	/**
	 * This shelf lists its titles from its own sort bar (ShelfListener), so the shared shelf books
	 * only redraw its list.
	 */
	@Override
	protected void showShelfItems(boolean editMode, BSFragmentActivity.ShelfViewMode listStyle, ArrayList<BookEntry> bookInfoList) {
		updateList();
	}

	@Override
	public String getTitle() {
		return activity.getString(R.string.bookmark_shelf_title).toString();
	}

	protected void onDataLoaded(boolean isFreeGadgetShelf, BSFragmentActivity.ShelfViewMode viewMode, ArrayList<ShelfEntry> shelfEntry) {
	}

	/**
	 * For ids 1 and 13 it takes the same steps as resetDisplay: DISP_FIRST, then handleBack. Other
	 * ids are ignored.
	 */
	@Override
	public void onItemSelected(int id) {
		if (id == 1 || id == 13)
		{
			displayState = DisplayState.DISP_FIRST;
			activity.handleBack();
		}
	}
	
	public void resetDisplay() {
		displayState = DisplayState.DISP_FIRST;
		activity.handleBack();
	}

    /**
     * The sort preference is loaded only when every permission from PermissionHelper is granted;
     * otherwise creation stops after super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper
                .checkPermissionState(activity,
                        PermissionHelper.getAllPermissions())) {
            // パーミッションチェック済み，OKの場合のみ続行
            return;
        }
        SortShelfPreference sortPref = SortShelfPreference.getInstance();
        sortPref.load();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = super.onCreateView(inflater, container, savedInstanceState);

		return v;
	}

	/**
	 * Restores an open detail panel without animation, but only when there are titles and at least
	 * one non-empty list.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (displayState == DisplayState.DISP_SECOND)
		{
			if (listItems != null && listItems.size() > 0 && (
				(bookmarks != null && bookmarks.size() > 0) ||
				(markerMemos != null && markerMemos.size() > 0)))
			{
				updateList();
				setupTabs(title, currentTab);
				final LinearLayout detailPanel = (LinearLayout) getView().findViewById(R.id.detailPanel);
				detailPanel.setVisibility(View.VISIBLE);
				View shelfArea = getView().findViewById(R.id.shelfarea);
				shelfArea.setOnTouchListener(touchListener);
				detailPanel.setOnTouchListener(touchListener);
				detailPanel.setOnClickListener(null);
				// Needed because updateList above set displayState to DISP_FIRST.
				displayState = DisplayState.DISP_SECOND;
			}
		}
	}

	/**
	 * onCreateView 描画した後に呼び出される
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// データのロード.
		startLoad();
	}

}
