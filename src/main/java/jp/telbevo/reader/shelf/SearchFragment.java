/*
 * Drives a search screen with two tabs: a local results tab, whose keyword filtering and sorting
 * run in SortBarController2, and a store tab that hosts a WebView on the store search URL. A
 * keyword goes through searchWithKeyword into the sort controller. Its onFilter callback replaces
 * shelfBooks and posts showShelfItems to messageHandler. Tapping a groupable row switches to
 * MODE_GROUP, and SearchThread then fetches that group's books and reports to SearchHandler, which
 * posts the same redraw. displayMode and edit mode together decide which list and adapter are
 * built and which menu items getItems offers. searchPending, groupAnimating and the sort
 * controller's busy flag block tab switches, refreshes and menu actions while work runs, and
 * shelfBooks and groupResults are locked whenever they are replaced.
 */
package jp.telbevo.reader.shelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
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
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.ResourceBundle;

import app.analytics.AnalyticsTracker;
import app.shelf.BookShelfDao;
import app.shelf.TimeLimitChecker;
import app.dialog.ConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.HtmlMessageDialog;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import jp.telbevo.reader.R;
import jp.telbevo.reader.util.web.IWebViewURL;
import jp.telbevo.reader.util.web.PageProgress;
import jp.telbevo.reader.util.web.RequestMonitorLogger;
import jp.telbevo.reader.util.web.WebIfHandler;
import jp.telbevo.reader.util.web.WebViewSettings;
import jp.telbevo.reader.util.web.WebViewUtil;
import app.menu.MenuCallback;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.model.DownloadEntry;
import app.model.Shelf;
import app.model.ShelfEntry;
import app.preference.AccountManager;
import app.preference.ShelfDetailPreference;
import app.preference.SortShelfPreference;
import app.sortbar.ListActionListener;
import app.sortbar.SearchBarController;
import app.sortbar.SortBarController;
import app.sortbar.SortBarController2;
import app.sortbar.SortBarListener;
import app.toast.ToastManager;
import app.util.LogUtil2;
import app.util.ViewerDataUtil;

/**
 * Acts as the row click listener for the result lists, as the menu callback and item provider for
 * the shelf tab, and as the touch listener for the group panel and footer.
 */
public class SearchFragment extends AbstractBSMainFragment implements AdapterView.OnItemClickListener, MenuCallback, MenuItemsProvider, View.OnTouchListener {

    /**
     * The value passed to the first constructor is applied by switchTab from onCreateView. In
     * add-books mode the tab row is hidden and this stays SEARCH_SHELF.
     */
    public enum SearchTab {
        SEARCH_SHELF,
        SEARCH_STORE
    }

    /**
     * The ordinal of each mode indexes savedPositions and savedOffsets, so the three constants
     * must stay in step with those three-slot arrays: MODE_SEARCH uses slot 0, MODE_ADD_BOOKS slot
     * 1 and MODE_GROUP slot 2.
     */
    private enum DisplayMode {
        MODE_SEARCH,
        MODE_ADD_BOOKS,
        MODE_GROUP
    }

    private SearchTab searchTab = SearchTab.SEARCH_STORE;
    private TextView shelfTabView = null;
    private TextView storeTabView = null;

    /**
     * Built in initSearchBoxAndWeb from resources. setupWebView loads it first, and
     * OfflineRefreshListener loads it again.
     */
    private String searchUrl = "";
    private FrameLayout webContainer = null;
    private WebView webView = null;
    private WebIfHandler webIfHandler = null;
    private WebViewUtil webViewUtil = null;
    private WebViewSettings webViewSettings = null;
    /**
     * Non-null while a basic-auth prompt is open. showBasicAuthDialog returns early in that case,
     * so a second challenge gets no dialog until the first one is answered.
     */
    private AlertDialog authDialog = null;
    private EditText userNameField = null;
    private EditText passwordField = null;
    private View rootView = null;
    /**
     * Only assigned by createShelfListView, which builds the non-edit search list. The select-all
     * menu action notifies it.
     */
    private SearchListViewAdapter resultAdapter = null;
    private SearchBarController searchBox = null;
    /**
     * Title of the shelf chosen when the screen is opened for adding books. showMessageDialog
     * formats it into its message.
     */
    private String selectedTitle = null;

    /**
     * 0 when the shelf detail preference is ascending and 1 otherwise, read in onStart and passed
     * to searchGroupBooks.
     */
    private int sortOrder = 0;
    /**
     * Group key of the tapped row, used by loadShelfContents in group mode and set back to null
     * when requestRefresh returns to the search list.
     */
    private String groupKeyword = null;

    /**
     * Set when a keyword search starts and cleared by onFilter, onDeselected, onReleased and a
     * store-tab refresh. While it is set, menu actions and tab clicks are dropped and
     * requestRefresh cancels instead of refreshing.
     */
    private boolean searchPending = false;
    /**
     * Only the latest worker and its handler are referenced. startDisplayThread replaces both for
     * each group load, and the handler clears the thread reference when its message arrives.
     */
    private SearchThread searchThread = null;
    private SearchHandler searchHandler = null;

    /**
     * When set, the next onFilter only swaps the data into shelfBooks and the current adapter. It
     * then returns without a posted redraw, without a mode change and without clearing
     * searchPending.
     */
    private boolean refreshPending2 = false;
    private GestureDetector gestureDetector = null;
    /**
     * Set by a down event on the footer in group mode and read by onFling. A long press or a tap
     * clears it, so only a fling that starts on the footer closes the group.
     */
    private boolean touchingTop = false;
    /**
     * True while the group panel slides or a group load runs. It blocks row clicks, menu actions,
     * tab switches and the normal refresh path, and setGroupAnimation also turns the search box
     * off for the same span.
     */
    private boolean groupAnimating = false;
    /**
     * Filled by SearchThread while the group panel is still opening, then copied into shelfBooks
     * when the open animation ends. Every reader and writer holds its monitor.
     */
    protected ArrayList groupResults = new ArrayList();
    /**
     * First visible adapter position for each mode. savedOffsets holds the pixel top of that row.
     * savePosition fills one slot, restorePosition applies it, and clearModePosition zeroes it.
     */
    private int[] savedPositions = new int[] { 0, 0, 0 };
    private int[] savedOffsets = new int[] { 0, 0, 0 };
    /**
     * Selection bars over the result list and the group panel. Their select or release results
     * reach SelectionListener.onSuccess, which updates selectedContents.
     */
    protected SortBarController listSelection = null;
    protected SortBarController groupSelection = null;
    private Handler handler = new Handler();
    private DisplayMode displayMode;
    /**
     * Passed to the sort controller through setExternalSource in createShelfView. The add-books
     * constructor fixes it to EXT_ADD_BOOKS.
     */
    private SortBarController2.ExternalSource openMode;
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    /**
     * Local page shown on any page failure. PageFinishedListener and OfflineRefreshListener
     * compare the oldest history entry with it, to drop it from the back history.
     */
    private static final String ERROR_PAGE_URL = (RESOURCE_BUNDLE.getString("baseLocalURL").trim() + RESOURCE_BUNDLE.getString("errorFile").trim());
    private static final String SEARCH_STORE_URL = RESOURCE_BUNDLE.getString("searchStoreURL").trim();


    /**
     * Used only through onTouch, which feeds events here in group mode while no animation runs.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // a downward fling that started on the group header closes the group
            if (touchingTop && (velocityY > 0) && (Math.abs(velocityY) > Math.abs(velocityX))) {
                // Leaving edit mode without reloading first makes requestRefresh() take its non-edit group
                // branch. That branch switches to MODE_SEARCH and reloads once.
                if (isEditMode()) {
                    resetSearchView(false);
                }
                requestRefresh();
                // Cleared once the fling is handled, so a later fling has to start on the footer
                // again to count.
                touchingTop = false;
                return true;
            }
            return false;
        }


        @Override
        public void onLongPress(MotionEvent event) {
            // A long press ends the gesture, so the earlier footer touch no longer counts toward a
            // fling.
            touchingTop = false;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Returns false so the tap itself is not consumed. Only the footer flag is reset.
            touchingTop = false;
            return false;
        }
    };

    /**
     * Opens the normal search screen on the given tab, outside edit mode and in search mode. All
     * saved scroll positions start at the top. The gesture detector that onTouch uses is created
     * in this constructor.
     */
    public SearchFragment(int sid, BSFragmentActivity activity, SearchTab searchType, SortBarController2.ExternalSource source) {
        super(sid, activity);

        setEditMode2(false);
        displayMode = DisplayMode.MODE_SEARCH;

        searchTab = searchType;
        openMode = source;
        // moveTargetIndex is inherited. A plain search uses 0, while the add-books constructor
        // takes it from the matching shelf.
        moveTargetIndex = 0;
        selectedTitle = null;
        resetAllPositions();
        gestureDetector = new GestureDetector(activity.getApplicationContext(), gestureListener);
    }


    /**
     * Opens the search already in edit mode, for picking books to add to the shelf whose id is
     * aBookshelfId. The tab row is hidden and only the shelf list is used.
     */
    public SearchFragment(int aBookshelfId, int aParentId, BSFragmentActivity aActivity) {
        super(aParentId, aActivity);

        setEditMode2(true);
        displayMode = DisplayMode.MODE_ADD_BOOKS;
        searchTab = SearchTab.SEARCH_SHELF;
        openMode = SortBarController2.ExternalSource.EXT_ADD_BOOKS;

        userShelfManager = ShelfInfo.getInstance();
        ArrayList shelves = userShelfManager.getUserShelves();
        // Linear scan over the user shelves. If several share the id, the last match wins, and if
        // none match, moveTargetIndex and selectedTitle are not assigned here. For example, ids
        // [5, 9, 12] with aBookshelfId 9 give moveTargetIndex 1 and the title of that shelf.
        if ((shelves != null) && (shelves.size() > 0)) {
            int i = 0;
            for (i = 0; i < shelves.size(); i++) {
                if (((Shelf) shelves.get(i)).getId() == aBookshelfId) {
                    moveTargetIndex = i;
                    selectedTitle = ((Shelf) shelves.get(i)).getTitle();
                }
            }

        }
        resetAllPositions();
    }


    /**
     * Starts a local search. The search box splits the keyword into filter terms, and the sort
     * controller filters and sorts in list mode. The result comes back through
     * SortListener.onFilter, which clears searchPending again. Positions are reset first because
     * the list contents are about to change.
     */
    private void searchWithKeyword(final String aKeyword) {
        resetAllPositions();
        searchPending = true;
        if (sortController != null) {
            if (searchBox != null) {
                sortController.setFilterList(searchBox.splitKeywords(aKeyword));
            }
            sortController.startSortBooks(SortBarController2.ViewMode.MODE_LIST);
        }
    }

    public SearchTab getSearchTab() {
        return searchTab;
    }

    @Override
    public BookListAdapter createGridAdapter(Context aContext, int aShelfType, ArrayList aData, AbstractShelfFragment aCallback) {
        return null;
    }

    @Override
    public BookListAdapter createListAdapter(Context aContext, int aShelfType, ArrayList aData, AbstractShelfFragment aCallback) {
        return null;
    }

    /**
     * Builds the non-edit search list. The adapter is kept in resultAdapter and receives this
     * fragment through setItemClickListener, while the ListView's own click listener is removed,
     * so row clicks reach onItemClick only through the adapter.
     */
    @Override
    protected void createShelfListView(ArrayList books) {
        LogUtil2.logTagged("SearchFragment", "## start");
        ListView listView = findSearchList();
        if (listView == null) {
            return;
        }
        listView.setOnItemClickListener(null);

        resultAdapter =
                new SearchListViewAdapter(activity, books, this, SearchListViewAdapter.DisplayMode.LIST_MODE_SHOW);
        listView.setAdapter(resultAdapter);
        resultAdapter.setItemClickListener(this);
        updateFooterVisibility(rootView);
        // The sort bar is shown only when there is at least one result.
        sortController.setVisible(books.size() > 0);
    }

    /**
     * List used in edit mode and in add-books mode. It allows multiple choice and focusable items,
     * and no click listener is set on the list or the adapter.
     */
    @Override
    protected void createListView(ArrayList books) {
        LogUtil2.logTagged("SearchFragment", "## start");
        ListView listView = findSearchList();
        if (listView == null) {
            return;
        }
        listView.setOnItemClickListener(null);

        SearchListViewAdapter adapter = new SearchListViewAdapter(activity, books, this, SearchListViewAdapter.DisplayMode.LIST_MODE_SHOW);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        updateFooterVisibility(rootView);
        sortController.setVisible(books.size() > 0);
    }

    /**
     * Group list for edit mode, which has no click listener. It also sets MODE_GROUP and hides the
     * sort bar while the group is shown.
     */
    private void showGroupResults(ArrayList books) {
        LogUtil2.logTagged("SearchFragment", "## start");
        ListView listView = findGroupList();
        if (listView == null) return;
        listView.setOnItemClickListener(null);
        listView.setAdapter(new SearchListViewAdapter(activity, books, this, SearchListViewAdapter.DisplayMode.GROUP_MODE_SHOW));
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        displayMode = DisplayMode.MODE_GROUP;
        updateFooterVisibility(rootView);
        sortController.setVisible(false);
    }

    /**
     * Group list for non-edit mode, with click handling through the adapter. The heading text
     * comes from the cached entry of the last book, so an empty list leaves the heading with its
     * previous text.
     */
    private void showTitledGroupResults(ArrayList books) {
        LogUtil2.logTagged("SearchFragment", "## start");
        ListView listView = findGroupList();
        if (listView == null) return;
        listView.setOnItemClickListener(null);
        if ((books != null) && (books.size() > 0)) {
            TextView tv = (TextView) rootView.findViewById(R.id.collection_name);
            // The last book in the list supplies the group title. Passing -1 matches the other
            // loadEntry calls here.
            DownloadEntry entry = bookInfoCache.loadEntry((BookEntry) books.get(books.size() - 1), -1);
            tv.setText(entry.getGroupTitle());
        }
        SearchListViewAdapter adapter = new SearchListViewAdapter(activity, books, this, SearchListViewAdapter.DisplayMode.GROUP_MODE_SHOW);
        listView.setAdapter(adapter);
        adapter.setItemClickListener(this);
        displayMode = DisplayMode.MODE_GROUP;
        updateFooterVisibility(rootView);
        sortController.setVisible(false);
    }

    /**
     * Shows one tab and hides the other, then installs the matching menu. The shelf tab uses this
     * fragment as the callback; the store tab uses a StoreMenuCallback that offers only the two
     * close items. Both branches also log the screen to analytics.
     */
    private void switchTab(SearchTab selected) {
        if (selected == SearchTab.SEARCH_SHELF) {
            searchTab = selected;
            shelfTabView.setSelected(true);
            storeTabView.setSelected(false);
            View resultContainer = findResultContainer();
            if (resultContainer != null) {
                resultContainer.setVisibility(View.VISIBLE);
            }
            FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.webview_container);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
            activity.getFragmentController().setCallback(this);
            activity.getFragmentController().refresh();
            if (webView != null) {
                // Any keyboard opened for the web page is hidden, and focus moves up away from the
                // WebView.
                hideKeyboard(webView);
                webView.requestFocus(View.FOCUS_UP);
            }
            AnalyticsTracker.getInstance().logScreen(activity, "bookshelf_search", "SearchFragment");
        } else if (selected == SearchTab.SEARCH_STORE) {
            searchTab = selected;
            // Without a valid account the tab markers and the result container are left unchanged,
            // but the web container below is still made visible.
            if (AccountManager.getInstance().hasCorrectAccount()) {
                shelfTabView.setSelected(false);
                storeTabView.setSelected(true);
                View resultContainer = findResultContainer();
                if (resultContainer != null) {
                    resultContainer.setVisibility(View.GONE);
                }
            }
            FrameLayout webLayout = (FrameLayout) rootView.findViewById(R.id.webview_container);
            if (webLayout != null) {
                webLayout.setVisibility(View.VISIBLE);
            }
            activity.getFragmentController().setCallback(new StoreMenuCallback());
            activity.getFragmentController().refresh();
            if (webView != null) {
                webView.requestFocus(View.FOCUS_DOWN);
            }
            AnalyticsTracker.getInstance().logScreen(activity, "bookshelf_storesearch", "SearchFragment");
        }
    }

    /**
     * Single place that sets groupAnimating, so the search box is disabled for exactly as long as
     * the flag is true.
     */
    private void setGroupAnimation(boolean animating) {
        groupAnimating = animating;
        if (searchBox != null) {
            searchBox.setSearchEnabled(!animating);
        }
    }

    /**
     * Stores the tapped row in the inherited pendingIndex. The logging on either side runs only
     * when LogUtil2.isDebug is set.
     */
    private void setSelectedIndex(int index) {
        if (LogUtil2.isDebug) {
            LogUtil2.logTagged("SearchFragment", "setListSelected() start, changed from " + pendingIndex
                    + " to " + index);
        }
        pendingIndex = index;
        if (LogUtil2.isDebug) {
            LogUtil2.logTagged("SearchFragment", "setListSelected() end");
        }
    }

    public boolean isGroupMode() {
        return (displayMode == DisplayMode.MODE_GROUP);
    }


    public boolean isAddBooksMode() {
        return (displayMode == DisplayMode.MODE_ADD_BOOKS);
    }

    /**
     * Shows or hides the web progress bar. webContainer must already be set by
     * initSearchBoxAndWeb, and only setupWebView and the web listeners call this method.
     */
    private void setLoadingState(boolean on) {
        LogUtil2.logTagged("SearchFragment", "##### setLoadingProgress aState = " + on);
        ProgressBar progress;
        if (on) {
            progress = (ProgressBar) webContainer.findViewById(R.id.webview_progress);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress = (ProgressBar) webContainer.findViewById(R.id.webview_progress);
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Group mode shows the footer that the close fling listens on. Search and add-books modes take
     * the last branch and always show frame_menu1.
     */
    private void updateFooterVisibility(View view) {
        if (displayMode == DisplayMode.MODE_GROUP) {
            view.findViewById(R.id.footer).setVisibility(View.VISIBLE);
        } else if (displayMode != DisplayMode.MODE_ADD_BOOKS && displayMode != DisplayMode.MODE_SEARCH) {
            if (isEditMode()) {
                view.findViewById(R.id.frame_menu1).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.frame_menu1).setVisibility(View.VISIBLE);
            }
        } else {
            view.findViewById(R.id.frame_menu1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The previous worker is not interrupted: only the references to it and its handler are
     * dropped before a new pair is created for keyword.
     */
    private void startDisplayThread(String keyword) {
        if ((searchThread != null) || (searchHandler != null)) {
            searchThread = null;
            searchHandler = null;
        }
        searchHandler = new SearchHandler();
        searchThread = new SearchThread(searchHandler, keyword);
        searchThread.start();
    }

    /**
     * Runs on SearchThread. The last ordering argument is 2 when the selected sort button maps to
     * download size and 0 otherwise; a title sort, for example, gives 0. Any exception or null
     * result becomes an empty list, so callers always get a list. Each DownloadEntry is wrapped in
     * a ShelfEntry.
     */
    private ArrayList getGroupData(String keyword) {
        int order = (sortController != null
                && sortController.orderForButtonId(sortController.getSelectedButtonId()) == BookShelfDao.SortOrder.ORDER_BY_DL_SIZE) ? 2 : 0;
        ArrayList books;
        try {
            books = shelfService.searchGroupBooks(keyword, false, sortOrder, order);
        } catch (Exception e) {
            LogUtil2.logVerbose("SearchFragment", "getGroupData() catched exception:" + e);
            books = null;
        }
        if (books == null) {
            return new ArrayList<>();
        }
        ArrayList results = new ArrayList<>(books.size());
        for (DownloadEntry entry : (ArrayList<DownloadEntry>) books) {
            results.add(new ShelfEntry(entry));
        }
        return results;
    }

    /**
     * Background group load. The result goes into groupResults while group mode is still animating
     * open, and straight into shelfBooks otherwise. The handler learns the outcome from
     * message.what, where 0 means success.
     */
    private class SearchThread extends Thread {
        private Handler handler;
        private String keyword;

        SearchThread(Handler handler, String keyword) {
            this.handler = handler;
            this.keyword = keyword;
        }


        @Override
        public void run() {
            ArrayList results = getGroupData(keyword);
            Message message = new Message();
            if (results == null) {
                message.what = 1;
            } else {
                if ((displayMode == DisplayMode.MODE_GROUP) && groupAnimating) {
                    synchronized (groupResults) {
                        groupResults.clear();
                        groupResults.addAll(results);
                        // Cache entries built for the previous list are dropped together with that
                        // list.
                        bookInfoCache.clear();
                    }
                } else {
                    synchronized (shelfBooks) {
                        shelfBooks.clear();
                        bookInfoCache.clear();
                        shelfBooks.addAll(results);
                    }
                }
                message.what = 0;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Created by startDisplayThread with the no-argument Handler constructor, so it runs on the
     * looper of the thread that called that method. It turns the worker's message into either an
     * error toast or a posted redraw.
     */
    private class SearchHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            if (searchThread != null) {
                searchThread = null;
            }
            // Starts as the failure string, so a null message counts as an error. what 1 keeps
            // that string, what 2 switches to the cancel string, and any other value, such as 0 on
            // success, sets -1 and continues.
            int err_id = R.string.sort_reset_failed;
            if (message != null) {
                switch (message.what) {
                    case 1:
                        LogUtil2.logVerbose("SearchFragment", "DisplayContentsHandler#handleMessage err group search");
                        break;
                    case 2:
                        LogUtil2.logVerbose("SearchFragment", "DisplayContentsHandler#handleMessage cancel group search");
                        err_id = R.string.sort_dialog_cancel;
                        break;
                    default:
                        err_id = -1;
                        break;
                }
            } else {
                LogUtil2.logVerbose("SearchFragment", "DisplayContentsHandler#handleMessage null message");
            }
            // On error the list is shown again as it was and a toast appears, with 4000 as its
            // duration argument. The group animation lock is then released so input works again.
            if (err_id > 0) {
                refreshEditAdapter();
                ToastManager.getInstance().showToast(
                        activity.getString(err_id),
                        false,
                        4000
                );
                setGroupAnimation(false);
                return;
            }

            int groupSize = 0;
            // Makes the same choice the worker made, so the count comes from the list it filled.
            if ((displayMode == DisplayMode.MODE_GROUP) && groupAnimating) {
                groupSize = groupResults.size();
            } else {
                groupSize = shelfBooks.size();
            }
            // An empty group result falls back to the search list through requestRefresh(). An empty
            // search result leaves edit mode, because nothing is left to select.
            if (groupSize == 0) {
                setGroupAnimation(false);
                sortController.updateStatusMessage(SortBarController2.SortStatus.STAT_SUCCESS);
                if (displayMode == DisplayMode.MODE_GROUP) {
                    if (isEditMode()) {
                        displayMode = DisplayMode.MODE_SEARCH;
                    }
                    requestRefresh();
                    return;
                } else {
                    setEditMode2(false);
                }
            }
            // showShelfItems ignores calls made off the main thread, so the redraw is posted to
            // messageHandler. The saved position for the mode is applied inside showShelfItems and
            // only then zeroed, so it is used once.
            Runnable doUpdateListView = new Runnable() {
                @Override
                public void run() {
                    if ((displayMode == DisplayMode.MODE_GROUP) && groupAnimating) {
                        synchronized (groupResults) {
                            showShelfItems(isEditMode(), BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST, groupResults);
                        }
                    } else {
                        synchronized (shelfBooks) {
                            showShelfItems(isEditMode(), BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST, shelfBooks);
                        }
                    }
                    refreshEditAdapter();
                    clearModePosition(displayMode);
                }
            };

            messageHandler.post(doUpdateListView);
        }
    }

    /**
     * Group mode reloads through SearchThread using groupKeyword, and the other modes rerun the
     * sort controller in list mode. The sorting status is shown only when no group animation is
     * running.
     */
    @Override
    protected void loadShelfContents() {
        LogUtil2.logTagged("SearchFragment", "loadShelfContents() start");
        if (!groupAnimating) {
            sortController.updateStatusMessage(SortBarController2.SortStatus.STAT_SORTING);
        }
        if (displayMode == DisplayMode.MODE_GROUP) {
            if (sortController != null) {
                startDisplayThread(groupKeyword);
            }
        } else {
            if (sortController != null) {
                sortController.startSortBooks(SortBarController2.ViewMode.MODE_LIST);
            }
        }
    }

    /**
     * Gives menu handling back to this fragment and rebuilds the menu after edit mode ends.
     */
    @Override
    public void onEditModeExit(int aItemId) {
        activity.getFragmentController().setCallback(this);
        activity.getFragmentController().refresh();
    }

    /**
     * On the store tab the web view is torn down and the pending flags are cleared first. When
     * idle, add-books leaves edit mode; group mode either ends edit mode and reloads the group, or
     * returns to the search list; search mode clears the list outside edit mode and returns false,
     * or ends edit mode and reloads. While busy, the running sort is cancelled and true is
     * returned.
     */
    @Override
    public boolean requestRefresh() {
        boolean handled = false;
        if (SearchTab.SEARCH_STORE == searchTab) {
            releaseWebView();
            setGroupAnimation(false);
            searchPending = false;
        }
        if (!searchPending && ((sortController == null) || !sortController.isSortingBusy()) && !groupAnimating) {
            if (displayMode == DisplayMode.MODE_ADD_BOOKS) {
                // handled stays false on this path, so add-books reports the refresh as not
                // handled.
                setEditMode2(false);
            } else {
                if (displayMode == DisplayMode.MODE_GROUP) {
                    if (isEditMode()) {
                        // Stays in group mode: edit mode ends and the group is loaded again.
                        resetSearchView(true);
                    } else {
                        displayMode = DisplayMode.MODE_SEARCH;
                        if (groupKeyword != null) {
                            groupKeyword = null;
                        }
                        updateFooterVisibility(rootView);
                        loadShelfContents();
                    }
                } else {
                    if (!isEditMode()) {
                        clearListAdapter();
                        return handled;
                    }
                    // The edit list's scroll slot is saved before the reload, so showShelfItems
                    // reopens the non-edit list at the same row.
                    savePosition(displayMode);
                    resetSearchView(true);
                }
                handled = true;
            }
            return handled;
        }
        // Reached while a search, a sort or a group animation is in progress. The sort is
        // cancelled and the refresh is reported as handled.
        sortController.cancel(false);
        return true;
    }

    /**
     * Leaves edit mode and drops the selection. Choices on the search list are cleared only when
     * the view exists, and reload fetches the contents again for the current mode. With no view,
     * the method returns before the reload.
     */
    private void resetSearchView(boolean reload) {
        setEditMode2(false);
        clearSelectedContents();
        AbsListView listView = findSearchList();
        if (listView == null) {
            return;
        }
        listView.clearChoices();
        if (reload) {
            loadShelfContents();
        }
    }

    @Override
    public void onResumeShelf() {
        // Tears down the store web view each time the shelf resumes. That also ends edit mode with
        // a reload and leaves group mode, as releaseWebView does.
        releaseWebView();
        super.onResumeShelf();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void reload() {
        clearListAdapter();
        shelfBooks.clear();
        bookInfoCache.clear();
        showWebContent();
        loadShelfContents();
        needsRedisplay = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        shelfBooks.clear();
        bookInfoCache.clear();
        showWebContent();
        loadShelfContents();
        needsRedisplay = false;
    }

    /**
     * Called on resume, on a store-tab refresh and from three teardown callbacks. Each part is
     * skipped once its field is null, so later calls do only the mode reset.
     */
    public void releaseWebView() {

        // Edit mode ends with a reload before the web view goes away, and group mode falls back to
        // search mode.
        if (isEditMode()) {
            resetSearchView(true);
        }
        if (displayMode == DisplayMode.MODE_GROUP) {
            displayMode = DisplayMode.MODE_SEARCH;
        }

        if (webViewSettings != null) {
            webViewSettings.finish();
            webViewSettings = null;
        }
        if (webIfHandler != null) {
            webIfHandler.initListener();
            webIfHandler = null;
        }
        if (webView != null) {
            // Follows the usual WebView teardown order: stop loading, detach the clients, remove
            // the view from its parent, then destroy it.
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            RequestMonitorLogger.recordCrashlyticsLog();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Callers pass isEditMode() as aSuccess, so "true" here means the edit view. In edit mode,
     * group data goes to showGroupResults and other data to createListView; neither sets an item
     * click listener. Outside edit mode, the titled group list or the shelf list is built with
     * click handling. Calls from other threads are ignored, so background work must post here
     * through messageHandler.
     */
    @Override
    protected void showShelfItems(boolean aSuccess, BSFragmentActivity.ShelfViewMode aViewMode, ArrayList aBooks) {
        if (!isOnMainThread()) {
            LogUtil2.logTagged("SearchFragment", "Not UI Thread");
            return;
        }
        ListView lv = findSearchList();
        if (lv == null) {
            return;
        }
        // Both list paths begin in multiple-choice mode with unfocusable items. The builders
        // called below may change this.
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        loadState = AbstractBSMainFragment.STATE_DONE;

        if (aSuccess) {
            if (displayMode == DisplayMode.MODE_GROUP) {
                showGroupResults(aBooks);
            } else {
                createListView(aBooks);
            }
            restorePosition(displayMode);
        } else {
            if (displayMode == DisplayMode.MODE_GROUP) {
                showTitledGroupResults(aBooks);
                restorePosition(displayMode);
                // The panel slides in only when it is not already visible, so reloading an open
                // group does not replay the animation.
                if (findGroupPanel().getVisibility() != View.VISIBLE) {
                    showGroupPanel();
                }
            } else if (displayMode == DisplayMode.MODE_ADD_BOOKS) {
                createListView(aBooks);
            } else {
                createShelfListView(aBooks);
                restorePosition(displayMode);
                // Returning to the plain list slides the group panel out only when it is still
                // showing.
                if (findGroupPanel().getVisibility() == View.VISIBLE) {
                    hideGroupPanel();
                }
            }
        }
        if (displayMode == DisplayMode.MODE_GROUP) {
            if (groupSelection != null) {
                boolean disableFilter = (sortController == null) || !sortController.isVisible();
                // The selection bar expands only in edit mode with at least one book. Filtering is
                // off when the sort bar is missing or hidden, for example in group mode, where the
                // group builders hide it.
                groupSelection.setVisibleExpanded((aSuccess && (aBooks.size() > 0)), disableFilter);
                groupSelection.setItemsFromEntries(aBooks);
            }
        } else {
            if (listSelection != null) {
                boolean disableFilter = (sortController == null) || !sortController.isVisible();
                listSelection.setVisibleExpanded((aSuccess && (aBooks.size() > 0)), disableFilter);
                listSelection.setItemsFromEntries(aBooks);
            }
        }

        // Menu enablement depends on the list just built, so the menu is rebuilt last.
        activity.getFragmentController().refresh();
    }

    /**
     * Search and add-books share the result list, so they read the same ListView but keep separate
     * saved slots.
     */
    private ListView getListViewFor(DisplayMode mode) {
        ListView listView = null;
        switch (mode) {
            case MODE_SEARCH:
                listView = findSearchList();
                break;
            case MODE_GROUP:
                listView = findGroupList();
                break;
            case MODE_ADD_BOOKS:
                listView = findSearchList();
                break;
        }
        return listView;
    }

    /**
     * Saves the first visible adapter position and the top pixel offset of that row. A list with
     * no child views keeps the old values. For example, row 12 scrolled 30px above the list top is
     * saved as 12 and -30.
     */
    private void savePosition(DisplayMode mode) {
        ListView listView = getListViewFor(mode);
        if (listView == null) {
            return;
        }

        if (listView.getChildCount() > 0) {
            savedPositions[mode.ordinal()] = listView.getFirstVisiblePosition();
            savedOffsets[mode.ordinal()] = listView.getChildAt(0).getTop();
        }
    }

    /**
     * setSelectionFromTop places the saved row at the saved offset, so 12 and -30 show row 12 with
     * 30px hidden above. A mode that was never saved opens at the top, because its slots start at
     * 0.
     */
    private void restorePosition(DisplayMode mode) {
        ListView listView = getListViewFor(mode);
        if (listView == null) {
            return;
        }

        listView.setSelectionFromTop(savedPositions[mode.ordinal()], savedOffsets[mode.ordinal()]);
    }

    private void clearModePosition(DisplayMode mode) {
        savedPositions[mode.ordinal()] = 0;
        savedOffsets[mode.ordinal()] = 0;
    }

    private void resetAllPositions() {
        clearModePosition(DisplayMode.MODE_SEARCH);
        clearModePosition(DisplayMode.MODE_ADD_BOOKS);
        clearModePosition(DisplayMode.MODE_GROUP);
    }


    @Override
    protected int getShelfType() {
        return findDefaultShelfIndex();
    }

    @Override
    protected void createShelfGridView(ArrayList aBooks) {

    }

    /**
     * Returns the adapter of the list for the current mode. When the ListView has wrapped it in a
     * WrapperListAdapter (as it does once headers or footers are added), the inner adapter is
     * unwrapped first. Returns null when there is no view or no list.
     */
    @Override
    protected ShelfItemAdapter getCurrentAdapter() {
        if (findResultContainer() == null) {
            return null;
        }
        ListView listView;
        if (displayMode == DisplayMode.MODE_GROUP) {
            listView = findGroupList();
        } else {
            listView = findSearchList();
        }
        if (listView == null) {
            return null;
        }

        if (listView.getAdapter() instanceof WrapperListAdapter) {
            return (SearchListViewAdapter) ((WrapperListAdapter) listView.getAdapter()).getWrappedAdapter();
        }
        return (SearchListViewAdapter) listView.getAdapter();
    }

    /**
     * Merges a selection bar result into selectedContents. On select, each item not yet present is
     * added, so nothing is added twice; on release, each present item is removed. Items are
     * compared as strings. For example, selected [a] with items [a, b]: select gives [a, b], and a
     * release of the same items then gives [].
     */
    private void updateSelections(SortBarController aFooter, ArrayList aItems) {
        if (aItems != null) {
            for (int i = 0; i < aItems.size(); i++) {
                boolean contains = false;
                for (int j = 0; j < selectedContents.size(); j++) {
                    if (((String) aItems.get(i)).equals((selectedContents.get(j)))) {
                        contains = true;
                        break;
                    }
                }
                if ((aFooter != null) && aFooter.getExecAction().equals(SortBarController.ExecAction.EXEC_SELECT) && !contains) {
                    selectedContents.add((String) aItems.get(i));
                } else if ((aFooter != null) && aFooter.getExecAction().equals(SortBarController.ExecAction.EXEC_RELEASE) && contains) {
                    selectedContents.remove(aItems.get(i));
                }
            }
        }
    }

    /**
     * Inflates the layout and wires both selection bars and the sort controller to listeners in
     * this class. In add-books mode neither the tabs nor the web view are set up, so webView and
     * webContainer stay null.
     */
    @Override
    protected View createShelfView() {
        selectedId = getShelfType();
        rootView = activity.getLayoutInflater().inflate(R.layout.fragment_search, null);
        if (displayMode == DisplayMode.MODE_ADD_BOOKS) {
            LinearLayout tabLayout = (LinearLayout) rootView.findViewById(R.id.tab_container);
            tabLayout.setVisibility(View.GONE);
        } else {
            // Without a valid account the tab row is hidden, but the tab fields and the web view
            // are still set up.
            if (!AccountManager.getInstance().hasCorrectAccount()) {
                LinearLayout tabLayout = (LinearLayout) rootView.findViewById(R.id.tab_container);
                tabLayout.setVisibility(View.GONE);
                // hidden, but switchTab still marks them
                shelfTabView = (TextView) rootView.findViewById(R.id.result_list_tab);
                storeTabView = (TextView) rootView.findViewById(R.id.web_tab);
                initSearchBoxAndWeb();
            } else {

                TabClickListener tabClickListener = new TabClickListener();
                shelfTabView = (TextView) rootView.findViewById(R.id.result_list_tab);
                shelfTabView.setTag(SearchTab.SEARCH_SHELF);
                shelfTabView.setOnClickListener(tabClickListener);

                storeTabView = (TextView) rootView.findViewById(R.id.web_tab);
                storeTabView.setTag(SearchTab.SEARCH_STORE);
                storeTabView.setOnClickListener(tabClickListener);
                initSearchBoxAndWeb();
            }
        }
        listSelection = new SortBarController(activity, (ViewGroup) rootView.findViewById(R.id.frame_result_list_container));
        SelectionListener listListener = new SelectionListener();
        listSelection.setListener(listListener);

        groupSelection = new SortBarController(activity, (ViewGroup) rootView.findViewById(R.id.left_group_container));
        SelectionListener groupListener = new SelectionListener();
        groupSelection.setListener(groupListener);

        sortController = new SortBarController2(activity, (ViewGroup) rootView.findViewById(R.id.frame_result_list_container));
        SortListener listener = new SortListener();
        sortController.setCallback(listener);
        sortController.setExternalSource(openMode);
        sortController.applyShelfSort(-1);
        updateFooterVisibility(rootView);
        return rootView;
    }

    /**
     * Builds the store search URL from the https protocol resource and the store search path, then
     * binds the layout's WebView and starts loading it.
     */
    private void initSearchBoxAndWeb() {
        searchUrl = WebViewUtil.getBLSiteFixURLwithAff(RESOURCE_BUNDLE.getString("protocolHttps").trim(), SEARCH_STORE_URL);
        webContainer = (FrameLayout) rootView.findViewById(R.id.webview_container);
        webView = (WebView) webContainer.findViewById(R.id.webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webViewUtil = new WebViewUtil();
        setupWebView();
    }

    /**
     * Shows the group panel, sends footer and panel touches to onTouch for the close fling, and
     * slides the panel up from one panel height below. groupAnimating stays true until the
     * animation ends; at that point the books SearchThread put in groupResults are moved into
     * shelfBooks and given to the adapter.
     */
    private void showGroupPanel() {
        final View parent = findGroupPanel();
        parent.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.footer).setOnTouchListener(this);
        parent.setOnTouchListener(this);
        parent.setOnClickListener(null);

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(AbstractShelfFragment.BATCH_SIZE);
        setGroupAnimation(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }


            @Override
            public void onAnimationRepeat(Animation animation) {
            }


            @Override
            public void onAnimationEnd(Animation animation) {
                // The main menu frame is hidden while the group is open. updateFooterVisibility
                // shows it again in search mode.
                rootView.findViewById(R.id.frame_menu1).setVisibility(View.GONE);
                synchronized (groupResults) {
                    shelfBooks.clear();
                    bookInfoCache.clear();
                    shelfBooks.addAll(groupResults);
                }
                // displayMode is still group here, so this is the group list's adapter, which
                // receives the copied list and is told to rebind.
                ShelfItemAdapter sa = getCurrentAdapter();
                sa.setItems(shelfBooks);

                sa.notifyDataSetInvalidated();
                sa.notifyDataSetChanged();
                setGroupAnimation(false);
            }
        });
        parent.setAnimation(animation);
    }

    /**
     * Reverse slide. The panel stays visible while it moves and is set GONE only when the
     * animation ends. Touch listeners are removed first, so onTouch no longer receives events from
     * the panel or the footer.
     */
    private void hideGroupPanel() {
        final View parent = findGroupPanel();
        parent.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.footer).setOnTouchListener(null);
        parent.setOnTouchListener(null);

        findGroupList().setItemsCanFocus(false);
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
        );
        animation.setDuration(AbstractShelfFragment.BATCH_SIZE);
        setGroupAnimation(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }


            @Override
            public void onAnimationRepeat(Animation animation) {
            }


            @Override
            public void onAnimationEnd(Animation animation) {
                findGroupPanel().setVisibility(View.GONE);
                setGroupAnimation(false);
            }
        });
        parent.setAnimation(animation);

    }

    /**
     * A null view is ignored, for example webView after releaseWebView.
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Teardown runs from onDestroyView, onDestroy and onDetach. releaseWebView skips whatever an
     * earlier call already released.
     */
    @Override
    public void onDestroy() {
        releaseWebView();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        releaseWebView();
        super.onDetach();
    }

    /**
     * On the store tab the keyboard is hidden when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (searchTab == SearchTab.SEARCH_STORE) {
            hideKeyboard(webView);
        }
    }


    /**
     * In edit mode, add-books shows the move title and the other modes the delete title. Outside
     * edit mode the search title is shown.
     */
    @Override
    public String getTitle() {
        if (isEditMode()) {
            return ((displayMode == DisplayMode.MODE_ADD_BOOKS) ?
                    activity.getString(R.string.bookshelf_move).toString() : activity.getString(R.string.bookshelf_delete).toString());
        }
        return activity.getString(R.string.title_search).toString();
    }

    /**
     * Builds the shelf-tab menu. As onItemSelected uses them, 13 and 1 are always enabled and
     * close the search, 7 moves, 8 removes and 11 enters edit mode. Actions need no pending search
     * or sort. Moving also needs a selection and at least one normal shelf, and entering edit mode
     * needs results and a non-sample user.
     */
    @Override
    public ArrayList getItems() {
        ArrayList items = new ArrayList();
        boolean enabled = !searchPending;
        boolean hasWebContent = false;
        boolean hasSelectedContent = false;
        boolean canMove = false;
        if (sortController != null) {
            enabled = !searchPending && !sortController.isSortingBusy();
        }

        if ((shelfBooks.size() > 0) && !libraryStore.isSampleUser()) {
            hasWebContent = true;
        }

        if (isEditMode()) {
            if (selectedContents.size() > 0) {
                hasSelectedContent = true;
            }
            canMove = hasSelectedContent;

            if (userShelfManager.countNormalShelves() == 0) {
                canMove = false;
            }
            // Add-books offers move but not remove, group offers remove but not move, and edit
            // mode in a plain search offers both.
            if (displayMode == DisplayMode.MODE_ADD_BOOKS) {
                items.add(new MenuItemState(13, true));
                items.add(new MenuItemState(1, true));
                items.add(new MenuItemState(7, canMove && enabled));
            } else if (displayMode == DisplayMode.MODE_GROUP) {
                items.add(new MenuItemState(13, true));
                items.add(new MenuItemState(1, true));
                items.add(new MenuItemState(8, hasSelectedContent && enabled));
            } else {
                items.add(new MenuItemState(13, true));
                items.add(new MenuItemState(1, true));
                items.add(new MenuItemState(7, canMove && enabled));
                items.add(new MenuItemState(8, hasSelectedContent && enabled));
            }
        } else {
            items.add(new MenuItemState(13, true));
            items.add(new MenuItemState(1, true));
            items.add(new MenuItemState(11, hasWebContent && enabled));
        }
        return items;
    }

    @Override
    public ArrayList getMenuItems() {
        return null;
    }

    @Override
    public MenuItemsProvider getMenuItemsProvider() {
        return this;
    }

    /**
     * Ignored while a search, a sort or a group animation is running. Id 10 selects all rows, and
     * other unlisted ids do nothing.
     */
    @Override
    public void onItemSelected(int aItemId) {

        if (searchPending || ((sortController != null) && sortController.isSortingBusy()) || groupAnimating) {
            return;
        }

        switch (aItemId) {
            case 1:
            case 13:
                // Leaving from a non-edit group view records search mode first. In edit mode the
                // scroll position is saved before the activity finishes the search.
                if (!isEditMode() && (displayMode == DisplayMode.MODE_GROUP)) {
                    displayMode = DisplayMode.MODE_SEARCH;
                }
                if (isEditMode()) {
                    savePosition(displayMode);
                }
                activity.finishSearch();
                break;
            case 7:
                // In add-books mode, moving books elsewhere is refused with a message naming
                // selectedTitle. In other modes selectedId is reset to -1 before the target shelf
                // dialog opens.
                if (checkConnectionAndConfirm(null) && (selectedContents.size() > 0)) {
                    if (displayMode == DisplayMode.MODE_ADD_BOOKS) {
                        showMessageDialog(R.string.menu_move_shelf, R.string.message_not_move_shelf_to_other);
                    } else {
                        selectedId = -1;
                        showMoveTargetDialog(R.string.popup_title_bookshelf_move, R.string.ok);
                    }
                }
                break;
            case 8:
                if (checkConnectionAndConfirm(null) && (selectedContents.size() > 0)) {
                    // The third argument is false only in group mode.
                    confirmMove(R.string.popup_title_book_content_remove, R.string.popup_message_book_content_remove,
                            displayMode != DisplayMode.MODE_GROUP);
                }
                break;
            case 10:
                // Only resultAdapter, the non-edit search list adapter, is notified after
                // toggling.
                toggleSelectAll();
                if (resultAdapter != null) {
                    resultAdapter.notifyDataSetChanged();
                }
                break;
            case 11:
                if (checkConnectionAndConfirm(null)) {
                    restartShelfLoad();
                }
                break;
        }
    }

    /**
     * Enters edit mode over the current shelfBooks without reloading them. A non-empty keyword is
     * logged as an edit-select search event, and the scroll position is saved so showShelfItems
     * reopens at the same row.
     */
    @Override
    protected void restartShelfLoad() {
        LogUtil2.logTagged("SearchFragment", "## start");
        if (searchBox != null && searchBox.getSearchText() != null && searchBox.getSearchText().length() > 0) {
            Bundle b = new Bundle();
            b.putString("select", "edit");
            b.putString("keyword", searchBox.getSearchText());
            AnalyticsTracker.getInstance().logEvent("search", b);
        }
        savePosition(displayMode);
        setEditMode2(true);
        showShelfItems(isEditMode(), BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST, shelfBooks);
    }

    /**
     * Makes the visible list rebind its rows after the selection changes. Only an adapter that is
     * directly a SearchListViewAdapter is refreshed; a wrapped adapter is left alone.
     */
    @Override
    protected void prepareShelfData() {
        ListView listView;
        if (displayMode != DisplayMode.MODE_GROUP) {
            listView = findSearchList();

        } else {
            listView = findGroupList();
        }
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        if (adapter instanceof SearchListViewAdapter) {
            SearchListViewAdapter sa = (SearchListViewAdapter) adapter;
            sa.notifyDataSetInvalidated();
            sa.notifyDataSetChanged();

            listView.refreshDrawableState();
        }
    }

    /**
     * This lookup and the three below return null until the fragment has a view, so every caller
     * checks the result.
     */
    private FrameLayout findResultContainer() {
        View rootView = getView();
        if (rootView == null) return null;

        return (FrameLayout) getView().findViewById(R.id.search_result_container);
    }

    private ListView findSearchList() {
        View rootView = getView();
        if (rootView == null) return null;
        return (ListView) getView().findViewById(R.id.result_list);
    }

    private ListView findGroupList() {
        View rootView = getView();
        if (rootView == null) return null;
        return (ListView) getView().findViewById(R.id.search_group_list);
    }

    private LinearLayout findGroupPanel() {
        View rootView = getView();
        if (rootView == null) return null;
        return (LinearLayout) getView().findViewById(R.id.left_group_container);
    }

    /**
     * Creates the bridge handler and settings for the current webView, attaches every page
     * listener, then loads searchUrl. RenderGoneListener also calls it to rebuild the page after
     * the renderer is lost.
     */
    private void setupWebView() {
        webIfHandler = new WebIfHandler();
        webViewSettings = new WebViewSettings(webView, new PageProgressListener(), webIfHandler, new WebUrlHandler(), activity);
        webIfHandler.setOnReceivedSchemaListener(new SchemaListener());
        webIfHandler.setOnReceivedPageFinishedListener(new PageFinishedListener());
        webIfHandler.setOnReceivedPageFailureListener(new PageFailureListener());
        webIfHandler.setOnBasicAuthenticationListener(new BasicAuthListener());
        webIfHandler.setOnOfflineRefreshListener(new OfflineRefreshListener());
        webIfHandler.setOnRenderProcessGoneListener(new RenderGoneListener());
        webIfHandler.setOnExceptionListener(new ExceptionListener());
        webViewUtil.wrapLoadUrl(webView, searchUrl);
        setLoadingState(false);
    }


    /**
     * Puts the shelf tab into its loading look: the search box clear button is disabled, the
     * result list is hidden and the overlay for the current mode is shown with the shelf
     * background. refreshEditAdapter undoes each of these steps.
     */
    private void showWebContent() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        if (searchBox != null) {
            searchBox.setClearButtonEnabled(false);
        }
        View resultList = findSearchList();
        if (resultList != null) {
            resultList.setVisibility(View.GONE);
        }

        View errorContainer = null;
        // Group mode has its own overlay inside the panel, and the other modes use the overlay
        // from the base class.
        if (displayMode != DisplayMode.MODE_GROUP) {
            errorContainer = getOverlayLayout();
        } else {
            errorContainer = (FrameLayout) getView().findViewById(R.id.error_overlay_container);
        }
        if (errorContainer != null) {
            errorContainer.setVisibility(View.VISIBLE);
            ShelfUtil.applyShelfBackground(activity, errorContainer);
        }
    }

    /**
     * Detaching the adapter empties the search list on screen without touching shelfBooks.
     */
    private void clearListAdapter() {
        ListView listView = findSearchList();
        if (listView != null) {
            listView.setAdapter(null);
        }
    }

    /**
     * Counterpart of showWebContent. It also notifies the current adapter so that its rows redraw.
     */
    private void refreshEditAdapter() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        if (searchBox != null) {
            searchBox.setClearButtonEnabled(true);
        }
        View errorContainer = null;
        if (displayMode != DisplayMode.MODE_GROUP) {
            errorContainer = getOverlayLayout();
        } else {
            errorContainer = (FrameLayout) getView().findViewById(R.id.error_overlay_container);
        }
        if (errorContainer != null) {
            errorContainer.setVisibility(View.GONE);
        }

        View searchList = findSearchList();
        if (searchList != null) {
            searchList.setVisibility(View.VISIBLE);
        }
        BaseAdapter sa = getCurrentAdapter();
        if (sa != null) {
            sa.notifyDataSetChanged();
        }
    }


    /**
     * Shared by both selection bars. Start, failure and cancel only rebuild the menu.
     */
    protected class SelectionListener implements SortBarListener {

        @Override
        public void onStart2(SortBarController aFooter) {
            activity.getFragmentController().refresh();
        }

        @Override
        public void onFailed(SortBarController aFooter) {
            activity.getFragmentController().refresh();
        }

        @Override
        public void onCancel2(SortBarController aFooter) {
            activity.getFragmentController().refresh();
        }

        @Override
        public void onSuccess(SortBarController aFooter, ArrayList aItems) {
            // Search and add-books merge the bar's items into the current selection. Other modes
            // replace it, and a release leaves it empty. For example, in a group with [a]
            // selected, selecting [b, c] gives [b, c].
            synchronized (selectedContents) {
                if ((displayMode == DisplayMode.MODE_ADD_BOOKS) || (displayMode == DisplayMode.MODE_SEARCH)) {
                    updateSelections(aFooter, aItems);
                } else {
                    selectedContents.clear();
                    if (aFooter != null) {
                        if (aFooter.getExecAction().equals(SortBarController.ExecAction.EXEC_SELECT)) {
                            selectedContents.addAll(aItems);
                        }
                    }
                }
            }
            prepareShelfData();
            activity.getFragmentController().refresh();
        }
    }

    protected class SortListener implements ListActionListener {

        @Override
        public void onSelected(SortBarController2 aSort) {
            // A new sort begins: the overlay stays up until onFilter delivers results. The chosen
            // order is logged by name, and any order not listed is logged as none.
            loadState = AbstractBSMainFragment.STATE_LOADING;
            showWebContent();
            activity.getFragmentController().refresh();

            Bundle b = new Bundle();
            switch (aSort.orderForButtonId(aSort.getSortBar().getSelected())) {
                case ORDER_BY_PURCHASE_DATE:
                    b.putString("sort", "purchase_date");
                    break;
                case ORDER_BY_TITLE_KANA:
                    b.putString("sort", "title");
                    break;
                case ORDER_BY_AUTHOR_NAME_KANA:
                    b.putString("sort", "author");
                    break;
                case ORDER_BY_SHELF:
                    b.putString("sort", "bookshelf_name");
                    break;
                case ORDER_BY_DL_SIZE:
                    b.putString("sort", "dlsize");
                    break;
                default:
                    b.putString("sort", "none");
                    break;
            }
            AnalyticsTracker.getInstance().logEvent("sort_search", b);
        }

        @Override
        public void onDeselected(SortBarController2 aSort) {
            // The search text is cleared and the filter is reset from whatever text remains in the
            // box. refreshEditAdapter then takes down the overlay and shows the list again.
            searchPending = false;
            if (searchBox != null) {
                searchBox.clearSearch();
                if (sortController != null) {
                    sortController.setFilterList(searchBox.splitKeywords(searchBox.getSearchText()));
                }
            }
            activity.getFragmentController().refresh();
            refreshEditAdapter();
        }

        @Override
        public void onReleased(SortBarController2 aSort) {
            // Same steps as onDeselected.
            searchPending = false;
            if (searchBox != null) {
                searchBox.clearSearch();
                if (sortController != null) {
                    sortController.setFilterList(searchBox.splitKeywords(searchBox.getSearchText()));
                }
            }
            activity.getFragmentController().refresh();
            refreshEditAdapter();
        }

        /**
         * Replaces shelfBooks under its lock. With an empty result, group mode falls back to
         * search. Add-books stays in edit mode, search keeps its current edit state, and any other
         * case leaves edit mode. The list itself is redrawn on messageHandler.
         */
        @Override
        public void onFilter(SortBarController2 aSort, final ArrayList aBooks) {
            synchronized (shelfBooks) {
                loadState = AbstractBSMainFragment.STATE_DONE;
                // In this path the data and the adapter are updated in place, with no posted
                // redraw, no mode change and no clearing of searchPending.
                if (refreshPending2) {
                    refreshPending2 = false;
                    shelfBooks.clear();
                    bookInfoCache.clear();
                    shelfBooks.addAll(aBooks);
                    refreshEditAdapter();

                    setAdapterItems(aBooks);
                    return;
                } else {
                    shelfBooks.clear();
                    bookInfoCache.clear();
                    shelfBooks.addAll(aBooks);
                }
            }
            if ((shelfBooks != null) && (shelfBooks.size() == 0)) {
                sortController.updateStatusMessage(SortBarController2.SortStatus.STAT_SUCCESS);
                if (displayMode == DisplayMode.MODE_GROUP) {
                    displayMode = DisplayMode.MODE_SEARCH;
                    requestRefresh();
                    return;
                } else {
                    if (displayMode == DisplayMode.MODE_ADD_BOOKS) {
                        setEditMode2(true);
                    } else if ((displayMode == DisplayMode.MODE_SEARCH) && isEditMode()) {
                        setEditMode2(true);
                    } else {
                        setEditMode2(false);
                    }
                }
            }
            // The redraw is posted because showShelfItems ignores calls made off the main thread.
            // It reads shelfBooks under the same lock used for filling it.
            Runnable doUpdateListView = new Runnable() {
                @Override
                public void run() {
                    synchronized (shelfBooks) {
                        showShelfItems(isEditMode(), BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST, shelfBooks);
                    }
                    refreshEditAdapter();
                    clearModePosition(displayMode);
                }
            };
            messageHandler.post(doUpdateListView);
            // The search counts as finished only once the redraw has been queued.
            searchPending = false;
            if (searchBox != null) {
                searchBox.updateSearchText();
            }
            activity.getFragmentController().refresh();
        }
    }

    /**
     * Each tab view carries its SearchTab as a tag, set in createShelfView. Clicks are dropped
     * while a search, a sort or a group animation is running.
     */
    public class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (searchPending || ((sortController != null) && sortController.isSortingBusy() || groupAnimating)) {
                LogUtil2.logTagged("SearchFragment", "##### TabClickListener isSearch = " + searchPending + ", isSorting = " + sortController.isSortingBusy() + ", isGroupAnimation = " + groupAnimating);
                return;
            }
            SearchTab selectTab = (SearchTab) v.getTag();
            switchTab(selectTab);
        }
    }

    /**
     * Handles a row tap on the search or group list. In search mode a groupable entry opens its
     * group: the animation lock is set, the search position is saved and the group loads in the
     * background. Otherwise the entry is opened only when it is downloading, has no download date
     * or needs an account check. A passed time limit shows a dialog offering removal instead.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        if (searchBox != null) {
            searchBox.hideKeyboard();
        }

        if (groupAnimating) {
            return;
        }

        setSelectedIndex(position);
        // position indexes shelfBooks, which in group mode holds the group copied in when the open
        // animation ended.
        final DownloadEntry entry = bookInfoCache.loadEntry(shelfBooks.get(position), -1);
        selectedId = entry.getVolumeNo();
        boolean group = (displayMode == DisplayMode.MODE_SEARCH && entry.isGroupable(false));
        if (searchBox != null && searchBox.getSearchText() != null && searchBox.getSearchText().length() > 0) {
            Bundle b = new Bundle();
            b.putString("select", "list");
            b.putString("keyword", searchBox.getSearchText());
            if (group) {
                b.putString("title", entry.getGroupTitle());
            } else {
                b.putString("title", entry.getTitle());
            }
            AnalyticsTracker.getInstance().logEvent("search", b);
        }

        if (group) {
            setGroupAnimation(true);
            displayMode = DisplayMode.MODE_GROUP;
            groupKeyword = entry.getGroupKey();
            savePosition(DisplayMode.MODE_SEARCH);
            loadShelfContents();
        } else if ((entry.getStatus() == DownloadEntry.DownloadStatus.STATUS_DOWNLOADING) || (entry.getDownloadDate() == null) || ShelfUtil.checkAccountRequired(activity)) {
            final String contentsId = entry.getBookId();
            // The limit is checked from the entry's group key and limit info. The dialog's
            // negative listener does nothing, and only the positive button removes the book.
            if ((new TimeLimitChecker(entry.getGroupKey(), entry.getLimitInfo()).isLimited())) {
                LogUtil2.logTagged("SearchFragment", "#### over time_limit");
                new HtmlMessageDialog(
                        activity,
                        R.string.title_use_limited_time_title,
                        ShelfUtil.getTimeLimitMessage(activity),
                        R.string.ok,
                        R.string.cancel,
                        new TimeLimitClickListener(contentsId),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        },
                        true
                );

                return;
            }

            openListItem(view, position);
        }
    }

    protected void openListItem(View view, int position) {
        onTouchListItem(view, position);
    }

    /**
     * Reruns the current load, keeping the scroll position and detaching the old adapter first.
     */
    public void restartSearch() {
        savePosition(displayMode);
        clearListAdapter();
        loadShelfContents();
    }


    /**
     * Removes an expired book: its stored files through ViewerDataUtil, then its database row,
     * then the in-memory shelf entry. A failure at any step is logged and skips the remaining
     * steps, including the analytics events.
     */
    public class TimeLimitClickListener implements DialogInterface.OnClickListener {

        String contentId;
        public TimeLimitClickListener(String contentId) {
            this.contentId = contentId;
        }
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            try {
                ViewerDataUtil.removeBookContents(BookShelfDao.getInstance().getTitleVolume(contentId), activity);
                BookShelfDao.getInstance().deleteBook(contentId);
                removeShelfBook(contentId);
                Bundle b = new Bundle();
                b.putString("select", "expiration");
                AnalyticsTracker.getInstance().logEvent("remove_content", b);
                AnalyticsTracker.getInstance().logSimpleEvent("remove_content_limited");
            } catch (DatabaseException exception) {
                LogUtil2.logVerbose("SearchFragment", "PositiveTimeLimitClickListener.onClick() catched exception:" + exception);
            } catch (ShelfException exception) {
                LogUtil2.logExceptionDetail(exception);
            }
        }
    }

    /**
     * Asks for a user name and password in two fields. Confirming stores them in the web settings
     * for host and realm and lets the request proceed, and cancelling cancels it. authDialog is
     * cleared on both paths, so the next challenge can show a dialog.
     */
    private void showBasicAuthDialog(final HttpAuthHandler handler, final String host, final String realm) {
        if (authDialog != null) {
            return;
        }
        userNameField = new EditText(activity);
        passwordField = new EditText(activity);
        authDialog = DialogHelper.createDoubleEditDialog(
                activity,
                userNameField,
                passwordField,
                R.string.dialog_basic_auth_user_title,
                R.string.dialog_basic_auth_pass_title,
                R.string.positive_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String userName = userNameField.getText().toString();
                        String password = passwordField.getText().toString();
                        webViewSettings.setBasicAuth(host, realm, userName, password);
                        handler.proceed(userName, password);
                        authDialog = null;
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        authDialog = null;
                    }
                }
        );
        authDialog.show();
    }

    /**
     * Shows the spinner from page start to page finish and gives the web view focus once a page
     * has loaded. Progress ticks are ignored.
     */
    private class PageProgressListener implements PageProgress {

        @Override
        public void finish(String url) {
            setLoadingState(false);
            webView.requestFocus(View.FOCUS_DOWN);
        }

        @Override
        public void progress(int progress) {
        }

        @Override
        public void start(String url) {
            setLoadingState(true);
        }
    }

    /**
     * URLs pass through unchanged before loading.
     */
    private class WebUrlHandler implements IWebViewURL {

        @Override
        public String convertUrlBeforeLoad(String aOrgUrl) {
            return aOrgUrl;
        }

        @Override
        public boolean webIfUrl(String aOrgUrl) {
            // A null or empty URL is absorbed without any action.
            if (aOrgUrl == null || aOrgUrl.equals(""))
                return true;

            String isServerMaintenance = RESOURCE_BUNDLE.getString("serverMaintenance").trim();
            Uri uri = Uri.parse(aOrgUrl);
            // When the query parameter named by the serverMaintenance resource equals "1", the
            // page stays in this web view. Any other URL is logged with its source and handed to
            // the activity's store screen.
            String query_server_maintenance = uri.getQueryParameter(isServerMaintenance);
            if ("1".equals(query_server_maintenance)) {
                webViewUtil.wrapLoadUrl(webView, aOrgUrl);
            } else {

                if (webViewSettings != null) {
                    webViewSettings.setLastLoadingUrl(null);
                }

                Bundle b = new Bundle();
                // isContainsURL may throw, so the source falls back to unknown.
                try {
                    if (WebViewUtil.isContainsURL(aOrgUrl, "useSearchBox")) {
                        b.putString("select_from", "keyword");
                    } else if (WebViewUtil.isContainsURL(aOrgUrl, "storeBuyURL")) {
                        b.putString("select_from", "recommend");
                    } else {
                        b.putString("select_from", "unknown");
                    }
                } catch (Exception e) {
                    b.putString("select_from", "unknown");
                }
                AnalyticsTracker.getInstance().logEvent("view_store", b);

                activity.openStoreUrl(aOrgUrl);
            }
            return true;
        }
    }

    private class SchemaListener implements WebIfHandler.OnReceivedSchemaListener {

        /**
         * Both schema callbacks only log.
         */
        @Override
        public void OnReceivedSchema(String schema) {
            LogUtil2.logTagged("SearchFragment", "##### OnReceivedSchema enter. schema = " + schema);
        }


        @Override
        public void OnReceivedUrl(String url) {
            LogUtil2.logTagged("SearchFragment", "##### OnReceivedUrl enter. url = " + url);
        }

    }

    private class PageFinishedListener implements WebIfHandler.OnReceivedPageFinishedListener {

        @Override
        public void OnReceivedPageFinished(String url, String errorChkUrl) {
            // When there is more than one history entry and the oldest is the local error page,
            // history is cleared, so going back cannot reach the error page.
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            if (backForwardList.getSize() > 1) {
                WebHistoryItem historyItem = backForwardList.getItemAtIndex(0);
                if (historyItem.getUrl().equals(ERROR_PAGE_URL)) {
                    webView.clearHistory();
                }
            }
            setLoadingState(false);
        }
    }

    private class PageFailureListener implements WebIfHandler.OnReceivedPageFailureListener {

        @Override
        public void OnReceivedPageFailure(int status, String info, String url) {
            // Any failure, whatever its status, replaces the page with the local error page.
            LogUtil2.logVerbose("SearchFragment", "Http Status:" + status + " (" + info + ") / URL=" + url);
            webViewUtil.wrapLoadUrl(webView, ERROR_PAGE_URL);
            setLoadingState(false);
        }
    }

    private class BasicAuthListener implements WebIfHandler.OnBasicAuthenticationListener {

        @Override
        public void OnBasicAuthEntry(HttpAuthHandler handler, String host, String realm) {
            showBasicAuthDialog(handler, host, realm);
        }
    }

    private class OfflineRefreshListener implements WebIfHandler.OnOfflineRefreshListener {

        @Override
        public void OnOfflineRefresh() {
            // Drops an error-page history entry in the same way as PageFinishedListener, then
            // loads the store search again.
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            if (backForwardList.getSize() > 1) {
                WebHistoryItem historyItem = backForwardList.getItemAtIndex(0);
                if (historyItem.getUrl().equals(ERROR_PAGE_URL)) {
                    webView.clearHistory();
                }
            }
            webViewUtil.wrapLoadUrl(webView, searchUrl);
        }
    }

    private class RenderGoneListener implements WebIfHandler.OnRenderProcessGoneListener {

        /**
         * The old WebView is torn down and a new one is created in code, added to webContainer at
         * full size and wired again through setupWebView. webIfHandler is reset only after the old
         * view has been destroyed.
         */
        @Override
        public void OnRenderProcessGone() {
            webViewSettings = null;
            if (webView != null) {
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                unregisterForContextMenu(webView);

                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }
                webView.destroy();
                webView = null;
            }
            if (webIfHandler != null) {
                webIfHandler.initListener();
                webIfHandler = null;
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );

            webView = new WebView(activity);
            webView.setLayoutParams(layoutParams);
            webContainer.addView(webView);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            setupWebView();
        }
    }

    /**
     * Acts half a second later through a new Handler. The string must parse as an integer, or
     * parseInt throws inside the runnable. Code 20017 also shows the sync dialog and page 1 before
     * making the same download call as every other code.
     */
    private class ExceptionListener implements WebIfHandler.OnExceptionListener {
        @Override
        public void OnException(final String exception) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Integer.parseInt(exception) != 20017) {
                        activity.startDownloadContents(2, exception);

                    } else {
                        activity.showSyncDialog();
                        activity.showPageAndRefresh(1);
                        activity.startDownloadContents(2, exception);
                    }
                }
            }, 500L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the sort preference before any view or sort controller is built.
        SortShelfPreference.getInstance().load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The starting tab is applied after the base class has built the view. In add-books mode
        // there are no tabs, so nothing is switched.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (displayMode != DisplayMode.MODE_ADD_BOOKS) {
            switchTab(searchTab);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        if (searchBox != null) {
            searchBox.hideKeyboard();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new search bar controller is built on each start, and its searches go to
        // searchWithKeyword.
        searchBox = new SearchBarController(
                activity, new SearchBarController.SearchListener() {
            @Override
            public void onSearch(String text) {
                searchWithKeyword(text);
            }
        },
                this
        );
        TextView titleText = (TextView) activity.findViewById(R.id.collection_name);
        titleText.setSelected(true);

        RelativeLayout logo = (RelativeLayout) activity.findViewById(R.id.logo);
        // Tapping the logo closes an open group the same way the close fling does. Outside group
        // mode a tap does nothing.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (displayMode == DisplayMode.MODE_GROUP) {
                    if (isEditMode()) {
                        resetSearchView(false);
                    }
                    requestRefresh();
                }
            }
        });
        ShelfDetailPreference pref = ShelfDetailPreference.getInstance();
        pref.load(activity);
        // Ascending maps to 0 and any other order to 1, the value getGroupData passes on as
        // sortOrder.
        if (pref.getSortOrder() == ShelfDetailPreference.SortOrder.ASCENDING) {
            sortOrder = 0;
        } else {
            sortOrder = 1;
        }
    }

    /**
     * In group mode with no animation running, touches feed the gesture detector and return false,
     * so the views still receive them. A down event on the footer marks the start of a close
     * fling. In any other state the touch is consumed by returning true.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int id = view.getId();
        int action = event.getAction();
        if (!groupAnimating && displayMode == DisplayMode.MODE_GROUP) {
            if (id == R.id.footer && action == MotionEvent.ACTION_DOWN) {
                touchingTop = true;
            }
            gestureDetector.onTouchEvent(event);
            return false;
        }
        return true;
    }

    /** Hands the shown list adapter the new items (no redraw). */
    private void setAdapterItems(ArrayList aBooks) {
        ShelfItemAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.setItems(aBooks);
        }
    }

    /**
     * The message is formatted with selectedTitle. OK runs the move-position listener from the
     * base class, and cancel has no listener.
     */
    public void showMessageDialog(int aTitleId, int aMessageId) {
        LogUtil2.logTagged("SearchFragment", "## start");
        new ConfirmDialog(activity, aTitleId, activity.getString(aMessageId, selectedTitle),
                R.string.ok,
                R.string.cancel,
                new AbstractBSMainFragment.MovePositionListener(),
                null,
                true
        );
    }

    @Override
    public void saveScrollPosition() {
        // Saves into the slot of the current display mode only.
        savePosition(displayMode);
    }

    /**
     * Menu for the store tab, with only the two close items. Closing ends edit mode with a reload,
     * forces search mode and then finishes the search.
     */
    private class StoreMenuCallback implements MenuCallback {

        @Override
        public void onItemSelected(int aItemId) {
            if (aItemId == 1 || aItemId == 13) {
                if (isEditMode()) {
                    resetSearchView(true);
                }
                displayMode = DisplayMode.MODE_SEARCH;
                activity.finishSearch();
            }
        }

        @Override
        public ArrayList getItems() {
            ArrayList localItemIds = new ArrayList();
            localItemIds.add(new MenuItemState(13, true));
            localItemIds.add(new MenuItemState(1, true));
            return localItemIds;
        }

        @Override
        public String getTitle() {
            // The store tab keeps the shelf search menu title whatever the edit state.
            return activity.getString(R.string.menu_search_book_shelf).toString();
        }
    }

}
