/*
 * Runs the main bookshelf screen: it lists the normal shelf, one row a series outside edit mode,
 * and handles taps, menus and the header's store button. Menu state comes from getItems and
 * getMenuItems, and the chosen ids are handled in onItemSelected and onOptionsItemSelected. The
 * download-all path goes through showDownloadConfirm, then PurchaseCheckListener or
 * DownloadStartListener, then startLoadThread, which runs a LoadBooksTask on the single-thread
 * executor. That task posts its results back to the activity. The listeners share libraryStore's
 * excluded and waiting flags with the menu state, so starting a download greys out the edit item
 * for this shelf.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.analytics.AnalyticsTracker;
import app.dialog.ConfirmDialog;
import app.dialog.HtmlMessageDialog;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.DownloadEntry;
import app.model.Shelf;
import app.preference.AccountManager;
import app.preference.ShelfDetailPreference;
import app.shelf.BookShelfDao;
import app.shelf.TimeLimitChecker;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.ScreenKind;
import app.util.ViewerDataUtil;
import jp.telbevo.reader.R;

public class DefaultShelfFragment extends AbstractBSMainFragment implements AdapterView.OnItemClickListener {

    private ShelfAdapter listAdapter = null;

    /**
     * A single worker thread, so download-all loads run one at a time in the order they were
     * queued. onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public DefaultShelfFragment(final int shelfType, final BSFragmentActivity activity) {
        super(shelfType, activity);
        // The preference is loaded before it is read. readOnly is later passed to isDownloadable
        // in onItemClick, and onResume replaces it.
        ShelfDetailPreference pref = ShelfDetailPreference.getInstance();
        pref.load(this.activity);
        readOnly = pref.isAutoOpen();
        userShelfManager = ShelfInfo.getInstance();
        currentShelf = userShelfManager.getNormalShelfId();
    }

    /** Outside edit mode one row a series (it opens the series); the edit actions act on single volumes. */
    @Override
    protected ArrayList queryShelfContents() throws DatabaseException {
        // The cache is emptied on every query, so loadEntry in onItemClick builds entries from the
        // rows read now rather than from an earlier reload.
        bookInfoCache.clear();
        return isEditMode() ? super.queryShelfContents() : dao.loadShelfTitles(currentShelf, getSortOrder(), 0);
    }

    /** Entering or leaving edit mode reads the rows again (single volumes or one a series). */
    @Override
    protected void setEditMode2(boolean enabled) {
        // The change is measured before super.setEditMode2 runs, because the call updates
        // isEditMode(). Setting the same mode again does not reload the rows.
        boolean changed = isEditMode() != enabled;
        super.setEditMode2(enabled);
        // With no view yet there is nothing to refill, and the rows are read when the view is
        // created.
        if (changed && getView() != null) {
            loadShelfContents();
        }
    }

    @Override
    protected int getShelfType() {
        return findDefaultShelfIndex();
    }

    @Override
    public void onEditModeExit(final int mode) {
        // Leaving edit mode sets this fragment as the menu callback again and refreshes the menu,
        // so the normal-mode items from getItems replace the edit ones.
        super.onEditModeExit(mode);
        activity.closeOptionsMenu();
        activity.getMenuController().setCallback(this);
        activity.getMenuController().refresh();
    }

    @Override
    public View getHeaderView() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(2131493123, null);
        TextView textView = (TextView)view.findViewById(R.id.firstLabel);
        textView.setText(2131886501);
        TextView secondLabel = (TextView)view.findViewById(R.id.secondLabel);
        secondLabel.setText(2131886227);
        Button library = (Button)view.findViewById(R.id.bs_library);
        library.setVisibility(View.VISIBLE);

        // Only ACTION_UP acts. Other events return false, so the button still gets its down and
        // move events. Each release logs three analytics events and then opens the store from the
        // shelf screen.
        library.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                Bundle params = new Bundle();
                params.putString("select_from", "button");
                AnalyticsTracker.getInstance()
                        .logEventWithParams("search_begin", params);
                AnalyticsTracker.getInstance()
                        .logEventWithParams("view_store_top", params);
                AnalyticsTracker.getInstance().logEventWithParams("view_store", params);
                activity.openStore(ScreenKind.SHELF);
                return true;
            }
        });

        ShelfUtil.applyShelfBackground(activity, view);
        return view;
    }

    @Override
    public String getTitle() {
        // Outside edit mode the title is null and no title is set by this fragment.
        if (isEditMode()) {
            return activity.getString(2131886102);
        } else {
            return null;
        }
    }

    /*
     * メニュー処理
     */
    @Override
    public void onItemSelected(final int itemId) {
        // The ids are the ones getItems lists: 13 and 1 back out of edit mode, 7, 8 and 23 act on
        // the selection, and 24, 4, 5, 16 and 26 open screens or menus.
        switch (itemId) {
        case 1:
        case 13:
            if (isEditMode()) {
                // The scroll position is saved before handleBack, so the list can come back to the
                // same place after the rows are read again.
                saveScrollPosition();
                activity.handleBack();
            }
            break;
        case 0: // Overlayを閉じる場合
            activity.closeShelfOverlays();
            break;
        case 4:
            Bundle params = new Bundle();
            params.putString("select_from", "icon");
            AnalyticsTracker.getInstance().logEventWithParams("view_store_top", params);
            AnalyticsTracker.getInstance().logEventWithParams("view_store", params);
            activity.openIconStore();
            break;
        case 5:
            activity.openStoreSearch();
            break;
        case 7:
            // Moving needs at least one selected volume. getItems also disables this item when no
            // normal shelf exists.
            if (selectedContents.size() > 0) {
                AnalyticsTracker.getInstance().logEvent("tap_move_books_button");
                showMoveTargetDialog(2131886114, 2131886156);
            }
            break;
        case 8:
            if (selectedContents.size() > 0) {
                confirmMove(2131886317, 2131886131, true);
            }
            break;
        case 10:
            toggleSelectAll();
            // Only the adapter for the current view mode is refreshed. listAdapter stays null
            // until createListAdapter has run, hence the null check.
            if (activity.getViewMode() == BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_SHELF) {
                getGridAdapter().notifyDataSetChanged();
            } else {
                BaseAdapter adapter = listAdapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        case 23:
            AnalyticsTracker.getInstance().logEvent("tap_switch_new_button");
            showReadStateDialog(true);
            break;
        case 24:
            activity.showEditMenu();
            break;
        case 15:
            activity.openViewSettings();
            break;
        case 16:
            activity.showViewModeDialog();
            break;
        case 26:
            activity.showSubmenu();
            break;
        default:
            break;
        }
    }

    @Override
    public BookListAdapter createListAdapter(final Context context, final int resource, final ArrayList items,
            final AbstractShelfFragment fragment) {
        // The list adapter is kept in a field so that select-all in onItemSelected can refresh it.
        listAdapter = new ShelfAdapter(context, resource, items, fragment);
        return listAdapter;
    }

    @Override
    public ThumbnailAdapter createGridAdapter(final Context context, final int textViewResourceId,
        final ArrayList objects, final AbstractShelfFragment fragment) {
        return new ShelfBookAdapter(context, textViewResourceId, objects, fragment);
    }

    @Override
    public ArrayList getMenuItems() {
        ArrayList menuItems = new ArrayList();
        // Without a valid account the options menu is empty, and in edit mode it is empty as well.
        if (AccountManager.getInstance().hasCorrectAccount()) {
            if (!isEditMode()) {
                // On phones the view mode sits in the options menu. On tablets getItems puts it in
                // the bottom items as id 16 instead.
                if (!DeviceUtil.isTabletMode(activity)) {
                    // 通常状態
                    menuItems.add(new MenuItemState(R.id.bsmenu_view_mode,
                        true));
                }
                // Editing is enabled only when the shelf has contents and is not in libraryStore's
                // excluded set, which the download-all listeners add it to.
                menuItems.add(new MenuItemState(R.id.bsmenu_edit_mode,
                        hasContents() && !libraryStore.containsExcluded(currentShelf)));
                menuItems.add(new MenuItemState(R.id.bsmenu_set_order, true));
                menuItems.add(new MenuItemState(R.id.bsmenu_new_arrival, true));
                menuItems.add(new MenuItemState(R.id.bsmenu_view_setting, true));
                menuItems.add(new MenuItemState(R.id.bsmenu_book_store, true));
                menuItems.add(new MenuItemState(R.id.bsmenu_search, true));
                menuItems.add(new MenuItemState(R.id.bsmenu_back, true));
                menuItems.add(new MenuItemState(R.id.bsmenu_move_shelf, true));
                menuItems.add(new MenuItemState(R.id.bsmenu_shelf_list, true));
                menuItems.add(new MenuItemState(R.id.bsmenu_set_selectall, true));
                menuItems.add(new MenuItemState(2131296897, true));
                // Download-all needs at least one book and sync not suspended. It also needs
                // either no download waiting or this shelf not excluded, so it is disabled only
                // when both hold.
                menuItems.add(new MenuItemState(R.id.bsmenu_download_all_confirm,
                        getShelfContentsCount() > 0
                                && (!libraryStore.isWaiting()
                                        || !libraryStore.containsExcluded(currentShelf)) && !activity.isSyncSuspended()));
            }
        }
        return menuItems;
    }

    @Override
    public ArrayList getItems() {
        ArrayList menuItems = new ArrayList();
        if (AccountManager.getInstance().hasCorrectAccount()) {
            boolean enable = true;
            // While viewModeHelper is sorting, the selection actions are disabled. Without a
            // helper they stay enabled.
            if (viewModeHelper != null) {
                enable = !viewModeHelper.isSortingBusy();
            }
            if (isEditMode()) {
                menuItems.add(new MenuItemState(13, true));
                boolean nonZeroContents = selectedContents.size() > 0;
                boolean firstCondition = nonZeroContents;
                // Example: with 2 volumes selected and zero normal shelves, move (7) is disabled
                // while 8 and 23 stay enabled.
                if (userShelfManager.countNormalShelves() == 0) {
                    firstCondition = false;
                }
                menuItems.add(new MenuItemState(7, firstCondition && enable));
                menuItems.add(new MenuItemState(8, nonZeroContents && enable));
                menuItems.add(new MenuItemState(23, nonZeroContents && enable));
            } else {
                menuItems.add(new MenuItemState(24, true));
                menuItems.add(new MenuItemState(4, true));
                menuItems.add(new MenuItemState(5, true));
                if (DeviceUtil.isTabletMode(activity)) {
                    menuItems.add(new MenuItemState(16,
                        true));
                }
            }
        } else {
            // Without an account only the store, search and submenu items are offered.
            menuItems.add(new MenuItemState(4, true));
            menuItems.add(new MenuItemState(5, true));
            menuItems.add(new MenuItemState(26, true));
        }
        return menuItems;
    }

    /*
     * タイトルをタッチした時の動作
     */
    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        // Taps on positions past the loaded rows are ignored.
        if (position >= shelfBooks.size()) {
            return;
        }

        setSelectedIndex(position);
        DownloadEntry item = bookInfoCache.loadEntry(shelfBooks.get(position), currentShelf);
        String contentId = item.getTitleKey();
        // When isDownloadable(readOnly) holds, the tap opens the series shelf at the entry's
        // location and stops there.
        if (item.isDownloadable(readOnly)) {
            activity.showSeriesShelf(getShelfType(), item.getLocation());
            AnalyticsTracker.getInstance().logEvent("view_series");
            return;
        }
        // The book goes on only if it is downloading, has no download date, or
        // checkAccountRequired returns true. Otherwise the tap ends here.
        if (item.getDownloadState() != DownloadEntry.DownloadStatus.STATUS_DOWNLOADING
                && item.getDownloadDate() != null && !ShelfUtil.checkAccountRequired(activity)) {
            return;
        }
        ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        boolean timeLimitExceeded = new TimeLimitChecker(item.getLocation(),
                item.getPublisher()).isExceeded();
        // An exceeded time limit shows a dialog in place of opening the book. Its positive button
        // removes the book through RemoveExpiredListener.
        if (timeLimitExceeded) {
            LogUtil2.logTagged("DefaultShelfFragment", "#### over time_limit");
            new HtmlMessageDialog(activity, 2131886143,
                    ShelfUtil.getTimeLimitMessage(activity), 2131886156, 2131886157,
                    new RemoveExpiredListener(contentId), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    }, true);
            return;
        }
        openBookItem(view, position);
    }

    private void openBookItem(final View view, final int currentPosition) {
        onTouchListItem(view, currentPosition);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean closeMenu = false;
        switch (item.getItemId()) {
        // Entering edit mode saves the scroll position first, then switches mode, which reloads
        // the rows as single volumes, and then restarts the shelf load. Returning true closes the
        // menu.
        case R.id.bsmenu_edit_mode:
            AnalyticsTracker.getInstance().logEvent("tap_organizing_books");
            saveScrollPosition();
            closeMenu = true;
            setEditMode2(true);
            restartShelfLoad();
            break;
        case R.id.bsmenu_download_all_confirm:
            // Download-all returns false, so the menu is left to close by itself while the confirm
            // dialog shows.
            showDownloadConfirm();
            break;
        default:
            break;
        }
        return closeMenu;
    }

    @Override
    public void onResume() {
        super.onResume();
        // readOnly is replaced with the current sort setting each time the fragment resumes, which
        // overrides the auto-open value set in the constructor.
        boolean sync = new ShelfSortSettings().isSortEnabled(activity);
        if (readOnly != sync) {
            readOnly = sync;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown stops the worker once queued loads finish and refuses new ones.
        getExecutor().shutdown();
    }

    private void showDownloadConfirm() {
        // The size uses the same sort rule as LoadBooksTask: the chosen order in list view,
        // otherwise the user-setting order.
        long shelfSize = getShelfContentsSize((activity.getViewMode() == BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST) ? getSortOrder()
                : BookShelfDao.SortOrder.ORDER_BY_USER_SETTING);
        String shelfName = getString(2131886095);
        // The name starts as a fixed string and becomes the title of the user shelf whose id
        // matches currentShelf. If several ids match, the last one wins.
        for (Shelf shelf : (ArrayList<Shelf>) userShelfManager.getUserShelves()) {
            if (shelf.getId() == currentShelf) {
                shelfName = shelf.getTitle();
            }
        }

        String confirmMessage = String.format(getString(2131886667), shelfName,
                ShelfUtil.formatFileSize(shelfSize));
        // Confirming goes to the disk-space check in PurchaseCheckListener. Cancelling only logs
        // the choice.
        activity.confirmDialog = new ConfirmDialog(activity, 2131886098,
                confirmMessage, 2131886156, 2131886157,
                new PurchaseCheckListener(shelfSize), new CancelDownloadListener(), false);
    }

    private void setSelectedIndex(final int position) {
        if (LogUtil2.debugEnabled) {
            LogUtil2.logTagged("DefaultShelfFragment",
                "setListSelected() start, changed from " + pendingIndex + " to " + position);
        }
        // pendingIndex records the tapped row. The debug logs show the old and new value.
        pendingIndex = position;
        if (LogUtil2.debugEnabled) {
            LogUtil2.logTagged("DefaultShelfFragment", "setListSelected() end");
        }
    }

    /**
     * Removes a time-limited book when the user confirms the expiry dialog.
     */
    public class RemoveExpiredListener implements DialogInterface.OnClickListener {

        String contentId;

        public RemoveExpiredListener(final String contentId) {
            this.contentId = contentId;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            try {
                // The volume is fetched before its row is deleted, because removeBookContents
                // needs the entry to find the stored files.
                DownloadEntry lProductId = BookShelfDao.getInstance().getTitleVolume(contentId);
                ViewerDataUtil.removeBookContents(lProductId, activity);
                BookShelfDao.getInstance().deleteBook(contentId);
                // The book leaves the shown shelf only after its files and row are gone. A
                // DatabaseException or ShelfException skips the remaining steps and the analytics,
                // and is only logged.
                removeShelfBook(contentId);
                Bundle params = new Bundle();
                params.putString("select", "expiration");
                AnalyticsTracker.getInstance().logEventWithParams("remove_content", params);
                AnalyticsTracker.getInstance().logEvent("remove_content_limited");
            } catch (DatabaseException de) {
                LogUtil2.logExceptionDetail(de);
            } catch (ShelfException se) {
                LogUtil2.logExceptionDetail(se);
            }
        }
    }

    /**
     * Only logs that the download was cancelled. Nothing else changes.
     */
    private class CancelDownloadListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialogInterface, final int which) {
            Bundle params = new Bundle();
            params.putString("select", "cancel");
            AnalyticsTracker.getInstance().logEventWithParams("tap_bookshelf_download", params);
        }
    };

    /**
     * Checks free space on the storage chosen in preferences before starting download-all.
     */
    private class PurchaseCheckListener implements DialogInterface.OnClickListener {

        long shelfSize;

        public PurchaseCheckListener(final long shelfSize) {
            this.shelfSize = shelfSize;
        }

        @Override
        public void onClick(final DialogInterface dialogInterface, final int which) {
            // The preference is loaded again on each click, so a storage change made after the
            // dialog opened is respected.
            ShelfDetailPreference pref = ShelfDetailPreference.getInstance();
            pref.load(activity);
            ShelfDetailPreference.StorageMode mode = pref.getStorage();
            switch (mode) {
            case USER:
                // USER storage is checked against external space, and every other mode against
                // internal space. Too little space opens a second dialog whose positive button,
                // DownloadStartListener, downloads anyway.
                if (!ShelfUtil.hasEnoughExternalDisk(shelfSize)) {
                    activity.confirmDialog = new ConfirmDialog(activity, 2131886207,
                            2131886395, 2131886156,
                            2131886157, new DownloadStartListener(shelfSize), new CancelDownloadListener());
                    return;
                }
                break;
            default:
                if (!ShelfUtil.hasEnoughInternalDisk(shelfSize)) {
                    activity.confirmDialog = new ConfirmDialog(activity, 2131886207,
                            2131886395, 2131886156,
                            2131886157, new DownloadStartListener(shelfSize), new CancelDownloadListener());
                    return;
                }
                break;
            }
            // 全巻ダウンロード
            libraryStore.addExcluded(currentShelf);
            libraryStore.setWaiting(true);
            if (getExecutor().isTerminated()) {
                getExecutor().shutdownNow();
            }
            // The returned Thread is used only as a Runnable, so its run() executes on the
            // executor's worker rather than on a new thread.
            getExecutor().execute(startLoadThread(shelfSize));

            Bundle params = new Bundle();
            params.putString("select", "ok");
            AnalyticsTracker.getInstance().logEventWithParams("tap_bookshelf_download", params);
        }
    }

    /**
     * Starts download-all without the space check, after the user accepts the low-space warning.
     */
    private class DownloadStartListener implements DialogInterface.OnClickListener {

        long shelfSize;

        public DownloadStartListener(final long shelfSize) {
            this.shelfSize = shelfSize;
        }

        @Override
        public void onClick(final DialogInterface dialogInterface, final int which) {
            // 全巻ダウンロード
            libraryStore.addExcluded(currentShelf);
            libraryStore.setWaiting(true);
            if (getExecutor().isTerminated()) {
                getExecutor().shutdownNow();
            }
            getExecutor().execute(startLoadThread(shelfSize));

            Bundle params = new Bundle();
            params.putString("select", "ok");
            AnalyticsTracker.getInstance().logEventWithParams("tap_bookshelf_download", params);
        }
    }

    private ExecutorService getExecutor() {
        return executor;
    }

    private Thread startLoadThread(final long shelfSize) {
        // Fresh lists for each run, so two queued loads never share results.
        final ArrayList<Integer> list = new ArrayList<Integer>();
        final ArrayList<Long> sizeList = new ArrayList<Long>();
        final ArrayList<DownloadEntry> books = new ArrayList<DownloadEntry>();
        // The Handler is created on the thread calling this method, the dialog's click thread, so
        // the task's results are posted back to that thread.
        final Handler handler = new Handler();
        return new Thread(new LoadBooksTask(this, books, list, sizeList, handler, shelfSize));
    }

    @Override
    public MenuItemsProvider getShelfCallback() {
        return this;
    }

    @Override
    public boolean isHomeShelf() {
        return true;
    }
}
