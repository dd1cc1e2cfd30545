/*
 * Runs the shelf-selection screen: three fixed rows (default, sample and recent shelves) above a
 * searchable list of user shelves, where picking a shelf sends the host activity back to that
 * shelf's page. The menu bar offers back, edit (which hands the search text and scroll position to
 * an edit screen) and add. Adding a shelf goes through a chain of dialogs. Unregistered accounts
 * get a plain name prompt, and other accounts get a name-plus-lock prompt that may open a lock
 * password screen and a skip confirmation. Every path ends in createShelf. The dialog listeners
 * share the nameInput and lockCheckBox fields, and shelfData is re-fetched from the ShelfInfo
 * singleton whenever shelves may have changed.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsTracker;
import app.shelf.BookShelfDao;
import app.shelf.DownloadManager;
import app.dialog.ConfirmDialog;
import app.dialog.EditCheckDialog;
import app.dialog.EditDialog;
import app.dialog.ErrorDialog;
import app.dialog.InformationDialog;
import app.exception.DatabaseException;
import jp.telbevo.reader.R;
import app.menu.BaseMenuBar;
import app.menu.MenuCallback;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.Shelf;
import app.preference.AccountManager;
import app.preference.LockDialogSettings;
import app.sortbar.SearchBarController;
import app.util.LogUtil2;
import app.util.PermissionHelper;

import java.util.ArrayList;

public class ShelfSelectFragment extends BaseShelfFragment
		implements MenuCallback, MenuItemsProvider, ShelfEditFragment.PositionListener {
	/**
	 * ShelfInfo snapshot from the last reload, used to map shelf ids to pager pages through
	 * getPosition. It stays null when onCreate returns early for missing permissions, and
	 * onViewCreated then skips view setup.
	 */
	private ShelfInfo shelfData = null;
	private ShelfLayoutInfo shelfHelper = null;

	private BookShelfDao bookshelfRepository;

	private AccountManager accountManager = AccountManager.getInstance();
	private AccountManager.AccountStatus registrationStatus;
	private RelativeLayout rootView;
	/**
	 * Set when edit mode exits with code 3, so that onCreateView returns no view while the
	 * activity handles back.
	 */
	private boolean pendingExit = false;
	private SearchBarController searchController;
	/**
	 * Last query typed in the search bar; onResume reapplies it, and goToShelfEdit and reload
	 * clear it.
	 */
	private String searchQuery = "";
	/**
	 * Shared by the add-shelf dialog listeners: each show*Dialog replaces these, the listeners
	 * read the entered name from them, and they are set to null once the dialog flow they serve no
	 * longer needs them.
	 */
	private EditText nameInput;
	private CheckBox lockCheckBox;
	private ListView shelfListView;
	private ShelfListAdapter2 shelfAdapter;
	/**
	 * Set by scrollTo and consumed once by the next onResume, and only when no search is active.
	 */
	private boolean scrollRestorePending = false;
	private int savedScrollPosition;

	public ShelfSelectFragment(Integer shelfFrameLayoutId, int shelfId, BSFragmentActivity bSFragmentActivity) {
		super(shelfId, bSFragmentActivity);
	}

	/**
	 * Handles the three fixed rows. Default and sample resolve their shelf to a page through
	 * shelfData and go back through goBackToShelf, while recent opens its own screen without that
	 * path.
	 */
	private class ShelfItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.layout_default_shelf:
					int defaultPage = shelfData.getPosition(shelfData.getDefaultShelfType());
					goBackToShelf(defaultPage);
					break;
				case R.id.layout_sample_shelf:
					int samplePage = shelfData.getPosition(shelfData.getSampleShelfId());
					goBackToShelf(samplePage);
					break;
				case R.id.layout_recent_shelf:
					activity.openRecentShelf();
					break;
			}
		}
	}

	private class ShelfListListener implements ShelfListAdapter2.OnItemActionListener {
		@Override
		public void onItemClick(int shelfId) {
			if (searchController != null) {
				searchController.hideKeyboard();
			}
			// An id of -1 selects nothing, but the keyboard has already been hidden above.
			if (shelfId != -1) {
				int targetPage = shelfData.getPosition(shelfId);
				goBackToShelf(targetPage);
			}
		}

		@Override
		public void onFilterApplied() {
			// Looked up lazily because the filter can fire before setUpViews has stored the list
			// view; a new filter result jumps the list back to the top.
			if (shelfListView == null) {
				shelfListView = (ListView) activity.findViewById(R.id.listView);
			}
			shelfListView.setSelection(0);
		}

		@Override
		public void onError() {
			ErrorDialog ed = activity.alertDialog2;
			// Prevents stacking a second error dialog; the OK handler shows the sync dialog and
			// refreshes every fragment.
			if (ed != null && ed.isShowing()) {
				// already displaying
				return;
			}
			activity.alertDialog2 = new ErrorDialog(activity, R.string.err, R.string.update_synchz, R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int value) {
							activity.showSyncDialog();
							activity.refreshAllFragments();
						}
					});
		}
	}

	/**
	 * Builds a normal, empty shelf whose position is 1 when locked and 0 otherwise. On a database
	 * error it shows an information dialog and returns before analytics or navigation.
	 */
	private void createShelf(String name, boolean locked) {
		Shelf shelfInfo = new Shelf();
		shelfInfo.setShelfType(Shelf.ShelfType.SHELF_TYPE_NORMAL);
		shelfInfo.setCount(0);
		shelfInfo.setTitle(name);
		shelfInfo.setShelfName("shelf");
		shelfInfo.setPosition(0);
		if (true == locked) {
			shelfInfo.setPosition(1);
		}

		int id;
		try {
			ArrayList<Shelf> books = bookshelfRepository.listUserEditBooks();
			// Appends after the existing user shelves: with 4 shelves the new one gets offset 5.
			int order = books.size() + 1;
			shelfInfo.setOffset(order);
			id = bookshelfRepository.insertShelf(shelfInfo);
		} catch (DatabaseException e) {
			LogUtil2.logVerbose("ShelfSelect", "onClick() catched exception:" + e);
			new InformationDialog(activity, R.string.information, R.string.bookshelf_is_getting_around, R.string.ok,
					null);
			return;
		}

		Bundle params = new Bundle();
		params.putString("name", name);
		AnalyticsTracker.getInstance().logEventWithParams("set_bookshelf_name", params);

		// Reload must come first, because the old shelfData does not know the new id and could not
		// map it to a page.
		reloadShelfData();
		int shelfPage = shelfData.getPosition(id);
		// The shelf position is set only for this refresh and then reset to 0.
		activity.setShelfPosition(shelfPage);
		activity.refreshShelfPage(false);
		activity.setShelfPosition(0);
	}

	/**
	 * Flags a shelf change for analytics only when the target is neither page 0 nor page 1 and
	 * differs from the current page. For example, target 5 while on page 2 sets it, and target 1
	 * never does.
	 */
	private void goBackToShelf(int targetPage) {
		LogUtil2.logTagged("ShelfSelect", "## go back to shelf pos: " + targetPage);
		if (targetPage != 1 && targetPage != 0 && targetPage != activity.getIndicatorCurrentPage()) {
			AnalyticsTracker.getInstance().setShelfChanged(true);
		}
		activity.showSyncDialog();
		activity.refreshAllFragments();
		activity.showPageAndRefresh(targetPage);
	}

	/**
	 * Returns false when the list is null, when the database throws, or when 300 or more user
	 * shelves exist: 299 allows adding, 300 does not. Both the add menu state and the add action
	 * use this check.
	 */
	private boolean canAddShelf() {
		try {
			ArrayList<Shelf> shelves = bookshelfRepository.listUserEditBooks();
			if (shelves == null) {
				LogUtil2.logVerbose("ShelfSelect", "checkAddShelfEnable(): no bookshelf exists!");
				return false;
			}
			int count = shelves.size();
			int capacity = 300;

			if (count >= capacity)
				return false;

		} catch (DatabaseException e) {
			LogUtil2.logVerbose("ShelfSelect", "checkAddShelfEnable() catched exception:" + e);
			return false;
		}
		return true;
	}

	/**
	 * True only if at least one user shelf exists and the download manager is not waiting; this
	 * gates the edit menu item.
	 */
	private boolean hasUserShelves() {
		ArrayList<Shelf> allUserShelf = shelfData.getAllUserShelves();
		boolean result = (allUserShelf != null && allUserShelf.size() > 0);
		result = result && !DownloadManager.getInstance().isWaiting();

		return result;
	}

	/**
	 * ShelfUtil.validateName returns 0 for an accepted name and fills descrMsg with details
	 * otherwise. Codes 1 to 4 pick specific titles, and any other code falls back to the generic
	 * rename title. The dialog's OK reopens the prompt the name came from. The lock prompt is
	 * reopened fresh (isReOpen false), so the typed text is not carried over.
	 */
	private boolean checkShelfName(String enteredName, boolean lockCheck) {
		boolean nameOK = true;
		StringBuilder descrMsg = new StringBuilder();
		int errorCode = ShelfUtil.validateName(activity, enteredName, shelfData, descrMsg);
		// a non-zero code means the name was rejected
		if (errorCode != 0) {

			int msgResId;
			if (errorCode == 1) {
				msgResId = R.string.msg_shelf_name_within_10;
			} else if (errorCode == 4) {
				msgResId = R.string.msg_common_same_name;
			} else if (errorCode == 2) {
				msgResId = R.string.msg_bookshelf_name_same;
			} else if (errorCode == 3) {
				msgResId = R.string.msg_bookshelf_name_disable_string;
			} else {
				msgResId = R.string.settings_renamebookshelf;
			}

			activity.backgroundTask = new InformationDialog(activity, getString(msgResId),
					new String(descrMsg), R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (true == lockCheck) {
						showLockSettingDialog(false);
					} else {
						showNameInputDialog();
					}
				}
			}, Boolean.valueOf(false), Boolean.valueOf(true));

			nameOK = false;
		}
		return nameOK;
	}

	/**
	 * Has to run on the main thread; otherwise it logs and builds nothing. It wires the fixed
	 * rows, builds the list adapter from the current shelfData and registers this fragment as the
	 * menu bar callback.
	 */
	private void setUpViews() {
		if (!isOnMainThread()) {
			LogUtil2.logTagged("ShelfSelect", "Not UI Thread");
			return;
		}

		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.ll_shelfSelect);
		// Returning true consumes every touch, so touches on the screen's background do not reach
		// the views behind it.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		/* 各ボタン初期化 */
		int countSample = 0, countDelete = 0;
		// If counting fails, the stack trace is printed and the count labels keep whatever text
		// they had.
		try {
			countSample = BookShelfDao.getInstance().countShelfTitles(shelfData.getSampleShelfId());
			countDelete = BookShelfDao.getInstance().countShelfTitles(shelfData.getKeepShelfId());

			TextView tvCountSample = (TextView) activity.findViewById(R.id.tvExistTitleVal);
			TextView tvCountDelete = (TextView) activity.findViewById(R.id.tvDeleteTitleVal);

			tvCountSample.setText(String.valueOf(countSample));
			tvCountDelete.setText(String.valueOf(countDelete));

		} catch (DatabaseException e) {
			e.printStackTrace();
		}

		// set onClickListener for all items
		RelativeLayout defaultShelfView = (RelativeLayout) activity.findViewById(R.id.layout_default_shelf);
		RelativeLayout sampleShelfView = (RelativeLayout) activity.findViewById(R.id.layout_sample_shelf);
		RelativeLayout recentShelfView = (RelativeLayout) activity.findViewById(R.id.layout_recent_shelf);
		ShelfItemClickListener clickListener = new ShelfItemClickListener();
		defaultShelfView.setOnClickListener(clickListener);
		sampleShelfView.setOnClickListener(clickListener);
		recentShelfView.setOnClickListener(clickListener);

		shelfAdapter = new ShelfListAdapter2(activity, R.layout.shelffragment2_item, shelfData);
		shelfListView = (ListView) activity.findViewById(R.id.listView);
		shelfListView.setAdapter(shelfAdapter);
		shelfAdapter.setListener(new ShelfListListener());

		BaseMenuBar menu = activity.getFragmentController();
		menu.setCallback(this);
		menu.refresh();
	}

	/**
	 * An empty or null query resets the adapter filter instead of filtering by an empty string.
	 */
	private void applySearchFilter(String query) {
		if (!TextUtils.isEmpty(query)) {
			shelfAdapter.getFilter().filter(query);
		} else {
			shelfAdapter.resetFilter();
		}
	}

	/**
	 * When isReOpen is true, the previous name text and checkbox state are read before nameInput
	 * and lockCheckBox are replaced by the freshly inflated views, so this order matters.
	 */
	private void showLockSettingDialog(boolean isReOpen) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lockDialog = inflater.inflate(R.layout.dialog_lock, null);

		boolean lockChecked = false;
		Editable previousName = null;
		if (isReOpen && nameInput != null && lockCheckBox != null) {
			previousName = nameInput.getText();
			lockChecked = lockCheckBox.isChecked();
		}

		nameInput = (EditText) lockDialog.findViewById(R.id.lockShelfName);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameInput.setText(previousName);
		if (previousName != null) {
			nameInput.setSelection(previousName.length());
		}

		lockCheckBox = (CheckBox) lockDialog.findViewById(R.id.lockShelfCheck);
		lockCheckBox.setText(R.string.lock_create_shelf);
		lockCheckBox.setChecked(lockChecked);
		lockCheckBox.setTextColor(Color.BLACK);

		LockDialogSettings lockSettings = LockDialogSettings.getInstance();
		lockSettings.loadLockSettings(activity);

		// Already displayed dialog
		if (activity.dialogBuilder != null && activity.dialogBuilder.isShowing()) {
			activity.dialogBuilder.cancel();
		}
		// LockWarningListener is passed only when no lock password has been stored yet.
		if (lockSettings.hasPassword()) {
			activity.dialogBuilder = new EditCheckDialog(activity, lockDialog,
					R.string.settings_renamebookshelf, R.string.ok,
					R.string.lock_setting, R.string.cancel, new LockSettingListener(),
					null, null);
		} else {
			activity.dialogBuilder = new EditCheckDialog(activity, lockDialog,
					R.string.settings_renamebookshelf, R.string.ok,
					R.string.lock_setting, R.string.cancel, new LockSettingListener(),
					new LockWarningListener(), null);
		}
	}

	/**
	 * Plain name prompt with no lock option, answered by NewShelfNameListener.
	 */
	private void showNameInputDialog() {
		nameInput = new EditText(activity);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);

		activity.alertDialog3 = new EditDialog(activity, nameInput,
				R.string.settings_renamebookshelf, R.string.ok, R.string.cancel,
				new NewShelfNameListener(), null);
	}

	private void showLoadError() {
		new InformationDialog(activity, R.string.information, R.string.bookshelf_is_getting_around, R.string.ok, null);
	}

	/**
	 * The name is read and nameInput cleared before validation; a rejected name reopens
	 * showNameInputDialog, which builds a new EditText.
	 */
	private class NewShelfNameListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// prepare edittext
			if (nameInput == null) {
				showLoadError();
				return;
			}
			String enteredName = nameInput.getText().toString();

			nameInput = null;

			if (!checkShelfName(enteredName, false)) {
				return;
			}
			createShelf(enteredName, false);
		}
	}

	/**
	 * A checked lock box keeps nameInput alive, because LockPasswordCallback reads the name again
	 * after the lock screen closes, and opens the lock screen in LOCK_SETTING mode keyed by the
	 * name. An unchecked box clears the shared fields and creates an unlocked shelf.
	 */
	private class LockSettingListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// prepare edittext
			if (nameInput == null) {
				showLoadError();
				return;
			}
			String enteredName = nameInput.getText().toString();

			if (!checkShelfName(enteredName, true)) {
				return;
			}

			if (true == lockCheckBox.isChecked()) {
				LockScreenController lockController = LockScreenController.getInstance(activity);
				lockController.setCompletionListener(new LockPasswordCallback());
				lockController.setKey(enteredName);
				lockController.open(LockScreenController.LockMode.LOCK_SETTING);
			} else {
				nameInput = null;
				lockCheckBox = null;
				createShelf(enteredName, false);
			}
		}
	}

	// in case complete settings skipped
	private class SkipLockListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// flag of skipped
			if (which==DialogInterface.BUTTON_NEGATIVE) {
				LockDialogSettings.getInstance().setCompleteSetSkipped(true);
			}

			// prepare edittext
			if (nameInput == null) {
				showLoadError();
				return;
			}
			String enteredName = nameInput.getText().toString();
			nameInput = null;
			lockCheckBox = null;
			createShelf(enteredName, true);
		}
	}

	/**
	 * Shows the lock warning, then reopens the lock prompt with isReOpen true so the typed name
	 * and checkbox survive.
	 */
	private class LockWarningListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			new InformationDialog(activity, R.string.lock_warning_title,
					R.string.lock_warning_message, R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showLockSettingDialog(true);
						}
					}, Boolean.valueOf(false), Boolean.valueOf(true));
		}
	}

	/**
	 * The lock screen's completion listener. If skipping has not been recorded yet, onHidden asks
	 * for confirmation with the name in the message and lets SkipLockListener finish; otherwise it
	 * creates the locked shelf directly.
	 */
	private class LockPasswordCallback implements ShelfVisibilityListener {
		@Override
		public void onHidden() {
			// prepare edittext
			if (nameInput == null) {
				showLoadError();
				return;
			}

			// Confirm in case complete settings skipped
			if (!LockDialogSettings.getInstance().isCompleteSetSkipped()) {
				// display title dialog
				String confirmMessage = String.format(activity.getString(R.string.lock_skip_confirm_message), nameInput.getText().toString());
				new ConfirmDialog(activity, R.string.lock_skip_confirm_title,
						confirmMessage, R.string.ok,
						R.string.lock_setting_complete_later,
						new SkipLockListener(), new SkipLockListener(), false);
			} else {
				String enteredName = nameInput.getText().toString();
				nameInput = null;
				lockCheckBox = null;
				createShelf(enteredName, true);
			}
		}

		@Override
		public void onShown() {}
	}

	/**
	 * Captures the query and the first visible row before clearing the search, then passes both
	 * along with this fragment as the position listener.
	 */
	private void goToShelfEdit() {
		LogUtil2.logTagged("ShelfSelect", "## go to shelf edit activity");

		// hand the search string and scroll position over to the edit screen
		String lastSearchString = searchQuery;
		searchQuery = "";

		searchController.clearSearch();
		int scrollPos;

		if (shelfListView == null){
			shelfListView = (ListView) activity.findViewById(R.id.listView);
		}
		scrollPos = shelfListView.getFirstVisiblePosition();
		activity.pushSubShelf(lastSearchString, scrollPos, this);
	}

	/**
	 * Positive positions are shifted by one and others are kept as they are: 4 is stored as 5, and
	 * 0 stays 0.
	 */
	@Override
	public void scrollTo(int pos) {
		scrollRestorePending = true;
		if (pos > 0) {
			savedScrollPosition = pos + 1;
		} else {
			savedScrollPosition = pos;
		}
	}

	/**
	 * Re-initializes the ShelfInfo singleton before fetching it, so shelfData reflects the current
	 * database.
	 */
	private void reloadShelfData() {
		ShelfInfo.initInstance();
		shelfData = ShelfInfo.getInstance();
	}

	/**
	 * Exit code 3 marks pendingExit and triggers back handling, while any other code only reloads
	 * shelf data.
	 */
	@Override
	public void onEditModeExit(int restorePos) {
		if (restorePos == 3) {
			pendingExit = true;
			activity.handleBack();
		} else {
			reloadShelfData();
		}
	}

	@Override
	public void onRefresh() {
			reloadShelfData();
	}

	@Override
	public boolean requestRefresh() { // NO-OP for select fragment
		return false;
	}

	@Override
	public void clearSelection() { // NO-OP for select fragment
	}

	@Override
	public boolean handleMenuItem(int itemId) { // NO-OP for select fragment
		return true;
	}

	@Override
	public ArrayList<MenuItemState> getMenuItems() {
		return null;
	}

	/**
	 * Clears the search state, then rebuilds views against freshly reloaded data.
	 */
	@Override
	public void reload() {
		reloadShelfData();
		searchQuery = "";
		if (searchController != null) {
			searchController.clearSearch();
		}
		setUpViews();
	}

	/**
	 * Ids 1 and 13 go back, 9 opens edit and 10 adds a shelf; both 9 and 10 require
	 * checkConnectionAndConfirm to pass first. The account status is read fresh here, and
	 * unregistered accounts get the name-only prompt.
	 */
	@Override
	public void onItemSelected(int itemId) {
		switch (itemId) {
			case 1:
			case 13:
				activity.handleBack();
				break;
			case 9:
				if (checkConnectionAndConfirm(null)){
					if (hasUserShelves()) {
						goToShelfEdit();
					} else {
						LogUtil2.logTagged("ShelfSelect", "#onClickItem to edit, but no user shelfs");
					}
				}
				break;
			case 10:
				if (checkConnectionAndConfirm(null)){
					if (canAddShelf()) {
						AnalyticsTracker.getInstance().logEvent("add_bookshelf");
						if (AccountManager.getInstance().getAccountStatus() == AccountManager.AccountStatus.NOT_REGISTERED) {
							showNameInputDialog();
						} else {
							showLockSettingDialog(false);
						}
					} else {
						new InformationDialog(getActivity(), R.string.bookshelf_limit_title,
								R.string.bookshelf_title_over, R.string.ok, null);
					}
				}
				break;
		}
	}

	/**
	 * Back items are always enabled, while edit and add use the same hasUserShelves and
	 * canAddShelf checks as onItemSelected.
	 */
	@Override
	public ArrayList<MenuItemState> getItems() {
		ArrayList<MenuItemState> allAvailableItems = new ArrayList<>();
		allAvailableItems.add(new MenuItemState(13, true));
		allAvailableItems.add(new MenuItemState(1, true));

		boolean has = hasUserShelves();
		allAvailableItems.add(new MenuItemState(9, has));
		boolean can = canAddShelf();
		allAvailableItems.add(new MenuItemState(10, can));
		return allAvailableItems;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil2.logTagged("ShelfSelect", "## BookSelectActivity start!");
		super.onCreate(savedInstanceState);

		// Without every permission the method returns with shelfData, shelfHelper and the
		// repository unset.
		if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper
				.checkPermissionState(activity, PermissionHelper.getAllPermissions())) {
			return;
		}

		shelfHelper = new ShelfLayoutInfo(activity);
		reloadShelfData();

		bookshelfRepository = BookShelfDao.getInstance();
		registrationStatus = accountManager.getAccountStatus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Returns no view while an exit is pending. Otherwise the inflated root is cached and
		// returned again on later calls.
		if (pendingExit) {
			return null;
		} else {
			if (rootView == null) {
				rootView = (RelativeLayout) activity.getLayoutInflater().inflate(
						R.layout.shelffragment2, null);
			}
			return rootView;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (shelfData == null) {
			return;
		}
		setUpViews();
	}

	@Override
	public void onPause() {
		if (searchController != null){
			searchController.hideKeyboard();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// With no active search, the scroll position saved by scrollTo is applied once; otherwise
		// the trimmed query is reapplied and the search bar text refreshed.
		if (searchQuery.equals("") || TextUtils.isEmpty(searchQuery)) {
			if (scrollRestorePending) {
				scrollRestorePending = false;
				if (shelfListView == null) {
					shelfListView = (ListView) activity.findViewById(R.id.listView);
				}
				shelfListView.setSelection(savedScrollPosition);
			}
		} else {
			applySearchFilter(searchQuery.trim());
			searchController.updateSearchText();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new controller is created on each start; each search filters the list, refreshes the
		// bar text and stores the query for onResume.
		searchController = new SearchBarController(activity, new SearchBarController.SearchListener() {
			@Override
			public void onSearch(String query) {
				applySearchFilter(query);
				searchController.updateSearchText();
				searchQuery = query;
			}
		}, this);
		searchController.getEditText().setHint(R.string.hint_search_for_shelf);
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
	public String getTitle() {
		return activity.getString(R.string.pageTitle_bookselect).toString();
	}
}
