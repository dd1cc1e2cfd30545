/*
 * Runs the free-reading history shelf: a list-only shelf whose entries can be opened or deleted. A
 * menu action puts the shelf into edit mode. When the delete item is confirmed, a non-cancelable
 * loading dialog appears and removeSelectedBooks runs on a background thread. That method posts
 * list changes to uiHandler and finally sends it a message; the handler closes the dialog, reloads
 * the shelf and refreshes the screen. A tap on an entry whose time limit has passed offers a
 * removal dialog, and a tap on any other entry records the reading date and opens it.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.analytics.AnalyticsTracker;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.TimeLimitChecker;
import app.dialog.ConfirmDialog;
import app.dialog.InformationDialog;
import app.dialog.LoadingDialog;
import app.dialog.WhiteListMessageDialog;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.pulltorefresh.lib.PullToRefreshListView;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.model.DownloadEntry;
import app.toast.ToastManager;
import app.util.LogUtil2;
import app.util.ViewerDataUtil;

/**
 * 読み放題履歴のシェルフ画面処理クラス<br>
 * 
 * 
 */
public class FreeReadBookHistoryFragment extends AbstractBSMainFragment {

	private final String logTag2 = "FreeReadBookHistoryFragment";
	/**
	 * Holds the instance made in createListAdapter so that getCurrentAdapter can return it. It is
	 * null until that method runs.
	 */
	private FreeReadBookHistoryAdapter adapter = null;
	/**
	 * The last empty-list dialog, checked so that a second one is not stacked on top of it.
	 */
	private InformationDialog confirmDialog2 = null;

	/**
	 * 選択中の履歴を削除するスレッドを生成するためのメソッドオブジェクト
	 */
	private Runnable removeTask = new Runnable() {
		public void run() {
			// Runs on removeThread2, away from the UI thread.
			removeSelectedBooks();
		}
	};

	/**
	 * バックグランド処理用のスレッドインスタンス
	 */
	Thread removeThread2 = null;

	/**
	 * 進捗ダイアログ
	 */
	private LoadingDialog progressDialog = null;

	/**
	 * ダウンロード完了済みのコンテンツの表示処理を行うまでの遅延時間（ミリ秒）
	 */
	private static int postDelayMillis = 500;

	/**
	 * UIスレッドのメッセージ処理を行うハンドラ
	 */
	private final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message ends a deletion run. removeSelectedBooks posts its list removals and the
			// selection clear before it sends this message, so they have already run when the
			// shelf reloads here.
			removeThread2 = null;
			if (progressDialog != null) {
				progressDialog.dismissIfShowing();
			}
			progressDialog = null;
			restartShelfLoad();

			if (reloadRequested) {
				reload();
			}

			// シェルフ画面の表示を更新可能にする
			activity.postUpdateShelf();
		}
	};

	/**
	 * コンストラクタ<br>
	 * シェルフ情報のインスタンスを取得し、シェルフタイプを取得します。
	 *
	 * @param layoutResourceId レイアウトリソースID
	 * @param activity {@link BSFragmentActivity}
	 */
	public FreeReadBookHistoryFragment(int layoutResourceId, BSFragmentActivity activity) {
		super(layoutResourceId, activity);

		userShelfManager = ShelfInfo.getInstance();
		shelfType = userShelfManager.getFreeReadingShelfType();
		// the free-reading shelf is saved under its type as id (ShelfInfo.addFreeReadingShelf)
		currentShelf = shelfType;
	}

	/**
	 * {@inheritDoc}
	 *
	 * 読み放題履歴の識別子を返却します。
	 */
	@Override
	protected int getShelfType() {
		return shelfType;
	}

	/**
	 * {@inheritDoc}
	 *
	 * 編集モード中は編集を終了してtrueを返却し、それ以外はアダプターを外してfalseを返却します。
	 */
	@Override
	public boolean requestRefresh() {
		// In edit mode the request is handled by leaving edit mode and refreshing, and true is
		// returned. Otherwise the adapter is detached and false is returned.
		boolean result = false;
		if (isEditMode()) {
			saveScrollPosition();
			result = true;
			finishLoading(true);
		} else {
			clearAdapter();
		}
		return result;
	}

	private void finishLoading(boolean refresh) {
		// Edit mode and selection are reset before the list view check, so they reset even when no
		// list view exists. Only the refresh depends on the view.
		setEditMode2(false);
		resetSelection();
		PullToRefreshListView pulllistView = getPullListView();
		if (pulllistView == null) {
			return;
		}

		pulllistView.p();

		if (refresh == true) {
			refreshShelfView();
		}
	}

	private void clearAdapter() {
		PullToRefreshListView pulllistView = getPullListView();
		if (pulllistView != null) {
			// Detaching the adapter empties the list view until a new adapter is set.
			pulllistView.setAdapter(null);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * 選択状態を解除
	 */
	@Override
	public void onEditModeExit(int index) {
		super.onEditModeExit(index);

		activity.closeOptionsMenu();
		activity.getFragmentController().setCallback(this);
		activity.getFragmentController().refresh();

		// This shelf turns pull-to-refresh off again here, as it also does after showShelfItems
		// and on tab changes.
		disablePullToRefresh();
	}

	@Override
	public void onResumeShelf() {
		// Resuming during edit mode drops edit mode and reloads instead of running the base
		// resume.
		if (isEditMode()) {
			setEditMode2(false);
			restartShelfLoad();
		} else {
			super.onResumeShelf();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * 削除メニューでは確認ダイアログを表示し、終了メニューでは編集モードを抜けるか前画面に戻る。
	 */
	@Override
	public void onItemSelected(int itemId) {
		switch (itemId) {
		// getItems enables id 8 only in edit mode with at least one entry selected.
		case 8:
			new ConfirmDialog(activity, R.string.confirm_to_do,
					R.string.shelf_bar_remove_history_confirm,
					R.string.ok, R.string.cancel,
					new RemoveHistoryClickListener(), null);

			break;

		case 1:
		case 13:
			// Ids 1 and 13 leave edit mode when it is active, saving the scroll position first;
			// otherwise they go back.
			if (isEditMode()) {
				saveScrollPosition();
				setEditMode2(false);
				restartShelfLoad();
			} else {
				activity.handleBack();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 履歴削除の確認ダイアログでOKが押された時に、進捗ダイアログを表示して削除スレッドを開始する
	 * 
	 * @see #removeSelectedBooks()
	 */
	private class RemoveHistoryClickListener implements DialogInterface.OnClickListener {
		@Override
		// CHECKSTYLE IGNORE FOR NEXT 1LINE
		public void onClick(final DialogInterface dialog, int which) {

			// Any earlier loading dialog is closed before a new one is made.
			if (progressDialog != null) {
				progressDialog.dismissIfShowing();
				progressDialog = null;
			}

			// The thread is created here but started only after the dialog is shown, so the
			// non-cancelable dialog is up before deletion begins. uiHandler closes it when the
			// work ends.
			removeThread2 = new Thread(removeTask);
			/*
			 * 進捗ダイアログの表示
			 */
			if (progressDialog == null) {
				progressDialog = new LoadingDialog(activity);
				progressDialog.showNotCancelable();
			}

			removeThread2.start();

			// ログ送信
			Bundle params = new Bundle();
			String select = "free_history";
			params.putString("select", select);
			// Logs the deletion event, tagged as a free-history removal.
			AnalyticsTracker.getInstance().logEvent("remove_content", params);
			AnalyticsTracker.getInstance().logAction("remove_free_read_history");
		}
	}

	/**
	 * 履歴の本を削除する
	 *
	 * チェックの付いたコンテンツのみ削除し、そのコンテンツを一覧から外す。
	 * 一部のコンテンツが削除できなかった場合はその旨のメッセージを出す。
	 *
	 */
	private void removeSelectedBooks() {

		String message = "";
		boolean isErrOccurd = false;

		// The save-location list is built once and shared by every updateFreeReadingState call in
		// the loop.
		LinkedHashMap contentsPrivateList =
				CommonEnvironment.createSaveLocationList(activity, true);

		// コンテンツを削除
		for (int i = 0; i < selectedContents.size(); i++) {
			String bookId = selectedContents.get(i);
			try {
				// Each selected id is first removed from the download queue. This step runs even
				// when no shelf entry matches the id.
				removeFromDownloadQueue(bookId);
				// 削除対象のコンテンツ情報をログ出力
				LogUtil2.logi(logTag2, "## MENU REMOVE delete book ID: " + bookId);

				// 削除中メッセージを表示
				ToastManager.getInstance().showProgress(
						activity.getString(R.string.library_remove), true, logTag2,
						activity.getContentView());

				// Only the first shelf entry whose title key equals the id is processed; break
				// stops the search after it.
				for (int pos = 0; pos < shelfBooks.size(); pos++) {
					final BookEntry book = shelfBooks.get(pos);
					if (book.getTitleKey().equals(bookId)) {
						// 無料履歴のリストから該当のコンテンツを削除
						ViewerDataUtil.removeBookContents(BookShelfDao.getInstance()
								.getTitleVolume(bookId), activity);
						shelfService.updateFreeReadingState(bookId, contentsPrivateList);

						// 表示しているコンテンツを削除
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// The removal is posted to uiHandler so the adapter's list is
								// changed only on that handler's thread.
								shelfBooks.remove(book);
							}
						});

						break;
					}
				}
			} catch (DatabaseException e1) {
				// An error for one id sets the flag but the loop goes on with the rest. The
				// removal of the failing entry is not posted.
				LogUtil2.e(e1);
				isErrOccurd = true;
			} catch (ShelfException e1) {
				LogUtil2.e(e1);
				isErrOccurd = true;
			}
		}

		ToastManager.getInstance().dismissProgress(logTag2);
		if (isErrOccurd == true) {
			message = activity.getString(R.string.shelf_bar_message_delete_some_error);
		} else {
			message = activity.getString(R.string.remove_alldone_msg);
		}
		// If any id failed, the toast shows the partial-error text; otherwise it shows the
		// all-done text. It stays for 2000 ms.
		ToastManager.getInstance().showToast(message,
				false, 2000);

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// The selection is cleared on the UI thread, after the removals posted above.
				selectedContents.clear();
			}
		});

		// 更新
		uiHandler.sendEmptyMessage(0);
	}

	/**
	 * {@inheritDoc}
	 *
	 * 編集モード中は削除画面の、それ以外は読み放題履歴の名称を返却
	 */
	@Override
	public String getTitle() {
		if (isEditMode()) {
			return activity.getString(R.string.shelf_remove_contents);
		} else {
			return activity.getString(R.string.setting_reading_history_text);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList getMenuItems() {
		ArrayList items = new ArrayList();

		// The remove item is enabled only when the shelf has books. In edit mode no entry is
		// offered.
		if (!isEditMode()) {
			items.add(new MenuItemState(R.id.menu_remove_item,
					shelfBooks != null && shelfBooks.size() > 0));
		}

		return items;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList getItems() {
		ArrayList items = new ArrayList();
		// With no viewModeHelper, sorting counts as idle.
		boolean isSortingIdle = true;
		if (viewModeHelper != null) {
			isSortingIdle = !viewModeHelper.isSortingBusy();
		}

		if (isEditMode() == true) {
			items.add(new MenuItemState(13, true));

			boolean check = false;
			if (selectedContents.size() > 0) {
				check = true;
			}

			// Id 8 is enabled only when at least one entry is selected and no sort is in progress.
			items.add(new MenuItemState(8, check && isSortingIdle));
		} else {

			items.add(new MenuItemState(13, true));

			items.add(new MenuItemState(1, true));
		}

		return items;
	}

	/**
	 * {@inheritDoc}
	 *
	 * 閲覧期限切れの場合は削除確認ダイアログを表示し、それ以外は選択したコンテンツを開く。
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, final long id) {
		// The position is stored in pendingIndex and read back, so other code that reads
		// pendingIndex sees the tapped row.
		setSelectedPosition(position);
		int selectedIndex = getSelectedPosition();
		// The download entry is loaded against the free-reading shelf type.
		DownloadEntry entry = bookItemFactory.loadEntry(shelfBooks.get(selectedIndex),
				userShelfManager.getFreeReadingShelfType());
		final BookEntry bookEntry = shelfBooks.get(selectedIndex);

		// 閲覧可能期限切れ
		TimeLimitChecker limitChecker =
				new TimeLimitChecker(bookEntry.getLocation(), bookEntry.getPublisher());

		// An entry past its limit gets the dialog and the method returns: nothing is opened and
		// the reading date is left unchanged.
		if (limitChecker.isOverLimit()) {
			LogUtil2.logi(logTag2, "#### over time_limit");

			new WhiteListMessageDialog(activity, R.string.error_message_title,
					R.string.free_read_history_is_off_dl_limit_text, R.string.cancel,
					R.string.ok, new RemoveExpiredListener(shelfBooks.get(selectedIndex).getTitleKey()),
					new NoOpClickListener());
			return;
		}

		// 選択した項目を開く
		activity.setDownloadingModel(entry);

		// A database error here is only logged, and opening still goes ahead.
		try {
			shelfService.updateReadingDate(entry.getLocation(), entry.getPublisher(), false);
		} catch (DatabaseException e) {
			LogUtil2.e(e);
		}

		// ダウンロード完了済みなら遅延して表示処理を行う
		if (entry.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
			// The new Handler is bound to the looper of the calling thread. It runs
			// postDisplayContents 500 ms later, and only for completed downloads.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					postDisplayContents();
				}
			}, postDelayMillis);
		}

		// openItem runs right away, so the touch handling comes before the delayed
		// postDisplayContents.
		openItem(view, selectedIndex);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Any other menu id returns false, which leaves the item unhandled here.
		if (item.getItemId() != R.id.menu_remove_item) {
			result = false;
		} else {
			// 編集モードに切り替える
			saveScrollPosition();
			result = true;
			// Enters edit mode after saving the scroll position, then reloads so the rows show
			// their check boxes.
			setEditMode2(true);
			restartShelfLoad();
		}
		return result;
	}

	/**
	 * コンテンツ読み込み処理
	 *
	 * @param holder タッチされたリスト項目のView
	 * @param position リスト項目のposition
	 */
	private void openItem(View holder, int position) {
		onTouchListItem(holder, position);
	}

	/**
	 * 閲覧期限切れのコンテンツを削除する
	 */
	public class RemoveExpiredListener implements DialogInterface.OnClickListener {

		/**
		 * The id is captured when the dialog is created, so later changes to the list do not
		 * change which entry gets removed.
		 */
		String bookId;

		public RemoveExpiredListener(String bookId) {
			this.bookId = bookId;
		}

		@Override
		// CHECKSTYLE IGNORE FOR NEXT 1LINE
		public void onClick(final DialogInterface dialog, int which) {

			try {
				// Steps run in order: the data is removed, the free-reading state is updated, and
				// then the list entry is removed. An exception skips the list removal and the
				// logging, so the entry stays on the shelf.
				ViewerDataUtil.removeBookContents(BookShelfDao.getInstance().getTitleVolume(bookId),
						activity);
				LinkedHashMap contentsPrivateList =
						CommonEnvironment.createSaveLocationList(activity, true);
				shelfService.updateFreeReadingState(bookId, contentsPrivateList);
				// 本棚から選択した項目を削除
				removeShelfBook(bookId);

				// ログ送信
				Bundle params = new Bundle();
				String select = "expiration";
				params.putString("select", select);
				AnalyticsTracker.getInstance().logEvent("remove_content", params);
				AnalyticsTracker.getInstance().logAction("remove_content_limited");
			} catch (DatabaseException e) {
				LogUtil2.e(e);
			} catch (ShelfException e) {
				LogUtil2.e(e);
			}
		}
	}

	/**
	 * No operation
	 */
	private class NoOpClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(final DialogInterface dialog, int which) {

		}
	}

	/**
	 * 押下されたリスト項目のpositionを保持します。
	 *
	 * @param position リスト項目のpositionを設定
	 */
	private void setSelectedPosition(int position) {
		// pendingIndex is an inherited field, so the chosen position is visible to the base class
		// as well.
		pendingIndex = position;
	}

	/**
	 * 押下されたリスト項目のpositionを返却します。
	 *
	 * @return リスト項目のposition
	 */
	protected int getSelectedPosition() {
		return pendingIndex;
	}

	/**
	 * {@inheritDoc}
	 *
	 * 無料購読シェルフの為、オーバーライドし、「FreeReadBookHistoryAdapter」を使用する。
	 */
	@Override
	public BookListAdapter createListAdapter(Context context, int id,
			ArrayList shelfBooks, AbstractShelfFragment fragment) {
		// The id argument is ignored; list rows always use shelf_list_item.
		adapter = new FreeReadBookHistoryAdapter(context, R.layout.shelf_list_item, shelfBooks,
				fragment);
		return adapter;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return{@code null}
	 * 
	 * 無料購読シェルフは、グリッド表示に対応しないので、NULL を返す
	 */
	@Override
	public ThumbnailAdapter createGridAdapter(Context context, int id,
			ArrayList shelfBooks, AbstractShelfFragment fragment) {
		// Returning null means there is no grid view for this shelf, which matches the forced list
		// mode in showShelfItems.
		return null;
	}

	@Override
	public MenuItemsProvider getShelfCallback() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 *
	 * 表示モードは常にリスト表示とする。
	 */
	@Override
	protected void showShelfItems(boolean useRestorePoint, BSFragmentActivity.ShelfViewMode viewMode, ArrayList items) {
		// The requested view mode is ignored and list mode is always passed on.
		super.showShelfItems(useRestorePoint, BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST, items);

		// disablePullToRefresh() : リロードを抑制する
		disablePullToRefresh();

		// シェルフにコンテンツが存在しなかったのでダイアログを表示
		if (items != null && items.size() <= 0) {
			// The dialog appears only for a non-null empty list; a null list shows nothing.
			showEmptyListDialog();
		}
	}

	/**
	 * ListViewを生成します。
	 *
	 * @param items 本棚アイテムのリスト
	 */
	@Override
	protected void createShelfListView(ArrayList items) {

		super.createShelfListView(items);

		// The view mode helper's bar is hidden because this shelf has only one view mode.
		getViewModeHelper().setVisible(false);

		// シェルフにコンテンツが存在しなかったのでダイアログを表示
		if (items != null && items.size() <= 0) {
			// Both creating the list view and showing items can reach this call; the guard in
			// showEmptyListDialog keeps them from opening two dialogs.
			showEmptyListDialog();
		}
	}

	/**
	 * コンテンツが存在しなかったことをユーザーに通知します。<br>
	 */
	private void showEmptyListDialog() {

		// A new dialog is made only when none exists or the last one is no longer showing.
		if (confirmDialog2 == null || !confirmDialog2.isShowing()) {
			DialogInterface.OnClickListener okListener = new ReturnToShelfListener();
			DialogInterface.OnKeyListener keyListener = new BackKeyListener();
			confirmDialog2 = new InformationDialog(activity, R.string.setting_reading_history_text,
					R.string.shelf_empty_msg2, R.string.cancel, okListener,
					keyListener, true, true);
		}
	}

	/**
	 * 現在のリスト表示用アダプターを返却します。
	 */
	@Override
	protected ShelfItemAdapter getCurrentAdapter() {
		// Returns null until createListAdapter has run.
		return adapter;
	}

	@Override
	public void onTabChanged(int index) {
		// Pull-to-refresh stays off after every tab change.
		disablePullToRefresh();
	}

	private void disablePullToRefresh() {
		// 引っ張ってのリロードを無効にする
		if (getPullListView() != null) {
			getPullListView().setPullToRefreshEnabled(false);
		}

	}

	@Override
	public boolean isHomeShelf() {
		return false;
	}

	/**
	 * 戻るキーでダイアログを閉じて前画面に戻る
	 */
	private class BackKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean result = false;
			// Only the back key is consumed. Other keys return false and get the dialog's default
			// handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// The dialog is closed before going back, so it does not stay on the screen that
				// is being left.
				dialog.dismiss();
				// 前画面に戻る
				activity.handleBack();
				result = true;
			}

			return result;
		}
	}

	/**
	 * 前画面に戻る
	 */
	private class ReturnToShelfListener implements DialogInterface.OnClickListener {

		@Override
		// CHECKSTYLE IGNORE FOR NEXT 1LINE
		public void onClick(final DialogInterface dialog, int which) {
			// 前画面に戻る
			activity.handleBack();
		}

	}

	@Override
	public void onPause() {
		LogUtil2.logi(logTag2, "## onPause");
		super.onPause();
	}

}
// end of file
