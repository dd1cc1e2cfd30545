/*
 * Keeps the item list of one shelf page. loadItems and rebuildItems read volumes and contents
 * records through ShelfVolumeLists and turn them into ShelfBookItem rows in displayItems, with a
 * backlog in waitingItems; getItemAt maps a row back to a DownloadEntry, either built from the
 * volume or looked up in itemManager. A delayed loadTask fetches volume data on a low-priority
 * thread, and refreshTask2 then rebuilds the list on the handler's thread. Edit mode, selection,
 * menu states, a long-press detail dialog and bulk-download confirmation work on this list. A
 * broadcast receiver registered in onCreate lets other code send the page back, refresh it or lock
 * it, while pendingResume and pendingAdapterRefresh hold that work until the fragment can act.
 */
package jp.telbevo.reader.shelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import app.analytics.AnalyticsTracker;
import app.dialog.ConfirmDialog;
import app.dialog.DialogFactory;
import app.dialog.ErrorDialog;
import app.dialog.HtmlMessageDialog;
import app.dialog.InformationDialog;
import app.exception.BookmarkException;
import app.exception.DatabaseException;
import app.exception.DownloadException2;
import app.exception.ApiException2;
import app.exception.ShelfException;
import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.store.WebPageViewActivity;
import jp.telbevo.reader.util.web.WebViewUtil;
import jp.telbevo.reader.viewer.ViewerContents;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.model.DownloadEntry;
import app.model.DownloadRecord;
import app.model.ItemDetails;
import app.model.BookDetail2;
import app.preference.ShelfDetailPreference;
import app.preference.TitleVolumePreference;
import app.shelf.ActionReceiverRegistrar;
import app.shelf.BookShelfDao;
import app.shelf.BookmarkStore;
import app.shelf.CommonEnvironment;
import app.shelf.DownloadManager;
import app.shelf.StoreApiClient;
import app.shelf.TimeLimitChecker;
import app.sortbar.SortBarController;
import jp.telbevo.reader.R;
import app.sortbar.SortBarListener;
import util.ContentsRemover;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.PermissionHelper;
import app.util.ScreenSizeUtil;
import app.exception.StorageException;
import app.util.StorageUtils;
import app.util.StringUtils;

/**
 * Handles click and touch callbacks for its own views. The four adapter factory methods here
 * return null, so rows only get an adapter through a subclass that overrides them;
 * createGroupGridView and applyBooks skip setting an adapter when the factory gives null.
 */
public abstract class ShelfFragment extends AbstractBSMainFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Result of the last server fetch in ShelfLoadTask. It is written on that task's background
     * thread and read by ShelfRefreshTask on the handler thread, so the refresh must run after the
     * fetch has set it.
     */
    private ArrayList pendingList = null;

    /**
     * Copy of displayOptions.isSortEnabled. checkForChanges compares against it to spot a changed
     * setting, and reloadIfHasMore and markPendingLoad do nothing while it is false.
     */
    boolean hasMore = false;

    /**
     * ShelfBookItem rows backing the adapter. When fillsGrid is set, this list can also hold
     * filler rows with an empty title, added by onAfterContentsLoaded and removed by
     * removeEmptyPlaceholders.
     */
    protected ArrayList displayItems = new ArrayList();

    /**
     * Backlog filled by loadItems; appendPendingItems moves entries from its front into
     * displayItems in order.
     */
    protected ArrayList<Object> waitingItems = new ArrayList<Object>();

    /**
     * Holds the ItemDetails records behind rows whose isSelected flag is false, and its changed
     * flag picks the series layout. loadItems sets that flag when the first volume's title type is
     * "5".
     */
    protected ShelfItemStore itemManager = new ShelfItemStore();

    /**
     * Snapshot of selectedContents taken when menu item 8 is chosen; clearWaitingSelection later
     * removes those ids from displayItems and drops the list.
     */
    protected ArrayList<String> selectedItems = null;

    /**
     * Count of rows that loadItems left in waitingItems. It is one less than that size when
     * relatedId is set outside edit mode, which leaves the last queued row out of the count.
     */
    protected int lastIndex = 0;

    protected boolean loadingNext = false;

    protected boolean syncing = false;

    protected boolean selectionMode = false;

    protected boolean readOnly2 = false;

    /**
     * Set by markPendingLoad and consumed by applyPendingLoad, which turns it into a scheduled
     * reload.
     */
    protected boolean pendingLoad = false;

    private GestureDetector gestureDetector = null;

    /**
     * Becomes true on ACTION_DOWN over one list view in onTouch. The fling handler acts only while
     * it is true, and a long press, a tap or a handled fling clears it.
     */
    private boolean touchingList = false;

    /**
     * Looked up by shelf name in the constructor. While it is non-null and the page is not in edit
     * mode, every loadTitleVolumeSmallList call gets true as its last argument. It also builds the
     * store link for the "lead" row in onTouchListItem.
     */
    public String relatedId = null;

    /**
     * Maps contents id to DownloadEntry for the downloadable volumes. getMenuItems rebuilds it,
     * and showDownloadConfirm reads it by row title, so the menu must be built before the download
     * action can find anything.
     */
    protected HashMap itemMap = new HashMap();

    private BroadcastReceiver updateReceiver = null;

    /**
     * Request to go back that arrived while the fragment was not resumed; onResume performs it and
     * returns early, and so does onEditModeExit once the fragment is resumed.
     */
    private boolean pendingResume = false;

    /**
     * Adapter refresh asked for by the shelf-change broadcast while isPaused was false;
     * onEditModeExit performs it when no pending back request takes precedence.
     */
    private boolean pendingAdapterRefresh = false;

    /**
     * Set true by onEditModeExit and false by onResume. The shelf-change broadcast notifies the
     * adapter at once only while it is true, and otherwise defers through pendingAdapterRefresh.
     */
    private boolean isPaused = false;

    /**
     * A Handler created without a Looper binds to the thread that constructs the fragment.
     * loadTask is posted to it, and so is refreshTask2 from the background loader, so the list
     * rebuild runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Tab index of this shelf. It is checked against the lock list broadcast, passed to
     * hasAllShelf, and added once per selected entry to the index list in showDownloadConfirm.
     */
    protected int shelfIndex;

    /**
     * When true, onAfterContentsLoaded pads displayItems so the last grid row is full;
     * exitEditMode and the server refresh also call that padding step only under this flag.
     */
    protected boolean fillsGrid;

    /**
     * Turns a downward fling that started on the list into a back action, leaving edit mode first
     * when needed.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            touchingList = false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Screen y grows downward, so a positive velocityY with a larger magnitude than
            // velocityX is a mostly downward fling. With vx=200 and vy=900 it fires; with vy=-900,
            // an upward fling, it does not.
            if (touchingList && velocityY > 0 && Math.abs(velocityY) > Math.abs(velocityX)) {
                if (isEditMode()) {
                    exitEditMode(false);
                }

                activity.handleBack();
                touchingList = false;
            }

            // This value only reaches the GestureDetector; onTouch still returns false, so the
            // list keeps getting the same events.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            touchingList = false;
            return true;
        }
    };

    /**
     * Value from displayOptions.getSortIndex, passed as the third argument of
     * loadTitleVolumeSmallList. loadItems keeps it at 1 for title type "5", and checkForChanges
     * compares it to notice a new setting.
     */
    private int pageIndex = 0;

    protected ShelfSortSettings displayOptions = null;

    protected ShelfArrayAdapter adapter = null;

    protected String shelfName;

    /**
     * Returns true when the sort-enabled flag differs from hasMore, or when itemManager is not in
     * series mode and the sort index differs from pageIndex. It stores the new values as it goes,
     * so a second call right after returns false. In series mode the index is neither compared nor
     * stored.
     */
    private boolean checkForChanges() {
        boolean needsRefresh;
        boolean contentsChanged = displayOptions.isSortEnabled(activity);
        if (hasMore != contentsChanged) {
            hasMore = contentsChanged;
            needsRefresh = true;
        }
        else {
            needsRefresh = false;
        }
        if (!itemManager.isChanged()) {
            int sortIndex = displayOptions.getSortIndex(activity);
            if (pageIndex != sortIndex) {
                pageIndex = sortIndex;
                return true;
            }
        }
        return needsRefresh;
    }

    /**
     * True only when DownloadManager reports ids and some row with the isSelected flag has its
     * title among them. getMenuItems uses this to choose between the delete item and the download
     * item.
     */
    private boolean hasSelectedItemInList() {
        ArrayList<String> ids = DownloadManager.getInstance().getAllIds();
        if (ids == null || ids.size() <= 0) {
            return false;
        }
        Iterator i = displayItems.iterator();
        while (i.hasNext()) {
            ShelfBookItem item = (ShelfBookItem) i.next();
            if (item.isSelected() && ids.contains(item.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the long-press text line by line: title, authors, an optional image URL, a size, an
     * optional read-state line and an optional expiry line. showDownloadProgress puts it into the
     * dialog.
     */
    private String buildItemDescription(DownloadEntry item) {
        String message = item.getTitleName() + "\n";
        // Authors are stored with | between names, so "A|B" is shown as "A / B".
        message += StringUtils.replaceRegex(item.getAuthors(), "\\|", " / ") + "\n";

        if (item.getImageUrl() != null) {
            message += item.getImageUrl() + "\n";
        }

        // A finished download shows the size of the file on disk. If no file is found or it has
        // zero length, the recorded file size is shown instead.
        if (DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE == item.getStatus()) {
            Long len = item.getContentsVersion();
            File file = null;
            if (len != null) {
                new ViewerContents(item);
                file = LocalFileManager.getInstance(activity).resolveContentFile(item.getContentsId(), len,
                        item.getLastSyncTime(), true);
            }

            if (file != null && 0 != file.length()) {
                message += ShelfUtil.formatFileSize(file.length());
            }
            else {

                message += ShelfUtil.formatFileSize(item.getFileSize()) + " ";
            }
        }
        else {
            // A download flag of "0" shows a size of "0 KB" whatever the recorded size is; any
            // other flag shows the recorded size.
            if (item.getDownloadFlag().equals("0")) {
                message += "0 KB ";
            }
            else {
                message += ShelfUtil.formatFileSize(item.getFileSize()) + " ";
            }
        }

        // A non-zero read state is printed as the number followed by a resource string; zero adds
        // only the line break.
        if (item.getReadState() != 0) {
            message += " \n" + item.getReadState() + activity.getString(2131886793) + "\n";
        }
        else {
            message += "\n";
        }

        String[] versions = null;

        if (item.getExpireDate() != null) {
            // Splitting on '-', ' ' or ':' turns a year-month-day hour:minute:second value into
            // six parts. A value with only year-month-day gives three parts, and the next lines
            // pad it with "00" for the time. Fewer than three parts add no expiry line.
            String[] parts = item.getExpireDate().split("-| |:");
            if (parts.length >= 3) {
                if (parts.length != 6) {
                    versions = new String[] { parts[0], parts[1], parts[2], "00", "00", "00" };
                }
                else {
                    versions = parts;
                }
            }
        }

        if (versions != null) {
            Calendar cal = Calendar.getInstance();
            // Calendar months count from zero, so the month part is reduced by one. A part that is
            // not a number makes parseInt throw, and that exception leaves this method.
            cal.set(Integer.parseInt(versions[0]), Integer.parseInt(versions[1]) - 1, Integer.parseInt(versions[2]),
                    Integer.parseInt(versions[3]), Integer.parseInt(versions[4]), Integer.parseInt(versions[5]));
            // An expiry time already past adds the expired string; otherwise the six parts are
            // formatted into the expiry message.
            if (Calendar.getInstance().after(cal)) {
                message += activity.getString(2131886143);
            }
            else {
                message += activity.getString(2131886161, versions[0], versions[1],
                        versions[2], versions[3], versions[4], versions[5]);
            }
        }
        return message;
    }

    /**
     * Removes only the first row with this title. The loop stops right after the removal, because
     * advancing the iterator of a list that was just changed through the list itself would throw
     * ConcurrentModificationException.
     */
    private void removeItemById(String titleId) {
        for (Iterator i = displayItems.iterator(); i.hasNext();) {
            ShelfBookItem newItem = (ShelfBookItem) i.next();
            if (titleId.equals(newItem.getTitle())) {
                displayItems.remove(newItem);
                break;
            }
        }
    }

    /**
     * Sums sizes for every selected row that itemMap holds, using external or internal storage
     * figures according to the saved storage mode. For an entry not in normal status, with a 100
     * MB file and 40 MB already present: totalSize grows by 60, storageRequired by 100, and 40
     * goes to remainingSizeList. A normal entry adds its full size to both totals and 0 to the
     * list.
     */
    private void showDownloadConfirm() {
        // itemMap is filled by getMenuItems. Without that, or with no downloadable volumes, no
        // dialog appears.
        if (itemMap == null || itemMap.size() <= 0) {
            return;
        }

        long storageRequired = 0;
        ArrayList<DownloadEntry> itemList = new ArrayList<DownloadEntry>();
        ArrayList<Integer> shelfIndexList = new ArrayList<Integer>();

        long totalSize = 0;
        Iterator i = displayItems.iterator();

        ArrayList<Long> remainingSizeList = new ArrayList<Long>();

        long remainingSize = 0;
        ShelfDetailPreference preference = ShelfDetailPreference.getInstance();
        preference.load(activity);
        if (preference.getStorage() == ShelfDetailPreference.StorageMode.USER) {
            while (i.hasNext()) {
                ShelfBookItem shelfBookItem = (ShelfBookItem) i.next();
                if (shelfBookItem.isSelected() && itemMap.containsKey(shelfBookItem.getTitle())) {
                    DownloadEntry downloadEntry = (DownloadEntry) itemMap.get(shelfBookItem.getTitle());
                    itemList.add(downloadEntry);
                    shelfIndexList.add(shelfIndex);
                    if (downloadEntry.getStatus() != DownloadEntry.DownloadStatus.STATUS_NORMAL) {
                        remainingSize = LocalFileManager.getInstance(activity).getExternalFileSize(downloadEntry);
                        totalSize += downloadEntry.getFileSize() - remainingSize;
                        remainingSizeList.add(Long.valueOf(remainingSize));
                        storageRequired += downloadEntry.getFileSize();
                    }
                    else {
                        totalSize += downloadEntry.getFileSize();
                        remainingSizeList.add(Long.valueOf(0L));
                        storageRequired += downloadEntry.getFileSize();
                    }
                }
            }
        }
        else {
            while (i.hasNext()) {
                ShelfBookItem shelfBookItem = (ShelfBookItem) i.next();
                if (shelfBookItem.isSelected() && itemMap.containsKey(shelfBookItem.getTitle())) {
                    DownloadEntry downloadEntry = (DownloadEntry) itemMap.get(shelfBookItem.getTitle());
                    itemList.add(downloadEntry);
                    shelfIndexList.add(shelfIndex);
                    if (downloadEntry.getStatus() != DownloadEntry.DownloadStatus.STATUS_NORMAL) {
                        remainingSize = LocalFileManager.getInstance(activity).getInternalFileSize(downloadEntry);
                        totalSize += downloadEntry.getFileSize() - remainingSize;
                        remainingSizeList.add(Long.valueOf(remainingSize));
                        storageRequired += downloadEntry.getFileSize();
                    }
                    else {
                        totalSize += downloadEntry.getFileSize();
                        remainingSizeList.add(Long.valueOf(0L));
                        storageRequired += downloadEntry.getFileSize();
                    }
                }
            }
        }

        // The message shows storageRequired, the full size of every chosen file, while the OK
        // listener receives totalSize, which excludes bytes already present.
        String message = String.format(getString(2131886391), ShelfUtil.formatFileSize(storageRequired));
        // The dialog is stored in activity.confirmDialog. Its OK listener gets the three lists and
        // totalSize, and its cancel listener only logs an analytics event.
        activity.confirmDialog =
                new ConfirmDialog(activity, 2131886098, message,
                        2131886156, 2131886157, new DownloadAllClickListener(itemList, shelfIndexList,
                                totalSize, remainingSizeList), new CancelDownloadClickListener(), false);
    }

    /**
     * Resolves the row's entry and passes it, with the row's image view, to
     * activity.touchContents2. Both view modes look up the same view id.
     */
    private void updateItemImage(View view, int position) {

        DownloadEntry item = getItemAt(position);
        if (item == null) {
            return;
        }

        ImageView imageView = null;
        if (activity.getViewMode() == BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_SHELF) {
            imageView = (ImageView) view.findViewById(2131296438);
        }
        else {
            imageView = (ImageView) view.findViewById(2131296438);
        }

        activity.touchContents2(item, imageView, false);
    }

    /**
     * Walks the rows from the end and cancels the download of each row that has the isSelected
     * flag and whose title DownloadManager lists, then rebuilds through reload. With no ids
     * reported, nothing is cancelled or reloaded, and any exception is only logged.
     */
    private void deleteSelectedItems() {
        try {
            ArrayList<String> ids = DownloadManager.getInstance().getAllIds();
            if (ids != null && ids.size() > 0) {
                ListIterator i = displayItems.listIterator(displayItems.size());
                while (i.hasPrevious()) {
                    ShelfBookItem newItem = (ShelfBookItem) i.previous();
                    if (newItem.isSelected() && ids.contains(newItem.getTitle())) {
                        DownloadManager.getInstance().cancelDownload(newItem.getTitle());
                    }
                }

                reload();
            }
        }
        catch (DownloadException2 e) {
            LogUtil2.logExceptionDetail(e);
        }
        catch (DatabaseException e) {
            LogUtil2.logExceptionDetail(e);
        }
        catch (ShelfException e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * Converts the itemManager record for this id into a DownloadEntry.
     */
    private DownloadEntry findItemById(String volumeId) {
        ItemDetails item = itemManager.findItemById(volumeId);
        return itemManager.toBookItem(item);
    }

    /**
     * Builds the entry for a volume row: a BookEntry with title key, location and a padded number
     * is turned into a DownloadEntry by bookItemFactory, which reload clears before a rebuild. The
     * result can be null, and callers check for that.
     */
    private DownloadEntry createItemFromVolume(String titleId, String vol, int pageCount) {
        BookEntry newDownload = new BookEntry();
        newDownload.setTitleKey(titleId);
        newDownload.setLocation(vol);
        // The volume number is zero-padded to at least three digits, so 7 becomes "007" and 1234
        // stays "1234". The shelf name is stored as the location.
        newDownload.setPublisher(String.format("%03d", Integer.valueOf(pageCount)));
        DownloadEntry bookItem = bookItemFactory.loadEntry(newDownload, position);
        // A bought volume holds the path of its contents file, downloaded or not (a volume that
        // is not bought has none and opens its store page).
        if (bookItem != null && bookItem.getContentsPath() == null && bookItem.getContentsId() != null) {
            // If the path cannot be built, the error is logged and the entry is still returned
            // without a path.
            try {
                bookItem.setFilePath(CommonEnvironment.makeFilePath(bookItem.getContentsId(), null,
                        CommonEnvironment.getEnvironmentModel().getContentsDir()));
            }
            catch (ApiException2 | ShelfException e) {
                LogUtil2.logExceptionDetail(e);
            }
        }
        return bookItem;
    }

    /**
     * Returns the index of the first record whose contents id is not "lead", or -1 when the list
     * is empty or holds only "lead" records; for ["lead", "X"] it returns 1.
     */
    private int indexOfFirstNonLead(ArrayList src) {
        int index = -1;
        for (int i = 0; i < src.size(); i++) {
            if (!((ItemDetails) src.get(i)).getContentsId().equals("lead")) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Sets isPaused, then carries out one deferred action. A back request wins when the fragment
     * is resumed; otherwise a pending adapter refresh runs if an adapter exists.
     */
    @Override
    public void onEditModeExit(int startMode) {
        isPaused = true;

        if (pendingResume && isResumed()) {
            pendingResume = false;
            activity.handleBack();
        }
        else if (pendingAdapterRefresh && adapter != null) {
            pendingAdapterRefresh = false;
            adapter.notifyDataSetChanged();
        }
    }

    public String getShelfName() {
        return shelfName;
    }

    /**
     * The gesture detector uses the application context, and relatedId is read once here by shelf
     * name, so a change to the related title needs a new fragment.
     */
    public ShelfFragment(int mode, BSFragmentActivity aActivity, int tabIndex, String shelfName,
            boolean allowMoreLoading) {
        super(mode, aActivity);
        this.shelfName = shelfName;

        this.shelfIndex = tabIndex;
        this.fillsGrid = allowMoreLoading;

        displayOptions = new ShelfSortSettings();

        gestureDetector = new GestureDetector(aActivity.getApplicationContext(), gestureListener);

        relatedId = BookShelfDao.getInstance().getRelatedPayTitleId(this.shelfName);
    }

    /**
     * Each call posts loadTask again after 300 ms, so calls close together each start their own
     * server load.
     */
    protected void scheduleReload() {
        if (handler != null) {
            handler.postDelayed(loadTask, 300L);
        }
    }

    /**
     * Returns true when the request was used to leave edit mode. Otherwise it marks a back press
     * for analytics, enables paging and returns false so the caller goes on.
     */
    @Override
    public boolean requestRefresh() {
        if (isEditMode()) {
            exitEditMode(false);
            return true;
        }

        AnalyticsTracker.getInstance().setBackPressed(true);
        activity.setPagerEnabled(true);
        return false;
    }

    /**
     * Loads in two passes. The first uses index 1 to learn the title type of the first volume, and
     * the second uses the sort index unless that type is "5". Series mode queues an optional first
     * non-"lead" record, then every volume, then the last "lead" record; other shelves queue all
     * filtered items and give every contents record to itemManager.
     */
    protected void loadItems() {
        hasMore = displayOptions.isSortEnabled(activity);
        boolean pinLead;

        ArrayList titleNos = new ArrayList();
        ArrayList contentsList = new ArrayList();
        // This local shadows the field. It stays 1 and is passed as the fourth argument of both
        // loads, and the field is set at the end.
        int lastIndex = 1;
        pageIndex = 1;
        ArrayList items = ShelfVolumeLists.loadTitleVolumeSmallList(shelfName, hasMore, 1, lastIndex, titleNos,
                contentsList, 1, !isEditMode() && relatedId != null);
        // A null list means no data for this shelf, so the page goes back at once when resumed or
        // marks the back request for onResume.
        if (items == null) {

            if (isResumed()) {
                activity.handleBack();
            }
            else {
                pendingResume = true;
            }
            return;
        }
        // Reading titleNos.get(0) requires the loader to put at least one volume into titleNos
        // whenever it returns a list. Title type "5" keeps pageIndex at 1.
        if (((DownloadEntry) titleNos.get(0)).getTitleType() != null
                && ((DownloadEntry) titleNos.get(0)).getTitleType().equals("5")) {

        }
        else {
            pageIndex = displayOptions.getSortIndex(activity);
        }
        // The lists are outputs of the loader, so they are emptied before the second pass refills
        // them.
        titleNos.clear();
        contentsList.clear();
        items.clear();

        ArrayList filteredItems = ShelfVolumeLists.loadTitleVolumeSmallList(shelfName, hasMore, pageIndex, lastIndex,
                titleNos, contentsList, 1, !isEditMode() && relatedId != null);
        int volumeCount = filteredItems.size();
        int lastItemIndex = contentsList.size();

        // A null title type leaves itemManager's series flag as it was from an earlier load.
        if (((DownloadEntry) titleNos.get(0)).getTitleType() != null) {
            pinLead = ((DownloadEntry) titleNos.get(0)).getTitleType().equals("5");
            itemManager.setChanged(pinLead);
        }

        waitingItems.clear();
        // A zero contents count adds no records, either to itemManager or to the queue.
        if (lastItemIndex != 0) {
            if (itemManager.isChanged()) {

                int volumeNumber = ((DownloadEntry) titleNos.get(0)).getVolumeNo();
                int firstNonLeadIndex = indexOfFirstNonLead(contentsList);
                // The first non-"lead" record is shown before the volumes only when the first
                // volume number is below its priority. With first volume 3 and priority 5 it is
                // queued; with priority 2 it is left out.
                if (firstNonLeadIndex >= 0
                        && volumeNumber < ((ItemDetails) contentsList.get(firstNonLeadIndex)).getPriority()) {

                    itemManager.addItem((ItemDetails) contentsList.get(firstNonLeadIndex));
                    ShelfBookItem firstBookItem =
                            new ShelfBookItem(((ItemDetails) contentsList.get(firstNonLeadIndex)).getContentsId(), false,
                                    Integer.valueOf(((ItemDetails) contentsList.get(firstNonLeadIndex)).getGenre())
                                            .intValue(),
                                    ((DownloadEntry) titleNos.get(0)).getVolumeSortKey(),
                                    ((ItemDetails) contentsList.get(firstNonLeadIndex)).getPriority());
                    waitingItems.add(firstBookItem);
                }
            }
            else {
                itemManager.addAll(contentsList);
                contentsList.size();
            }

        }

        if (itemManager.isChanged()) {
            for (int i = 0; i < titleNos.size(); i++) {
                ShelfBookItem newItem =
                        new ShelfBookItem(((DownloadEntry) titleNos.get(i)).getContentsId(), true,
                                Integer.valueOf(((DownloadEntry) titleNos.get(i)).getVolumeNo()).intValue(),
                                ((DownloadEntry) titleNos.get(i)).getVolumeSortKey(),
                                ((DownloadEntry) titleNos.get(i)).getVolumeNo());
                waitingItems.add(newItem);
            }

            // Scanning from the end picks the last "lead" record, and the break keeps it to a
            // single row.
            for (int i = contentsList.size() - 1; i >= 0; i--) {
                if (((ItemDetails) contentsList.get(i)).getContentsId().equals("lead")) {
                    itemManager.addItem((ItemDetails) contentsList.get(i));
                    ShelfBookItem newItem =
                            new ShelfBookItem(((ItemDetails) contentsList.get(i)).getContentsId(), false,
                                    Integer.valueOf(((ItemDetails) contentsList.get(i)).getGenre()).intValue(),
                                    ((DownloadEntry) titleNos.get(0)).getVolumeSortKey(),
                                    ((ItemDetails) contentsList.get(i)).getPriority());
                    waitingItems.add(newItem);
                    break;
                }
            }
        }
        else {
            waitingItems.addAll(filteredItems);
        }

        // Outside edit mode with relatedId set, the count excludes the last queued row.
        if (!isEditMode() && relatedId != null) {
            this.lastIndex = waitingItems.size() - 1;
        }
        else {
            this.lastIndex = waitingItems.size();
        }

    }

    public boolean isPendingLoad() {
        return pendingLoad;
    }

    public boolean isLoadingNext() {
        return loadingNext;
    }

    /**
     * Clears cached entries and rebuilds the rows. If rows remain, a server reload is scheduled
     * when hasMore is set. An empty shelf leaves edit mode, removes the title through shelfService
     * and goes back now or on resume. An empty list gets no filler rows, because 0 % n leaves
     * fillerCount equal to n, so emptiness is still seen here.
     */
    @Override
    public void reload() {
        bookItemFactory.clear();
        refreshAdapter();
        if (displayItems != null && displayItems.size() > 0) {
            reloadIfHasMore();
        }
        else {
            exitEditMode(false);
            try {
                shelfService.removeTitle(shelfName);
            }
            catch (DatabaseException e) {
                LogUtil2.logExceptionDetail(e);
            }

            if (isResumed()) {
                activity.handleBack();
            }
            else {
                pendingResume = true;
            }
        }
    }

    public boolean isSyncing() {
        return syncing;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onResumeShelf() {
        activity.setPagerEnabled(true);
    }

    public boolean isSelectMode() {
        return selectionMode;
    }

    /**
     * Runnable posted by scheduleReload; it fetches on a background thread and then posts
     * refreshTask2.
     */
    private ShelfLoadTask loadTask = new ShelfLoadTask();

    private ShelfRefreshTask refreshTask2 = new ShelfRefreshTask();

    public boolean isReadOnlyFlag() {
        return readOnly2;
    }

    /**
     * Moves up to pageCount rows from the front of waitingItems, keeping their order. With 5
     * waiting and pageCount 8, all 5 move; zero or a negative count moves nothing.
     */
    protected void appendPendingItems(int pageCount) {

        if (pageCount > waitingItems.size()) {
            pageCount = waitingItems.size();
        }
        for (int i = 0; i < pageCount; i++) {
            displayItems.add((ShelfBookItem) waitingItems.get(0));
            waitingItems.remove(0);
        }

    }

    /**
     * Removes each id from the last move snapshot out of displayItems, then drops the snapshot so
     * it is applied only once.
     */
    protected void clearWaitingSelection() {
        if (selectedItems != null) {
            for (Iterator i = selectedItems.iterator(); i.hasNext();) {
                removeItemById((String) i.next());
            }
            selectedItems.clear();
            selectedItems = null;

        }
    }

    /**
     * Edit mode offers four items, two of which are enabled only while something is selected;
     * otherwise three items are offered, all enabled.
     */
    @Override
    public ArrayList getItems() {
        ArrayList menu = new ArrayList();

        if (isEditMode()) {
            boolean canSelect = (selectedContents.size() > 0);

            menu.add(new MenuItemState(13, true));
            menu.add(new MenuItemState(1, true));
            menu.add(new MenuItemState(23, canSelect));
            menu.add(new MenuItemState(8, canSelect));
        }
        else {
            menu.add(new MenuItemState(4, true));
            menu.add(new MenuItemState(5, true));
            menu.add(new MenuItemState(24, true));
        }

        return menu;
    }

    /**
     * Records the id and a BookEntry copy of the row's entry. When no entry resolves at that
     * index, only the fragment controller is refreshed.
     */
    public void addToSelection(String id, int index) {
        DownloadEntry item = getItemAt(index);
        if (item != null) {
            selectedContents.add(id);
            shelfBooks.add(new BookEntry(item));
        }
        activity.getFragmentController().refresh();
    }

    public void removeFromSelection(String id, int index) {
        DownloadEntry item = getItemAt(index);
        if (item != null) {
            selectedContents.remove(id);
            shelfBooks.remove(new BookEntry(item));
        }
        activity.getFragmentController().refresh();
    }

    /**
     * Adds a BookEntry for the first row titled id, unless shelfBooks already holds one with that
     * contents id. The method is synchronized on the fragment, like removeDownloadEntry and the
     * grid padding.
     */
    public synchronized void addToDownloadList(String id) {
        for (int i = 0; i < displayItems.size(); i++) {
            if (!((ShelfBookItem) displayItems.get(i)).getTitle().equals(id)) {
                continue;
            }

            DownloadEntry item = getItemAt(i);
            if (item == null) {
                break;
            }
            BookEntry tUserContents = new BookEntry(item);
            Iterator e = shelfBooks.iterator();
            while (e.hasNext()) {
                if (((BookEntry) e.next()).getContentsId().equals(id)) {
                    return;
                }
            }
            shelfBooks.add(tUserContents);
            break;
        }
    }

    /**
     * In edit mode nothing is removed, so entries added by addToSelection stay in shelfBooks.
     * Otherwise only the first entry with this contents id is removed.
     */
    public synchronized void removeDownloadEntry(String volumeId) {
        for (int i = 0; i < shelfBooks.size(); i++) {
            BookEntry entry = shelfBooks.get(i);
            if (entry.getContentsId().equals(volumeId) && !isEditMode()) {
                shelfBooks.remove(i);
                break;
            }
        }
    }

    @Override
    public int indexOfSelected(String id) {
        return selectedContents.indexOf(id);
    }

    /**
     * A load request is remembered only while hasMore is set and no next load is running.
     */
    public void markPendingLoad() {
        if (hasMore && !loadingNext) {
            pendingLoad = true;
        }
    }

    /**
     * The volume's BookEntry is put into shelfBooks before the inherited update and taken out
     * after it when not in edit mode, so it is present in shelfBooks while that update runs.
     */
    @Override
    public void updateDownloadProgress(String volumeId) {
        addToDownloadList(volumeId);
        super.updateDownloadProgress(volumeId);
        removeDownloadEntry(volumeId);
    }

    public void setLoadingNext(boolean flag) {
        loadingNext = flag;
    }

    public void setSyncing(boolean flag) {
        syncing = flag;
    }

    public void setSelectMode(boolean flag) {
        selectionMode = flag;
    }

    public void setReadOnly(boolean flag) {
        readOnly2 = flag;
    }

    /**
     * Shows the long-press detail dialog and returns true, or returns false without a dialog in
     * edit mode, for an empty list, for a missing entry or for an entry without a contents path.
     * If the bookmark lookup fails, a fresh DownloadRecord is used instead.
     */
    public boolean showDownloadProgress(View view, int position) {
        if (isEditMode() || displayItems == null || displayItems.size() <= 0) {
            return false;
        }

        DownloadEntry item = getItemAt(position);

        if (item == null || item.getContentsPath() == null) {
            return false;
        }

        View newView = activity.getLayoutInflater().inflate(2131492943, null);
        AlertDialog.Builder dialog = DialogFactory.createAlertDialogBuilder(activity);
        dialog.setView(newView);

        dialog.setTitle(2131886099);
        TextView text1 = (TextView) newView.findViewById(2131296580);
        String message = buildItemDescription(item);
        text1.setText(message);
        text1.setTextColor(Color.BLACK);

        ProgressBar prgs = (ProgressBar) newView.findViewById(2131296582);

        prgs.setMax(100);
        DownloadRecord viewerStatus;
        try {
            viewerStatus = BookmarkStore.getInstance().getReadingBook(item.getTitleId(), item.getVolumeNo());
        }
        catch (BookmarkException e) {
            LogUtil2.logDebug(e.getMessage());
            viewerStatus = new DownloadRecord();
        }
        // The bar's maximum is 100 and it is advanced by the record's page count, which also
        // appears as the percent label; a count of 35 fills the bar to 35 and shows "35%".
        prgs.incrementProgressBy(viewerStatus.getPageCount());
        text1 = (TextView) newView.findViewById(2131296581);
        text1.setText(viewerStatus.getPageCount() + "%");
        text1.setTextColor(Color.BLACK);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling, and the button below, both clear the stored dialog, so
                // getLongClickDialog returns null once it closes.
                setLongClickDialog(null);
            }
        });

        dialog.setPositiveButton(2131887050, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setLongClickDialog(null);
            }
        });

        setLongClickDialog(dialog.create());
        getLongClickDialog().show();
        return true;
    }

    /**
     * Schedules a server reload only while hasMore is set.
     */
    public void reloadIfHasMore() {
        if (hasMore) {
            scheduleReload();
        }
    }

    /**
     * Does nothing until an adapter exists. Edit mode rebuilds without the extended list.
     * onAfterContentsLoaded also runs inside rebuildItems, and the second call does not add
     * fillers twice because it removes the old ones first.
     */
    public void refreshAdapter() {
        if (adapter == null) {
            return;
        }

        rebuildItems(isEditMode() ? false : hasMore);
        onAfterContentsLoaded();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds displayItems directly from the local lists. In series mode it adds the optional
     * first non-"lead" record, then the volumes, then the last "lead" record; otherwise it copies
     * the loaded items. The extended list is used only when both the argument and hasMore are
     * true.
     */
    public void rebuildItems(boolean extended) {
        boolean buildWaiting = extended && hasMore;
        ArrayList titleNos = new ArrayList();
        ArrayList contentsList = new ArrayList();

        ArrayList items = ShelfVolumeLists.loadTitleVolumeSmallList(shelfName, buildWaiting, pageIndex, 1, titleNos,
                contentsList, 1, (!isEditMode() && relatedId != null));
        // A null load leaves the page with no rows.
        if (items == null) {

            displayItems.clear();
            return;
        }

        // Only the non-series branch uses loadEnd: it starts as the item count minus the contents
        // count and grows back by the contents count, so 12 items with 2 contents records gives
        // 10, then 12, and every item is copied.
        int loadEnd = items.size() - contentsList.size();

        itemManager.clear();
        if (itemManager.isChanged()) {
            if (contentsList.size() != 0) {

                int volumeNumber = ((DownloadEntry) titleNos.get(0)).getVolumeNo();
                int firstNonLeadIndex = indexOfFirstNonLead(contentsList);
                if (firstNonLeadIndex >= 0
                        && volumeNumber < ((ItemDetails) contentsList.get(firstNonLeadIndex)).getPriority()) {

                    itemManager.addItem((ItemDetails) contentsList.get(firstNonLeadIndex));
                    loadEnd++;
                }

                for (int leadIndex = contentsList.size() - 1; leadIndex >= 0; leadIndex--) {
                    if (((ItemDetails) contentsList.get(leadIndex)).getContentsId().equals("lead")) {
                        itemManager.addItem((ItemDetails) contentsList.get(leadIndex));
                        loadEnd++;
                        break;
                    }
                }
            }
        }
        else {
            itemManager.clear();
            itemManager.addAll(contentsList);
            loadEnd += contentsList.size();
        }

        waitingItems.clear();
        displayItems.clear();
        if (itemManager.isChanged()) {
            // The first non-"lead" record is shown only when itemManager holds records after the
            // step above.
            if (itemManager.size() != 0) {

                int firstNonLeadIndex = indexOfFirstNonLead(contentsList);
                if (firstNonLeadIndex >= 0
                        && ((DownloadEntry) titleNos.get(0)).getVolumeNo()
                                < ((ItemDetails) contentsList.get(firstNonLeadIndex)).getPriority()) {

                    ShelfBookItem firstBookItem =
                            new ShelfBookItem(((ItemDetails) contentsList.get(firstNonLeadIndex)).getContentsId(), false,
                                    Integer.valueOf(((ItemDetails) contentsList.get(firstNonLeadIndex)).getGenre())
                                            .intValue(),
                                    ((DownloadEntry) titleNos.get(0)).getVolumeSortKey(),
                                    ((ItemDetails) contentsList.get(firstNonLeadIndex)).getPriority());
                    displayItems.add(firstBookItem);
                }
            }

            for (int i = 0; i < titleNos.size(); i++) {
                ShelfBookItem newItem =
                        new ShelfBookItem(((DownloadEntry) titleNos.get(i)).getContentsId(), true,
                                Integer.valueOf(((DownloadEntry) titleNos.get(i)).getVolumeNo()).intValue(),
                                ((DownloadEntry) titleNos.get(i)).getVolumeSortKey(),
                                ((DownloadEntry) titleNos.get(i)).getVolumeNo());
                displayItems.add(newItem);
            }
            for (int i = contentsList.size() - 1; i >= 0; i--) {
                if (((ItemDetails) contentsList.get(i)).getContentsId().equals("lead")) {
                    ShelfBookItem newItem =
                            new ShelfBookItem(((ItemDetails) contentsList.get(i)).getContentsId(), false,
                                    Integer.valueOf(((ItemDetails) contentsList.get(i)).getGenre()).intValue(),
                                    ((DownloadEntry) titleNos.get(0)).getVolumeSortKey(),
                                    ((ItemDetails) contentsList.get(i)).getPriority());
                    displayItems.add(newItem);
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < loadEnd; i++) {
                displayItems.add((ShelfBookItem) items.get(i));
            }
        }

        onAfterContentsLoaded();
    }

    /**
     * Edit mode shows a fixed title string; otherwise null is returned.
     */
    @Override
    public String getTitle() {
        if (isEditMode()) {
            return activity.getString(2131886102).toString();
        }
        return null;
    }

    /**
     * Dispatches the menu id. Item 8 acts only when sync is not suspended and something is
     * selected: it snapshots the selection into selectedItems before asking to move. Items 1 and
     * 13 both leave edit mode.
     */
    @Override
    public void onItemSelected(int itemId) {
        switch (itemId) {
        case 0:
            activity.setPagerEnabled(true);
            activity.closeShelfOverlays();
            break;
        case 4: {
            Bundle bundle = new Bundle();
            bundle.putString("select_from", "icon");
            AnalyticsTracker.getInstance().logEvent("view_store_top", bundle);
            AnalyticsTracker.getInstance().logEvent("view_store", bundle);
            activity.setPagerEnabled(true);
            activity.openIconStore();
        }
            break;
        case 5:
            activity.openStoreSearch();
            break;
        case 8:
            if (!activity.isSyncSuspended() && selectedContents.size() > 0) {
                if (selectedItems != null) {
                    selectedItems.clear();
                    selectedItems = null;
                }
                selectedItems = new ArrayList<String>(selectedContents);
                confirmMove(2131886317, 2131886131, false);
            }
            break;
        case 1:
        case 13:
            exitEditMode(false);
            break;
        case 15:
            activity.showBookshelfList();
            break;
        case 23:
            showReadStateDialog(false);
            break;
        case 24:
            activity.openViewSettings();
            break;
        default:
            break;
        }
    }

    /**
     * In edit mode a tap only marks the pending check position. Otherwise a row that is
     * downloading, has no contents path, or runs while an account is required is first checked for
     * expiry. An expired row offers removal, a row without a path opens its store page, and any
     * other such row goes to updateItemImage. A row that meets none of the three conditions is not
     * handled here.
     */
    @Override
    public void onTouchListItem(View view, int position) {
        DownloadEntry contents = getItemAt(position);

        if (contents == null) {
            return;
        }

        if (isEditMode()) {
            adapter.notifyDataSetChanged();
            adapter.setPendingCheckPosition(position);
        }
        else if (contents.getStatus() == DownloadEntry.DownloadStatus.STATUS_DOWNLOADING
                || contents.getContentsPath() == null
                || ShelfUtil.checkAccountRequired(activity)) {

            TimeLimitChecker timeLimitChecker = new TimeLimitChecker(contents.getTitleId(), contents.getVolumeNo());
            if (timeLimitChecker.isExpired()) {
                new HtmlMessageDialog(activity, 2131886143,
                        ShelfUtil.getTimeLimitMessage(activity), 2131886156, 2131886157,
                        new RemoveExpiredClickListener(contents.getContentsId()),
                        new NoOpClickListener(), true);
                return;
            }

            String storeURL = null;
            if (contents.getContentsPath() == null) {
                Bundle bundle = new Bundle();
                String siteURL;

                // The "lead" row links to the related title's store page through relatedId, and
                // other rows link by shelf name and volume number; the analytics bundle records
                // which kind was tapped.
                if (!contents.getContentsId().equals("lead")) {
                    siteURL = WebViewUtil.getBLSiteURL(shelfName, String.valueOf(contents.getVolumeNo()));
                    bundle.putString("select", "cover");
                }
                else {
                    siteURL = WebViewUtil.getBLRelatedPaySiteURL(relatedId, String.valueOf(contents.getVolumeNo()));
                    bundle.putString("select", "induction");
                }
                AnalyticsTracker.getInstance().logEvent("view_store_product", bundle);
                try {
                    storeURL = WebViewUtil.getBLSiteURLwithAffNextURL(new URL(siteURL), "");
                }
                catch (MalformedURLException e) {
                    LogUtil2.logForced("onTouchListView() catched exception:" + e);
                }
                onBeforeStartActivity();
                Intent intent = new Intent(activity, WebPageViewActivity.class);
                intent.putExtra("Extra_WebPageView_Url", storeURL);
                intent.addFlags(131072);
                activity.startActivity(intent);
                activity.overridePendingTransition(2130771998, 2130771997);
            }
            else {
                updateItemImage(view, position);
            }
        }
    }

    /**
     * Otherwise the flag is handed to setEditMode, the rows are rebuilt and the selection cleared.
     * With rows and an adapter present, the edit helper is updated and shelfBooks is replaced by a
     * new empty list.
     */
    protected void exitEditMode(boolean removeShelf) {
        // While books of the shelf are downloading, the mode is not changed and only an information dialog is shown.
        if (importManager.hasDownloadId(position)) {
            activity.backgroundTask =
                    new InformationDialog(activity, 2131886665, 2131886666,
                            2131886156, null, Boolean.TRUE, Boolean.TRUE);
        }
        else {
            setEditMode(removeShelf);
            refreshAdapter();
            selectedContents.clear();
            if (displayItems != null && displayItems.size() > 0 && adapter != null) {
                // The edit helper gets newMode as true when there is no view-mode helper or it is
                // hidden.
                boolean newMode = viewModeHelper == null || !viewModeHelper.isVisible();
                editHelper.setVisibleExpanded(isEditMode() && displayItems.size() > 0, newMode);

                editHelper.setItemsFromNames(displayItems);
                shelfBooks = new ArrayList<BookEntry>();
                if (fillsGrid) {
                    onAfterContentsLoaded();
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected int getShelfType() {
        return position;
    }

    /**
     * The id is not used; the whole list is rebuilt. A non-empty page is refreshed through the
     * activity, and an emptied one refreshes every fragment.
     */
    @Override
    public void removeShelfBook(String bookId) {
        refreshAdapter();
        if (displayItems != null && displayItems.size() > 0) {
            activity.postPageRefresh();
        }
        else {
            activity.refreshAllFragments();
        }
    }

    /**
     * Only one view id is handled: it leaves edit mode if needed and then goes back.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == 2131296536) {
            if (isEditMode()) {
                exitEditMode(false);
            }
            activity.handleBack();
        }
    }

    /**
     * The receiver is created and registered only when every permission is granted. Otherwise
     * updateReceiver stays null and onDestroy skips unregistering.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissionState(activity,
                PermissionHelper.getAllPermissions())) {
            return;
        }
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action name is the package name with a fixed suffix, matching the strings
                // registered below.
                if (intent.getAction().equals(context.getPackageName() + "ActionUpdateShelf")) {

                    // When hasAllShelf is false for this tab, the current shelf page goes back, or
                    // the request waits for onResume.
                    if (!ShelfInfo.getInstance().hasAllShelf(ShelfFragment.this.shelfIndex)) {
                        Fragment curFragment = activity.getCurrentShelfFragment();
                        if (curFragment != null && curFragment instanceof ShelfFragment) {
                            if (curFragment.isResumed()) {
                                activity.handleBack();
                            }
                            else {
                                pendingResume = true;
                            }
                        }
                        else {
                            pendingResume = true;
                        }
                    }
                }
                else if (intent.getAction().equals(context.getPackageName() + "ActionChengeShelf")) {
                    // The adapter is notified at once only while isPaused is true; otherwise the
                    // refresh waits in pendingAdapterRefresh.
                    if (isPaused) {
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        pendingAdapterRefresh = true;
                    }
                }
                else if (intent.getAction().equals(context.getPackageName() + "ActionShowShelfProgress")) {
                    BaseShelfFragment curFragment = activity.getCurrentShelfFragment();
                    if (curFragment != null && curFragment instanceof ShelfFragment) {
                        // The check uses the current shelf fragment's index, not this fragment's.
                        // When it is locked, the progress overlay is shown on top and consumes
                        // touches; nothing in this class hides it again.
                        ArrayList<Integer> tLockList = intent.getIntegerArrayListExtra("lock_shelf_list");
                        if (tLockList != null &&
                                tLockList.contains(((ShelfFragment) curFragment).shelfIndex)) {
                            // The receiver's context is cast to Activity, so this relies on
                            // delivery with the registering activity as context.
                            LinearLayout allProgressView =
                                    (LinearLayout) ((Activity) context).findViewById(2131296823);
                            allProgressView.setVisibility(View.VISIBLE);
                            allProgressView.bringToFront();
                            // Swallows touches while the shelf is locked
                            allProgressView.setOnTouchListener(new View.OnTouchListener() {

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                        }
                    }
                }
                else if (intent.getAction().equals(context.getPackageName() + "ActionGetTitleVolFromServer")) {
                    reloadIfHasMore();
                }
            }
        };

        // The same four action names tested above, registered through ActionReceiverRegistrar.
        String[] actions = new String[] {
                activity.getPackageName() + "ActionUpdateShelf",
                activity.getPackageName() + "ActionChengeShelf",
                activity.getPackageName() + "ActionShowShelfProgress",
                activity.getPackageName() + "ActionGetTitleVolFromServer"
        };
        new ActionReceiverRegistrar(activity, updateReceiver).register(actions, false);
    }

    @Override
    public ShelfListAdapter createListAdapter(Context context, int resourceId, ArrayList items, AbstractShelfFragment cb) {
        return null;
    }

    @Override
    public void refreshShelfView() {
        try {
            // Does nothing without an adapter. The shelf mode refreshes a newly inflated layout,
            // and the list mode refreshes the list view found by id.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (activity.getViewMode() == BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_SHELF) {
                    getActivity().getLayoutInflater().inflate(2131492970, null).refreshDrawableState();
                }
                else {
                    ((ListView) getView().findViewById(2131296714)).refreshDrawableState();
                }
            }
        }
        catch (Exception e) {
            // Refresh failures are ignored.
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only a receiver that onCreate registered.
        if (updateReceiver != null) {
            activity.unregisterReceiver(updateReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView av, View v, int position, long id) {

    }

    /**
     * Returns true for the delete and download items, and for the third id unless sync is
     * suspended, in which case that id falls through to false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case 2131296883:
            deleteSelectedItems();
            break;
        case 2131296884:
            showDownloadConfirm();
            break;
        case 2131296901:
            if (!activity.isSyncSuspended()) {
                exitEditMode(true);
                break;
            }
            // falls through when sync is suspended
        default:
            result = false;
        }
        return result;
    }

    @Override
    public ShelfGridAdapter createGridAdapter(Context context, int resourceId, ArrayList items, AbstractShelfFragment cb) {
        return null;
    }

    /**
     * A deferred back request is carried out first and ends the method. Otherwise a changed sort
     * setting rebuilds the list, and an unchanged one only notifies the adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        if (pendingResume) {
            pendingResume = false;
            activity.handleBack();
            return;
        }

        if (checkForChanges()) {
            refreshAdapter();
        }
        else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Edit mode returns an empty list. The first item is enabled only when sync is not suspended,
     * the shelf is not open and no download runs for this position. Either a delete item or a
     * download item is then added, and building the download item refills itemMap as a side
     * effect.
     */
    @Override
    public ArrayList getMenuItems() {
        ArrayList menu = new ArrayList();
        if (isEditMode()) {
            return menu;
        }

        boolean canImport = (!activity.isSyncSuspended() && !activity.isShelfOpen() &&
                !importManager.hasDownloadId(position));
        menu.add(new MenuItemState(2131296901, canImport));

        menu.add(new MenuItemState(2131296889, true));
        menu.add(new MenuItemState(2131296913, true));
        menu.add(new MenuItemState(2131296920, true));
        menu.add(new MenuItemState(2131296880, true));
        menu.add(new MenuItemState(2131296907, true));
        menu.add(new MenuItemState(2131296893, true));
        menu.add(new MenuItemState(2131296910, true));
        menu.add(new MenuItemState(2131296897, true));

        if (hasSelectedItemInList()) {
            menu.add(new MenuItemState(2131296883, true));
        }
        else {
            try {
                itemMap.clear();
                String shelfTitle = getShelfName();
                ArrayList downloadableEntries =
                        BookShelfDao.getInstance().getDownloadableVolumes(shelfTitle, shelfIndex);
                DownloadEntry item;
                // The loop's update part stores each entry under its contents id after the body
                // fetches it; a repeated id keeps the later entry, and a database error leaves the
                // map empty or partly filled.
                for (Iterator i = downloadableEntries.iterator(); i.hasNext(); itemMap.put(item.getContentsId(),
                        item)) {
                    item = (DownloadEntry) i.next();
                }
            }
            catch (DatabaseException e) {
                LogUtil2.logExceptionDetail(e);
            }

            menu.add(new MenuItemState(2131296884, itemMap.size() > 0));
        }
        menu.add(new MenuItemState(2131296909, true));
        menu.add(new MenuItemState(2131296900, true));

        return menu;
    }

    public ArrayList getDisplayItems() {
        return displayItems;
    }

    @Override
    public MenuItemsProvider getMenuItemsProvider() {
        return this;
    }

    /**
     * Feeds every event to the gesture detector and returns false, so the view's own handling
     * continues.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int id = view.getId();
        int action = event.getAction();

        if (id == 2131296717 && action == MotionEvent.ACTION_DOWN) {
            touchingList = true;
        }

        gestureDetector.onTouchEvent(event);

        return false;
    }

    @Override
    public void updateDownloadStatus(String volumeId) {
        addToDownloadList(volumeId);
        super.updateDownloadStatus(volumeId);
        removeDownloadEntry(volumeId);
    }

    public void setPendingResumeFlag(boolean pending) {
        pendingResume = pending;
    }

    /**
     * Collects the empty-title rows first and removes them afterwards, so the index loop never
     * runs over a list that is shrinking.
     */
    public synchronized void removeEmptyPlaceholders() {
        int count = displayItems.size();
        ArrayList<ShelfBookItem> pendingRemove = new ArrayList<ShelfBookItem>();
        for (int i = 0; i < count; i++) {
            if (((ShelfBookItem) displayItems.get(i)).getTitle().equals("")) {
                pendingRemove.add((ShelfBookItem) displayItems.get(i));
            }
        }

        for (int i = 0, size = pendingRemove.size(); i < size; i++) {
            displayItems.remove(pendingRemove.get(i));
        }
    }

    /**
     * Same mapping as getItemAt for a row already in hand, without the "lead" case.
     */
    public DownloadEntry resolveItem(ShelfBookItem item) {
        if (item == null) {
            return null;
        }

        return item.isSelected() ? createItemFromVolume(item.getTitle(), getShelfName(), item.getPageCount()) :
                findItemById(item.getTitle());
    }

    /**
     * A position at or past the end gives null. "lead" rows and rows without the isSelected flag
     * come from itemManager, and rows with the flag are built by createItemFromVolume.
     */
    public DownloadEntry getItemAt(int position) {
        ShelfBookItem listItem = null;
        if (position < displayItems.size()) {
            listItem = (ShelfBookItem) displayItems.get(position);
        }

        if (listItem == null) {
            return null;
        }

        DownloadEntry item;
        if (listItem.getTitle().equals("lead")) {
            item = findItemById("lead");
        }
        else if (listItem.isSelected()) {
            String shelfName = getShelfName();
            item = createItemFromVolume(listItem.getTitle(), shelfName, listItem.getPageCount());
        }
        else {
            item = findItemById(listItem.getTitle());
        }
        return item;
    }

    /**
     * Columns are the display width divided by one thumbnail width in pixels, rounded down. A
     * tablet at 144 dp with density 2.0 gives 288 px, so a width of 1080 gives 3; a phone at 92 dp
     * with density 3.0 gives 276 px, also 3 columns.
     */
    protected int getColumnCount() {
        int baseDpi = DeviceUtil.isTabletMode(activity) ? 144 : 92;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int thumbPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseDpi, dm);
        return ScreenSizeUtil.getDisplayWidth(activity) / thumbPix;
    }

    // Pads the list with empty items so that the last grid row is full.
    public synchronized void onAfterContentsLoaded() {
        if (!fillsGrid) {
            return;
        }

        removeEmptyPlaceholders();

        int unitWidth = getColumnCount();

        // With 3 columns and 7 rows, 7 % 3 = 1 leaves 2 fillers, for 9 rows. With 9 rows the
        // remainder is 0, fillerCount equals the column count, and nothing is added.
        int fillerCount = unitWidth - displayItems.size() % unitWidth;
        if (fillerCount != unitWidth) {
            for (int i = 0; i < fillerCount; i++) {
                displayItems.add(new ShelfBookItem("", false));
            }
        }
    }

    /**
     * run starts a lowest-priority thread that fetches from the server and then, outside edit
     * mode, posts refreshTask2 to the handler.
     */
    private class ShelfLoadTask implements Runnable {

        /**
         * Skips the fetch when the preference reports no update is needed and there is no local
         * volume info. A non-null fetch result marks the title updated in the preference.
         */
        private void loadFromServer() {
            BookDetail2 volumeInfo = new BookDetail2();
            boolean hasVolumeInfo = BookShelfDao.getInstance().loadTitleVolumeInfo(shelfName, volumeInfo);
            if (!TitleVolumePreference.getInstance().needsUpdate(shelfName) && !hasVolumeInfo) {
                return;
            }
            int index = shelfIndex;
            String title = shelfName;
            StoreApiClient apiClient = StoreApiClient.getInstance();
            pendingList = ShelfVolumeLists.loadTitleVolumeSmallFromServer(apiClient.getSession(), shelfName, pageIndex, relatedId,
                    !isEditMode() && relatedId != null, itemManager.isChanged(), true);
            if (pendingList != null) {
                TitleVolumePreference.getInstance().markUpdated(title);
            }
            if (hasVolumeInfo) {
                int notPurchased = BookShelfDao.getInstance().getTitleCount(title, "book_title_not_purchase");
                // Once the larger of the owned and not-purchased counts reaches the stored volume
                // count, updateNewArrival is called with 0. For a count of 10, with 7 owned and 10
                // not purchased, the check passes. When rows change, the shelf fragment at this
                // tab gets an entry marked not downloadable.
                if (Math.max(BookShelfDao.getInstance().getTitleCount(title, "book_title_volume"), notPurchased)
                        >= Integer.parseInt(volumeInfo.getVolumeCount())) {
                    try {
                        if (BookShelfDao.getInstance().updateNewArrival(title, 0) > 0) {
                            BaseShelfFragment fragment = activity.getShelfFragment(index);
                            if (fragment != null && fragment instanceof AbstractShelfFragment) {
                                DownloadEntry entry = new DownloadEntry();
                                entry.setLocation(title);
                                entry.setDownloadable(Boolean.FALSE);
                                ((AbstractShelfFragment) fragment).applyDownloadSetting(index, entry);
                            }
                        }
                    }
                    catch (DatabaseException e) {
                        LogUtil2.logExceptionDetail(e);
                    }
                }
            }
        }

        @Override
        public void run() {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadFromServer();
                    if (!isEditMode() && handler != null) {
                        handler.post(refreshTask2);
                    }
                }
            });
            thread.setPriority(1);
            thread.start();
        }
    }

    /**
     * Turns a remembered request into a reload. loadingNext stays true until setLoadingNext(false)
     * is called, which blocks further requests until then.
     */
    public void applyPendingLoad() {
        if (!loadingNext) {
            if (pendingLoad) {
                loadingNext = true;
                pendingLoad = false;
                reloadIfHasMore();
            }
        }
    }

    public int getLastIndex() {
        return lastIndex;
    }

    /**
     * run starts a thread whose only job is to post refreshItems to the handler, so the list
     * itself changes on the handler's thread.
     */
    private class ShelfRefreshTask implements Runnable {

        /**
         * pendingList is only checked for size; the rows are rebuilt from the local lists in the
         * same order as rebuildItems uses for series mode.
         */
        private void rebuildSeriesItems() {
            if (pendingList.size() != 0) {
                displayItems.clear();
                itemManager.clear();
                ArrayList titleNos = new ArrayList();
                ArrayList contentsList = new ArrayList();
                ShelfVolumeLists.loadTitleVolumeSmallList(shelfName, hasMore, pageIndex, 1, titleNos, contentsList, 1,
                        !isEditMode() && relatedId != null);
                if (contentsList.size() != 0) {
                    int firstNonLeadIndex = indexOfFirstNonLead(contentsList);
                    if (firstNonLeadIndex >= 0) {
                        int volumeNumber = ((ItemDetails) contentsList.get(firstNonLeadIndex)).getPriority();
                        if (((DownloadEntry) titleNos.get(0)).getVolumeNo() < volumeNumber) {
                            itemManager.addItem((ItemDetails) contentsList.get(firstNonLeadIndex));
                            ShelfBookItem firstBookItem =
                                    new ShelfBookItem(((ItemDetails) contentsList.get(firstNonLeadIndex)).getContentsId(),
                                            false,
                                            Integer.valueOf(((ItemDetails) contentsList.get(firstNonLeadIndex))
                                                    .getGenre()).intValue(),
                                            ((DownloadEntry) titleNos.get(0)).getVolumeSortKey(),
                                            ((ItemDetails) contentsList.get(firstNonLeadIndex)).getPriority());
                            displayItems.add(firstBookItem);
                        }
                    }
                }
                for (int i = 0; i < titleNos.size(); i++) {
                    ShelfBookItem newItem =
                            new ShelfBookItem(((DownloadEntry) titleNos.get(i)).getContentsId(), true,
                                    Integer.valueOf(((DownloadEntry) titleNos.get(i)).getVolumeNo()).intValue(),
                                    ((DownloadEntry) titleNos.get(i)).getVolumeSortKey(),
                                    ((DownloadEntry) titleNos.get(i)).getVolumeNo());
                    displayItems.add(newItem);
                }
                if (contentsList.size() != 0) {
                    for (int i = contentsList.size() - 1; i >= 0; i--) {
                        if (((ItemDetails) contentsList.get(i)).getContentsId().equals("lead")) {
                            itemManager.addItem((ItemDetails) contentsList.get(i));
                            ShelfBookItem newItem =
                                    new ShelfBookItem(((ItemDetails) contentsList.get(i)).getContentsId(), false,
                                            Integer.valueOf(((ItemDetails) contentsList.get(i)).getGenre())
                                                    .intValue(),
                                            ((DownloadEntry) titleNos.get(0)).getVolumeSortKey(),
                                            ((ItemDetails) contentsList.get(i)).getPriority());
                            displayItems.add(newItem);
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Adds the fetched records to itemManager without clearing it, then replaces displayItems
         * with the loaded items. The adapter is notified even when the load returns null.
         */
        private void rebuildVolumeItems() {
            itemManager.addAll(pendingList);
            ArrayList titleNos = new ArrayList();
            ArrayList contentsList = new ArrayList();
            ArrayList items = ShelfVolumeLists.loadTitleVolumeSmallList(shelfName, hasMore, pageIndex, 1, titleNos,
                    contentsList, 1, !isEditMode() && relatedId != null);
            if (items != null) {
                if (displayItems != null) {
                    displayItems.clear();
                    displayItems.addAll(items);
                }
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * Acts only when the fetch returned records, the page already has rows and an adapter
         * exists, so an empty page is not filled by this path. Fillers are removed before the
         * rebuild and added back afterwards when fillsGrid is set.
         */
        private void refreshItems() {
            if (pendingList != null && pendingList.size() != 0) {
                if (displayItems != null && displayItems.size() > 0) {
                    if (adapter != null) {
                        removeEmptyPlaceholders();
                        bookItemFactory.clear();
                        if (itemManager.isChanged()) {
                            rebuildSeriesItems();
                        }
                        else {
                            rebuildVolumeItems();
                        }
                        if (fillsGrid) {
                            onAfterContentsLoaded();
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshItems();
                        }
                    });
                }
            });
            thread.setPriority(1);
            thread.start();
        }
    }

    private class RemoveExpiredClickListener implements DialogInterface.OnClickListener {

        private String volId;

        public RemoveExpiredClickListener(String volId) {
            this.volId = volId;
        }

        /**
         * Removes the files, deletes the stored contents and refreshes the page; the analytics
         * events are logged only after all of that succeeds, and a failure is only logged.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                ContentsRemover.removeFiles(BookShelfDao.getInstance().getContentsFiles(volId), activity);
                BookShelfDao.getInstance().deleteContents(volId);
                removeShelfBook(volId);
                Bundle bundle = new Bundle();
                bundle.putString("select", "expiration");
                AnalyticsTracker.getInstance().logEvent("remove_content", bundle);
                AnalyticsTracker.getInstance().logSimpleEvent("remove_content_limited");
            }
            catch (DatabaseException e) {
                LogUtil2.logForced("fail removeTimeLimitContents():" + e.getMessage());
            }
            catch (ShelfException e) {
                LogUtil2.logForced("fail removeTimeLimitContents():" + e.getMessage());
            }
        }
    }

    private class NoOpClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Carries the lists from showDownloadConfirm. The entry list is copied here, while the index
     * and size lists stay shared references.
     */
    private class DownloadAllClickListener implements DialogInterface.OnClickListener {

        private ArrayList<DownloadEntry> itemList = null;

        private ArrayList<Integer> shelfIndexList = null;

        private long totalSize;

        private ArrayList<Long> remainingSizeList = null;

        DownloadAllClickListener(ArrayList<DownloadEntry> itemList, ArrayList<Integer> shelfIndexList,
                long totalSize, ArrayList<Long> remainingSizeList) {
            this.itemList = new ArrayList<DownloadEntry>(itemList);
            this.shelfIndexList = shelfIndexList;
            this.totalSize = totalSize;
            this.remainingSizeList = remainingSizeList;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The download lists and total are copied into the activity before storage is checked,
            // so they are set even when the download does not start.
            activity.downloadShelfIndexList.clear();
            activity.downloadShelfIndexList.addAll(shelfIndexList);
            activity.downloadEntryList.clear();
            activity.downloadEntryList.addAll(itemList);
            activity.downloadTotalSize = totalSize;
            activity.downloadedSizeList.clear();
            activity.downloadedSizeList.addAll(remainingSizeList);
            ShelfDetailPreference preference = ShelfDetailPreference.getInstance();
            preference.load(activity);
            ShelfDetailPreference.StorageMode storage = preference.getStorage();
            // User storage that is missing or not writable reports an error and shows an error
            // dialog. Too little space on either storage asks again through
            // DownloadConfirmedClickListener. In each of these cases the method returns before
            // starting.
            switch (storage) {
            case USER: {
                String savePath = CommonEnvironment.getSaveLocation(ShelfDetailPreference.StorageMode.USER);
                if (StorageUtils.isAvailable(savePath) && StorageUtils.isWritable(savePath)) {
                    if (!ShelfUtil.hasEnoughExternalDisk(totalSize)) {
                        activity.confirmDialog = new ConfirmDialog(activity, 2131886207, 2131886395, 2131886156,
                                2131886157, new DownloadConfirmedClickListener(shelfIndexList, itemList, totalSize,
                                        remainingSizeList), null);
                        return;
                    }
                    break;
                }
                LogUtil2.logDebug("external disk is not available!!");
                String detail = "external disk is not available!! savePath=" + savePath;
                activity.reportError(new StorageException(detail), null);
                activity.errorDialog = new ErrorDialog(activity, 2131886478, 2131886470, 2131886156, null);
                return;
            }
            default:
                if (!ShelfUtil.hasEnoughInternalDisk(totalSize)) {
                    activity.confirmDialog = new ConfirmDialog(activity, 2131886207, 2131886395, 2131886156,
                            2131886157, new DownloadConfirmedClickListener(shelfIndexList, itemList, totalSize,
                                    remainingSizeList), null);
                    return;
                }
                break;
            }
            activity.startAllDownload(shelfIndexList, itemList, totalSize, remainingSizeList,
                    DownloadManager.DownloadSource.SHELF);
            AnalyticsTracker.getInstance().logSimpleEvent("download_content_all");
            Bundle bundle = new Bundle();
            bundle.putString("select", "ok");
            AnalyticsTracker.getInstance().logEvent("tap_series_download", bundle);
        }
    }

    private class CancelDownloadClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Bundle bundle = new Bundle();
            bundle.putString("select", "cancel");
            AnalyticsTracker.getInstance().logEvent("tap_series_download", bundle);
        }
    }

    /**
     * Starts the download after the user accepts the low-space warning, without checking space
     * again.
     */
    private class DownloadConfirmedClickListener implements DialogInterface.OnClickListener {

        private ArrayList itemList = new ArrayList();

        private ArrayList shelfIndexList = new ArrayList();

        private long totalSize = 0L;

        private ArrayList remainingSizeList = new ArrayList();

        DownloadConfirmedClickListener(ArrayList shelfIndexList, ArrayList itemList, long totalSize,
                ArrayList remainingSizeList) {
            this.itemList = itemList;
            this.shelfIndexList = shelfIndexList;
            this.totalSize = totalSize;
            this.remainingSizeList = remainingSizeList;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.startAllDownload(shelfIndexList, itemList, totalSize, remainingSizeList,
                    DownloadManager.DownloadSource.SHELF);
            AnalyticsTracker.getInstance().logSimpleEvent("download_content_all");
            Bundle bundle = new Bundle();
            bundle.putString("select", "ok");
            AnalyticsTracker.getInstance().logEvent("tap_series_download", bundle);
        }
    }

    protected class SortBarCallback implements SortBarListener {

        @Override
        public void onStart2(SortBarController action) {
            activity.getFragmentController().refresh();
        }

        @Override
        public void onFailed(SortBarController action) {
            activity.getFragmentController().refresh();
        }

        /**
         * Under the lock on selectedContents, the selection is replaced: only an EXEC_SELECT
         * action refills it from the list, and any other action leaves it empty. shelfBooks is
         * then rebuilt, outside the lock, from the rows whose titles are selected.
         */
        @Override
        public void onSuccess(SortBarController action, ArrayList list) {
            synchronized (selectedContents) {
                selectedContents.clear();
                shelfBooks.clear();
                if (action != null && action.getExecAction().equals(SortBarController.ExecAction.EXEC_SELECT)) {
                    selectedContents.addAll(list);
                }
            }
            for (int i = 0; i < displayItems.size(); i++) {
                if (selectedContents.contains(((ShelfBookItem) displayItems.get(i)).getTitle())) {
                    DownloadEntry item = getItemAt(i);
                    if (item != null) {
                        shelfBooks.add(new BookEntry(item));
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            activity.getFragmentController().refresh();
        }

        @Override
        public void onCancel2(SortBarController action) {
            activity.getFragmentController().refresh();
        }
    }

    /** Adapter of the series grid; ShelfListFragment makes it. */
    public ShelfGridAdapter createGroupAdapter(Context context, ArrayList items, AbstractShelfFragment shelf) {
        return null;
    }

    /** Adapter of the series list; ShelfListFragment2 makes it. */
    public ShelfListAdapter3 createGroupListAdapter(Context context, ArrayList<DownloadEntry> items, AbstractShelfFragment fragment) {
        return null;
    }

    /** Shows the volumes of the series in the page's grid. */
    protected void createGroupGridView(ArrayList books) {
        // Returns when the view is gone. The adapter is set only when the found view is an
        // AbsListView and the factory gives a non-null adapter; the rows come from displayItems,
        // not from the argument.
        View root = getView();
        if (root == null) {
            return;
        }
        View grid = root.findViewById(R.id.grid_shelf);
        ShelfGridAdapter gridAdapter = createGroupAdapter(activity, displayItems, this);
        if (grid instanceof AbsListView && gridAdapter != null) {
            ((AbsListView) grid).setAdapter(gridAdapter);
        }
    }

    /** Shows the volumes of the series in the page's list. */
    protected void applyBooks(ArrayList books) {
        // Same steps as createGroupGridView, but with the list view id and the list adapter
        // factory.
        View root = getView();
        if (root == null) {
            return;
        }
        View list = root.findViewById(R.id.shelf_grid_id);
        ShelfListAdapter3 listAdapter = createGroupListAdapter(activity, displayItems, this);
        if (list instanceof AbsListView && listAdapter != null) {
            ((AbsListView) list).setAdapter(listAdapter);
        }
    }
}
