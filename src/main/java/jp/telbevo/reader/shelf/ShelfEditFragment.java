/*
 * Lists the user's shelves so they can be renamed, deleted, reordered by dragging, given a status
 * of 0 or 1, and filtered by search text. The list comes from the ShelfInfo singleton via
 * fetchItems. Every edit writes through BookShelfDao, then reinitializes ShelfInfo, re-fetches the
 * items, resets currentIdx to -1, refreshes the adapter and sets needsRefresh. requestRefresh
 * later uses needsRefresh to switch the pager back and refresh the shelf page. selectItem must set
 * currentIdx before showEditDialog, showRemoveConfirmDialog or setBookStatus can act. Deletion
 * runs on a worker thread and reports back to uiHandler with 0 on completion or -1 when the book
 * limit stops it.
 */
package jp.telbevo.reader.shelf;

import jp.telbevo.reader.shelf.draghelper.DragAdapter;
import jp.telbevo.reader.shelf.draghelper.DragListener;
import app.dialog.ConfirmDialog;
import app.dialog.EditDialog;
import app.dialog.ErrorDialog;
import app.dialog.InformationDialog;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import app.menu.BaseMenuBar;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.model.DownloadEntry;
import app.model.Shelf;
import app.preference.AccountManager;
import app.preference.LockDialogSettings;
import app.preference.ShelfDetailPreference;
import app.shelf.BookShelfDao;
import app.sortbar.SearchBarController;
import app.toast.ToastManager;
import app.util.LogUtil2;
import app.util.PermissionHelper;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.draghelper.CustomLinearLayoutManager;

/**
 * Edit page for the user shelf list, hosted by BSFragmentActivity. It also acts as the menu bar
 * callback and as the target of the search bar.
 */
public class ShelfEditFragment extends BaseShelfFragment {
  // ShelfInfo インスタンス
  private ShelfInfo shelfManager;
  // BookShelfDao インスタンス
  private BookShelfDao database;
  // BookShelf
  private ArrayList items;
  // レイアウト処理用共通クラス
  private ShelfLayoutInfo shelfHelper;
  // カレントインデックス
  private int currentIdx = -1;
  // 本棚リスト
  private RecyclerView recyclerView;
  // リスト行管理 Adapter
  private ShelfListAdapter adapter;
  /**
   * Decides whether rows can be dragged; applyFilter turns dragging off while a filter is active.
   */
  private DragAdapter touchAdapter;
  /**
   * Attaches touchAdapter's drag handling to recyclerView in setupRecycler.
   */
  private ItemTouchHelper touchHelper;
  /**
   * Rebuilt by each showEditDialog call and read by RenameListener when the rename dialog's OK is
   * pressed.
   */
  private EditText nameInput;
  private LinearLayout rootView;
  /**
   * Pager page to return to when leaving the edit page. It comes from saved state or the current
   * page in onCreate, and follows a shelf that is moved by dragging.
   */
  private int pagerIdx = -1; // Pager の位置
  /**
   * Set after delete, rename, reorder and status changes so that requestRefresh makes the shelf
   * pages show the edited shelves.
   */
  private boolean needsRefresh = false;
  /**
   * Loaded from the auto-open preference in onResume and passed to isDownloadable when a deleted
   * shelf's books are collected.
   */
  protected boolean expandGroups = false;

  /**
   * Set in onCreate; isRegistered reads its account status.
   */
  private AccountManager registrationStatus = null;

  /**
   * Row to scroll to at start and the scroll position for the first pending search; the
   * constructor derives it from its scrollPos argument.
   */
  private int scrollPosition;
  private String searchText = "";
  /**
   * Set once the state is saved, after which onStart no longer jumps to scrollPosition.
   */
  private boolean stateSaved = false;
  private SearchBarController searchBar = null;
  /**
   * True when the fragment was built with search text, so the first onSearch filters at
   * scrollPosition instead of row 0.
   */
  private boolean searchPending = false;
  private final int initialIndex = 0;
  /**
   * Thread running deleteTask; handleMessage clears it when the task reports back.
   */
  Thread worker = null;
  private final String tag = "ShelfEditFragment";

  /**
   * Told which row requestRefresh wants shown when the edit page closes.
   */
  public interface PositionListener {
    public abstract void scrollTo(int index);
  }

  private PositionListener positionListener;

  /**
   * Deletes the shelf at currentIdx off the main thread after moving its books to the default
   * shelf. The move is refused when the two shelves together would hold more than 5000 titles; for
   * example, 4990 plus 20 gives 5010, which sends message -1 and deletes nothing.
   */
  private Runnable deleteTask = new Runnable() {
    public void run() {
      // Marks a load as running; the end of this task or the -1 branch of uiHandler clears it
      // again.
      AbstractShelfFragment.sLoading = true;
      // show progress dialog
      ToastManager.getInstance().showProgress(activity.getString(R.string.msg_shelfeditdialog_deleting), true, tag, activity.getProgressContainer());
      // start delete shelf task
      Shelf targetShelf = (Shelf)items.get(currentIdx);
      int shelfId = targetShelf.getId();
      boolean overLimit = false;
      int bookCountInDefaultShelf = 0;
      int bookCountInDeletialShelf;

      // Counts both shelves before any change. If counting throws, the deleted shelf's count stays
      // 0 and the limit check below is skipped.
      try {
        // count books in default shelf
        bookCountInDefaultShelf = BookShelfDao.getInstance().countShelfTitles(BookShelfDao.getInstance().getDefaultShelfId());
        // count books in deletion shelf
        bookCountInDeletialShelf = BookShelfDao.getInstance().countShelfTitles(shelfId);
      } catch (DatabaseException e) {
        LogUtil2.logExceptionDetail(e);
        bookCountInDeletialShelf = 0;
      }

      if (bookCountInDeletialShelf > 0) {
        // check limit
        if ((bookCountInDefaultShelf + bookCountInDeletialShelf) > 5000) {
          overLimit = true;
        }
      }

      // The early return leaves the progress indicator and sLoading to the -1 branch of
      // handleMessage.
      if (overLimit) {
        uiHandler.sendEmptyMessage(-1);
        return;
      }

      // Collects [location, publisher] pairs for everything on the shelf. A downloadable entry is
      // expanded into its child volumes and the parent title is reassigned with
      // assignTitleToShelf; any other entry adds its own pair. All pairs are then saved into the
      // default shelf's order before the shelf itself is deleted.
      try {
        Shelf shelf = database.getShelfInPurchaseOrder(shelfId);
        ArrayList<String[]> volumes = new ArrayList();

        for (int idx = 0; idx < shelf.getBooks().size(); ++idx) {
          BookEntry current = (DownloadEntry)shelf.getBooks().get(idx);

          if (current.isDownloadable(expandGroups)) {
            ArrayList childs = database.getTitleVolumes(current.getLocation(), false, 0);
            if (childs != null) {
              int childIdx = 0;
              int childSize = childs.size();

              while (childIdx < childSize) {
                BookEntry child = (DownloadEntry)childs.get(childIdx);
                String[] values = new String[]{child.getLocation(), child.getPublisher()};
                volumes.add(values);
                ++childIdx;
              }
            }

            database.assignTitleToShelf(current.getLocation());
          } else {
            String[] values = new String[]{current.getLocation(), current.getPublisher()};
            volumes.add(values);
          }
        }

        // An empty shelf needs no order update and goes straight to deletion.
        if (volumes.size() > 0) {
          database.saveShelfOrder(volumes, database.getDefaultShelfId(), shelfId);
        }

        // Reached only when every earlier database call succeeded; otherwise the exception is
        // logged and the shelf stays, but the list refresh below still runs.
        database.deleteShelf(shelfId);
      } catch (DatabaseException e) {
        LogUtil2.logExceptionDetail(e);
      } catch (ShelfException e) {
        LogUtil2.logExceptionDetail(e);
      } catch (Exception e) {
        LogUtil2.logExceptionDetail(e);
      }

      // refresh book list. get the latest all of shelves entry
      ShelfInfo.initInstance();
      // As in every edit path, ShelfInfo is reinitialized and read again so that fetchItems
      // returns the list after the deletion.
      shelfManager = ShelfInfo.getInstance();
      // The old selection index can no longer name the same shelf once one is removed, so it is
      // cleared.
      items = fetchItems();
      currentIdx = -1;
      // clear progress
      ToastManager.getInstance().hideProgress(tag);
      AbstractShelfFragment.sLoading = false;
      // delete dialog message
      String msg = activity.getString(R.string.msg_shelfeditdialog_deleted);
      ToastManager.getInstance().showMessage(msg, false, 2000);
      needsRefresh = true;
      activity.clearDialogs();
      // NOTE: sendEmptyMessage(0) -> handleMessage
      uiHandler.sendEmptyMessage(0);
    }
  };

  // shelf remove handler
  private final Handler uiHandler = new Handler() {
    // Receives what 0 after a finished delete and -1 when the book limit blocked it.
    public void handleMessage(Message msg) {
      worker = null;
      if (msg.what != -1) {
        // start refresh the list
        adapter.setItems(items);
        // The first visible row position is passed on so that an active filter is reapplied where
        // the list currently stands.
        int lastVisible = findLastVisibleItem();
        refreshList(lastVisible);
        // stop progress dialog
        activity.dismissProgressDialog();
        // With no user shelves left there is nothing to edit, so the page is closed.
        if (items.size() == 0) {
          activity.handleBack();
        }
      } else {
        // show error dialog
        activity.alertDialog2 = new ErrorDialog(activity, 2131886990, 2131886178, 2131886156, null);
        activity.dismissProgressDialog();
        AbstractShelfFragment.sLoading = false;
        ToastManager.getInstance().hideProgress(tag);
      }
    }
  };

  /**
   * Receives adapter events: errors raised by the list and item changes that need the list
   * scrolled.
   */
  private class ListCallbacks implements ShelfListAdapter.ShelfListener {
    ListCallbacks() {
      super();
    }

    /**
     * Opens an error dialog only when none is showing; its button starts a sync and refreshes all
     * fragments.
     */
    public void onError() {
      ErrorDialog current = activity.alertDialog2;
      if (current == null || !current.isShowing()) {
        activity.alertDialog2 = new ErrorDialog(activity, 2131886432, 2131886546, 2131886156,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                activity.showSyncDialog();
                activity.refreshAllFragments();
              }
            });
      }
    }

    /**
     * Keeps the changed row in view.
     */
    public void onItemChanged(int idx) {
      recyclerView.scrollToPosition(idx);
    }
  }

  /**
   * Applies the name typed into nameInput to the shelf at currentIdx when the rename dialog is
   * confirmed.
   */
  public class RenameListener implements DialogInterface.OnClickListener {
    public RenameListener() {
      super();
    }

    public void onClick(DialogInterface dialog, int which) {
      String newName = nameInput.getText().toString();
      Shelf targetShelf = (Shelf)items.get(currentIdx);
      // An unchanged name skips validation and the database write; it only clears the selection
      // and redraws the list.
      if (targetShelf.getTitle().equals(newName)) {
        currentIdx = -1;
        adapter.setItems(items);
        int lastVisible = findLastVisibleItem();
        refreshList(lastVisible);
        return;
      }

      StringBuilder errMessage = new StringBuilder();
      // validateName returns 0 for a valid name and fills errMessage otherwise. Codes 1 to 4 each
      // choose their own error title, and any other nonzero code keeps the default title.
      int result = ShelfUtil.validateName(activity, newName, shelfManager, errMessage);
      if (result != 0) {
        int errorTitle = 2131886179;
        if (result == 1) {
          errorTitle = 2131886309;
        } else if (result == 4) {
          errorTitle = 2131886235;
        } else if (result == 2) {
          errorTitle = 2131886239;
        } else if (result == 3) {
          errorTitle = 2131886316;
        }

        // OK reopens the rename dialog for the same shelf because currentIdx is still set.
        // showEditDialog builds a new EditText, so the field shows the shelf's stored title again.
        activity.backgroundTask = new InformationDialog(
            activity,
            getString(errorTitle),
            new String(errMessage),
            R.string.ok,
            new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialogInterface, int i) {
                showEditDialog();
              }
            }, false, true);
      } else {
        // The title is changed on the cached Shelf first. If updateShelf fails, the error is only
        // logged and the list is reloaded anyway.
        targetShelf.setTitle(newName);

        try {
          database.updateShelf(targetShelf);
        } catch (DatabaseException e) {
          LogUtil2.logExceptionDetail(e);
        }

        ShelfInfo.initInstance();
        shelfManager = ShelfInfo.getInstance();
        items = fetchItems();
        // show renamed dialog
        String msg = activity.getString(R.string.msg_renamedialog_renamed);
        ToastManager.getInstance().showMessage(msg, false, 2000);
        needsRefresh = true;

        // clear dialog
        activity.clearDialogs();
        currentIdx = -1;
        // update items
        adapter.setItems(items);
        int lastVisible = findLastVisibleItem();
        refreshList(lastVisible);
      }
    }
  }

  /**
   * Starts the background deletion when the delete confirmation is accepted.
   */
  public class DeleteListener implements DialogInterface.OnClickListener {
    public DeleteListener() {
      super();
    }

    public void onClick(DialogInterface dialogInterface, int i) {
      startDeleteTask();
    }
  }

  /**
   * Writes the new order to the database when a row is dropped. from and to index the full items
   * list, which is why dragging is off while a filter is active.
   */
  private class DragDropListener implements DragListener {
    DragDropListener() {
      super();
    }

    /**
     * Acts only when checkConnectionAndConfirm(null) returns true. The new order is the target
     * shelf's offset, except when LockDialogSettings is locked: a drop at row 0 uses 1, and an
     * upward move with a gap before the target goes right after the previous shelf. For example,
     * offsets 3 and 7 give 4, while offsets 3 and 4 keep 4.
     */
    public void onItemMoved(int from, int to) {
      if (checkConnectionAndConfirm(null)) {
        Shelf movedShelf = (Shelf)items.get(from);
        // The moved shelf's position is read before the reload so that pagerIdx can be updated if
        // it pointed at that shelf.
        int originalPosition = shelfManager.getPosition(movedShelf.getId());

        try {
          Shelf targetShelf = (Shelf)items.get(to);
          int order = targetShelf.getOffset();
          if (LockDialogSettings.getInstance().isLocked()) {
            if (to == 0) {
              order = 1;
            } else if (from > to) {
              Shelf preTargetShelf = (Shelf)items.get(to - 1);
              int currentOffset = preTargetShelf.getOffset();
              int nextOffset = targetShelf.getOffset();
              if (currentOffset != (nextOffset - 1)) {
                order = currentOffset + 1;
              }
            }
          }

          database.reorderShelf(movedShelf, order);
          ShelfInfo.initInstance();
          shelfManager = ShelfInfo.getInstance();
          items = fetchItems();
          currentIdx = -1;
          adapter.refreshItems(items);

          // Keeps the pager on the moved shelf when that shelf was the page being returned to.
          if (pagerIdx == originalPosition) {
            pagerIdx = shelfManager.getPosition(movedShelf.getId());
          }

          needsRefresh = true;
          activity.clearDialogs();
        } catch (DatabaseException e) {
          // On a database error the order, the items and the selection stay as they were.
          LogUtil2.logVerbose("BSShelfEdit", "onDrop " + e.getMessage());
        }

      }
    }
  }

  /**
   * Without search text, a positive scrollPos is reduced by one (5 becomes 4, while 0 stays 0).
   * With search text, scrollPos is kept and the filter is applied at the first onSearch.
   */
  public ShelfEditFragment(int position, BSFragmentActivity parent, String searchText, int scrollPos, PositionListener listener) {
    super(position, parent);
    positionListener = listener;
    if (searchText.equals("") || TextUtils.isEmpty(searchText)) {
      if (scrollPos > 0) {
        this.scrollPosition = (scrollPos - 1);
      } else {
        this.scrollPosition = scrollPos;
      }
    } else {
      this.searchText = searchText;
      this.scrollPosition = scrollPos;
      this.searchPending = true;
    }
  }

  /**
   * Builds the list on the main thread only; any other thread just logs and returns. If the view
   * does not exist yet, requireView throws and the page closes. The method wires the adapter,
   * layout manager, drag helper, divider and list callbacks, then makes this fragment the menu bar
   * callback and refreshes the menu.
   */
  private void setupRecycler(ArrayList items) {
    if (!isOnMainThread()) {
      LogUtil2.logTagged("BSShelfEdit", "Not UI Thread");
      return;
    }

    try {
      View list = requireView();
      recyclerView = (RecyclerView) list.findViewById(R.id.recyclerLayout);
    } catch (IllegalStateException e) {
      LogUtil2.logException(e);
      activity.handleBack();
      return;
    }

    adapter = new ShelfListAdapter(this, R.layout.shelf_listrow, items, new DragDropListener());
    recyclerView.setHasFixedSize(true);
    CustomLinearLayoutManager layout = new CustomLinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layout);

    touchAdapter = new DragAdapter(adapter);
    touchHelper = new ItemTouchHelper(touchAdapter);
    touchHelper.attachToRecyclerView(recyclerView);

    recyclerView.addItemDecoration(
        new DividerItemDecoration(
            getActivity(),
            DividerItemDecoration.VERTICAL));

    recyclerView.setAdapter(adapter);
    ListCallbacks callbacks = new ListCallbacks();
    adapter.setListener(callbacks);
    BaseMenuBar menuBar = activity.getFragmentController();
    menuBar.setCallback(this);
    menuBar.refresh();
  }


  /**
   * onItemMoved indexes the full items list, so dragging is enabled only while no filter is applied.
   */
  private void applyFilter(String filterText, int scrollPos) {
    if (!TextUtils.isEmpty(filterText)) {
      // The filter receives scrollPos and is used for the filtered results.
      adapter.getFilter(scrollPos).filter(filterText);
      touchAdapter.setDragEnabled(false);
    } else {
      adapter.resetFilterAt(0);
      touchAdapter.setDragEnabled(true);
    }
  }

  /**
   * Returns the first visible row position, which callers pass to refreshList as the place to
   * reapply a filter.
   */
  private int findLastVisibleItem() {
    return (((CustomLinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
  }

  /**
   * Only user shelves are returned; this list is what currentIdx and the drag indexes refer to.
   */
  private ArrayList fetchItems() {
    return shelfManager.getAllUserShelves();
  }

  /**
   * Goes back to the saved pager page only after an edit. With a search active, it reports the
   * first row that is mostly visible: when a row 100 pixels high has its top at -60, more than
   * half is hidden and the next index is sent. Without a search it reports 0, and it returns false
   * in both cases.
   */
  @Override
  public boolean requestRefresh() {
    if (needsRefresh) {
      activity.switchToPage(pagerIdx);
      // the tabs show the shelves as the edit left them
      activity.refreshShelfPage(true);
    }
    int firstVisible;
    if (!searchText.trim().equals("")) {
      LinearLayoutManager ln = ((CustomLinearLayoutManager)recyclerView.getLayoutManager());
      firstVisible = ln.findFirstVisibleItemPosition();
      View v = ln.findViewByPosition(firstVisible);
      if (Math.abs((float) v.getTop()) > v.getHeight()/2) {
        firstVisible++;
      }
      positionListener.scrollTo(firstVisible);
    } else {
      positionListener.scrollTo(0);
    }
    return false;
  }

  @Override
  public void clearSelection() {
    // no impl
  }

  @Override
  public boolean handleMenuItem(int itemId) {
    return false;
  }

  /**
   * Reloads the shelves and clears the search, then rebuilds the list, or closes the page when
   * there are no shelves.
   */
  @Override
  public void reload() {
    onRefresh();
    searchText = "";
    if (searchBar != null) searchBar.clearSearch();
    if (items.size() > 0) {
      setupRecycler(items);
    } else {
      activity.handleBack();
    }
  }

  /**
   * Reinitializes ShelfInfo and re-fetches the items without touching the adapter.
   */
  @Override
  public void onRefresh() {
    ShelfInfo.initInstance();
    this.shelfManager = ShelfInfo.getInstance();
    this.items = fetchItems();
  }

  @Override
  public String getTitle() {
    return this.activity.getString(R.string.shelfmgr_edit_shelf).toString();
  }

  @Override
  public void onItemSelected(int menuId) {
    // 13 and 1 are the two menu items offered by getItems; both clear the search and go back as Back does.
    if (menuId == 1 || menuId == 13) {
      // The search is cleared before going back so that no filter text carries over.
      searchBar.clearSearch();
      activity.onBackPressed();
    }
  }

  @Override
  public boolean isHomeShelf() {
    return false;
  }

  @Override
  public MenuItemsProvider getShelfCallback() {
    return null;
  }

  @Override
  public void onEditModeExit(int mode) {
    // no impl
  }

  /**
   * Offers menu items 13 and 1, both enabled; onItemSelected handles them.
   */
  @Override
  public ArrayList getItems() {
    ArrayList items = new ArrayList();
    items.add(new MenuItemState(13, true));
    items.add(new MenuItemState(1, true));
    return items;
  }



  /**
   * ログイン済み判定
   */
  public boolean isRegistered() {
    // True for any account status other than NOT_REGISTERED.
    return AccountManager.AccountStatus.NOT_REGISTERED != registrationStatus.getAccountStatus();
  }

  /**
   * 画面更新
   */
  public void refreshList(int pos) {
    // With a search active, the filter is reapplied at pos and the search bar is updated;
    // otherwise the adapter redraws the whole list.
    if (!searchText.equals("") && !TextUtils.isEmpty(searchText)) {
      applyFilter(searchText, pos);
      searchBar.updateSearchText();
    } else {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Stores the row that rename, delete and status changes act on; idx refers to the unfiltered
   * items list.
   */
  public void selectItem(int idx) {
    LogUtil2.logTagged("BSShelfEdit", "## pos: " + idx);
    currentIdx = idx;
  }

  /**
   * リネームダイアログ表示
   */
  public void showEditDialog() {
    // check selection
    if (currentIdx < 0) {
      LogUtil2.logTagged("BSShelfEdit", "showEditDialog not selected");
      return;
    }

    // show "rename" dialog
    this.nameInput = new EditText(this.activity);
    // The field starts with the current title and the cursor is placed at its end.
    this.nameInput.setText(((Shelf)items.get(currentIdx)).getTitle());
    this.nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
    this.nameInput.setSelection(this.nameInput.getText().length());
    // create dialog with edittext
    activity.alertDialog3 = new EditDialog(
            activity, nameInput,
            R.string.renamedialog_title,
            R.string.ok,
            R.string.cancel,
            new RenameListener(), null);
  }

  /**
   * Setup stops early unless every permission is granted. Otherwise it loads the DAO, the shelves
   * and the account data, and takes the selection and pager page from saved state when there is
   * one.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    LogUtil2.logTagged("BSShelfEdit", "## BookEdit Activity start!");
    super.onCreate(savedInstanceState);
    if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissionState(activity, PermissionHelper.getAllPermissions())) {
      return;
    }

    // 表示用の共通クラスを生成
    shelfHelper = new ShelfLayoutInfo(activity);

    this.database = BookShelfDao.getInstance();
    this.shelfManager = ShelfInfo.getInstance();
    this.items = fetchItems();

    this.registrationStatus = AccountManager.getInstance();
    if (savedInstanceState != null) {
      currentIdx = savedInstanceState.getInt("CurrentIdx");
      pagerIdx = savedInstanceState.getInt("PagerIdx");
    } else {
      currentIdx = -1;
      // On a fresh start, the page to return to is the one showing when editing began.
      pagerIdx = activity.getCurrentPageFragment().getPageIndex();
    }
    needsRefresh = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup contaier, Bundle save) {
    // The layout is inflated once and the same view is returned when the view is created again.
    if (rootView == null) {
      rootView = (LinearLayout) inflater.inflate(R.layout.shelf_editshelf_list, null);
    }

    return rootView;
  }

  /**
   * 終了時処理
   */
  @Override
  public void onPause() {
   // Keeps the soft keyboard from staying open while the page is away.
   if (searchBar != null) searchBar.hideKeyboard();
   super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    LogUtil2.logTagged("BSShelfEdit", "## start.");
    // check preferences
    ShelfDetailPreference prefs = ShelfDetailPreference.getInstance();
    // Preferences are reloaded on each resume, so expandGroups follows any change made while the
    // page was hidden.
    prefs.load(activity);
    expandGroups = prefs.isAutoOpen();
  }

  /**
   * 状態情報の保存
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    LogUtil2.logTagged("BSShelfEdit", "## start");
    // save the selection and pager position
    outState.putInt("CurrentIdx", currentIdx);
    outState.putInt("PagerIdx", pagerIdx);
    // From now on onStart leaves the scroll position to the restored list.
    stateSaved = true;
  }

  @Override
  public void onStart() {
    super.onStart();
    // A new search bar is built on each start. The first search after construction with text uses
    // scrollPosition; later searches start at row 0. searchText is updated after the filter runs.
    searchBar = new SearchBarController(activity, new SearchBarController.SearchListener() {
      @Override
      public void onSearch(String text) {
        if (searchPending) {
          applyFilter(text, scrollPosition);
          searchPending = false;
        }else {
          applyFilter(text, 0);
        }
        searchBar.updateSearchText();
        searchText = text;
      }
    }, this);
    searchBar.getEditText().setHint(R.string.shelfmgr_search_manage);
    // Puts back the search text that the page was built with or was last using.
    if (!searchText.equals("")) {
      searchBar.getEditText().setText(searchText);
      searchBar.updateSearchText();
    }
    // onViewCreated has normally created recyclerView by now; the initial scroll is skipped after
    // a state save.
    if (!stateSaved && recyclerView != null) {
      recyclerView.scrollToPosition(scrollPosition);
    }
  }

  @Override
  public void onViewCreated (View view, Bundle save) {
    // Builds the list from the items loaded in onCreate.
    setupRecycler(items);
  }

  /**
   * 削除確認ダイアログ表示
   */
  public void showRemoveConfirmDialog() {
    // check selection
    if (currentIdx < 0) {
      LogUtil2.logTagged("BSShelfEdit", "showRemoveConfirmDialog not selected");
      return;
    }

    // show "confirmation" dialog
    String title = ((Shelf) items.get(currentIdx)).getTitle();
    String msg = String.format(this.activity.getString(R.string.deletedialog_message),
        title, title);

    activity.confirmDialog = new ConfirmDialog(activity,
            R.string.btn_del_shelf,
            msg,
            R.string.ok,
            R.string.cancel,
            new DeleteListener(), null, true);
  }

  /**
   * 削除振り分け処理起動
   */
  public void startDeleteTask() {
    // The progress dialog is shown before the thread starts; uiHandler dismisses it when
    // deleteTask reports back.
    this.worker = new Thread(deleteTask);
    this.activity.showProgressDialog();
    this.worker.start();
  }

  /**
   * 本棚の状態を更新
   *
   * @return 処理実行結果
   */
  public boolean setBookStatus(int status) {
    // Accepts only status 0 or 1 and stores it as the selected shelf's position. It returns true
    // only if the database update succeeded, but the list is reloaded and the selection cleared
    // either way.
    boolean wasUpdated = false;
    if (status != 0 && status != 1) {
      return false;
    }
    Shelf targetShelf = (Shelf) items.get(currentIdx);
    targetShelf.setPosition(status);

    try {
      database.updateShelf(targetShelf);
      wasUpdated = true;
    } catch (DatabaseException e) {
      LogUtil2.logExceptionDetail(e);
    }

    ShelfInfo.initInstance();
    shelfManager = ShelfInfo.getInstance();
    items = fetchItems();
    currentIdx = -1;
    adapter.setItems(items);
    int lastVisible = findLastVisibleItem();
    refreshList(lastVisible);
    needsRefresh = true;
    return wasUpdated;
  }
}
