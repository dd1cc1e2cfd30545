/*
 * Base fragment for bookshelf screens: it holds the books on screen in shelfBooks, a per-shelf
 * cache of book entries, the edit-mode flag and the selected title keys, and it keeps download
 * progress bars in step with download state. Worker threads report back through messageHandler,
 * which assigns an error dialog by message code and then redraws the shelf. For download
 * callbacks, findDownloadItem reads the title volume from BookShelfDao and copies its fields into
 * the matching shelf book and its cached entry. getDownloadStatus, updateDownloadStatus,
 * updateDownloadProgress and updateDownloadProgressBar build on it to recolour, fill or refresh
 * the progress bars held in the activity's downloadInfos list, which each scan in this class
 * locks. Subclasses supply the view, the data preparation and the item rendering through the
 * abstract methods.
 */
package jp.telbevo.reader.shelf;

import app.exception.DatabaseException;
import app.exception.ShelfException;

import app.dialog.ErrorDialog;
import app.menu.BaseMenuBar;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.model.BookEntryCache;
import app.model.DownloadEntry;
import app.model.IndexHolder;
import app.model.Shelf;
import app.model.ShelfEntry;
import app.preference.AccountManager;
import app.shelf.AccessControlManager;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DownloadErrorInfo;
import app.shelf.DownloadManager;
import app.util.LogUtil2;
import app.util.PermissionHelper;
import app.util.SessionReset;

import jp.telbevo.reader.store.DisplayMode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.service.common.FailureReason;

/**
 * The constructor uses this.activity right after super(aId, aAct) to build the handler and
 * ShelfLayoutInfo, so the superclass must have set the activity by then.
 */
public abstract class AbstractShelfFragment extends BaseShelfFragment implements MenuItemsProvider {

	/**
	 * Static and non-final, so a value written here is seen by every shelf fragment in the
	 * process.
	 */
	public static int LOAD_LIMIT = 1000;
	public static int BATCH_SIZE = 500;
	public static boolean sLoading;
	/**
	 * Set to NORMAL in onCreate only when every permission is granted; onSaveInstanceState stores
	 * it under "StoreState" whatever its value.
	 */
	private DisplayMode storeState;

	// 編集（選択）モードのフラグ
	private boolean editMode = false;
	/**
	 * Besides holding the books drawn on screen, this list is the monitor that the handler,
	 * onTouchListItem, applyDownloadSetting and findDownloadItem lock before reading or changing
	 * books.
	 */
	protected ArrayList<BookEntry> shelfBooks = new ArrayList();
	/**
	 * Cleared together with shelfBooks and the cache in releaseShelfBookData.
	 */
	protected ArrayList<BookEntry> pendingBooks = new ArrayList();
	/**
	 * loadEntry returns the entry for a book on a given shelf; getCached can return null, in which
	 * case only the list entry is updated.
	 */
	protected BookEntryCache bookInfoCache = new BookEntryCache();
	/**
	 * Stays null until onCreate runs with all permissions granted; findDefaultShelfIndex
	 * dereferences it.
	 */
	protected ShelfInfo userShelfManager = null;
	/**
	 * Shelf id used for every DAO query in this class; saved under "CurrentShelf".
	 */
	protected int currentShelf = 0;
	protected int defaultShelfIdx = 0;
	/**
	 * Title keys of the books picked in edit mode; sumContentsCount totals them and
	 * onSaveInstanceState saves them under "Selected".
	 */
	protected ArrayList<String> selectedContents;
	protected BookShelfDao shelfService;
	protected DownloadManager libraryStore;
	private AccountManager sessionManager;
	/**
	 * Lets showDownloadFailure raise only one download error at a time; it is cleared when the
	 * dialog's OK is pressed or right after an access error is handed off.
	 */
	private boolean downloadErrorShown;

	protected String errorCode;
	/**
	 * When errorCode equals this value at the moment the OK button of a what-2 dialog is pressed,
	 * the user is logged out and errorCode is cleared.
	 */
	protected final String noErrorCode = "-21001";
	protected boolean reloadRequested;
	/**
	 * Passed to BookEntry.isDownloadable in findDownloadItem.
	 */
	protected boolean readOnly;
	protected BookEntry selectedBook;
	// Message Handler
	protected Handler messageHandler;
	protected ShelfLayoutInfo helper;

	public AbstractShelfFragment(int aId, BSFragmentActivity aAct) {
		super(aId, aAct);
		selectedContents = new ArrayList<String>();
		sessionManager = AccountManager.getInstance();
		downloadErrorShown = false;
		errorCode = "";
		reloadRequested = false;
		readOnly = false;
		selectedBook = null;
		// ##########################################################
		// ## スレッドからメッセージを受け取るハンドラー
		// ##########################################################
		this.messageHandler = new Handler() {
			@Override
			public void handleMessage(Message aMessage) {
				// Locks shelfBooks so the redraw sees a list that other holders of the same lock
				// are not changing.
				synchronized (shelfBooks) {
					LogUtil2.logTagged("AbstractBSBaseFragmentf", "## Thread finished!! " + aMessage.what);

					int what = aMessage.what;
					ErrorDialog errorDialog1;
					ErrorDialog errorDialog2;
					ErrorDialog errorDialog3;
					String message;
					// Codes 1, 3 and 4 use fixed server-error texts (3 and 4 share one); code 2
					// uses the message text carried in obj. Any other code skips the dialog and
					// only redraws. The dialog is only assigned to activity.alertDialog2 here.
					if (1 == what) {
						errorDialog1 = new ErrorDialog(
								activity,
								R.string.dlg_global_server_error_title,
								R.string.dlBgAsyncTaskLibrary_ServerError,
								R.string.dlg_button_ok,
								null);

						activity.alertDialog2 = errorDialog1;
					} else if (4 == what) {
						errorDialog2 = new ErrorDialog(
								activity,
								R.string.dlg_global_server_error_title,
								R.string.error_info_library_msg_ng_intermittent,
								R.string.dlg_button_ok,
								null);

						activity.alertDialog2 = errorDialog2;
					} else if (2 == what) {
						// obj must be a String, or this cast throws ClassCastException.
						message = (String) aMessage.obj;

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// errorCode is read when the button is pressed, not when the
								// message arrived.
								if (errorCode.equals(noErrorCode)) {
									SessionReset.logout(activity.getApplicationContext());
									errorCode = "";
								}
							}
						};

						errorDialog2 = new ErrorDialog(
								activity,
								R.string.dl_delete_title,
								message,
								R.string.dlg_button_ok,
								listener);

						activity.alertDialog2 = errorDialog2;
					} else if (3 == what) {
						errorDialog3 = new ErrorDialog(
								activity,
								R.string.dlg_global_server_error_title,
								R.string.error_info_library_msg_ng_intermittent,
								R.string.dlg_button_ok,
								null);

						activity.alertDialog2 = errorDialog3;
					}

					// Runs for every code: an empty list falls back to refreshShelfView, otherwise
					// the books are redrawn with the current edit flag and view mode.
					if (shelfBooks.isEmpty()) {
						refreshShelfView();
					} else {
						showShelfItems(getEditFlag((AbstractShelfFragment.this)), activity.getViewMode(), shelfBooks);
					}
				}
			}
		};

		this.helper = new ShelfLayoutInfo(this.activity);
		this.shelfService = BookShelfDao.getInstance();
		this.libraryStore = DownloadManager.getInstance();
	}

	/**
	 * Static accessors let the anonymous handler and listeners read or write the private fields of
	 * the enclosing instance.
	 */
	static boolean getEditFlag(AbstractShelfFragment shelfFragment) {
		return shelfFragment.editMode;
	}

	static void setDownloadErrorShown(AbstractShelfFragment fragment, boolean flag) {
		fragment.downloadErrorShown = flag;
	}

	/**
	 * Walks each selected key and adds getPriority() of the first shelf book with that title key,
	 * then moves to the next key. Keys with no book add 0, null keys are skipped and a key listed
	 * twice counts twice. Example: keys ["a","b"] with a at 3 and b at 2 give 5. Elements are cast
	 * to String, so the list must hold only strings.
	 */
	private int sumContentsCount(ArrayList aShelfContentsList) {
		int retCount = 0;
		// 選択されているタイトルごとに、BookEntryのgetPriority()の値を足す。
		if ((aShelfContentsList != null) && (this.shelfBooks != null)) {
			for (int i = 0; i < aShelfContentsList.size(); i++) {
				for (int j = 0; j < shelfBooks.size(); j++) {
					if ((aShelfContentsList.get(i) != null) &&
							(shelfBooks.get(j).getTitleKey() != null) &&
							((String) aShelfContentsList.get(i)).equals(shelfBooks.get(j).getTitleKey())) {
						retCount += shelfBooks.get(j).getPriority();
						break;
					}
				}
			}
		}
		return retCount;
	}

	@Override
	public boolean handleMenuItem(int id) {
		// Menu items are only handled outside edit mode; in edit mode this returns false.
		return !this.isEditMode();
	}

	@Override
	public boolean isHomeShelf() {
		return false;
	}

	@Override
	public void reload() {
		// do nothing
	}

	/**
	 * Returns false when there is no activity or download manager, otherwise whether the download
	 * manager has the title downloading or waiting in its queue.
	 */
	protected boolean isContentsAvailable(String contentsID) {

		if ((this.activity == null) || (this.activity.downloadManager == null)) {
			return false;
		}

		boolean isExists = false;
		isExists = this.activity.downloadManager.isDownloadingOrQueued(contentsID);

		return isExists;
	}

	/**
	 * Paging is switched off while editing, the options menu is closed, and the menu bar is
	 * refreshed so its items match the new mode.
	 */
	protected void setEditMode2(boolean aEnabled) {
		this.editMode = aEnabled;
		if (this.activity != null) {
			this.activity.setPagerEnabled(!aEnabled);
		}
		this.activity.closeOptionsMenu();
		BaseMenuBar localFragmentController = this.activity.getFragmentController();
		localFragmentController.refresh();
	}

	/**
	 * Adds the titles already on the target shelf to the selected total and delegates to
	 * showMaxContentsError only above 5000; a database failure counts the shelf as 0. Example:
	 * 4990 on the shelf plus 15 selected gives 5005, which fails; exactly 5000 passes and returns
	 * false.
	 */
	public boolean checkShelfContentsLimit(int shelfIdx) {

		int contentsCount = sumContentsCount(selectedContents);
		int shelfContentsCount;
		try {
			shelfContentsCount = BookShelfDao.getInstance().countShelfTitles(shelfIdx);
		} catch (DatabaseException e) {
			shelfContentsCount = 0;
			if (LogUtil2.debugEnabled) {
				LogUtil2.logDebug("checkShelfContentsNum:" + shelfContentsCount);
			}
		}
		if (LogUtil2.debugEnabled) {
			LogUtil2.logDebug("checkShelfContentsNum:" + shelfContentsCount);
		}
		if (LogUtil2.debugEnabled) {
			LogUtil2.logDebug("checkContentsNum:" + contentsCount);
		}
		int totalCount = shelfContentsCount + contentsCount;

		if (totalCount > 5000) {
			return this.activity.showMaxContentsError();
		} else {
			return false;
		}
	}

	public void updateDownloadProgress(String aContentsID) {

		// Called before the loop so findDownloadItem refreshes the shelf book and its cached entry
		// from the database; the value is then replaced by the cached entry's state when the book
		// is on this shelf.
		DownloadEntry.DownloadStatus currentStatus = getDownloadStatus(aContentsID);
		prepareShelfData();
		ArrayList<ProgressBar> progressBars = null;
		int progressRate = 0;
		// If no ShelfItem has this title, progressBars stays null and nothing is redrawn.
		ArrayList<ShelfItem> downloadInfos = this.activity.downloadInfos;
		synchronized (downloadInfos) {
			Iterator localIterator = downloadInfos.iterator();
			while (localIterator.hasNext()) {
				ShelfItem downloadInfo = (ShelfItem) localIterator.next();
				if (aContentsID.equals(downloadInfo.getTitle())) {
					LogUtil2.logTagged("AbstractBSBaseFragmentf", "## found download info ID: " + aContentsID + " download " + downloadInfo);
					progressBars = (ArrayList<ProgressBar>) downloadInfo.getProgressBars();
					progressRate = downloadInfo.getProgressRate();
					break;
				}
			}
		}

		if (progressBars != null) {

			for (BookEntry bookInfo : shelfBooks) {
				if (aContentsID.equals(bookInfo.getTitleKey())) {
					// 通常本棚を表示中の本棚画面では、既定の本棚種別で本情報を取得する
					if ((currentShelf == ShelfInfo.getInstance().getNormalShelfId()) && (this instanceof BookshelfFragment)) {
						BookEntry retSample = bookInfoCache.loadEntry(bookInfo, ShelfInfo.getInstance().getDefaultShelfType());
						currentStatus = retSample.getDownloadState();
					} else {
						// 表示しているシェルフインデックスで取得する
						BookEntry retSample = bookInfoCache.loadEntry(bookInfo, currentShelf);
						currentStatus = retSample.getDownloadState();
					}
					break;
				}
			}

			// A completed download only refreshes the pages; a resumed one also swaps every bar to
			// the resume background. Any other state leaves the bars alone.
			if (DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE == currentStatus) {
				this.activity.refreshShelfPages(false);
			} else {
				if (DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME == currentStatus) {

					LogUtil2.logTagged("AbstractBSBaseFragmentf", "## show resume progress bar");
					Drawable localDrawable = ContextCompat.getDrawable(activity, R.drawable.bg_info_resume);
					// mutate() keeps bounds changes from spreading to other users of the same
					// drawable resource; the one mutated instance is then given to every bar in
					// the loop.
					localDrawable = localDrawable.mutate();

					for (ProgressBar progressBar : progressBars) {
						localDrawable.setBounds(progressBar.getProgressDrawable().getBounds());
						progressBar.setProgressDrawable(localDrawable);
						// Setting 0 first makes the bar repaint with the new drawable even when
						// the stored rate equals its current progress.
						progressBar.setProgress(0);
						progressBar.setProgress(progressRate);
						progressBar.invalidate();
					}
					this.activity.refreshShelfPages(false);
					LogUtil2.logTagged("AbstractBSBaseFragmentf", "## update progress bar: " + progressRate);
				}
			}
		}
		LogUtil2.logTagged("AbstractBSBaseFragmentf", "## End download ID: " + aContentsID);
	}

	/**
	 * Draws bookInfoList in the given view mode, with selection controls when editMode is true.
	 */
	protected abstract void showShelfItems(boolean editMode, BSFragmentActivity.ShelfViewMode listStyle, ArrayList<BookEntry> bookInfoList);

	public View getHeaderView() {
		return null;
	}

	protected abstract void refreshShelfView();

	/**
	 * Builds the error info through AccessControlManager; its callback reloads the shelf with the
	 * reported code and only logs database or shelf failures. A null result means no error is
	 * raised.
	 */
	public void showDownloadFailure(String aContentsID, FailureReason aReason) {

		LogUtil2.logTagged("AbstractBSBaseFragmentf", "## failedDownloadProgress ID: " + aContentsID);
		BSFragmentActivity localActivity = this.activity;
		DownloadErrorInfo error = AccessControlManager.getInstance().createErrorDialogInfo(aContentsID, aReason, new AccessControlManager.ErrorCallback() {

			@Override
			public void onError(String errorCode) {
				try {
					BookShelfDao.getInstance().reloadShelf(errorCode);
				} catch (DatabaseException e) {
					LogUtil2.logExceptionDetail(e);
				} catch (ShelfException e) {
					LogUtil2.logExceptionDetail(e);
				}
			}
		});
		// nullチェック
		if (error == null) {
			return;
		}

		// Only one download error is raised at a time; later failures are dropped while the flag
		// is set.
		if (!downloadErrorShown) {

			this.downloadErrorShown = true;

			if (error.isAccessError()) {
				// Access errors are handed to AccessControlManager, and the flag is cleared at
				// once because no dialog of this class waits for OK.
				AccessControlManager.getInstance().showAccessError(error.getErrorCode(), AccessControlManager.CallingType.BOOKSHELF_CALLING, error.getArgument());
				downloadErrorShown = false;
			} else {

				String message = "";
				if (error.getArgument() != null) {
					// The argument is appended in parentheses, so an argument "42" gives the
					// message text followed by "(42)".
					message = this.activity.getResources().getString(error.getMessageId()) + "(" + error.getArgument() + ")";
				} else {
					message = this.activity.getResources().getString(error.getMessageId());
				}
				if (!this.activity.isFinishing()) {
					activity.alertDialog2 = new ErrorDialog(
							localActivity,
							error.getTitleId(),
							message,
							R.string.dlg_button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Clearing the flag on OK lets the next download failure raise
									// its own dialog.
									setDownloadErrorShown(AbstractShelfFragment.this, false);
								}
							}, null, false, true);
				}
			}
		}
	}

	public Integer getCurrentShelfId() {
		return currentShelf;
	}

	/**
	 * Returns the id of the first user shelf whose getCount() equals 1, or -1 when none does.
	 * Requires onCreate to have set userShelfManager.
	 */
	protected int findDefaultShelfIndex() {
		LogUtil2.logDebug("getDefaultUserShelfIdx() start");
		ArrayList<Shelf> aUserShelfList = userShelfManager.getUserShelves();
		int iDefaultUserShelfIdx = -1;

		LogUtil2.logDebug("getDefaultUserShelfIdx(), aUserShelfList.size()(" + aUserShelfList.size() + ")");
		for (int i=0;i<aUserShelfList.size();i++)
		{
			LogUtil2.logDebug("getDefaultUserShelfIdx(), i(" + i + ")");
			if(aUserShelfList.get(i).getCount()==1)
			{
				LogUtil2.logDebug("getDefaultUserShelfIdx(), FLG_DEFAULT_SHELF");
				iDefaultUserShelfIdx = aUserShelfList.get(i).getId();
				return iDefaultUserShelfIdx;
			}
		}
		LogUtil2.logDebug("getDefaultUserShelfIdx() end, iDefaultUserShelfIdx(" + iDefaultUserShelfIdx + ")");
		return iDefaultUserShelfIdx;
	}

	/**
	 * Returns 0 when the database query fails or when shelfService is null, which the
	 * NullPointerException catch covers.
	 */
	public int getShelfContentsCount() {
		try {
			return shelfService.countShelfItems(currentShelf);
		} catch (DatabaseException e) {
			return 0;
		} catch (NullPointerException e) {
			return 0;
		}
	}

	/**
	 * Same fallback as getShelfContentsCount: 0 on a database error or a null shelfService.
	 */
	public long getShelfContentsSize(BookShelfDao.SortOrder aSortOrder) {
		try {
			return shelfService.getTotalFileSize(currentShelf, aSortOrder);
		} catch (DatabaseException e) {
			return 0;
		} catch (NullPointerException e) {
			return 0;
		}
	}

	/**
	 * Linear search of the activity's downloadInfos under its lock; returns the first item whose
	 * title equals contentsID, or null.
	 */
	public ShelfItem getDownloadInfoByContentsId(String contentsID) {
		if (LogUtil2.debugEnabled){
			LogUtil2.logTagged("AbstractBSBaseFragmentf", "getDownloadInfoByContentsID() start, sContentsID:" + contentsID);
		}
		ShelfItem retDownloadInfo = null;
		ArrayList<ShelfItem> downloadInfos = this.activity.downloadInfos;
		synchronized (downloadInfos) {
			for (ShelfItem downloadInfo : downloadInfos) {
				if (contentsID.equals(downloadInfo.getTitle())) {
					retDownloadInfo = downloadInfo;
					break;
				}
			}
		}
		if (LogUtil2.debugEnabled){
			LogUtil2.logTagged("AbstractBSBaseFragmentf", "getDownloadInfoByContentsID() end, return retDownloadInfo:" + retDownloadInfo);
		}
		return retDownloadInfo;
	}

	protected abstract View createShelfView();

	/**
	 * Returns null before the view exists. Registering an empty click listener makes the overlay
	 * clickable, so it takes touches instead of letting them reach the shelf below; each call
	 * replaces the previous listener.
	 */
	protected FrameLayout getOverlayLayout() {

		if (this.getView() != null) {
			FrameLayout overlay = (FrameLayout) this.getView().findViewById(R.id.lp_view_layout_shelf_overlay);
			overlay.setOnClickListener(new View.OnClickListener() {
				// ダミーのリスナーを登録する
				@Override
				public void onClick(View v) {
				}
			});
			return overlay;
		}

		return null;
	}

	public ShelfLayoutInfo getShelfHelper() {
		return this.helper;
	}

	protected boolean isEditMode() {
		return this.editMode;
	}

	/**
	 * Empty hook for subclasses.
	 */
	protected void onShelfViewReady(View shelfView) {
	}

	/**
	 * index must be a valid position in shelfBooks. Search results pass the store icon only when
	 * the book's enabled flag is "0", shelf fragments always pass it with true, and any other
	 * fragment passes it with false.
	 */
	public void onTouchListItem(View view, int index) {
		if (LogUtil2.debugEnabled) {
			LogUtil2.logTagged("AbstractBSBaseFragmentf", "onTouchListView() start");
		}
		View iconStore = view.findViewById(R.id.lp_view_image_ly_shelf_image_store);
		synchronized (shelfBooks) {
			if (this instanceof SearchFragment) {
				this.activity.touchContents2(bookInfoCache.loadEntry(shelfBooks.get(index), currentShelf),
						shelfBooks.get(index).getEnabledFlag().equals("0") ? iconStore : null,
						true);
			} else if (ShelfUtil.isShelfFragment(this)) {
				this.activity.touchContents2(
						bookInfoCache.loadEntry(shelfBooks.get(index), currentShelf),
						iconStore,
						true);
			} else {
				this.activity.touchContents2(
						bookInfoCache.loadEntry(shelfBooks.get(index), currentShelf),
						iconStore,
						false);
			}
		}
	}

	/**
	 * Empties the pending list, the shown list and the entry cache; onDetach calls this.
	 */
	void releaseShelfBookData() {
		LogUtil2.logDebug("####releaseShelfBookData before mShelfBooks size = " + shelfBooks.size());

		pendingBooks.clear();

		// 本オブジェクトリスト解放
		shelfBooks.clear();

		// 本情報保存クラスデータ削除
		this.bookInfoCache.clear();

		LogUtil2.logDebug("####releaseShelfBookData after mShelfBooks size = " + shelfBooks.size());
	}

	/**
	 * Removes the first book with this title key. When the books on both sides of the removed spot
	 * are isRead() items, the earlier one is removed too; an index error from this check is caught
	 * and ignored.
	 */
	public void removeShelfBook(String contentsID) {

		for (int i = 0; i < this.shelfBooks.size(); i++) {
			if (shelfBooks.get(i).getTitleKey().equals(contentsID)) {
				this.shelfBooks.remove(i);

				// 削除位置の前後がともに isRead() の場合は、前のアイテムも削除する
				if (this.shelfBooks.size() > 0) {
					try {
						// Example: [R1, X, R2] with R1 and R2 read; removing X at 1 leaves [R1,
						// R2], both read, so R1 goes and [R2] remains. Removing the last X from
						// [R1, X] leaves size 1 == i, so R1 goes as well.
						if (this.shelfBooks.size() == i && this.shelfBooks.get(i - 1).isRead()) {
							this.shelfBooks.remove(i - 1);
						} else if (this.shelfBooks.get(i).isRead() && this.shelfBooks.get(i - 1).isRead()) {
							this.shelfBooks.remove(i - 1);
						}
					} catch (Exception e) {
						// 配列超えのエラーは無視する
					}
				}
				break;
			}
		}

		// When the downloaded-books page is current the activity refreshes its fragments;
		// otherwise this fragment redraws itself out of edit mode, the search page also triggers a
		// fragment refresh, and any page but the home shelf updates viewer paging.
		BaseShelfFragment currentFragment = this.activity.getCurrentShelfFragment();

		if (currentFragment instanceof DownloadedBooksFragment) {
			this.activity.refreshCurrentFragment();
			this.activity.refreshFragments();
		} else {
			showShelfItems(false, this.activity.getViewMode(), this.shelfBooks);

			if (currentFragment != null) {
				if (currentFragment instanceof SearchFragment) {
					this.activity.refreshFragments();
				}
				if (!(currentFragment instanceof ShelfHomeFragment)) {
					this.activity.updateViewerPaging();
				}
			}
		}
	}

	/**
	 * Subclasses rebuild their shelf data here; the download methods call it before reading
	 * shelfBooks.
	 */
	protected abstract void prepareShelfData();

	/**
	 * Publishes the current shelf id in an IndexHolder through ShelfIndexNotifier.
	 */
	public void sendShelfRequest() {
		int shelfNo = this.currentShelf;

		ShelfIndexNotifier notifier = ShelfIndexNotifier.getInstance();
		IndexHolder holder = new IndexHolder();
		holder.setIndex(shelfNo);
		notifier.publish(holder);
	}

	public void setReadyFlag(boolean flag) {
		this.reloadRequested = flag;
	}

	/**
	 * Ignored in edit mode, so paging stays off until setEditMode2(false) turns it back on.
	 */
	public void setEditOptionsVisible(boolean flag) {
		if (!editMode && this.activity != null) {
			this.activity.setPagerEnabled(flag);
		}
	}

	/**
	 * Returns 0 without binding when the book is in its normal state, or is complete and the
	 * download manager has no slot for it. Otherwise it ties bar to the ShelfItem with the book's
	 * title key and returns that item's progress rate.
	 */
	public int bindDownloadProgress(BookEntry book, ProgressBar bar) {

		if (book.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_NORMAL ||
				((book.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) && (!DownloadManager.getInstance().hasSlot(book.getTitleKey())))) {
			return 0;
		}

		int progressRate = 0;

		ArrayList<ShelfItem> downloadInfos = this.activity.downloadInfos;
		synchronized (downloadInfos) {

			ContentFormat currentStatus;
			Iterator localIterator = downloadInfos.iterator();
			// Despite its name, true means no ShelfItem matched the book so far.
			boolean isExists = true;

			while (localIterator.hasNext()) {
				ShelfItem downloadInfo = (ShelfItem) localIterator.next();
				if (book.getTitleKey().equals(downloadInfo.getTitle())) {
					downloadInfo.toggleProgressBar(bar);
					LogUtil2.logTagged("AbstractBSBaseFragmentf", "## set progress bar instance " + downloadInfo.getProgressBars() + " ID: " + downloadInfo.getTitle());
					progressRate = downloadInfo.getProgressRate();
					isExists = false;
				} else if (downloadInfo.containsProgressBar(bar)) {
					LogUtil2.logTagged("AbstractBSBaseFragmentf", "## del progress bar instance " + downloadInfo.getProgressBars() + " ID: " + downloadInfo.getTitle());
					downloadInfo.toggleProgressBar(null);
				}
			}

			if (isExists) {
				// ダウンロード情報が見つからない場合は追加する
				LogUtil2.logDebug("## add donwload info since not found download info");
				int totalSize = (int) book.getStartedAt();
				// The expected size comes from getStartedAt unless the book has a file size.
				int downloadSize = totalSize;

				Long fileSize = book.getFileSize();
				if (fileSize != null) {
					downloadSize = fileSize.intValue();
				}
				// Re-entering the monitor already held is allowed in Java, so this inner block
				// never waits.
				synchronized (downloadInfos) {
					currentStatus = book.getCurrentStatus();
					Long lastUpdate;
					// The server time is used when the local status is undefined but the server
					// status is known; otherwise the last update time, falling back to the server
					// time when that is null.
					if ((currentStatus == ContentFormat.UNDEFINED) && (book.getServerStatus() != ContentFormat.UNDEFINED)) {
						lastUpdate = book.getServerTime();
					} else {
						lastUpdate = book.getLastUpdate();
						if (lastUpdate == null) {
							lastUpdate = book.getServerTime();
						}
					}
					long partialFileSize = LocalFileManager.getInstance(this.activity).getPartialFileSize(book.getTitleKey(), lastUpdate);
					this.activity.addDownloadInfo(downloadInfos, book.getTitleKey(), downloadSize, partialFileSize, book.getLocation());
					int bookSize = downloadInfos.size();
					// Takes the last element as the entry that addDownloadInfo just added.
					ShelfItem shelfItem = downloadInfos.get(bookSize - 1);
					shelfItem.toggleProgressBar(bar);
					progressRate = shelfItem.getProgressRate();
				}
				// Registers a download listener for the title that was just added.
				this.activity.reqSetDownloadListener(book.getTitleKey());
			}
		}
		return progressRate;
	}

	/**
	 * Redraws the current list with the present edit flag and view mode.
	 */
	protected void restartShelfLoad() {

		LogUtil2.logTagged("AbstractBSBaseFragmentf", "## start");
		showShelfItems(this.editMode, this.activity.getViewMode(), this.shelfBooks);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// パーミッションチェック
		PermissionHelper.PermissionState perState = PermissionHelper.checkPermissionState(activity, PermissionHelper.getAllPermissions());
		// Without all permissions the session is not loaded and storeState, userShelfManager and
		// defaultShelfIdx keep their defaults (null, null, 0).
		if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != perState) {
			return;
		}
		// 権限が付与されている場合のみ読み込む
		sessionManager.load();

		this.storeState = DisplayMode.NORMAL;
		this.userShelfManager = ShelfInfo.getInstance();
		this.defaultShelfIdx = userShelfManager.getSampleShelfId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LogUtil2.logTagged("AbstractBSBaseFragmentf", "## Start Shelf Activity ##");

		View localView = createShelfView();

		BaseMenuBar menuBar = this.activity.getFragmentController();
		// The callback is the activity's current shelf fragment, which need not be this fragment.
		menuBar.setCallback(this.activity.getCurrentShelfFragment());
		menuBar.initMenuItems();
		menuBar.refresh();

		return localView;
	}

	@Override
	public void onDestroy() {
		LogUtil2.logTagged("AbstractBSBaseFragmentf", "## start");

		Intent resultData = new Intent();
		// Hands RESULT_OK with an empty Intent back to the activity before the fragment is torn
		// down.
		this.activity.setResult(Activity.RESULT_OK, resultData);// 値を返却
		super.onDestroy();
	}

	@Override
	public void onDetach() {

		if (null != this.shelfBooks){
			releaseShelfBookData();
		}

		super.onDetach();
	}

	/**
	 * Saves the shelf id, display mode, selected keys, edit flag and the activity's downloading
	 * model under fixed keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		LogUtil2.logTagged("AbstractBSBaseFragmentf", "## save data");

		outState.putInt("CurrentShelf", this.currentShelf);
		outState.putSerializable("StoreState", this.storeState);
		outState.putStringArrayList("Selected", this.selectedContents);
		outState.putBoolean("edit", this.editMode);
		// save download model
		outState.putSerializable("model", activity.getDownloadingModel());
	}

	/**
	 * Like updateDownloadProgress, this refreshes the book from the database and then takes the
	 * state from its cached entry. Only when that state is neither normal nor complete are the
	 * bars for the title painted with the downloading background.
	 */
	public void updateDownloadStatus(String aContentsID) {

		DownloadEntry.DownloadStatus currentStatus = getDownloadStatus(aContentsID);
		prepareShelfData();

		for (BookEntry book : shelfBooks) {
			if (book.getTitleKey().equals(aContentsID)) {
				// 通常本棚を表示中の本棚画面では、既定の本棚種別で本情報を取得する
				if ((currentShelf == ShelfInfo.getInstance().getNormalShelfId()) && (this instanceof BookshelfFragment)) {
					BookEntry retSample = bookInfoCache.loadEntry(book, ShelfInfo.getInstance().getDefaultShelfType());
					currentStatus = retSample.getDownloadState();
				} else {
					// 表示しているシェルフインデックスで取得する
					BookEntry retSample = bookInfoCache.loadEntry(book, currentShelf);
					currentStatus = retSample.getDownloadState();
				}

				LogUtil2.logTagged("AbstractBSBaseFragmentf", "## status: " + currentStatus);
				break;
			}
		}

		if ((DownloadEntry.DownloadStatus.STATUS_NORMAL != currentStatus)
				&& (DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE != currentStatus)) {

			// A second database read; it can differ from the cached state above, and it is what
			// decides, together with the queue check, whether the bars are repainted.
			DownloadEntry.DownloadStatus item = getDownloadStatus(aContentsID);
			ArrayList<ProgressBar> progressBars = null;
			int progressRate = 0;

			ArrayList<ShelfItem> downloadInfos = this.activity.downloadInfos;
			synchronized (downloadInfos) {
				Iterator localIterator = downloadInfos.iterator();
				while (localIterator.hasNext()) {
					ShelfItem downloadInfo = (ShelfItem) localIterator.next();
					if (aContentsID.equals(downloadInfo.getTitle())) {
						progressBars = (ArrayList<ProgressBar>) downloadInfo.getProgressBars();
						progressRate = downloadInfo.getProgressRate();
						break;
					}
				}
			}

			boolean inqueue = this.activity.downloadManager.isDownloadingOrQueued(aContentsID);
			// The bars are repainted when the stored status is DOWNLOADING or the download manager
			// still has the title downloading or queued.
			if ((progressBars != null)
					&& ((DownloadEntry.DownloadStatus.STATUS_DOWNLOADING == item) || (inqueue))) {

				Drawable localDrawable = ContextCompat.getDrawable(activity, R.drawable.bg_info_downloading);
				localDrawable = localDrawable.mutate();

				for (ProgressBar progressBar : progressBars) {
					localDrawable.setBounds(progressBar.getProgressDrawable().getBounds());
					progressBar.setProgressDrawable(localDrawable);
					progressBar.setProgress(0);
					// Zeroing first forces a repaint with the new drawable even if the rate is
					// unchanged.
					progressBar.setProgress(progressRate);
					progressBar.invalidate();
				}
				this.activity.refreshShelfPages(false);

				LogUtil2.logTagged("AbstractBSBaseFragmentf", "## update progress bar: " + progressRate);
			}
		}
	}

	protected void refreshShelf() {
		refreshShelfView();
	}

	/**
	 * Sets the readable flag from item on every shelf book with the same location, and on its
	 * cached entry when one exists; the page at position is refreshed only if at least one book
	 * matched.
	 */
	protected void applyDownloadSetting(int position, DownloadEntry item) {

		boolean isPlus = item.isReadable();

		boolean needRefresh = false;
		synchronized (this.shelfBooks) {
			// 状態を更新する
			for (BookEntry bookInfo : this.shelfBooks) {
				if (bookInfo.getLocation().equals(item.getLocation())) {
					bookInfo.setReadable(isPlus);
					BookEntry retSample = bookInfoCache.getCached(bookInfo);
					if (retSample != null) {
						// 本情報保持済みの場合は、状態を更新する
						retSample.setReadable(isPlus);
					}
					needRefresh = true;
				}
			}
		}
		if (needRefresh) {
			this.activity.refreshShelfFragment(position);
		}
	}

	/**
	 * STATUS_NORMAL is returned when findDownloadItem yields null.
	 */
	protected DownloadEntry.DownloadStatus getDownloadStatus(String aContentsID) {
		DownloadEntry.DownloadStatus currentStatus = DownloadEntry.DownloadStatus.STATUS_NORMAL;

		DownloadEntry item = findDownloadItem(aContentsID);
		if (item != null) {
			currentStatus = item.getDownloadState();
		}
		return currentStatus;
	}

	/**
	 * Loads the title volume and copies it into the first shelf book that matches, either by title
	 * key, which copies all fields, or, for a downloadable book, by location, which copies only
	 * state and sizes. For downloadable books the state and sizes come from this shelf's entry
	 * rather than the volume. Returns the loaded volume even when a later database step fails.
	 */
	protected DownloadEntry findDownloadItem(String aContentsID) {
		// statusの既定値はSTATUS_NORMAL
		DownloadEntry.DownloadStatus currentStatus = DownloadEntry.DownloadStatus.STATUS_NORMAL;
		DownloadEntry item = null;

		try {
			item = BookShelfDao.getInstance().getTitleVolume(aContentsID);

			currentStatus = item.getDownloadState();
			Long fileSize = item.getFileSize();
			long totalBytes = item.getTotalBytes();
			String filePath = item.getFilePath();

			ContentFormat currentContentsType = item.getCurrentStatus();
			Long lastUpdate = item.getLastUpdate();
			ContentFormat downloadContentsType = item.getDownloadStatus();
			Long expireTime = item.getExpireTime();
			int fileVer = item.getFileVersion();
			ContentFormat srrContentsType = item.getServerStatus();
			Long serverTime = item.getServerTime();
			ContentFormat purchaseContentsType = item.getPurchaseStatus();
			Long purchaseTime = item.getPurchaseTime();
			int sampleVer = item.getSampleCount();

			DownloadEntry.FormatType formatType = item.getFormatType();

			synchronized (this.shelfBooks) {
				DownloadEntry retSample = null;
				for (BookEntry book : this.shelfBooks) {
					if (null == book) continue;

					// Computed before matching, so the location branch is taken only for books
					// downloadable under the current readOnly setting.
					boolean isDlState = book.isDownloadable(this.readOnly);

					if ((book.getTitleKey() != null) && book.getTitleKey().equals(aContentsID)) {
						book.setCurrentStatus(currentContentsType);
						book.setLastUpdate(lastUpdate);
						book.setDownloadStatus(downloadContentsType);
						book.setExpireTime(expireTime);
						book.setFileVersion(fileVer);
						book.setServerStatus(srrContentsType);
						book.setServerTime(serverTime);
						book.setPurchaseStatus(purchaseContentsType);
						book.setPurchaseTime(purchaseTime);
						book.setSampleCount(sampleVer);

						if (isDlState) {
							ShelfEntry shelfEntry = BookShelfDao.getInstance().findShelfItem(currentShelf, item.getLocation());
							currentStatus = shelfEntry.getStatus();
							fileSize = shelfEntry.getFileSize();
							totalBytes = shelfEntry.getTotalBytes();
						}

						book.setDownloadState(currentStatus);
						book.setFileSize(fileSize);
						book.setTotalBytes(totalBytes);
						book.setFormatType(formatType);
						retSample = bookInfoCache.getCached(book);
						if (retSample != null) {
							retSample.setFilePath(filePath);
							retSample.setCurrentStatus(currentContentsType);
							retSample.setLastUpdate(lastUpdate);
							retSample.setDownloadStatus(downloadContentsType);
							retSample.setExpireTime(expireTime);
							retSample.setFileVersion(fileVer);
							retSample.setServerStatus(srrContentsType);
							retSample.setServerTime(serverTime);
							retSample.setPurchaseStatus(purchaseContentsType);
							retSample.setPurchaseTime(purchaseTime);
							retSample.setSampleCount(sampleVer);
							retSample.setDownloadState(currentStatus);
							retSample.setFileSize(fileSize);
							retSample.setTotalBytes(totalBytes);
							retSample.setFormatType(formatType);
						}
						// Stops at the first match of either kind, so the order of shelfBooks
						// decides which book is updated.
						break;
					} else if (isDlState
							&& (book.getLocation() != null)
							&& book.getLocation().equals(item.getLocation())) {

						ShelfEntry shelfEntry = BookShelfDao.getInstance().findShelfItem(currentShelf, item.getLocation());
						currentStatus = shelfEntry.getStatus();
						fileSize = shelfEntry.getFileSize();
						totalBytes = shelfEntry.getTotalBytes();
						book.setDownloadState(currentStatus);
						book.setFileSize(fileSize);
						book.setTotalBytes(totalBytes);
						retSample = bookInfoCache.getCached(book);
						if (retSample != null) {
							retSample.setDownloadState(currentStatus);
							retSample.setFileSize(fileSize);
							retSample.setTotalBytes(totalBytes);
						}
						break;
					}

				}

			}

		} catch (DatabaseException e) {
			// DB例外
			LogUtil2.logExceptionDetail(e);
		}

		// Logs the state last read, from either the volume or the shelf entry.
		LogUtil2.logTagged("AbstractBSBaseFragmentf", "## new status: " + currentStatus);

		return item;
	}


	/**
	 * Registers the activity with CommonEnvironment before redrawing through refreshShelf.
	 */
	protected void showShelf2() {
		CommonEnvironment.setCurrentActivity(this.activity);
		LogUtil2.logTagged("AbstractBSBaseFragmentf", "showShelf()");
		refreshShelf();
	}

	/**
	 * Refreshes the book from the database, then gives the matching ShelfItem its total size,
	 * taken from the file size, else from getStartedAt, or 0 when reading them throws.
	 */
	public void updateDownloadProgressBar(String aContentsID, long downloadSize) {

		DownloadEntry item = findDownloadItem(aContentsID);

		LogUtil2.logTagged("AbstractBSBaseFragmentf", "## download: " + downloadSize);
		ArrayList<ProgressBar> progressBars = null;
		ArrayList<ShelfItem> downloadInfos = this.activity.downloadInfos;
		long totalSize = 0;
		int progressRate = 0;
		ShelfItem retDownloadInfo = null;

		synchronized (downloadInfos) {
			Iterator localIterator = downloadInfos.iterator();
			while (localIterator.hasNext()) {
				retDownloadInfo = (ShelfItem) localIterator.next();
				if (aContentsID.equals(retDownloadInfo.getTitle())) {

					if (item != null) {
						try {
							if (item.getFileSize() != null) {
								// BookEntryのサイズに設定する
								retDownloadInfo.setSize(item.getFileSize());
							} else {
								retDownloadInfo.setSize(item.getStartedAt());
							}
						} catch (Exception e) {
							retDownloadInfo.setSize(0L);
						}
					}

					progressBars = (ArrayList<ProgressBar>) retDownloadInfo.getProgressBars();
					totalSize = retDownloadInfo.getSize();
					progressRate = retDownloadInfo.getProgressRate();
					break;

				}
			}
		}

		if (0L < totalSize) {
			// Percent done: 3,000,000 of 12,000,000 bytes gives 25.
			int progress = (int) (downloadSize * 100L / totalSize);

			// Skips the update when the percent is unchanged or at most 5; 400,000 of 10,000,000
			// gives 4 and is skipped.
			if ((progressRate != progress) && (progress > 5)) {
				retDownloadInfo.setProgressRate(progress);

				if (progressBars != null) {

					boolean needInitialize = false;
					LogUtil2.logTagged("AbstractBSBaseFragmentf", "## update progress state: " + progress + " ID: " + aContentsID);

					for (ProgressBar progressBar : progressBars) {
						LogUtil2.logTagged("AbstractBSBaseFragmentf", "## progressBar: " + progressBar);
						// Overwritten for each bar, so the previous progress of the last bar in
						// the list decides whether shelf data is rebuilt.
						needInitialize = progressBar.getProgress() <= 5;
						progressBar.setProgress(progress);
						// At 100 percent or more the bar switches to indeterminate.
						if (100 <= progress){
							progressBar.setIndeterminate(true);
						}
						progressBar.invalidate();
					}
					if (needInitialize) {
						prepareShelfData();
					}

					// The item's url field records the class name of the shelf fragment shown at
					// the last update; a different current fragment triggers a rebuild of shelf
					// data.
					String previousShelfClassName = retDownloadInfo.getUrl();
					String currentShelfClassName = this.activity.getCurrentShelfFragment().getClass().toString();
					if ((previousShelfClassName != null)
							&& (currentShelfClassName != null)
							&& (!currentShelfClassName.equals(previousShelfClassName))) {
						prepareShelfData();
					}
					retDownloadInfo.setUrl(currentShelfClassName);
				}
			}
		} else {
			// With no known total size, any bars found are set to indeterminate instead of showing
			// a percent.
			if (progressBars != null) {
				for (ProgressBar progressBar : progressBars) {
					progressBar.setIndeterminate(true);
					progressBar.invalidate();
				}
			}
		}
	}

}
