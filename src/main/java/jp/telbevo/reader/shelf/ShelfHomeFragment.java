/*
 * Drives the sample bookshelf screen: it supplies the header with a store button, the toolbar and
 * option-menu entries and their handlers, and the list and grid adapters for sample books. Tapping
 * a book either opens it or, when its time limit has passed, offers to delete it. Bulk deletion of
 * the books selected in edit mode runs on a worker thread started from DeleteConfirmListener;
 * deleteSelectedBooks ends by sending a message to the handler, which dismisses the loading
 * dialog, reloads the shelf and asks the activity to refresh.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import app.analytics.AnalyticsTracker;
import app.shelf.BookShelfDao;
import app.shelf.TimeLimitChecker;
import app.dialog.ConfirmDialog;
import app.dialog.LoadingDialog;
import app.dialog.WhiteListMessageDialog;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import jp.telbevo.reader.R;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.model.DownloadEntry;
import app.model.BookItem;
import app.preference.AccountManager;
import app.preference.RecommendRequestPreference;
import app.preference.RecommendRequestPreference.RequestKind;
import app.toast.ToastManager;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.ScreenKind;

/**
 * サンプル本棚.
 */
public class ShelfHomeFragment extends AbstractBSMainFragment implements AdapterView.OnItemClickListener {
	/**
	 * Tag used for log lines and to identify this fragment's progress toast when dismissing it.
	 */
	private final String logTag = "SampleShelfFragment";

	private SampleBookListAdapter listAdapter = null;
	/**
	 * Shown by DeleteConfirmListener before the delete thread starts and dismissed by the handler
	 * once deletion finishes.
	 */
	private LoadingDialog loadingDialog = null;
	/** A move asked for while books were being deleted; it starts once the deletion ends. */
	private boolean moveRequested = false;

	/**
	 * スレッド: 削除処理.
	 */
	Thread deleteThread = null;

	/**
	 * 削除処理.
	 */
	private Runnable deleteRunnable = new Runnable() {
		@Override
		public void run() {
			deleteSelectedBooks();
		}
	};

	private final Handler handler;

	/**
	 * The handler is created before shelfId is set, and shelfId always comes from the sample shelf
	 * held by ShelfInfo.
	 */
	public ShelfHomeFragment(int titleId, BSFragmentActivity act) {
		super(titleId, act);

		// The no-argument Handler binds to the looper of the thread running this constructor, so
		// handleMessage runs there even though the message comes from the delete thread. The
		// message's what value is ignored; any message triggers the cleanup.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				deleteThread = null;
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				loadingDialog = null;
				restartShelfLoad();
				if (moveRequested) {
					showMoveTargetDialog(2131886114, 2131886156);
				}
				activity.postUpdateShelf();
			}
		};

		// currentShelf is read later by getMenuItems to decide whether the edit-mode entry is
		// enabled.
		shelfInfo = ShelfInfo.getInstance();
		currentShelf = shelfInfo.getSampleShelfId();
	}

	private void onItemTouch(View v, int index) {
		onTouchListItem(v, index);
	}

	/**
	 * リストビューから選択された書籍を削除する. 削除の完了通知はhandlerに投げられます。
	 */
	private void deleteSelectedBooks() {
		boolean isError = false;
		boolean isUpdateSamplePaging = false;
		int titleIdLimit = -1;
		int volNoLimit = -1;
		RecommendRequestPreference rrPref = new RecommendRequestPreference();
		// The saved limit pair is compared with each deleted book below; a value of -1 in either
		// skips that comparison, and -1, -1 is what this method saves to reset the pair.
		titleIdLimit = rrPref.getTitleIdLimit(RequestKind.SAMPLE);
		volNoLimit = rrPref.getVolNoLimit(RequestKind.SAMPLE);
		int selectSize = selectedContents.size();
		for (int i = 0; i < selectSize; i++) {
			String id = selectedContents.get(i);
			try {
				// The book leaves the download queue before its shelf relation is changed.
				removeFromDownloadQueue(id);
				LogUtil2.logTagged(this.logTag, "## MENU REMOVE delete book ID: " + id);
				// Set on every pass and reset only after the loop, so the flag stays true for the
				// whole batch.
				AbstractShelfFragment.sLoading = true;
				ToastManager.getInstance().showProgress(this.activity.getString(R.string.loading_toast), true,
						this.logTag, this.activity.getToastContainer());
				int deleteItem = -1;
				// Linear search for the first shelf book with this contents id; its index is what
				// gets removed from shelfBooks below.
				for (int k = 0; k < shelfBooks.size(); k++) {
					if (shelfBooks.get(k).getContentsId().equals(id)) {
						deleteItem = k;
						// Checked at most once per run: after one match resets the limit, later
						// books are not compared. Example: saved limit 120 and 3, book location
						// "120" and publisher "3" gives parsed values that match, so the pair is
						// saved as -1, -1 and paging is updated at the end.
						if (!isUpdateSamplePaging && titleIdLimit != -1 && volNoLimit != -1) {
							String titleId = shelfBooks.get(k).getLocation();
							String volNo = shelfBooks.get(k).getPublisher();
							try {
								int titleIdRes = Integer.parseInt(titleId);
								int volNoRes = Integer.parseInt(volNo);
								if (titleIdRes == titleIdLimit && volNoRes == volNoLimit) {
									rrPref.saveLimit(-1, -1, RequestKind.SAMPLE);
									isUpdateSamplePaging = true;
								}
							} catch (NumberFormatException nfe) {
								LogUtil2.logExceptionDetail(nfe);
							}
						}
						break;
					}
				}
				// If this throws, the book stays in shelfBooks and the run is marked as failed,
				// but the loop goes on with the next id.
				shelfService.updateSampleShelfRelationForTitle(id);
				shelfBooks.remove(deleteItem);
			} catch (DatabaseException e) {
				LogUtil2.logExceptionDetail(e);
				isError = true;
			} catch (ShelfException e) {
				LogUtil2.logExceptionDetail(e);
				isError = true;
			}
		}

		// An emptied shelf also resets the limit, even if no deleted book matched it.
		if (shelfBooks.size() == 0) {
			rrPref.saveLimit(-1, -1, RequestKind.SAMPLE);
			isUpdateSamplePaging = true;
		}

		ToastManager.getInstance().dismissProgress(this.logTag);
		AbstractShelfFragment.sLoading = false;
		String message;
		if (isError) {
			message = this.activity.getString(R.string.error_delete_book);
		} else {
			message = this.activity.getString(R.string.success_delete_book);
		}
		// One message covers the whole batch: a single failed book makes it the error text.
		ToastManager.getInstance().showMessage(message, false, 2000);

		selectedContents.clear();
		// Sent after selectedContents is cleared, so the reload and getItems see an empty
		// selection.
		handler.sendEmptyMessage(0);
		if (isUpdateSamplePaging) {
			// Paging is refreshed only when the limit pair was reset above.
			activity.updateViewerPaging();
		}
	}

	@Override
	public void onShelfShown(int index) {
		super.onShelfShown(index);
		activity.closeOptionsMenu();
		// Makes this fragment the menu bar's callback each time the shelf is shown, so toolbar
		// taps reach onItemSelected, then redraws the bar.
		activity.getShelfMenuBar().setCallback(this);
		activity.getShelfMenuBar().refresh();
	}

	@Override
	public View getHeaderView() {
		View sampleHeaderView = activity.getLayoutInflater().inflate(R.layout.sample_shelf_header,
				null);
		TextView tvShelfDescription1 = (TextView) sampleHeaderView.findViewById(R.id.description1);
		tvShelfDescription1.setText(R.string.no_sample_contents_description1);
		TextView tvShelfDescription2 = (TextView) sampleHeaderView.findViewById(R.id.description2);
		tvShelfDescription2.setText(R.string.no_sample_contents_description2);

		Button btnOpenStore = (Button) sampleHeaderView.findViewById(R.id.open_store_btn);
		btnOpenStore.setVisibility(View.VISIBLE);
		btnOpenStore.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger lifting counts; returning false for other events leaves them
				// unconsumed.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				Bundle params = new Bundle();
				params.putString("select_from", "button");
				AnalyticsTracker.getInstance().logEvent("search_begin", params);
				AnalyticsTracker.getInstance().logEvent("view_store_top", params);
				AnalyticsTracker.getInstance().logEvent("view_store", params);
				activity.openStore(ScreenKind.SAMPLE);
				return true;
			}
		});

		ShelfUtil.applyShelfBackground(activity, sampleHeaderView);

		return sampleHeaderView;
	}

	@Override
	public String getTitle() {
		if (isEditMode()) {
			return this.activity.getString(R.string.editmode_title_sample);
		}
		return null;
	}

	protected int getSelectedPosition() {
		return this.pendingIndex;
	}

	private void setSelectedPosition(int position) {
		this.pendingIndex = position;
	}

	public boolean isDeleteRunning() {
		if (this.deleteThread != null) {
			return this.deleteThread.isAlive();
		}
		return false;
	}

	/**
	 * メニュー機能のメニューが実行された時の処理
	 */
	@Override
	public void onItemSelected(int menuName) {
		// The codes are the toolbar ids built in getItems plus a few more; codes with no case do
		// nothing.
		switch (menuName) {
			case 0:
				activity.closeShelfOverlays();
				break;
			case 4: // เพิ่มการซื้อหนังสือ
				Bundle shelfParams = new Bundle();
				shelfParams.putString("select_from", "icon");
				AnalyticsTracker.getInstance().logEvent("view_store_top", shelfParams);
				AnalyticsTracker.getInstance().logEvent("view_store", shelfParams);
				activity.openIconStore();
				break;
			case 5: // เปิดหน้าค้นหาหนังสือ
				activity.openStoreSearch();
				break;
			case 8: // ลบหนังสือ
				new ConfirmDialog(this.activity, R.string.delete_other_books, R.string.cannot_return_book,
						R.string.delete, R.string.cancel, new DeleteConfirmListener(), null);
				break;
			case 1:
			case 13:
				// Codes 1 and 13 leave edit mode only when it is on, saving the scroll position
				// first.
				if (this.isEditMode()) {
					saveScrollPosition();
					activity.handleBack();
				}
				break;

			case 26:
				activity.showSubmenu();
				break;

			case 15:
				activity.showBookshelfList();
				break;

			case 23:
				showReadStateDialog(false);
				break;

			case 16:
				activity.showViewModeDialog();
				break;

			case 24:
				activity.openViewSettings();
				break;
			default:
				break;

		}
	}

	@Override
	protected int getShelfType() {
		return shelfType;
	}

	@Override
	public BookListAdapter createListAdapter(Context context, int viewResourceId, ArrayList items,
			AbstractShelfFragment shelfFragment) {
		this.listAdapter = new SampleBookListAdapter(context, viewResourceId, items, shelfFragment);
		return this.listAdapter;
	}

	@Override
	public ThumbnailAdapter createGridAdapter(Context context, int viewResourceId, ArrayList items,
			AbstractShelfFragment shelfFragment) {
		return new SampleThumbnailAdapter(context, viewResourceId, items, shelfFragment);
	}

	@Override
	public ArrayList getMenuItems() {
		// Empty for logged-out users and in edit mode. Example: logged in with an empty list adds
		// the edit-mode entry disabled; with books on an unavailable shelf it is also disabled.
		ArrayList menuItems = new ArrayList();
		if (AccountManager.getInstance().isLoggedIn() && !isEditMode()) {
			if (!DeviceUtil.isLargeScreen(this.activity)) {
				menuItems.add(new MenuItemState(2131296922, true));
			}
			menuItems.add(new MenuItemState(2131296913, true));
			menuItems.add(new MenuItemState(2131296888, true));
			if (hasContents()) {
				if (!shelfInfo.isShelfAvailable(this.currentShelf)) {
					menuItems.add(new MenuItemState(R.id.menu_edit_mode, false));
				} else {
					menuItems.add(new MenuItemState(R.id.menu_edit_mode, true));
				}
			} else {
				menuItems.add(new MenuItemState(R.id.menu_edit_mode, false));
			}
			menuItems.add(new MenuItemState(2131296889, true));
			menuItems.add(new MenuItemState(2131296920, true));
			menuItems.add(new MenuItemState(2131296880, true));
			menuItems.add(new MenuItemState(2131296907, true));
			menuItems.add(new MenuItemState(2131296893, true));
			menuItems.add(new MenuItemState(2131296910, true));
			menuItems.add(new MenuItemState(2131296909, true));
			menuItems.add(new MenuItemState(2131296900, true));
			menuItems.add(new MenuItemState(2131296897, true));
		}
		return menuItems;
	}

	@Override
	public ArrayList getItems() {
		// In edit mode, codes 8 and 23 are enabled only with at least one selected book and no
		// sort in progress; for example two books selected while sorting is busy leaves both
		// disabled.
		final ArrayList items = new ArrayList();
		boolean sortBarEnabled = true;
		if (this.viewModeHelper != null) {
			sortBarEnabled = !this.viewModeHelper.isSortingBusy();
		}
		if (isEditMode()) {
			items.add(new MenuItemState(13, true));
			boolean checked = false;
			if (this.selectedContents.size() > 0) {
				checked = true;
			}
			items.add(new MenuItemState(8, checked && sortBarEnabled));

			items.add(new MenuItemState(23, checked && sortBarEnabled));
		} else {
			if (AccountManager.getInstance().isLoggedIn()) {
				items.add(new MenuItemState(24, true));
				if (DeviceUtil.isLargeScreen(this.activity)) {
					items.add(new MenuItemState(16, true));
				}
				items.add(new MenuItemState(4, true));
				items.add(new MenuItemState(5, true));
			} else {
				items.add(new MenuItemState(4, true));
				items.add(new MenuItemState(5, true));
				items.add(new MenuItemState(26, true));
			}
		}
		return items;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		setSelectedPosition(position);
		int idx = getSelectedPosition();

		// 選択したコンテンツ
		DownloadEntry selectContents = bookItemFactory.loadEntry(shelfBooks.get(idx), shelfType);

		BookEntry selectedBook = shelfBooks.get(idx);
		TimeLimitChecker mChecker =
				new TimeLimitChecker(selectedBook.getLocation(), selectedBook.getPublisher());

		// An expired book is not opened; the dialog offers deleting it through RemoveBookListener,
		// and the other button does nothing.
		if (mChecker.isExpired()) {
			LogUtil2.logTagged(this.logTag, "#### over time_limit");

			new WhiteListMessageDialog(activity, R.string.read_message, R.string.limit_end_book, R.string.delete,
					R.string.cancel, new RemoveBookListener(shelfBooks.get(idx).getContentsId()),
					new NoOpListener());
		} else {
			LogUtil2.logTagged(this.logTag, "idx:" + idx);
			activity.setDownloadingModel(selectContents);

			onItemTouch(v, idx);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Enters edit mode and reloads the shelf so it is drawn in edit mode, after saving the
			// scroll position.
			case R.id.menu_edit_mode:
				saveScrollPosition();
				setEditMode2(true);
				this.restartShelfLoad();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 本棚機能のメニューアイテムを提供する.
	 */
	@Override
	public MenuItemsProvider getMenuItemsProvider() {
		return this;
	}

	@Override
	public boolean isSamplePaging() {
		return true;
	}

	/**
	 * 削除ボタンが押されたときの処理
	 */
	private class DeleteConfirmListener implements DialogInterface.OnClickListener {

		/**
		 * The button index is not checked. The thread is started last, after the loading dialog is
		 * shown, so the dialog is already showing when the worker begins.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// 削除処理に関するListener

			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}

			Bundle params = new Bundle();
			params.putString("select", "complete");
			AnalyticsTracker.getInstance().logEvent("remove_content", params);

			deleteThread = new Thread(deleteRunnable);

			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(ShelfHomeFragment.this.activity);
				loadingDialog.show();
			}

			saveScrollPosition();

			deleteThread.start();
		}
	}

	/***** LISTENER *****/

	private class NoOpListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	}

	public class RemoveBookListener implements DialogInterface.OnClickListener {
		String contentsId = null;

		public RemoveBookListener(String con_id) {
			this.contentsId = con_id;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The database delete comes first; if it throws, the book stays in the shelf list and
			// no analytics events are logged.
			try {
				// 選択されたコンテンツIDの本を削除する
				BookShelfDao.getInstance().deleteBook(contentsId);
				removeShelfBook(contentsId);

				Bundle params = new Bundle();
				params.putString("select", "expiration");
				AnalyticsTracker.getInstance().logEvent("remove_content", params);
				AnalyticsTracker.getInstance().logEventName("remove_content_limited");
			} catch (DatabaseException e) {
				LogUtil2.logExceptionDetail(e);
			} catch (ShelfException e) {
				LogUtil2.logExceptionDetail(e);
			}
		}
	}

}
