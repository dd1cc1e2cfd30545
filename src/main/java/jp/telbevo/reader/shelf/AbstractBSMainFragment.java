package jp.telbevo.reader.shelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.dialog.ConfirmDialog;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import app.exception.DownloadException2;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.model.BookEntryCache;
import app.model.Shelf;
import app.shelf.BookShelfDao;
import app.shelf.DownloadManager;
import app.sortbar.SortBarController;
import app.sortbar.SortBarController2;
import app.util.LogUtil2;
import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.pulltorefresh.lib.PullToRefreshListView;

/**
 * A shelf screen that shows books as a grid (shelf view) or a list, with selection (edit mode),
 * delete, move to another shelf and read-state for the selected books. It loads the books of
 * currentShelf; subclasses make the adapters and may build their own views.
 */
public abstract class AbstractBSMainFragment extends AbstractShelfFragment implements AdapterView.OnItemClickListener {

    public static final int STATE_NONE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_DONE = 2;
    public static final int MODE_NONE = STATE_NONE;
    public static final int MODE_PENDING = STATE_LOADING;
    public static final int MODE_DONE = STATE_DONE;

    /** Sort bar of the list screens (downloaded, search, free-read). */
    protected SortBarController2 viewModeHelper;
    protected SortBarController2 sortController;
    /** Sort and edit bar of the series shelves. */
    protected SortBarController editHelper;

    protected int pendingIndex = -1;
    protected BookEntryCache bookItemFactory = new BookEntryCache();
    protected ShelfInfo shelfInfo = ShelfInfo.getInstance();
    protected int loadState = STATE_NONE;
    protected boolean needsRedisplay = false;
    protected DownloadManager importManager = DownloadManager.getInstance();
    protected int moveTargetIndex = 0;
    protected int selectedId = -1;

    private PullToRefreshListView pullListView;
    private GridView gridView;
    private BaseAdapter gridAdapter;
    private BaseAdapter listAdapterView;
    private AlertDialog longClickDialog;
    private int scrollIndex = 0;
    private int scrollTop = 0;

    public AbstractBSMainFragment(int id, BSFragmentActivity activity) {
        super(id, activity);
    }

    protected int getShelfType() {
        return shelfType;
    }

    public BookShelfDao.SortOrder getSortOrder() {
        return BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE;
    }

    public int getLoadState() {
        return loadState;
    }

    public SortBarController2 getViewModeHelper() {
        return viewModeHelper != null ? viewModeHelper : sortController;
    }

    public MenuItemsProvider getMenuItemsProvider() {
        return this;
    }

    /** Whether the screen pages through the sample shelf (the sample shelf says true). */
    public boolean isSamplePaging() {
        return false;
    }

    // ---- adapters

    /** Adapter of the list view; null when the screen builds its own. */
    public Object createListAdapter(Context context, int resource, ArrayList items, AbstractShelfFragment callback) {
        return null;
    }

    /** Adapter of the shelf (grid) view; null when the screen builds its own. */
    public Object createGridAdapter(Context context, int resource, ArrayList items, AbstractShelfFragment callback) {
        return null;
    }

    protected ShelfItemAdapter getCurrentAdapter() {
        BaseAdapter adapter = (activity.getViewMode() == BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_SHELF)
                ? gridAdapter : listAdapterView;
        return (adapter instanceof ShelfItemAdapter) ? (ShelfItemAdapter) adapter : null;
    }

    public BaseAdapter getGridAdapter() {
        return gridAdapter;
    }

    public PullToRefreshListView getPullListView() {
        return pullListView;
    }

    public PullToRefreshListView getPullToRefreshListView() {
        return pullListView;
    }

    /** The grid is a plain GridView here: no pull to refresh. */
    public jp.telbevo.reader.shelf.pulltorefresh.lib.PullToRefreshAdapterView getPullToRefreshGridView() {
        return null;
    }

    // ---- views

    @Override
    protected View createShelfView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_shelf_main, null);
        pullListView = view.findViewById(R.id.shelf_pull_list);
        gridView = view.findViewById(R.id.shelf_grid);
        viewModeHelper = new SortBarController2(activity, (android.view.ViewGroup) view);
        return view;
    }

    /** The shelf's books are read when its view is made, as the other shelf screens do. */
    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        loadShelfContents();
    }

    @Override
    protected void prepareShelfData() {
        loadShelfContents();
    }

    /** Reads the books of the shelf shown, in the sort order, and shows them. */
    protected void loadShelfContents() {
        loadState = STATE_LOADING;
        ArrayList books = null;
        try {
            books = queryShelfContents();
        } catch (DatabaseException e) {
            LogUtil2.logExceptionDetail(e);
        }
        synchronized (shelfBooks) {
            shelfBooks.clear();
            if (books != null) {
                shelfBooks.addAll(books);
            }
        }
        postDisplayContents();
    }

    /** The rows shown: one a volume. */
    protected ArrayList queryShelfContents() throws DatabaseException {
        return dao.loadBookList(currentShelf, getSortOrder(), 0);
    }

    protected void postDisplayContents() {
        needsRedisplay = false;
        showShelfItems(isEditMode(), activity.getViewMode(), shelfBooks);
    }

    @Override
    protected void showShelfItems(boolean editMode, BSFragmentActivity.ShelfViewMode mode, ArrayList<BookEntry> books) {
        if (!isOnMainThread()) {
            return;
        }
        if (editMode) {
            createListView(books);
        } else if (mode == BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_SHELF) {
            createShelfGridView(books);
        } else {
            createShelfListView(books);
        }
        loadState = STATE_DONE;
    }

    /** The list with check boxes of edit mode. */
    protected void createListView(ArrayList books) {
        createShelfListView(books);
    }

    protected void createShelfListView(ArrayList books) {
        Object adapter = createListAdapter(activity, R.layout.shelf_book_list_item, books, this);
        if (pullListView == null || !(adapter instanceof ListAdapter)) {
            return;
        }
        listAdapterView = (adapter instanceof BaseAdapter) ? (BaseAdapter) adapter : null;
        pullListView.setAdapter((ListAdapter) adapter);
        // a row's touch comes through the adapter, by its book's index (the list's positions count the pull header)
        ((BookListAdapter) adapter).setItemClickListener(this);
        pullListView.setVisibility(View.VISIBLE);
        pullListView.getRefreshableView().setVisibility(View.VISIBLE);
        if (gridView != null) {
            gridView.setVisibility(View.GONE);
        }
    }

    protected void createShelfGridView(ArrayList books) {
        Object adapter = createGridAdapter(activity, shelfType, books, this);
        if (gridView == null || !(adapter instanceof ListAdapter)) {
            createShelfListView(books);
            return;
        }
        gridAdapter = (adapter instanceof BaseAdapter) ? (BaseAdapter) adapter : null;
        gridView.setAdapter((ListAdapter) adapter);
        gridView.setOnItemClickListener(this);
        gridView.setVisibility(View.VISIBLE);
        if (pullListView != null) {
            pullListView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshShelfView() {
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        if (listAdapterView != null) {
            listAdapterView.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        onTouchListItem(view, position);
    }

    /** Shown again (Back from a pushed screen, a refresh of the pages): the shelf reads its books again. */
    @Override
    public void reload() {
        loadShelfContents();
    }

    /** Back: leaves edit mode when in it. */
    @Override
    public boolean requestRefresh() {
        if (isEditMode()) {
            setEditMode(false);
            return true;
        }
        return false;
    }

    /** Called when the screen comes back (tab shown, sub-screen closed). */
    public void onResumeShelf() {
        if (needsRedisplay) {
            postDisplayContents();
        }
    }

    public void onTabChanged(int index) {
    }

    // ---- scroll position

    public void saveScrollPosition() {
        if (pullListView != null && pullListView.getVisibility() == View.VISIBLE) {
            ListView list = (ListView) pullListView.getRefreshableView();
            scrollIndex = list.getFirstVisiblePosition();
            View first = list.getChildAt(0);
            scrollTop = first == null ? 0 : first.getTop();
        } else if (gridView != null) {
            scrollIndex = gridView.getFirstVisiblePosition();
            scrollTop = 0;
        }
    }

    public void scrollToPosition(int index) {
        if (pullListView != null && pullListView.getVisibility() == View.VISIBLE) {
            pullListView.setSelectionFromTop2(index, 0);
        } else if (gridView != null) {
            gridView.setSelection(index);
        }
    }

    protected void restoreScrollPosition() {
        if (pullListView != null && pullListView.getVisibility() == View.VISIBLE) {
            pullListView.setSelectionFromTop2(scrollIndex, scrollTop);
        } else if (gridView != null) {
            gridView.setSelection(scrollIndex);
        }
    }

    // ---- selection

    public boolean hasContents() {
        return shelfBooks != null && !shelfBooks.isEmpty();
    }

    public void setEditMode(boolean enabled) {
        setEditMode2(enabled);
        if (!enabled) {
            resetSelection();
        }
    }

    public void addSelected(String id) {
        if (!selectedContents.contains(id)) {
            selectedContents.add(id);
        }
        activity.getFragmentController().refresh();
    }

    public void removeSelected(String id) {
        selectedContents.remove(id);
        activity.getFragmentController().refresh();
    }

    public int indexOfSelected(String id) {
        return selectedContents.indexOf(id);
    }

    public void clearSelectedContents() {
        selectedContents.clear();
    }

    public void resetSelection() {
        selectedContents.clear();
        pendingIndex = -1;
        refreshShelfView();
    }

    /** Selects every book shown, or none when all are selected already. */
    public void toggleSelectAll() {
        boolean all = !shelfBooks.isEmpty() && selectedContents.size() >= shelfBooks.size();
        selectedContents.clear();
        if (!all) {
            for (Object o : shelfBooks) {
                selectedContents.add(((BookEntry) o).getTitleKey());
            }
        }
        refreshShelfView();
        activity.getFragmentController().refresh();
    }

    public void removeFromDownloadQueue(String contentsId) {
        try {
            if (importManager.isDownloadingOrQueued(contentsId)) {
                importManager.cancelDownload(contentsId);
            }
        } catch (DownloadException2 e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    // ---- delete, move, read state

    /** Asks before deleting the selected books from this device and the shelf (they go to the keep box). */
    public void confirmMove(int titleId, int messageId, final boolean leaveEditMode) {
        activity.confirmDialog = new ConfirmDialog(activity, titleId, messageId, R.string.ok, R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedContents();
                        if (leaveEditMode) {
                            setEditMode(false);
                        }
                    }
                }, null);
    }

    private void deleteSelectedContents() {
        ArrayList<String> ids = new ArrayList<String>(selectedContents);
        for (String id : ids) {
            removeFromDownloadQueue(id);
            try {
                dao.deleteBook(id);
                dao.keepBook(id);
            } catch (DatabaseException | ShelfException e) {
                LogUtil2.logExceptionDetail(e);
            }
        }
        selectedContents.clear();
        activity.refreshAllFragments();
    }

    /** Lets the user pick the shelf that the selected books move to. */
    public void showMoveTargetDialog(int titleId, int positiveId) {
        final ArrayList shelves = shelfInfo.getDisplayShelves();
        String[] names = new String[shelves.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Shelf) shelves.get(i)).getTitle();
        }
        longClickDialog = new AlertDialog.Builder(activity).setTitle(titleId)
                .setSingleChoiceItems(names, moveTargetIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveTargetIndex = which;
                    }
                })
                .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (moveTargetIndex >= 0 && moveTargetIndex < shelves.size()) {
                            moveSelectedTo(((Shelf) shelves.get(moveTargetIndex)).getId());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void moveSelectedTo(int shelfId) {
        ArrayList<String[]> volumes = new ArrayList<String[]>();
        for (Object o : shelfBooks) {
            BookEntry book = (BookEntry) o;
            if (selectedContents.contains(book.getTitleKey())) {
                volumes.add(new String[]{book.getLocation(), book.getPublisher()});
            }
        }
        try {
            dao.saveShelfOrder(volumes, currentShelf, shelfId);
        } catch (DatabaseException e) {
            LogUtil2.logExceptionDetail(e);
        }
        setEditMode(false);
        activity.refreshAllFragments();
    }

    /** Marks all books read (after a confirmation) and shows them again. */
    public void showReadStateDialog(boolean all) {
        activity.confirmDialog = new ConfirmDialog(activity, R.string.title_read_state, R.string.msg_read_state_confirm,
                R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dao.updateReadState();
                        } catch (DatabaseException e) {
                            LogUtil2.logExceptionDetail(e);
                        }
                        activity.refreshAllFragments();
                    }
                }, null);
    }

    public AlertDialog getLongClickDialog() {
        return longClickDialog;
    }

    public void setLongClickDialog(AlertDialog dialog) {
        this.longClickDialog = dialog;
    }

    /** Before another screen starts: the open dialogs close. */
    public void onBeforeStartActivity() {
        if (longClickDialog != null && longClickDialog.isShowing()) {
            longClickDialog.dismiss();
        }
        longClickDialog = null;
    }

    /** Positive button that moves the selected books to the shelf at moveTargetIndex. */
    public class MovePositionListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ArrayList shelves = shelfInfo.getDisplayShelves();
            if (moveTargetIndex >= 0 && moveTargetIndex < shelves.size()) {
                moveSelectedTo(((Shelf) shelves.get(moveTargetIndex)).getId());
            }
        }
    }
}
