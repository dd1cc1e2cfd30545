/*
 * Shows a shelf's contents as a multi-select list and moves the checked items to shelves after the
 * user confirms. A LoadContentsThread fills contentItems from the sort controller's sorted books,
 * holding a lock on that list, then messages a DisplayContentsHandler, which binds a ShelfAdapter3
 * or shows an error dialog. Search text goes through applySort to the sort controller, whose
 * ContentsModeListener callbacks replace contentItems and rebind. Checked entries are kept as
 * title keys in selectedIds, which the adapter, the selection bar, select-all and the move all
 * share. A move runs on MoveItemsThread, and its result code drives MoveResultHandler, which
 * reloads the list afterwards.
 */
package jp.telbevo.reader.shelf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import app.preference.AccountManager;
import app.analytics.AnalyticsTracker;
import app.shelf.BookShelfDao;
import app.dialog.ConfirmDialog;
import app.dialog.InformationDialog;
import app.exception.DatabaseException;
import jp.telbevo.reader.R;
import app.menu.BaseMenuBar;
import app.menu.MenuCallback;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.sortbar.ListActionListener;
import app.sortbar.SearchBarController;
import app.sortbar.SortBarController;
import app.sortbar.SortBarController2;
import app.sortbar.SortBarListener;
import app.toast.ToastManager;
import app.util.LogUtil2;
import app.util.PermissionHelper;
import app.util.StringUtils;

public class ShelfContentsFragment extends BaseShelfFragment
	implements MenuCallback, MenuItemsProvider {
    
    /** ログ出力用タグ */
    private static final String TAG = "b0";
    
    /** ルートレイアウト */
    private LinearLayout rootLayout;
    
    /** 棚管理 */
    private BookShelfDao shelfManager = null;
    
    /**
     * BookEntry objects currently listed; the loader, the filter callback and the move each lock
     * on this list while they read or replace it.
     */
    private ArrayList contentItems = null;
    
    /**
     * Title keys of the checked entries, kept free of duplicates by setItemSelected and
     * updateSelection.
     */
    private ArrayList selectedIds = null;

    private LoadContentsThread loadThread = null;

    private DisplayContentsHandler loadHandler = null;

    private MoveItemsThread moveThread = null;
    
    private MoveResultHandler moveHandler = null;

    private SortBarController2 contentsView = null;
   
    private SortBarController selectionBar = null;

    private final String className = ShelfContentsFragment.class.getSimpleName();
    
    /** ---ダイアログ制御用変数--- */
    private ConfirmDialog restoreDialog = null;
    
    private InformationDialog errorDialog = null;
    
    private SearchBarController listController = null;
    
    /**
     * Set by applySort and cleared by the filter, deselect and release callbacks; while it is
     * true, menu actions are ignored and the restore item is disabled.
     */
    private boolean sortRequested = false;
    
    /**
     * Sent with each load message; only AFTER_SORT changes which error text the handler shows.
     */
    private enum RefreshReason{
    	DEFAULT, AFTER_SORT, AFTER_MOVE
    }
    
	/**
	 * 画面を生成します。
	 * @param position 表示するパネルの種類
	 */
	public ShelfContentsFragment(int position, BSFragmentActivity act) {
		super(position, act);
	}
    
	/* (非 Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		// If any permission is missing, shelfManager, contentItems and selectedIds stay null;
		// later methods use them without checks, so they expect permissions to have been granted.
		if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION !=
				PermissionHelper.checkPermissionState(activity, PermissionHelper.getAllPermissions())) {
			// 必要な権限が揃っていない場合
			return;
		}
		shelfManager = BookShelfDao.getInstance();
		
		contentItems = new ArrayList();
		
		selectedIds = new ArrayList();
	}
	
	/* (非 Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_shelf_collection_2, container, false);
		
		ContentsModeListener listener = null;
		
		// The controllers are bound to the inflated layout, so each view creation builds new ones.
		selectionBar = null;
		contentsView = null;
		// Both fields were cleared just above, so both blocks run on every call.
		if (selectionBar == null){
			selectionBar = new SortBarController(activity, rootLayout);
			ItemSelectionListener listener2 = new ItemSelectionListener();
			selectionBar.setListener(listener2);
		}
		if (contentsView == null) {
			contentsView = new SortBarController2(activity, rootLayout);
			listener = new ContentsModeListener();
			contentsView.setCallback(listener);
			ShelfInfo si = ShelfInfo.getInstance();
			// The sort controller starts from the sort setting of the kept shelf id held in
			// ShelfInfo.
			contentsView.applyShelfSort(si.getKeepShelfId());
		}
		
		return rootLayout;
	}
    
	/* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    
        // A new search controller is built on each start, and every search request is routed into
        // applySort.
        listController = new SearchBarController(activity, new SearchBarController.SearchListener() {

			@Override
			public void onSearch(String text) {
				applySort(text);
			}
		}, this);

    }


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Loading begins only once the view exists, because the handler later looks up the list
		// view to bind it.
		startLoadContents(RefreshReason.DEFAULT);
	}
    
	/* (非 Javadoc)
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		if (listController != null) {
			// Hides the soft keyboard before the fragment leaves the foreground.
			listController.hideKeyboard();
		}
		
		super.onPause();
	}
	
	protected FrameLayout getOverlayLayout() {
		if (getView() == null) {
			return null;
		}
		FrameLayout overlay = (FrameLayout)getView().findViewById(R.id.shelf_panel_layout_frame);
		if (overlay != null) {
			// A click listener makes the overlay clickable, so it takes touches itself instead of
			// letting them reach the hidden list.
			overlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// do nothing
				}
			});
		}
		return overlay;
	}
	
	/**
	 * オーバーレイを非表示にし、ListView を表示します。
	 */
	private void showList() {
		if (getView() == null) {
			return;
		}

		if (listController != null) {
			// The clear button is enabled only while the list is visible; showPanelHideList turns
			// it off again.
			listController.setClearButtonEnabled(true);
		}
		
		View overlay = getOverlayLayout();
		if (overlay != null) {
			overlay.setVisibility(View.GONE);
		}
		ListView list = getContentListView();
		if (list != null) {
			list.setVisibility(View.VISIBLE);
			ShelfAdapter3 adapter = (ShelfAdapter3) list.getAdapter();
			if (adapter != null) {
				// Redraws rows so that check states changed in selectedIds while the list was
				// hidden are shown.
				adapter.notifyDataSetChanged();
			}
			
		}
	}

	/**
	 * オーバーレイを表示し、ListView を非表示にします。
	 */
	private void showPanelHideList() {
		if (getView() == null) {
			return;
		}
		if (listController != null) {
			listController.setClearButtonEnabled(false);
		}
		
		View overlay = getOverlayLayout();
		if (overlay != null){
			overlay.setVisibility(View.VISIBLE);
			// The overlay takes the shelf background each time it is shown.
			ShelfUtil.applyShelfBackground(activity, overlay);
		}

		ListView list = getContentListView();
		if (list != null){
			list.setVisibility(View.GONE);
		}
	}
	
	private void applySort(String word) {
		// A new search drops the current selection, and the flag is set before the null check, so
		// it is raised even when there is no sort controller.
		selectedIds.clear();
		sortRequested = true;
		if (contentsView == null) {
			return;
		}
		if (listController != null) {
			// The search text is split into keywords that become the controller's filter; the
			// sorted result comes back through ContentsModeListener.onFilter.
			contentsView.setFilterList(listController.splitKeywords(word));
		}
		contentsView.startSortBooks(SortBarController2.ViewMode.MODE_LIST);
	}
	
	
	private boolean fillContentList(ArrayList contentItems) {
		if (contentItems == null) {
			return false;
		}
		
		// The target list is cleared first, so when the controller returns null it ends up empty
		// and the method returns false.
		contentItems.clear();
		ArrayList items = contentsView.getSortedBooks(SortBarController2.ViewMode.MODE_LIST);
		if (items != null) {
			contentItems.addAll(items);
			return true;
		}
		
		return false;
	}
	/** 
	 * コンテンツ一覧をList形式で描画する。
	 */
    private void bindContents(ArrayList contentItems2) {

    	// Binding touches views, so any call from a worker thread is logged and ignored.
    	if (!isOnMainThread()) {
    		LogUtil2.logTagged(TAG, "Not UI Thread");
    		return;
    	}
    	
    	ListView contentListView = (ListView)activity.findViewById(R.id.content_list);
    	if (contentListView == null) {
    		return;
    	}
    	// The adapter wraps the contentItems field itself, not the parameter; refreshContents
    	// passes that same list, so in-place changes later show after notifyDataSetChanged.
    	ShelfAdapter3 adapter = new ShelfAdapter3(contentItems);
    	adapter.setCheckedItems(selectedIds);
    	adapter.setSelectionListener(new ShelfSelectionListener() {

			@Override
			public void onSelectionChanged(int pos, boolean flag) {
				if (listController != null) {
					listController.hideKeyboard();
				}
				// pos indexes contentItems, the list the adapter was built on.
				BookEntry be = (BookEntry) contentItems.get(pos);
				String titleKey =  be.getTitleKey();
				
				setItemSelected(titleKey, flag);
				// The menu bar refreshes so the restore item's enabled state follows the new
				// selection.
				activity.getFragmentController().refresh();
			}
    		
    	});
    	contentListView.setAdapter(adapter);
    	
    	// Multiple choice lets several rows stay checked at once; tapping a row hands selection to
    	// the adapter, which reports it back through onSelectionChanged.
    	contentListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    	
    	contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShelfAdapter3 adapter2 = (ShelfAdapter3) parent.getAdapter();
				adapter2.selectItem(position);
			}
    		
    	});
	   	
    	// The selection bar and the sort controller are shown only when there is at least one
    	// entry.
    	boolean hasItem = contentItems2.size() > 0;
   
    	selectionBar.setVisibleExpanded(hasItem, false);
    	selectionBar.setItemsFromEntries(contentItems2);
    	contentsView.setVisible(hasItem);
    	
    	BaseMenuBar menuBar = activity.getFragmentController();
    	// This fragment registers as the menu callback on each bind, so the bar asks it for items
    	// and actions.
    	menuBar.setCallback(this);
    	menuBar.refresh();
    }

	
	private ListView getContentListView() {
		if (getView() == null) {
			return null;
		}
		return (ListView)getView().findViewById(R.id.content_list);
	}
	
	private void refreshContents() {
	    	bindContents(contentItems);
	    	showList();
	    	// Rebinding comes first, so the empty state is checked against the list just shown.
	    	if (contentItems != null && contentItems.size() <= 0) {
	    		// 検索語が空のまま該当なしの場合はエラーダイアログを表示する
	    		if (listController != null && StringUtils.isEmpty(listController.getSearchText()) && contentsView != null) {
	    			selectionBar.setVisible(false);
	    			contentsView.setVisible(false);
	    			// A new dialog is built only when no previous one is showing; both its confirm
	    			// button and the back key lead to performMove.
	    			if (errorDialog == null || !errorDialog.isShowing()) {
		    			errorDialog = new InformationDialog(activity, 
		    					2131887042, 
		    					2131886804, 
		    					2131886156, 
		    					new ConfirmClickListener(), 
		    					new DialogBackKeyListener(),
		    					true, true);

	    			}
	    		}
	    	}
    } 

	
	private void startLoadContents(RefreshReason reason) {
		// The old thread is not stopped; only its references are dropped, and it still reports to
		// its own handler.
		if (loadThread != null || loadHandler != null) {
			loadThread = null;
			loadHandler = null;
		}
		// Handler() binds to the looper of the calling thread, so the result is handled on the
		// thread that started the load.
		loadHandler = new DisplayContentsHandler();
		loadThread = new LoadContentsThread(loadHandler, reason);
		loadThread.start();
	}
	
	protected class ItemSelectionListener implements SortBarListener {

		@Override
		public void onStart2(SortBarController control) {
			activity.getFragmentController().refresh();
		}

		@Override
		public void onSuccess(SortBarController control, ArrayList items) {
			// The new selection is merged in while holding the lock on selectedIds.
			synchronized (selectedIds) {
				updateSelection(control, items);
			}
			ListView lv = (ListView)activity.findViewById(R.id.content_list);
			// The list must already have a ShelfAdapter3 bound, which bindContents sets up.
			ShelfAdapter3 adapter = (ShelfAdapter3) lv.getAdapter();
			adapter.setCheckedItems(selectedIds);
			adapter.notifyDataSetChanged();
			activity.getFragmentController().refresh();
		}
		
		@Override
		public void onCancel2(SortBarController control) {
			activity.getFragmentController().refresh();
		}
		@Override
		public void onFailed(SortBarController control) {
			activity.getFragmentController().refresh();
		}
		
	}
	
	/**
	 * Adds each id that is not yet selected when the action is EXEC_SELECT, and removes each
	 * selected id when it is EXEC_RELEASE; items must hold Strings. For example, with [a] selected
	 * and items [a, b], select gives [a, b], and release gives [].
	 */
	private void updateSelection(SortBarController control, ArrayList items) {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			boolean exists = false;
			for (int j = 0; j < selectedIds.size(); j++) {
				if (((String)items.get(i)).equals(selectedIds.get(j))) {
					exists = true;
					break;
				}
			}
			if (control != null && 
					control.getExecAction().equals(SortBarController.ExecAction.EXEC_SELECT) && !exists) {
				selectedIds.add((String)items.get(i));
			} else if (control != null &&
					control.getExecAction().equals(SortBarController.ExecAction.EXEC_RELEASE) && exists) {
					selectedIds.remove(items.get(i));
			}
		}
	}

	protected class ContentsModeListener
		implements ListActionListener {
		
		@Override
		public void onFilter(SortBarController2 controller, ArrayList items) {
			synchronized (contentItems) {
				contentItems.clear();
				contentItems.addAll(items);
				// Posting defers refreshContents until after this callback returns, on the looper
				// of the calling thread.
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						refreshContents();
					}
					
				});

			}
			
			sortRequested = false;
			if (listController != null) {
				listController.updateSearchText();
			}
			activity.getFragmentController().refresh();
		}

		@Override
		public void onSelected(SortBarController2 controller) {
			// Selecting the sort controller shows the overlay panel in place of the list.
			showPanelHideList();
			activity.getFragmentController().refresh();
		}

		@Override
		public void onDeselected(SortBarController2 controller) {
			sortRequested = false;
			if (listController != null) {
				// Deselecting restores the saved search text and turns it back into the filter,
				// without reloading.
				listController.restoreSearchText();
				if (contentsView != null) {
					contentsView.setFilterList(listController.splitKeywords(listController.getSearchText()));
				}
			}
			activity.getFragmentController().refresh();
			showList();
		}

		@Override
		public void onReleased(SortBarController2 controller) {
			sortRequested = false;
			if (listController != null) {
				listController.restoreSearchText();
				if (contentsView != null) {
					contentsView.setFilterList(listController.splitKeywords(listController.getSearchText()));
				}
			}
			// Unlike onDeselected, a release rebinds the list from contentItems.
			refreshContents();
			activity.getFragmentController().refresh();
		}
		
	}

	
	/**
	 * 並び替え中であれば中断して true を返します。そうでなければリストを外して false を返します。
	 */
	@Override
	public boolean requestRefresh() {
		if (sortRequested || (contentsView != null && contentsView.isSortingBusy())) {
			contentsView.cancel(true);
			return true;
		}
		// No sort is running, so the adapter is detached and the caller refreshes.
		clearListAdapter();
		return false;
	}
	
	private void clearListAdapter() {
		View v = getView();
		if (v != null) {
			ListView lv = (ListView)v.findViewById(R.id.content_list);
			if (lv != null) {
				lv.setAdapter(null);
			}
		}
	}
	
	/* (非 Javadoc)
	 * @see app.menu.MenuCallback#reload()
	 */
	@Override
	public void reload() {
		clearListAdapter();
		// A menu-driven reload detaches the old adapter and then loads again with the default
		// reason.
		startLoadContents(RefreshReason.DEFAULT);
	}
	
	
	
	private class LoadContentsThread extends Thread {
	
		private Handler handler;
		
		private RefreshReason reason;
		
		LoadContentsThread(Handler _handler, RefreshReason _reason) {
			
			handler = _handler;
			reason = _reason;
		}
		
		
		@Override
		public void run() {

			boolean availableItem;
			// The lock keeps the filter callback and moveSelectedItems from changing the list
			// while it is refilled.
			synchronized(contentItems) {
				availableItem = fillContentList(contentItems);
			}
			Message msg = new Message();
			if (availableItem) {
				// what 0 means a sorted list was available, even an empty one; 1 means the
				// controller returned null.
				msg.what = 0;
			} else {
				msg.what = 1;
			}
			// The reason travels with the message so the handler can choose the error text.
			msg.obj = reason;
			handler.sendMessage(msg);
		}
	}
	
	private class DisplayContentsHandler extends Handler {
		
		/**
		 * コンテンツ取得完了時のメッセージを処理します。
		 */
		@Override
		public void handleMessage(Message msg) {
			// Clearing the reference marks that no load is in progress.
			if (loadThread != null) {
				loadThread = null;
			}
			// デフォルトのエラーメッセージ
			int errorId = 2131886805;
		
			// A null message keeps the default error text; what 1 uses the alternate text after a
			// sort; any other value sets errorId to -1 and binds the list. For example, what 1
			// with AFTER_MOVE keeps the default text.
			if (msg == null) {
				LogUtil2.logVerbose(TAG, "DisplayContentsHandler#handleMessage null message");
			} else if (msg.what == 1) {
				RefreshReason reason = (RefreshReason)msg.obj;
				if (reason == RefreshReason.AFTER_SORT) {
					errorId = 2131886806;
					LogUtil2.logVerbose(TAG, "DisplayContentsHandler#handleMessage err arter sort");
				} else {
					LogUtil2.logVerbose(TAG, "DisplayContentsHandler#handleMessage err another");
				}
			} else {
				errorId = -1;
			}
			
			// On an error the list is not rebound, so the previous adapter stays on screen.
			if (errorId > 0) {
				if (errorDialog == null || !errorDialog.isShowing()) {
					errorDialog = new InformationDialog(activity, 
		    		    	  2131886307,
		    		    	  errorId, 
		    		    	  2131886156, 
		    		    	  null);					
				}

				return;
			}
			
			refreshContents();
		}
	}

	
	private class ConfirmClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Leaving the empty-list dialog sends the user to another shelf page.
			performMove();
		}
		
	}
	
	private class DialogBackKeyListener implements DialogInterface.OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back dismisses the dialog and moves on as the button would; it returns true so the
			// key goes no further.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dialog.dismiss();
				performMove();
				return true;
			}
			return false;
		}
		
	}
	
	
	/**
	 * 表示する棚ページを決めて画面を切り替えます。
	 */
	private void performMove() {
		
		// Page 1 is used unless the account is valid and the default shelf's position can be read;
		// a database failure falls back to 1 too.
		int nextPosition = 1;
    	if (AccountManager.AccountStatus.CORRECT_ACCOUNT == AccountManager.getInstance().getAccountStatus()) {
    		// 正しいアカウントの場合のみ、既定の棚の位置を求める
			try {
				int shelfId = shelfManager.getDefaultShelfId();				
				nextPosition = ShelfInfo.getInstance().getPosition(shelfId);
			} catch (DatabaseException exception) {
				LogUtil2.logVerbose(TAG, "onClick catched exception " + exception.getMessage());
				nextPosition = 1;
			}
			int indicatorPage = activity.getIndicatorCurrentPage();
			// Analytics is switched on unless the indicator is on page 2.
			if (indicatorPage != 2) {
				AnalyticsTracker tracker = AnalyticsTracker.getInstance();
				tracker.setEnabled(true);
			}
    	}
    	activity.showSyncDialog();
    	activity.refreshAllFragments();
		activity.showPageAndRefresh(nextPosition);
	}

	private void startMove() {
		if (moveThread != null || moveHandler != null) {
			moveThread = null;
			moveHandler = null;
		}
		
		// The progress dialog shown here is dismissed by MoveResultHandler when the result message
		// arrives.
		activity.showProgressDialog();
    	
    	moveHandler = new MoveResultHandler();
    	moveThread = new MoveItemsThread(moveHandler);
    	moveThread.start();
	}
	
	
	private class RestoreConfirmListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ToastManager tmr = ToastManager.getInstance();
			// The toast is tagged with the class name so MoveResultHandler can cancel it by that
			// tag.
			tmr.showWithTag(activity.getString(2131886129),
					true, className, activity.getContentView());
			startMove();
			AnalyticsTracker.getInstance().trackEvent("restore_content");
		}
		
	}
	
	
	
	private class MoveResultHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {

			activity.dismissProgressDialog();
	    	if (moveThread != null) {
	    		moveThread = null;
	    	} 
	    	boolean succeeded;
	    	
			// A null message is handled like result 1, with the same dialog texts.
			if (msg == null) {
		    	if (errorDialog == null || !errorDialog.isShowing()) {
		    		errorDialog = new InformationDialog(activity, 
				    	  2131887042,
				    	  2131886221,
				    	  2131886156, 
				    	  null);
		    	}
		    	succeeded = false;
			} else {
				// Codes come from moveSelectedItems: 2 means the DAO reported no move, 1 means
				// failure or no selection, and any other value, in practice 0, means success.
				switch (msg.what) {
				case 2:
					if (errorDialog == null || !errorDialog.isShowing()) {
						errorDialog = new InformationDialog(activity,
								2131886990,
								2131886178,
								2131886156,
								null);
					}
					succeeded = false;
					break;
				case 1:
					if (errorDialog == null || !errorDialog.isShowing()) {
						errorDialog = new InformationDialog(activity,
								2131887042,
								2131886221,
								2131886156,
								null);
					}
					succeeded = false;
					break;
				default:
					succeeded = true;
					break;
				}
			}
			
			// 移動中のトーストを消し、成功時のみ完了メッセージを表示する
			ToastManager.getInstance().cancelByTag(className);
			if (succeeded){
				ToastManager.getInstance().showMessage(activity.getString(2131886130), false,
						2000);
			}
						
			// Whatever the result, the list is detached and reloaded with AFTER_MOVE.
			clearListAdapter();
			startLoadContents(RefreshReason.AFTER_MOVE);
		}
		
	} 
	
	private class MoveItemsThread extends Thread {
		
		private Handler handler;
		
		MoveItemsThread(Handler _handler) {
			handler = _handler;
		}
		
		@Override
		public void run() {
			try {
				Message msg = new Message();
				// The move runs off the main thread, and its return code is sent as what.
				msg.what = moveSelectedItems();

				handler.sendMessage(msg);
		    } catch (Exception e) {

		    }
		
		}
	}
	
	private boolean hasSelection() {
		if (selectedIds.size() > 0) {
			return true;
		}
		return false;
	} 
	
	/**
	 * 選択された情報に基づき、コンテンツを棚へ移動する。
	 * 
	 * @return 0: 成功、1: 失敗または未選択、2: 移動が行われなかった場合
	 */
	private int moveSelectedItems() throws InterruptedException {
		// Holding the contentItems lock keeps a reload from refilling the list while the DAO reads
		// it.
		synchronized (contentItems) {
			if (selectedIds.size() > 0) {
				int result = 1;
		        try {
		        	// A false result from the DAO returns 2 at once, skipping the activity updates
		        	// below.
		        	if (!shelfManager.restoreItemsToShelves(selectedIds, contentItems)) {
		        		return 2;
		        	}
		        	activity.clearDialogs();
		        	if (activity.getFragmentCount() > 0) {
		        		// A pending finish is requested only when the activity reports at least
		        		// one fragment.
		        		activity.setPendingFinish(true);
		        	}
		        	activity.updateViewerPaging();
		        	result = 0;
		        } catch (InterruptedException exception) {
		        	// Interruption is passed on to the caller; any other exception leaves result
		        	// at 1.
		        	throw exception;
		        } catch (DatabaseException exception ) {
		        	LogUtil2.logVerbose(TAG, "onClick() catched ShelfManagerException:" + exception);
		        } catch (Exception e) {
		        	LogUtil2.logVerbose(TAG, "onClick() catched Exception:" + e);
		        }
		        return result;
			}
		}
		return 1;
	}
	
	
	private void setItemSelected(String titleKey, boolean selected) {
		if (selected) {
			if (!selectedIds.contains(titleKey)) {
				selectedIds.add(titleKey);
			}
		} else {
			if (selectedIds.contains(titleKey)) {
				selectedIds.remove(titleKey);
			}
		}
	}


	/**
	 * Nothing happens when edit mode ends.
	 */
	@Override
	public void onEditModeExit(int position) {
		
	}

	
	/* (Non-Javadoc)
	 * @see app.menu.MenuCallback#getTitle()
	 */
	@Override
	public String getTitle() {
		return activity.getString(R.string.shelf_doc_our_contents).toString();
	}
	
	/* (Non-Javadoc)
	 * @see app.menu.MenuCallback#onItemSelected(int)
	 */
	@Override
	public void onItemSelected(int itemId) {
		// 並び替え中は操作を受け付けない
		if (sortRequested || (contentsView != null && contentsView.isSortingBusy())) {
			return;
		}
    	// Ids 13 and 1 both go back; 10 toggles select-all; 7 opens the restore confirmation only
    	// when checkConnectionAndConfirm returns true and no restore dialog is showing.
    	switch (itemId) {
    	case 13:
    	case 1:
    		activity.handleBack();
    		break;
    	case 10:
    		toggleSelectAll();
    		activity.getFragmentController().refresh();
    		break;
    	case 7:
			if (checkConnectionAndConfirm(null)) {
				if (restoreDialog == null || !restoreDialog.isShowing()) {
    			restoreDialog = new ConfirmDialog(getActivity(), 
    					2131886313, 
    					2131886168, 
    					2131886156, 
    					2131886157, 
    					new RestoreConfirmListener(), null);
				}
			}
    		break;
    	default:
    		break;
    	}
	}
	
	
	/* (非 Javadoc)
	 * @see app.menu.MenuItemsProvider#getMenuItems()
	 */
	@Override
	public ArrayList getMenuItems() {
    	// Menu resource ids paired with enabled flags; every entry is enabled except the second.
    	ArrayList itemStates = new ArrayList();
    	
    	itemStates.add(new MenuItemState(2131296888, true));
    	itemStates.add(new MenuItemState(2131296913, false));
    	itemStates.add(new MenuItemState(2131296920,  true));
    	itemStates.add(new MenuItemState(2131296880, true));
    	itemStates.add(new MenuItemState(2131296907,  true));
    	itemStates.add(new MenuItemState(2131296893,  true));
    	itemStates.add(new MenuItemState(2131296910,  true));
    	itemStates.add(new MenuItemState(2131296909,  true));
    	itemStates.add(new MenuItemState(2131296900, true));
    	itemStates.add(new MenuItemState(2131296897,  true));

    	return itemStates;
	}


	/* (非 Javadoc)
	 * @see app.menu.MenuCallback#handleMenuItem(int)
	 */
	@Override
	public boolean handleMenuItem(int menuItem) {
		// Every menu id is reported as handled.
		return true;
	}

	
	/**
	 * @see app.menu.MenuCallback#onRefresh()
	 */
	@Override
	public void onRefresh() {
		
	}
	
	/**
	 * @see app.menu.MenuCallback#isHomeShelf()
	 */
	@Override
	public boolean isHomeShelf() {
		return false;
	}

	@Override
	public MenuItemsProvider getShelfCallback() {
		return this;
	}

	
	/**
	 * With nothing selected, every listed title key is checked; otherwise all are cleared. For
	 * example, 0 of 3 selected gives 3, and 1 of 3 gives 0. The bound list must already have a
	 * ShelfAdapter3.
	 */
	public void toggleSelectAll() {
    	if (selectedIds != null) {
    		boolean selectAll = selectedIds.size() == 0;
    		
    		selectedIds.clear();
    		if (selectAll) {
    			// 未選択の場合はすべてを選択する
    			for(int i = 0; i < contentItems.size(); i++) {
    				String titleKey = ((BookEntry)contentItems.get(i)).getTitleKey();
    				selectedIds.add(titleKey);
    				
    			}
    		}
    		
    		ListView lv = (ListView)activity.findViewById(R.id.content_list);
			ShelfAdapter3 adapter = (ShelfAdapter3) lv.getAdapter();
    		adapter.setCheckedItems(selectedIds);
    		adapter.notifyDataSetChanged();
    	}
	
  }

	/* (non-Javadoc)
	 * @see app.menu.MenuItemsProvider#getItems()
	 */
	@Override
	public ArrayList getItems() {
    	ArrayList items = new ArrayList();
		boolean contentSelected = false;
		
		// The restore item (7) is enabled only when something is selected and no sort is running,
		// while items 13 and 1 are always enabled.
		boolean sortDisabled = sortRequested || (contentsView != null && contentsView.isSortingBusy());
		if (hasSelection()) {
			contentSelected = !sortDisabled;
		}
		
		items.add(new MenuItemState(13, true));
		items.add(new MenuItemState(1, true));
    	items.add(new MenuItemState(7, contentSelected));
    	
		return items;
	}

	@Override
	public void onCancelPaging() {
		// Nothing to do
	}



}
