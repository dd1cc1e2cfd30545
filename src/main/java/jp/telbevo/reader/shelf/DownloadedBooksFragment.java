/*
 * Shows the downloaded-books shelf as a book list that can switch into a per-series group list,
 * with a selection (edit) mode over either list. In list mode refreshShelfView asks the
 * SortBarController2 to sort, and SortListener.onFilter fills shelfBooks and posts showShelfItems.
 * Tapping a ready series entry sets displayMode to MODE_GROUP and groupKey, and refreshShelfView
 * then starts a GroupDataThread whose GroupDataHandler posts the group display. shelfBooks,
 * loadedGroups, bookInfoCache and selectedContents are shared between these callbacks and the
 * worker thread. The busy flag blocks taps, menu actions and refreshes while a group opens or the
 * bottom panel animates. releaseResources runs on resume and on teardown, leaves selection and
 * drops back to list mode.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import app.analytics.AnalyticsTracker;
import app.dialog.HtmlMessageDialog;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import jp.telbevo.reader.R;
import app.menu.MenuCallback;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.model.DownloadEntry;
import app.model.ShelfEntry;
import app.preference.ShelfDetailPreference;
import app.preference.SortShelfPreference;
import app.shelf.BookShelfDao;
import app.shelf.TimeLimitChecker;
import app.sortbar.ListActionListener;
import app.sortbar.SortBarController;
import app.sortbar.SortBarController2;
import app.sortbar.SortBarListener;
import app.util.LogUtil2;
import app.util.ViewerDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadedBooksFragment extends AbstractBSMainFragment implements AdapterView.OnItemClickListener, MenuCallback, MenuItemsProvider, View.OnTouchListener {
    /**
     * External sort source given to the constructor and handed to viewModeHelper in
     * createShelfView.
     */
    private SortBarController2.ExternalSource sortListenerSource;

    /**
     * Which list is on screen; its ordinal indexes savedFirstPositions and savedOffsets, 0 for the
     * book list and 1 for a series group.
     */
    private enum DisplayMode {
        MODE_DOWNLOADED_BOOKS,
        MODE_GROUP
    }

    /**
     * Listener for the two selection toolbars built in createShelfView; each callback ends by
     * refreshing the activity's fragment controller so menu state follows the selection.
     */
    protected class ItemChangeListener implements SortBarListener {
        @Override
        public void onStart2(SortBarController sortBarController) {
            activity.getFragmentController().refresh();
        }

        @Override
        public void onSuccess(SortBarController sortBarController, ArrayList list) {
            synchronized (selectedContents) {
                if (displayMode == DisplayMode.MODE_DOWNLOADED_BOOKS) {
                    updateSelectedItems(sortBarController, list);
                } else {
                    // In group mode the result replaces the whole selection: a select action keeps
                    // exactly the returned keys, and any other action leaves the selection empty.
                    selectedContents.clear();
                    if (sortBarController != null && sortBarController.getExecAction().equals(SortBarController.ExecAction.EXEC_SELECT)) {
                        selectedContents.addAll(list);
                    }
                }
            }
            prepareShelfData();
            activity.getFragmentController().refresh();
        }

        @Override
        public void onFailed(SortBarController sortBarController) {
            activity.getFragmentController().refresh();
        }

        @Override
        public void onCancel2(SortBarController sortBarController) {
            activity.getFragmentController().refresh();
        }
    }

    /**
     * Callbacks from the sort bar that drives list mode; onFilter is where a sorted book list
     * arrives.
     */
    protected class SortListener implements ListActionListener {
        @Override
        public void onSelected(SortBarController2 sortBarController2) {
            loadState = STATE_LOADING;
            hideContentViews();
            activity.getFragmentController().refresh();
            Bundle bundle = new Bundle();
            // Maps the selected sort button to an analytics label; any order other than download
            // date or downloaded size is reported as none.
            switch (sortBarController2.orderForButtonId(sortBarController2.getSortBar().getSelected())) {
                case ORDER_BY_DL_START_DATE:
                    bundle.putString("sort", "dldays");
                    break;
                case ORDER_BY_DOWNLOADED_SIZE:
                    bundle.putString("sort", "dlsize");
                    break;
                default:
                    bundle.putString("sort", "none");
                    break;
            }
            AnalyticsTracker.getInstance().sendEvent("sort_download_list", bundle);
        }

        @Override
        public void onDeselected(SortBarController2 sortBarController2) {
            activity.getFragmentController().refresh();
            refreshEditAdapter();
        }

        @Override
        public void onReleased(SortBarController2 sortBarController2) {
            activity.getFragmentController().refresh();
            refreshEditAdapter();
        }

        @Override
        public void onFilter(SortBarController2 sortBarController2, ArrayList list) {
            synchronized (shelfBooks) {
                loadState = STATE_DONE;
                shelfBooks.clear();
                bookInfoCache.clear();
                shelfBooks.addAll(list);
            }
            // An empty result ends the current state instead of showing an empty list: a group
            // falls back to the book list, and in list mode selection is left, through
            // requestRefresh in edit mode or by switching edit mode off otherwise.
            if (shelfBooks != null && shelfBooks.size() == 0) {
                if (displayMode == DisplayMode.MODE_GROUP) {
                    // requestRefresh runs while displayMode is still MODE_GROUP, so it takes its
                    // group branch; the assignment after it makes list mode hold either way, and
                    // nothing is displayed from this empty result.
                    requestRefresh();
                    displayMode = DisplayMode.MODE_DOWNLOADED_BOOKS;
                    return;
                } else {
                    if (displayMode == DisplayMode.MODE_DOWNLOADED_BOOKS && isEditMode()) {
                        requestRefresh();
                    } else {
                        setEditMode2(false);
                    }
                }
            }
            // Posted to messageHandler because showShelfItems returns without doing anything when it
            // is not on the main thread.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (shelfBooks) {
                        showShelfItems(isEditMode(),
                                BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST,
                                shelfBooks);
                    }
                    refreshEditAdapter();
                    // showShelfItems has already applied the saved position; clearing it here
                    // means the next rebuild starts at the top unless a position is saved again.
                    resetScrollPosition(displayMode);
                }
            };
            messageHandler.post(runnable);
            activity.getFragmentController().refresh();
        }
    }

    /**
     * Positive button of the expiry dialog shown by onItemClick: deletes the expired book's stored
     * contents, then its database record, then drops it from the shelf.
     */
    public class TimeLimitClickListener implements DialogInterface.OnClickListener {
        String contentsKey = null;

        public TimeLimitClickListener(String contentsKey) {
            this.contentsKey = contentsKey;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int what) {
            try {
                // The contents are looked up and removed while the database record still exists;
                // deleteBook comes after.
                ViewerDataUtil.removeBookContents(BookShelfDao.getInstance().getTitleVolume(contentsKey), activity);
                BookShelfDao.getInstance().deleteBook(contentsKey);
                setSelecting(true);
                removeShelfBook(contentsKey);
                Bundle bundle = new Bundle();
                bundle.putString("select", "expiration");
                AnalyticsTracker.getInstance().sendEvent("remove_content", bundle);
            } catch (DatabaseException e) {
                LogUtil2.logVerbose("DownloadedBooksFragment", "PositiveTimeLimitClickListener.onClick() catched exception:" + e);
            } catch (ShelfException e) {
                LogUtil2.logExceptionDetail(e);
            }
        }
    }

    /**
     * Runs on the looper of the thread that called startGroupLoad and receives the one message a
     * GroupDataThread sends when its load ends.
     */
    private class GroupDataHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            if (groupLoader != null) {
                groupLoader = null;
            }
            // Counts the list that matters for the current mode: loadedGroups while a group is
            // shown, shelfBooks otherwise.
            int groupSize;
            if (displayMode != DisplayMode.MODE_GROUP) {
                groupSize = shelfBooks.size();
            } else {
                groupSize = loadedGroups.size();
            }
            // A group of zero or one entries is not shown as a group: busy is cleared, and in
            // group mode list mode is set before requestRefresh so it takes its list branch. For
            // example, a series with a single downloaded volume returns to the book list.
            if (groupSize <= 1) {
                setBusy(false);
                viewModeHelper.updateStatusMessage(SortBarController2.SortStatus.STAT_SUCCESS);
                if (displayMode == DisplayMode.MODE_GROUP) {
                    displayMode = DisplayMode.MODE_DOWNLOADED_BOOKS;
                    requestRefresh();
                    return;
                } else if (groupSize == 0) {
                    setEditMode2(false);
                }
            } else if (selecting) {
                setSelecting(false);
            }
            // Display goes through messageHandler for the same main-thread reason as in
            // SortListener.onFilter, and the saved position for the mode is reset afterwards.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (displayMode != DisplayMode.MODE_GROUP) {
                        synchronized (shelfBooks) {
                            showShelfItems(isEditMode(),
                                    BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST,
                                    shelfBooks);
                        }
                    } else {
                        synchronized (loadedGroups) {
                            showShelfItems(isEditMode(),
                                    BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST,
                                    loadedGroups);
                        }
                    }
                    refreshEditAdapter();
                    resetScrollPosition(displayMode);
                }
            };
            messageHandler.post(runnable);
        }
    }

    /**
     * Worker thread that reads one series' entries from the database away from the main thread and
     * reports to its GroupDataHandler when done.
     */
    private class GroupDataThread extends Thread {
        private Handler handler;
        private String groupKey;

        GroupDataThread(Handler handler, String groupKey) {
            this.handler = handler;
            this.groupKey = groupKey;
        }

        @Override
        public void run() {
            // loadGroupData catches its own failures and returns an empty list in that case.
            final ArrayList groupsArray = loadGroupData(groupKey);
            Message message = new Message();
            if (groupsArray == null) {
                message.what = 1;
            } else {
                // While a group is first opening (group mode and busy), only loadedGroups is
                // filled, directly on this thread; slideInBottomPanel copies it into shelfBooks
                // when its animation ends. Otherwise both lists are replaced on the handler's
                // thread.
                if (displayMode == DisplayMode.MODE_GROUP
                    && busy) {
                    synchronized (loadedGroups) {
                        loadedGroups.clear();
                        loadedGroups.addAll(groupsArray);
                        bookInfoCache.clear();
                    }
                } else {
                    // Posted to the same handler before sendMessage, so this update is queued
                    // ahead of handleMessage and is in place when the display is built.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (loadedGroups) {
                                loadedGroups.clear();
                                loadedGroups.addAll(groupsArray);
                                bookInfoCache.clear();
                            }
                            synchronized (shelfBooks) {
                                shelfBooks.clear();
                                bookInfoCache.clear();
                                shelfBooks.addAll(groupsArray);
                            }
                        }
                    });
                }
                message.what = 0;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Detects a downward swipe that starts on the group toolbar: onTouch arms swipePending on
     * ACTION_DOWN there, a tap or long press disarms it, and a qualifying fling closes the group.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            swipePending = false;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Only a downward fling that is more vertical than horizontal counts: velocityY 1200
            // with velocityX 300 qualifies, while velocityY -1200, an upward fling, does not.
            if (swipePending && velocityY > 0.0f && Math.abs(velocityY) > Math.abs(velocityX)) {
                // Selection is left without a reload here, because requestRefresh reloads right
                // after.
                if (isEditMode()) {
                    exitSelection(false);
                }
                requestRefresh();
                swipePending = false;
                return true;
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            swipePending = false;
        }
    };

    /**
     * Root view inflated by createShelfView; the group header and the group title are looked up
     * through it.
     */
    private View contentView = null;
    private DisplayMode displayMode;
    /**
     * Adapter built by createShelfListView for the browsing book list; select-all notifies it.
     */
    private DownloadedBooksAdapter listAdapter = null;
    /**
     * 0 for ascending, 1 otherwise; read from ShelfDetailPreference in onStart and passed to
     * searchGroupBooks.
     */
    private int sortOrder = 0;
    /**
     * Series name of the open group, taken from the tapped entry and cleared when the group is
     * closed.
     */
    private String groupKey = null;
    /**
     * Current loader thread and its handler; both are replaced on each startGroupLoad, and the
     * loader reference is cleared when its message arrives.
     */
    private DownloadedBooksFragment.GroupDataThread groupLoader = null;
    private DownloadedBooksFragment.GroupDataHandler groupHandler = null;
    private GestureDetector gestureDetector = null;
    /**
     * True only between an ACTION_DOWN on the group toolbar and the next tap, long press or
     * accepted fling.
     */
    private boolean swipePending = false;
    /**
     * Set while a group is opening or the bottom panel animates; blocks taps, menu actions and
     * refreshes.
     */
    private boolean busy = false;
    /**
     * Entries of the open series as loaded by GroupDataThread; updates lock on this list itself.
     */
    protected ArrayList loadedGroups = new ArrayList();
    /**
     * Kept apart from edit mode: when it is set, exitSelection clears this flag instead of leaving
     * edit mode.
     */
    private boolean selecting = false;
    /**
     * Saved scroll state per mode, indexed by DisplayMode.ordinal(): the adapter position of the
     * first visible row and that row's top offset in pixels.
     */
    private int[] savedFirstPositions = new int[]{0, 0, 0};
    private int[] savedOffsets = new int[]{0, 0, 0};
    protected SortBarController listToolbar = null;
    protected SortBarController groupToolbar = null;
    private Handler uiHandler = new Handler();

    /**
     * Starts in list mode with edit mode off and both saved positions at zero; the gesture
     * detector is built on the application context.
     */
    public DownloadedBooksFragment(int shelfType, BSFragmentActivity activity, SortBarController2.ExternalSource externalSource) {
        super(shelfType, activity);
        setEditMode2(false);
        this.displayMode = DisplayMode.MODE_DOWNLOADED_BOOKS;
        sortListenerSource = externalSource;
        resetScrollState();
        gestureDetector = new GestureDetector(activity.getApplicationContext(), gestureListener);
    }

    /**
     * The bottom panel is the layout that also hosts groupToolbar; null before the view exists.
     */
    private LinearLayout getBottomPanel() {
        if (getView() == null) {
            return null;
        }
        return (LinearLayout) getView().findViewById(R.id.layout_shelf_download_view);
    }

    /**
     * The group list for MODE_GROUP, the book list for MODE_DOWNLOADED_BOOKS; null before the view
     * exists.
     */
    private ListView getListForMode(DisplayMode mode) {
        switch (mode) {
            case MODE_GROUP:
                return getGroupListView();
            case MODE_DOWNLOADED_BOOKS:
                return getListView();
            default:
                return null;
        }
    }

    /**
     * Hides the bottom panel when the book list is shown. Touch listeners are removed first so a
     * touch during the animation cannot start a swipe, and busy stays set until the panel has slid
     * down and gone.
     */
    private void slideOutBottomPanel() {
        LinearLayout panel = getBottomPanel();
        panel.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.list_item_group_toolbar).setOnTouchListener(null);
        panel.setOnTouchListener(null);
        getGroupListView().setItemsCanFocus(false);
        // All four values are relative to the panel's own size: the panel moves from no offset to
        // one full height downward.
        Animation animation = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, 1.0f);
        // BATCH_SIZE is used as the duration in milliseconds.
        animation.setDuration(AbstractShelfFragment.BATCH_SIZE);
        setBusy(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                getBottomPanel().setVisibility(View.GONE);
                setBusy(false);
            }
        });
        panel.setAnimation(animation);
    }

    /**
     * Shows the bottom panel for a group. The toolbar and panel start feeding onTouch so the
     * downward swipe works, and once the panel has slid up from one height below, shelfBooks is
     * refilled from loadedGroups and the adapter redraws before busy is cleared.
     */
    private void slideInBottomPanel() {
        LinearLayout panel = getBottomPanel();
        panel.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.list_item_group_toolbar).setOnTouchListener(this);
        panel.setOnTouchListener(this);
        panel.setOnClickListener(null);
        Animation animation = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 1.0f, 1, 0.0f);
        animation.setDuration(AbstractShelfFragment.BATCH_SIZE);
        setBusy(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // This is where shelfBooks receives the group's entries when GroupDataThread
                // filled only loadedGroups.
                synchronized (loadedGroups) {
                    shelfBooks.clear();
                    bookInfoCache.clear();
                    shelfBooks.addAll(loadedGroups);
                }
                ShelfItemAdapter itemAdapter = getCurrentAdapter();
                itemAdapter.setItems(shelfBooks);
                itemAdapter.notifyDataSetInvalidated();
                itemAdapter.notifyDataSetChanged();
                setBusy(false);
            }
        });
        panel.setAnimation(animation);
    }

    private void resetScrollState() {
        resetScrollPosition(DisplayMode.MODE_DOWNLOADED_BOOKS);
        resetScrollPosition(DisplayMode.MODE_GROUP);
    }

    private void resetScrollPosition(DisplayMode mode) {
        savedFirstPositions[mode.ordinal()] = 0;
        savedOffsets[mode.ordinal()] = 0;
    }

    private void openItem(View view, int position) {
        onTouchListItem(view, position);
    }

    /**
     * Does nothing when the list has no rows, which keeps the earlier values. Example: row 12 is
     * first visible with its top 40 px above the list edge, so 12 and -40 are stored and
     * restoreScrollPosition puts row 12 back at -40.
     */
    private void saveScrollPosition(DisplayMode mode) {
        ListView listView = getListForMode(mode);
        if (listView == null) {
            return;
        }
        if (listView.getChildCount() > 0) {
            savedFirstPositions[mode.ordinal()] = listView.getFirstVisiblePosition();
            savedOffsets[mode.ordinal()] = listView.getChildAt(0).getTop();
        }
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
    }

    private void showGroupHeader(View view) {
        if (displayMode == DisplayMode.MODE_GROUP) {
            view.findViewById(R.id.list_item_group_toolbar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the tapped position in pendingIndex; only the logging depends on the debug flag.
     */
    private void setCurrentPosition(int index) {
        if (LogUtil2.debugEnabled) {
            LogUtil2.logTagged("DownloadedBooksFragment", "setListSelected() start, changed from " + pendingIndex + " to " + index);
        }
        pendingIndex = index;
        if (LogUtil2.debugEnabled) {
            LogUtil2.logTagged("DownloadedBooksFragment", "setListSelected() end");
        }
    }

    private void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    /**
     * Each call builds a fresh handler and thread pair; the earlier references are dropped before
     * the new thread starts.
     */
    private void startGroupLoad(String str) {
        if (groupLoader != null || groupHandler != null) {
            groupLoader = null;
            groupHandler = null;
        }
        groupHandler = new DownloadedBooksFragment.GroupDataHandler();
        groupLoader = new DownloadedBooksFragment.GroupDataThread(groupHandler, str);
        groupLoader.start();
    }

    /**
     * Undoes hideContentViews: hides the loading overlay for the current mode, shows the book list
     * view and redraws the current adapter.
     */
    private void refreshEditAdapter() {
        if (getView() == null) {
            return;
        }
        View frameLayout;
        if (displayMode != DisplayMode.MODE_GROUP) {
            frameLayout = getOverlayLayout();
        } else {
            frameLayout = (FrameLayout) getView().findViewById(R.id.group_overlay_layout);
        }
        if (frameLayout != null) {
            frameLayout.setVisibility(View.GONE);
        }
        ListView listView = getListView();
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        BaseAdapter currentAdapter = getCurrentAdapter();
        if (currentAdapter != null) {
            currentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called after a new adapter is set, so the list returns to the row and offset saved for that
     * mode.
     */
    private void restoreScrollPosition(DisplayMode mode) {
        AbsListView listView = (AbsListView) getListForMode(mode);
        if (listView == null) {
            return;
        }
        listView.setSelectionFromTop(savedFirstPositions[mode.ordinal()], savedOffsets[mode.ordinal()]);
    }

    /**
     * Puts the loading overlay, with the shelf background, in place of the content while data is
     * fetched; the book list view is hidden in either mode.
     */
    private void hideContentViews() {
        if (getView() == null) {
            return;
        }
        ListView listView = getListView();
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        View layout;
        if (displayMode != DisplayMode.MODE_GROUP) {
            layout = getOverlayLayout();
        } else {
            layout = (FrameLayout) getView().findViewById(R.id.group_overlay_layout);
        }
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
            ShelfUtil.applyShelfBackground(activity, layout);
        }
    }

    /**
     * Detaching the adapter empties the book list before it is rebuilt.
     */
    private void clearListAdapter() {
        ListView listView = getListView();
        if (listView != null) {
            listView.setAdapter((ListAdapter) null);
        }
    }

    /**
     * Builds the group list for edit mode with multiple choice. If shelfBooks is still empty, it
     * is first seeded from loadedGroups so that it reflects the group.
     */
    private void showGroups(ArrayList list) {
        LogUtil2.logTagged("DownloadedBooksFragment", "## start");
        ListView listView = getGroupListView();
        if (listView == null) {
            return;
        }
        listView.setOnItemClickListener(null);
        DownloadedBooksAdapter adapter = new DownloadedBooksAdapter(
                activity,
                list,
                this,
                DownloadedBooksAdapter.ViewMode.GROUP_MODE_SHOW);
        if (shelfBooks.size() == 0 && loadedGroups.size() > 0) {
            shelfBooks.addAll(loadedGroups);
        }
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        displayMode = DisplayMode.MODE_GROUP;
        showGroupHeader(contentView);
        viewModeHelper.setVisible(false);
    }

    /**
     * Builds the group list for browsing: the header title shows the title of the last entry, and
     * the adapter forwards row taps to onItemClick.
     */
    private void showGroupsInPlace(ArrayList list) {
        LogUtil2.logTagged("DownloadedBooksFragment", "## start");
        ListView listView = getGroupListView();
        if (listView == null) {
            return;
        }
        listView.setOnItemClickListener(null);
        if (list != null && list.size() > 0) {
            DownloadEntry entry = bookInfoCache.loadEntry((BookEntry) list.get(list.size() - 1), -4);
            ((TextView) contentView.findViewById(R.id.text_like_button_title)).setText(entry.getTitle());
        }
        DownloadedBooksAdapter adapter = new DownloadedBooksAdapter(
                activity,
                list,
                this,
                DownloadedBooksAdapter.ViewMode.GROUP_MODE_SHOW);
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        displayMode = DisplayMode.MODE_GROUP;
        showGroupHeader(contentView);
        viewModeHelper.setVisible(false);
    }

    /**
     * Merges a toolbar result into selectedContents by key: a select action adds keys not yet
     * present, a release action removes keys that are present, and any other action changes
     * nothing. Example: selection [a, b] with result [b, c] gives [a, b, c] on select and [a] on
     * release.
     */
    private void updateSelectedItems(SortBarController sortBarController, ArrayList searchResults) {
        int found;
        if (searchResults != null) {
            for (int i = 0; i < searchResults.size(); i++) {
                found = 0;
                // A linear scan keeps duplicates out, at a cost that grows with the size of both
                // lists.
                for (int j = 0; j < selectedContents.size(); j++) {
                    if (((String) searchResults.get(i)).equals(selectedContents.get(j))) {
                        found = 1;
                        break;
                    }
                }
                if (sortBarController != null && sortBarController.getExecAction().equals(SortBarController.ExecAction.EXEC_SELECT) && found == 0) {
                    selectedContents.add((String) searchResults.get(i));
                } else if (sortBarController != null && sortBarController.getExecAction().equals(SortBarController.ExecAction.EXEC_RELEASE) && found != 0) {
                    selectedContents.remove(searchResults.get(i));
                }
            }
        }
    }

    /**
     * Leaves selection in one of two ways: a set selecting flag is cleared, otherwise edit mode
     * ends. Checked items on the book list are then cleared and, when the argument is true, the
     * shelf is reloaded.
     */
    private void exitSelection(boolean b) {
        if (selecting) {
            setSelecting(false);
        } else {
            setEditMode2(false);
        }
        resetSelection();
        AbsListView listView = (AbsListView) getListView();
        if (listView == null) {
            return;
        }
        listView.clearChoices();
        if (b) {
            refreshShelfView();
        }
    }

    /**
     * Finds the empty-state container and, as a side effect, adds the no-book message when the
     * current mode has nothing to show; in group mode both shelfBooks and loadedGroups must be
     * empty.
     */
    private FrameLayout getEmptyLayout() {
        if (getView() == null) {
            return null;
        }
        FrameLayout frameLayout = (FrameLayout) getView().findViewById(R.id.list_text_layout);
        if (shelfBooks == null || shelfBooks.isEmpty()) {
            if (displayMode == DisplayMode.MODE_GROUP) {
                if (loadedGroups == null || loadedGroups.isEmpty()) {
                    addEmptyMessage(frameLayout);
                }
            } else {
                addEmptyMessage(frameLayout);
            }
        }
        return frameLayout;
    }

    private void addEmptyMessage(FrameLayout frameLayout) {
        // The tag check keeps repeated calls from stacking several copies of the message.
        if (frameLayout.findViewWithTag("list_download_no_book") != null) {
            return;
        }
        View emptyView = activity.getLayoutInflater().inflate(R.layout.list_download_no_book, null);
        emptyView.setTag("list_download_no_book");
        frameLayout.addView(emptyView);
    }

    private ListView getListView() {
        if (getView() == null) return null;
        return (ListView) getView().findViewById(R.id.listview_download_shelf);
    }

    /**
     * Reads the series' entries in the current sortOrder and wraps each DownloadEntry in a
     * ShelfEntry; any exception is logged and gives an empty list, so the caller never receives
     * null.
     */
    private ArrayList loadGroupData(String groupKey) {
        List groupTitleInfos = null;
        ArrayList array = null;
        try {
            groupTitleInfos = shelfService.searchGroupBooks(groupKey, false, sortOrder, 3);
        } catch (Exception e) {
            LogUtil2.logVerbose("DownloadedBooksFragment", "getGroupData() catched exception:" + e);
        }
        if (groupTitleInfos == null) {
            array = new ArrayList();
        } else {
            array = new ArrayList(groupTitleInfos.size());
            Iterator iterator = groupTitleInfos.iterator();
            while (iterator.hasNext()) {
                array.add(new ShelfEntry((DownloadEntry) iterator.next()));
            }
        }
        return array;
    }

    private ListView getGroupListView() {
        if (getView() == null) {
            return null;
        }
        return (ListView) getView().findViewById(R.id.group_listview_download_shelf);
    }

    /**
     * Registers this fragment as the controller callback again when edit mode ends.
     */
    @Override
    public void onEditModeExit(int which) {
        activity.getFragmentController().setCallback(this);
        activity.getFragmentController().refresh();
    }

    /**
     * Handles back and refresh requests. It returns false only when a plain book list hands off to
     * the activity's shelf refresh; every other path returns true.
     */
    @Override
    public boolean requestRefresh() {
        boolean result = true;
        // While a sort runs or busy is set, the request only cancels the sort.
        if ((viewModeHelper != null && viewModeHelper.isSortingBusy()) || busy) {
            viewModeHelper.cancel(false);
        } else {
            if (displayMode == DisplayMode.MODE_GROUP) {
                // Inside a group, edit mode is left and the group reloaded, since refreshShelfView
                // still sees MODE_GROUP; outside edit mode the group is closed and the book list
                // reloaded.
                if (isEditMode()) {
                    saveScrollPosition();
                    loadedGroups.clear();
                    exitSelection(true);
                } else {
                    displayMode = DisplayMode.MODE_DOWNLOADED_BOOKS;
                    if (groupKey != null) {
                        groupKey = null;
                    }
                    showGroupHeader(contentView);
                    refreshShelfView();
                }
            } else {
                // In list mode an open selection is closed first; only a plain list hands the
                // refresh to the activity.
                if (isEditMode() || selecting) {
                    saveScrollPosition(displayMode);
                    exitSelection(true);
                } else {
                    activity.postRefreshShelf();
                    clearListAdapter();
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public void reload() {
        clearListAdapter();
        shelfBooks.clear();
        bookInfoCache.clear();
        hideContentViews();
        postDisplayContents();
        needsRedisplay = false;
    }

    /** The list is read from the database (refreshShelfView) once the main looper is free. */
    @Override
    protected void postDisplayContents() {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshShelfView();
            }
        });
    }

    /**
     * Keeps the current position across the rebuild: it is saved before the adapter is dropped and
     * restored when showShelfItems rebuilds the list.
     */
    public void refreshList() {
        saveScrollPosition(displayMode);
        clearListAdapter();
        refreshShelfView();
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Resuming first leaves any selection and group, so the shelf comes back as the plain book
     * list.
     */
    @Override
    public void onResumeShelf() {
        releaseResources();
        super.onResumeShelf();
    }

    @Override
    public void saveScrollPosition() {
        saveScrollPosition(displayMode);
    }

    @Override
    protected void createListView(ArrayList list) {
        LogUtil2.logTagged("DownloadedBooksFragment", "## start");
        ListView listView = getListView();
        if (listView == null) {
            return;
        }
        listView.setOnItemClickListener(null);
        listView.setAdapter(new DownloadedBooksAdapter(activity,
                list,
                this,
                DownloadedBooksAdapter.ViewMode.LIST_MODE_SHOW));
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        showGroupHeader(contentView);
        viewModeHelper.setVisible(list.size() > 0);
    }

    @Override
    protected void showShelfItems(boolean editMode, BSFragmentActivity.ShelfViewMode shelfViewMode, ArrayList data) {
        // Callers post here through messageHandler; a call from any other thread is only logged.
        if (!isOnMainThread()) {
            LogUtil2.logTagged("DownloadedBooksFragment", "Not UI Thread");
            return;
        }
        ListView listView = getListView();
        if (listView == null) {
            return;
        }
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        loadState = MODE_NONE;
        if (editMode) {
            if (displayMode == DisplayMode.MODE_GROUP) {
                showGroups(data);
            } else {
                createListView(data);
            }
            restoreScrollPosition(displayMode);
        } else {
            if (displayMode == DisplayMode.MODE_GROUP) {
                showGroupsInPlace(data);
                restoreScrollPosition(displayMode);
                // The panel animates only when its visibility has to change, so repeated displays
                // in the same mode do not replay the animation.
                if (getBottomPanel().getVisibility() != View.VISIBLE) {
                    slideInBottomPanel();
                }
            } else {
                createShelfListView(data);
                restoreScrollPosition(displayMode);
                if (getBottomPanel().getVisibility() == View.VISIBLE) {
                    slideOutBottomPanel();
                }
            }
        }
        if (displayMode == DisplayMode.MODE_GROUP) {
            if (groupToolbar != null) {
                // The toolbar expands only in edit mode with at least one entry; dontHide is true
                // when the sort bar is absent or hidden.
                boolean dontHide = (viewModeHelper == null) || !viewModeHelper.isVisible();
                groupToolbar.setVisibleExpanded(editMode && data.size() > 0, dontHide);
                groupToolbar.setItemsFromEntries(data);
            }
        } else {
            if (listToolbar != null) {
                boolean dontHide = (viewModeHelper == null) || !viewModeHelper.isVisible();
                listToolbar.setVisibleExpanded(editMode && data.size() > 0, dontHide);
                listToolbar.setItemsFromEntries(data);
            }
        }
        activity.getFragmentController().refresh();
    }

    @Override
    protected void createShelfListView(ArrayList list) {
        LogUtil2.logTagged("DownloadedBooksFragment", "## start");
        if (list.size() < 1) {
            return;
        }
        ListView listView = getListView();
        if (listView == null) {
            return;
        }
        listView.setOnItemClickListener(null);
        listAdapter = new DownloadedBooksAdapter(activity,
                list,
                this,
                DownloadedBooksAdapter.ViewMode.LIST_MODE_SHOW);
        listView.setAdapter(listAdapter);
        listAdapter.setOnItemClickListener(this);
        showGroupHeader(contentView);
        viewModeHelper.setVisible(list.size() > 0);
    }

    @Override
    protected void createShelfGridView(ArrayList list) {
    }

    @Override
    protected void refreshShelfView() {
        LogUtil2.logTagged("DownloadedBooksFragment", "displayContentsFromDB() start");
        if (displayMode == DisplayMode.MODE_GROUP) {
            if (viewModeHelper != null) {
                startGroupLoad(groupKey);
            }
        } else {
            if (viewModeHelper != null) {
                viewModeHelper.startSortBooks(SortBarController2.ViewMode.MODE_LIST);
            }
        }
    }

    @Override
    protected ShelfItemAdapter getCurrentAdapter() {
        if (getEmptyLayout() == null) {
            return null;
        }
        ListView listView;
        if (displayMode == DisplayMode.MODE_GROUP) {
            listView = getGroupListView();
        } else {
            listView = getListView();
        }
        if (listView == null) {
            return null;
        } else {
            if (listView.getAdapter() instanceof WrapperListAdapter) {
                return ((DownloadedBooksAdapter) ((WrapperListAdapter) listView.getAdapter()).getWrappedAdapter());
            } else {
                return (DownloadedBooksAdapter) listView.getAdapter();
            }
        }
    }

    @Override
    protected View createShelfView() {
        currentShelf = getShelfType();
        contentView = activity.getLayoutInflater().inflate(R.layout.fragment_shelf_lists, null);
        listToolbar = new SortBarController(activity, (ViewGroup) contentView.findViewById(R.id.layout_shelf_download_header));
        ItemChangeListener listListener = new ItemChangeListener();
        listToolbar.setListener(listListener);
        groupToolbar = new SortBarController(activity, (ViewGroup) contentView.findViewById(R.id.layout_shelf_download_view));
        ItemChangeListener groupListener = new ItemChangeListener();
        groupToolbar.setListener(groupListener);
        viewModeHelper = new SortBarController2(activity, (ViewGroup) contentView.findViewById(R.id.layout_shelf_download_header));
        SortListener listener = new SortListener();
        viewModeHelper.setCallback(listener);
        viewModeHelper.setExternalSource(sortListenerSource);
        viewModeHelper.applyShelfSort(-4);
        showGroupHeader(contentView);
        return contentView;
    }

    @Override
    public String getTitle() {
        return isEditMode() ? activity.getString(R.string.label_title_selection).toString()
                : activity.getString(R.string.shelf_title_3_downloaded).toString();
    }

    @Override
    public MenuItemsProvider getShelfCallback() {
        return this;
    }

    @Override
    public void onItemSelected(int menuId) {
        if ((viewModeHelper != null && viewModeHelper.isSortingBusy()) || busy) {
            return;
        }
        switch (menuId) {
            // Moving needs a confirmed connection and at least one selected key; the last argument
            // is true outside group mode.
            case 8:
                if (checkConnectionAndConfirm(null)) {
                    if (selectedContents.size() > 0) {
                        confirmMove(R.string.move_content_progress_message,
                                R.string.move_content_error_message,
                                     displayMode != DisplayMode.MODE_GROUP);
                    }
                }
                break;
            case 1:
            case 13:
                // Back keeps the position in edit mode; otherwise a group is closed before the
                // activity handles back.
                if (isEditMode()) {
                    saveScrollPosition(displayMode);
                } else if (displayMode == DisplayMode.MODE_GROUP) {
                    displayMode = DisplayMode.MODE_DOWNLOADED_BOOKS;
                }
                activity.handleBack();
                break;
            case 10:
                // After select-all only listAdapter, the browsing list's adapter, is told to
                // redraw.
                toggleSelectAll();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                break;
            case 11:
                // Enters selection mode over the current shelf once the connection check passes.
                if (checkConnectionAndConfirm(null)) {
                    restartShelfLoad();
                }
                break;
        }
    }

    @Override
    public ArrayList getMenuItems() {
        return null;
    }

    @Override
    public ArrayList getItems() {
        ArrayList items = new ArrayList();

        boolean downloadEnabled = false;
        if (viewModeHelper != null) {
            downloadEnabled = !viewModeHelper.isSortingBusy();
        }
        boolean isSelEnabled = (shelfBooks.size() > 0) && !libraryStore.isSampleUser();

        if (isEditMode()) {
            boolean bookSelected = selectedContents.size() > 0;
            if (displayMode == DisplayMode.MODE_GROUP) {
                items.add(new MenuItemState(13, true));
                items.add(new MenuItemState(1, true));
                items.add(new MenuItemState(8, bookSelected && downloadEnabled));
            } else {
                items.add(new MenuItemState(13, true));
                items.add(new MenuItemState(1, true));
                items.add(new MenuItemState(8, bookSelected && downloadEnabled));
            }
        } else {
            items.add(new MenuItemState(13, true));
            items.add(new MenuItemState(1, true));
            items.add(new MenuItemState(11, isSelEnabled && downloadEnabled));
        }
        return items;
    }

    @Override
    protected void restartShelfLoad() {
        LogUtil2.logTagged("DownloadedBooksFragment", "## start");
        saveScrollPosition(displayMode);
        setEditMode2(true);
        showShelfItems(isEditMode(), BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST,
                     shelfBooks);
    }

    @Override
    protected int getShelfType() {
        return shelfType;
    }

    @Override
    public BookListAdapter createListAdapter(Context context, int i, ArrayList arrayList, AbstractShelfFragment adapterCallback) {
        return null;
    }

    @Override
    protected void prepareShelfData() {
        ListView listView;
        if (displayMode != DisplayMode.MODE_GROUP) {
            listView = getListView();
        } else {
            listView = getGroupListView();
        }
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null && adapter instanceof DownloadedBooksAdapter) {
            BaseAdapter baseAdapter = (DownloadedBooksAdapter) adapter;
            baseAdapter.notifyDataSetInvalidated();
            baseAdapter.notifyDataSetChanged();
            listView.refreshDrawableState();
        }
    }

    @Override
    public ThumbnailAdapter createGridAdapter(Context context, int i, ArrayList arrayList, AbstractShelfFragment adapterCallback) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sort preferences are loaded as soon as the fragment is created.
        SortShelfPreference.getInstance().load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        releaseResources();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        releaseResources();
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long rowId) {
        if (busy) {
            return;
        }
        setCurrentPosition(position);
        DownloadEntry downloadEntry = bookInfoCache.loadEntry(shelfBooks.get(position), -1);
        BookEntry bookEntry = (ShelfEntry) shelfBooks.get(position);
        currentShelf = downloadEntry.getRetryCount();
        // In list mode a ready, downloadable entry opens its series: busy blocks input until the
        // group is shown, the list position is saved for the way back, and the load starts.
        if (displayMode == DisplayMode.MODE_DOWNLOADED_BOOKS
            && downloadEntry.checkReady(false)
            && bookEntry.isDownloadable(false)) {
            setBusy(true);
            displayMode = DisplayMode.MODE_GROUP;
            groupKey = downloadEntry.getSeriesName();
            saveScrollPosition(DisplayMode.MODE_DOWNLOADED_BOOKS);
            refreshShelfView();
            return;
        }
        // Other entries open only when they are downloading, have no download date, or ShelfUtil
        // requires an account; an expired entry shows a dialog offering removal instead of
        // opening.
        if (downloadEntry.getStatus() == DownloadEntry.DownloadStatus.STATUS_DOWNLOADING
            || downloadEntry.getDownloadDate() == null
            || ShelfUtil.checkAccountRequired(activity)) {
            String contentsKey = downloadEntry.getContentsId();
            if (new TimeLimitChecker(downloadEntry.getSeriesName(), downloadEntry.getExpiryDate()).isOverLimit()) {
                LogUtil2.logTagged("DownloadedBooksFragment", "#### over time_limit");
                new HtmlMessageDialog(activity, R.string.title_info,
                        ShelfUtil.getTimeLimitMessage(activity), R.string.home_button_remove, R.string.cancel_button,
                        new TimeLimitClickListener(contentsKey),
                        new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond closing the dialog.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int what) {
                    }
                }, true);
                return;
            }
            openItem(view, position);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        TextView textView = (TextView) activity.findViewById(R.id.text_like_button_title);
        textView.setSelected(true);
        RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.relativelayout_like_group_title);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (displayMode == DisplayMode.MODE_GROUP) {
                    if (isEditMode()) {
                        exitSelection(false);
                    }
                    requestRefresh();
                }
            }
        });
        ShelfDetailPreference pref = ShelfDetailPreference.getInstance();
        pref.load(activity);
        if (pref.getSortOrder() == ShelfDetailPreference.SortOrder.ASCENDING) {
            sortOrder = 0;
        } else {
            sortOrder = 1;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        shelfBooks.clear();
        bookInfoCache.clear();
        hideContentViews();
        postDisplayContents();
        needsRedisplay = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int id = view.getId();
        int code = motionEvent.getAction();
        if (busy || displayMode != DisplayMode.MODE_GROUP) {
            return true;
        }
        if (id == R.id.list_item_group_toolbar
                && code == MotionEvent.ACTION_DOWN) {
            swipePending = true;
        }
        gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    /**
     * Leaves edit mode with a reload and drops back to list mode, so the next display shows the
     * book list.
     */
    public void releaseResources() {
        if (isEditMode()) {
            exitSelection(true);
        }
        if (displayMode == DisplayMode.MODE_GROUP) {
            displayMode = DisplayMode.MODE_DOWNLOADED_BOOKS;
        }
    }
}
