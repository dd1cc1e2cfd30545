/*
 * Drives a bar of sort buttons for a book shelf screen. It turns the chosen button into a database
 * sort order, loads that shelf's books in that order and reports the outcome to a listener.
 * applyShelfSort reads the order stored for a shelf, forces it into the orders allowed for that
 * kind of shelf and selects the matching button; it loads nothing. A button click or
 * startSortBooks starts a SortThread that calls sortBookList, which refills the shared books list
 * under its lock and saves the order. The thread then posts code 0, 1 or 2 (success, failure,
 * cancel) to a SortHandler, which updates the status, the toasts, the selected button and the
 * listener. getSortedBooks runs the same load on the calling thread, and the status fields are
 * shared by all of these paths.
 */
package app.sortbar;

import app.exception.DatabaseException;
import app.model.BookEntryCache;
import app.model.Shelf;
import app.preference.SortShelfPreference;
import app.shelf.BookShelfDao;
import app.toast.ToastManager;
import app.util.LogUtil2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfInfo;

public class SortBarController2 {
    /**
     * Key passed to ToastManager for the progress toast, so dismissProgress removes only the
     * progress this controller showed.
     */
    private final String tag = "SortBarController";

    public enum ExternalSource {
        EXT_NONE,
        EXT_SEARCH,
        EXT_ADD_BOOKS,
    }
    public enum SortStatus {
        STAT_NONE,
        STAT_SORTING,
        STAT_CANCEL,
        STAT_FAILED,
        STAT_SUCCESS,
    }
    public enum ViewMode {
        MODE_THUMBNAIL,
        MODE_LIST,
    }

    /**
     * Set to this at the end of the constructor and passed to every listener callback, because
     * inside the inner classes "this" is the inner instance.
     */
    private SortBarController2 owner = null;
    /**
     * One list shared with the worker thread and handed back to callers. sortBookList clears and
     * refills it inside synchronized(books), and the handler passes this same instance to
     * onFilter.
     */
    private ArrayList books = null;
    /**
     * Cleared each time sortBookList refills books from a query.
     */
    private BookEntryCache sortHelper = new BookEntryCache();
    private BookShelfDao settings = null;
    private ShelfInfo shelfManager = null;
    private ListActionListener callback = null;
    private Activity activity = null;
    private SortMenuView sortBar = null;
    /**
     * Passed as is to the keep, search and downloaded queries; null until setFilterList is called.
     * Only the reference is stored, so the next sort sees the list as it is then.
     */
    private ArrayList filterList = null;
    /**
     * In thumbnail mode the generic shelf branch of sortBookList passes order flag 1 instead of
     * the flag for the order.
     */
    private ViewMode viewMode = ViewMode.MODE_LIST;
    /**
     * -1 is also the search shelf id used in sortBookList.
     */
    private int shelfId = -1;
    /**
     * Both are replaced on every restart. The handler compares itself with sortHandler to drop
     * messages from a sort that is no longer current.
     */
    private SortThread sortThread = null;
    private SortHandler sortHandler = null;
    /**
     * STAT_SORTING from the start of a sort until the handler records success, failure or cancel;
     * cancel() sets STAT_CANCEL at once.
     */
    private SortStatus sortStatus = SortStatus.STAT_NONE;
    /**
     * Button of the last sort that succeeded, or the one picked by applyShelfSort. Failure and
     * cancel put the selection back to it, and a click on it is ignored.
     */
    private int selectedButtonId = R.id.sortbar_title;
    /**
     * Set only by a button click. Together with STAT_SORTING it makes isSortingBusy true. It is
     * cleared by success, or by a status update while a cancel(true) is pending.
     */
    private boolean sorting = false;
    private boolean statusShown = false;
    /**
     * Set from cancel's argument; updateStatusMessage shows toasts only while it is true.
     */
    private boolean cancelled = false;
    /**
     * Chooses which preference the search shelf (-1) reads and saves its order in. With EXT_NONE
     * the search shelf order is neither read nor saved.
     */
    private ExternalSource externalSource = ExternalSource.EXT_NONE;

    /**
     * Builds the sort bar, gives each button its listener and starts it hidden. It adds the bar to
     * parentView when one is given; otherwise the caller can place it through getSortBar.
     */
    public SortBarController2(Activity context, ViewGroup parentView) {
        activity = context;

        settings = BookShelfDao.getInstance();
        shelfManager = ShelfInfo.getInstance();

        books = new ArrayList();
        sortBar = new SortMenuView(context);
        sortBar.setTitleButtonEvent(new TitleClickListener());
        sortBar.setAuthorButtonEvent(new AuthorClickListener());
        sortBar.setPurchaseButtonEvent(new PurchaseClickListener());
        sortBar.setGenreButtonEvent(new GenreClickListener());
        sortBar.setShelfButtonEvent(new ShelfClickListener());
        sortBar.setDateButtonEvent(new DateClickListener());
        sortBar.setSizeButtonEvent(new SizeClickListener());
        sortBar.setReadingButtonEvent(new ReadingClickListener());
        sortBar.setDLSizeButtonEvent(new DlSizeClickListener());
        sortBar.setDlStartDateButtonEvent(new DlStartDateClickListener());

        setVisible(false);
        owner = this;
        if (parentView != null) {
            parentView.addView(sortBar);
        }
    }

    /**
     * Maps an order to its button. Orders without a button, such as ORDER_BY_DB, fall to the
     * default case: the keep shelf gets the download date button and every other shelf gets the
     * purchase button.
     */
    private void selectButtonForOrder(BookShelfDao.SortOrder selectedOrder) {
        switch (selectedOrder) {
            case ORDER_BY_TITLE_KANA: {
                sortBar.setSelected(R.id.sortbar_title);
            } break;
            case ORDER_BY_AUTHOR_NAME_KANA: {
                sortBar.setSelected(R.id.sortbar_author);
            } break;
            case ORDER_BY_PURCHASE_DATE: {
                sortBar.setSelected(R.id.sortbar_purchase);
            } break;
            case ORDER_BY_GENRE: {
                sortBar.setSelected(R.id.sortbar_genre);
            } break;
            case ORDER_BY_SHELF: {
                sortBar.setSelected(R.id.sortbar_shelf);
            } break;
            case ORDER_BY_KEEP_DATE: {
                sortBar.setSelected(R.id.sortbar_dldate);
            } break;
            case ORDER_BY_DL_SIZE: {
                sortBar.setSelected(R.id.sortbar_size);
            } break;
            case ORDER_BY_READING_DATE: {
                sortBar.setSelected(R.id.sortbar_reading_date);
            } break;
            case ORDER_BY_DOWNLOADED_SIZE: {
                sortBar.setSelected(R.id.sortbar_dlsize);
            } break;
            case ORDER_BY_DL_START_DATE: {
                sortBar.setSelected(R.id.sortbar_dl_start_date);
            } break;
            default: {
                if (shelfId == shelfManager.getKeepShelfId()) {
                    sortBar.setSelected(R.id.sortbar_dldate);
                } else {
                    sortBar.setSelected(R.id.sortbar_purchase);
                }
            } break;
        };
        // Read back from the bar instead of storing the requested id, so the field matches what
        // the bar reports.
        selectedButtonId = sortBar.getSelected();
    }

    /**
     * Picks the query for the shelf id, refills books under its lock and then saves the order for
     * that shelf. It returns false for a null list, a null query result or a DatabaseException,
     * and true otherwise. It runs on the worker thread from SortThread and on the caller's thread
     * from getSortedBooks.
     */
    private boolean sortBookList(int shelfId, ArrayList books, BookShelfDao.SortOrder order, ArrayList filterList) {
        Shelf bookList;
        boolean result = false;

        if (books == null) {
            return result;
        }
        try {
            if (shelfId == shelfManager.getKeepShelfId()) {
                // The keep shelf is checked before the fixed negative ids, using the id given by
                // ShelfInfo.
                bookList = settings.getBookList(order, getOrderFlag(order), filterList);
                synchronized (books) {
                    books.clear();
                    sortHelper.clear();
                    books.addAll(bookList.getSubItems());
                }
            } else if (shelfId == shelfManager.getSampleShelfId()) {
                bookList = settings.getSampleTitles(order, getOrderFlag(order));
                synchronized (books) {
                    books.clear();
                    sortHelper.clear();
                    books.addAll(bookList.getSubItems());
                }
            } else if (shelfId == -1) { /* Search Bookshelf */
                ArrayList items = settings.querySearchBooks(order, getOrderFlag(order), filterList);
                // A null result returns false before books is cleared, so the list keeps its
                // previous contents.
                if (items == null) {
                    return result;
                }
                synchronized (books) {
                    books.clear();
                    sortHelper.clear();
                    books.addAll(items);
                }
            } else if (shelfId == -2) { /* BookmarkShelf */
                ArrayList items = settings.getBookmarkedTitles(order, getOrderFlag(order));
                if (items == null) {
                    return result;
                }
                synchronized (books) {
                    books.clear();
                    sortHelper.clear();
                    books.addAll(items);
                }
            } else if (shelfId == 6) {
                // Shelf 6 always sorts by reading date, whatever was requested, and this forced
                // order is also the one saved below.
                order = BookShelfDao.SortOrder.ORDER_BY_READING_DATE;
                bookList = settings.queryShelfBooks(shelfId, order, getOrderFlag(order));
                synchronized (books) {
                    books.clear();
                    sortHelper.clear();
                    books.addAll(bookList.getSubItems());
                }
            } else if (shelfId == shelfManager.getRecommendShelfId()) { /* RecommendShelf */
                // The recommend shelf always uses ORDER_BY_RECOMMEND. That order has no code of
                // its own, so orderCode saves it as 1.
                order = BookShelfDao.SortOrder.ORDER_BY_RECOMMEND;
                bookList = settings.queryShelfBooks(shelfId, order, getOrderFlag(order));
                synchronized (books) {
                    books.clear();
                    sortHelper.clear();
                    // Keeps at most the first ten items; for example, 25 results give 10 books and
                    // 7 results give all 7.
                    if (bookList.getSubItems().size() > 10) {
                        for (int i = 0; i < 10; i++) {
                            books.add(bookList.getSubItems().get(i));
                        }
                    } else {
                        books.addAll(bookList.getSubItems());
                    }
                }
            } else if (shelfId == -3) {
                // Shelf -3 is filled by the activity's collectShelfItems rather than a query. When
                // the activity is of another type, books is left unchanged and the method still
                // reports success.
                if (activity instanceof BSFragmentActivity) {
                    ((BSFragmentActivity)activity).collectShelfItems(books, true);
                }
            } else if (shelfId == -4) { /* Downloaded contents */
                ArrayList items = settings.queryBooks(order, getOrderFlag(order), filterList);
                if (items == null) {
                    return result;
                }
                synchronized (books) {
                    books.clear();
                    sortHelper.clear();
                    books.addAll(items);
                }
            } else {
                if (viewMode == ViewMode.MODE_THUMBNAIL) {
                    // Thumbnail mode always passes flag 1; list mode passes the flag that
                    // getOrderFlag gives for the order.
                    bookList = settings.queryShelfBooks(shelfId, order, 1);
                } else {
                    bookList = settings.queryShelfBooks(shelfId, order, getOrderFlag(order));
                }
                synchronized (books) {
                    books.clear();
                    sortHelper.clear();
                    books.addAll(bookList.getSubItems());
                }
            }
            // Saving: -4 goes to the downloaded preference, -2 to the bookmark preference and -1
            // to the preference chosen by externalSource. Every other id, including keep, sample
            // and -3, is written to the shelf row.
            if (shelfId != -4) {
                if (shelfId != -2) {
                    if (shelfId != -1) {
                        Shelf shelf = new Shelf();
                        shelf.setId(shelfId);
                        // The order code is stored in the limit field and the flag in the page
                        // size field. For example, shelf 12 sorted by author gets limit 4 and page
                        // size 0.
                        shelf.setLimit(orderCode(order));
                        shelf.setPageSize(getOrderFlag(order));
                        BookShelfDao.getInstance().updateShelfSort(shelf);
                    } else {
                        if (externalSource == ExternalSource.EXT_ADD_BOOKS) {
                            SortShelfPreference.getInstance().setAddBooksSort(orderCode(order));
                        } else if (externalSource == ExternalSource.EXT_SEARCH) {
                            SortShelfPreference.getInstance().setSearchShelfSort(orderCode(order));
                        }
                    }
                } else {
                    SortShelfPreference.getInstance().setBookmarkShelfSort(orderCode(order));
                }
            } else {
                SortShelfPreference.getInstance().setDownloadedBooksSort(orderCode(order));
            }
            // Reached only when no DatabaseException was thrown; other exceptions pass to the
            // caller.
            result = true;
        } catch (DatabaseException e) { /* Constructing error message */
            StringBuilder builder = new StringBuilder();
            builder.append("sortBookList() catched exception:");
            builder.append(e);
            // A database error is only logged, and the result stays false.
            LogUtil2.logVerbose("SortBarControl", builder.toString());
        }
        return result;
    }

    private void restartSortThread(ViewMode viewMode) throws InterruptedException {
        // Interrupts a running thread and drops both references. With sortHandler replaced, any
        // late message from the old thread fails the handler's identity check.
        if (sortThread != null) {
            if (sortThread.isAlive()) {
                sortThread.interrupt();
            }
            sortThread = null;
            sortHandler = null;
        }

        // The order comes from the button now selected on the bar, which onSortBarClick has
        // already updated.
        BookShelfDao.SortOrder sortOrder = orderForButtonId(sortBar.getSelected());

        /* Processing when view mode is THUMBNAIL */
        if (viewMode == ViewMode.MODE_THUMBNAIL) {
            // Thumbnail mode ignores the button and uses ORDER_BY_USER_SETTING, for which
            // getOrderFlag gives 0 and orderCode gives 1.
            sortOrder = BookShelfDao.SortOrder.ORDER_BY_USER_SETTING;
        }
        // Created with the no-argument Handler constructor, so its messages are handled on the
        // looper of the thread that calls this method.
        sortHandler = new SortHandler();
        // The thread takes the current shelfId and filterList, and the shared books list.
        sortThread = new SortThread(sortHandler, shelfId, books, sortOrder, filterList);
        sortThread.start();
    }

    /**
     * Returns 1 for the purchase, keep date, download size and reading date orders, and 0 for the
     * rest. Orders not listed, such as ORDER_BY_RECOMMEND, also give 0. The value is passed to the
     * DAO queries and saved in the shelf's page size field.
     */
    private int getOrderFlag(BookShelfDao.SortOrder order) {
        int orderFlag = 0;

        switch (order) {
            case ORDER_BY_DB:
            case ORDER_BY_TITLE_KANA:
            case ORDER_BY_AUTHOR_NAME_KANA:
            case ORDER_BY_GENRE:
            case ORDER_BY_SHELF:
            case ORDER_BY_DOWNLOADED_SIZE:
            case ORDER_BY_DL_START_DATE:
                orderFlag = 0;
            break;
            case ORDER_BY_PURCHASE_DATE:
            case ORDER_BY_KEEP_DATE:
            case ORDER_BY_DL_SIZE:
            case ORDER_BY_READING_DATE:
                orderFlag = 1;
            break;
            default:
                break;
        };
        return orderFlag;
    }

    /**
     * Turns a stored code back into an order, undoing orderCode. Codes 2, 5, 6 and any unknown
     * code give ORDER_BY_DB. Both ORDER_BY_DB and purchase date are saved as 1, so either one
     * reads back as purchase date.
     */
    private BookShelfDao.SortOrder orderForSourceType(int sourceType) {
        BookShelfDao.SortOrder sortOrder = BookShelfDao.SortOrder.ORDER_BY_DB;
        switch (sourceType) {
            case 1:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE;
            break;
            case 3:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA;
            break;
            case 4:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_AUTHOR_NAME_KANA;
            break;
            case 5:
            case 6:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_DB;
            break;
            case 7:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_GENRE;
                break;
            case 8:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_SHELF;
                break;
            case 9:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_KEEP_DATE;
                break;
            case 10:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_DL_SIZE;
                break;
            case 11:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_READING_DATE;
                break;
            case 12:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_DOWNLOADED_SIZE;
                break;
            case 13:
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_DL_START_DATE;
                break;
            default:
                break;
        };
        return sortOrder;
    }

    /**
     * Gives the code saved for an order. Orders without a case, such as ORDER_BY_RECOMMEND and
     * ORDER_BY_USER_SETTING, keep the default 1.
     */
    private int orderCode(BookShelfDao.SortOrder order) {
        int sortCode = 1;
        switch (order) {
            case ORDER_BY_DB: {
                sortCode = 1;
            } break;
            case ORDER_BY_PURCHASE_DATE: {
                sortCode = 1;
            } break;
            case ORDER_BY_TITLE_KANA: {
                sortCode = 3;
            } break;
            case ORDER_BY_AUTHOR_NAME_KANA: {
                sortCode = 4;
            } break;
            case ORDER_BY_GENRE: {
                sortCode = 7;
            } break;
            case ORDER_BY_SHELF: {
                sortCode = 8;
            } break;
            case ORDER_BY_KEEP_DATE: {
                sortCode = 9;
            } break;
            case ORDER_BY_DL_SIZE: {
                sortCode = 10;
            } break;
            case ORDER_BY_READING_DATE: {
                sortCode = 11;
            } break;
            case ORDER_BY_DOWNLOADED_SIZE: {
                sortCode = 12;
            } break;
            case ORDER_BY_DL_START_DATE: {
                sortCode = 13;
            } break;
            default: {
            } break;
        };
        return sortCode;
    }

    /**
     * Records the shelf id that later sorts use, works out its stored order and selects the button
     * for it. No books are loaded. A null bar leaves shelfId unchanged.
     */
    public void applyShelfSort(int id) {
        if (sortBar == null) {
            return;
        }
        shelfId = id;

        /* Get sort order */
        BookShelfDao.SortOrder sortOrder = BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE;
        // Purchase date stays in place for the search shelf with EXT_NONE and when the database
        // read fails.
        if (id == -4) {
            sortOrder = orderForSourceType(SortShelfPreference.getInstance().getDownloadedBooksSort());
        } else if (id == -2) {
            sortOrder = orderForSourceType(SortShelfPreference.getInstance().getBookmarkShelfSort());
        } else if (id == -1) {
            if (externalSource == ExternalSource.EXT_ADD_BOOKS) {
                sortOrder = orderForSourceType(SortShelfPreference.getInstance().getAddBooksSort());
            } else if (externalSource == ExternalSource.EXT_SEARCH) {
                sortOrder = orderForSourceType(SortShelfPreference.getInstance().getSearchShelfSort());
            }
        } else { /* Get it from DB */
            try {
                // The limit field holds the code that sortBookList wrote with updateShelfSort.
                sortOrder = orderForSourceType(settings.getSortValue2(id).getLimit());
            } catch (DatabaseException e) {
                StringBuilder builder = new StringBuilder();
                builder.append("setShelfID() catched exception:");
                builder.append(e);
                LogUtil2.logVerbose("SortBarControl", builder.toString());
            }
        }
        /* Verify sort order */
        SortMenuView.SortType sortType = SortMenuView.SortType.SORT_TYPE_ALL;
        if (id == shelfManager.getKeepShelfId()) {
            sortType = SortMenuView.SortType.SORT_TYPE_KEEP;
            if (sortOrder != BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_AUTHOR_NAME_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_GENRE &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_KEEP_DATE) {
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_KEEP_DATE;
            }
        } else if (id == shelfManager.getSampleShelfId()) {
            sortType = SortMenuView.SortType.SORT_TYPE_SAMPLE;
            if (sortOrder != BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_AUTHOR_NAME_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_DL_SIZE &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_GENRE) {
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA;
            }
        } else if (id == -1) {
            sortType = SortMenuView.SortType.SORT_TYPE_SEARCH;
            if (sortOrder != BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_AUTHOR_NAME_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_DL_SIZE &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_SHELF) {
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE;
            }
        } else if (id == -4) {
            sortType = SortMenuView.SortType.SORT_TYPE_DOWNLOADED;
            if (sortOrder != BookShelfDao.SortOrder.ORDER_BY_DOWNLOADED_SIZE &&
                    sortOrder != BookShelfDao.SortOrder.ORDER_BY_DL_START_DATE) {
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_DL_START_DATE;
            }
        } else if (id == -2) {
            sortType = SortMenuView.SortType.SORT_TYPE_BOOKMARK;
            if (sortOrder != BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_AUTHOR_NAME_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_SHELF) {
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE;
            }
        } else if (id == shelfManager.getFreeReadingShelfType()) {
            sortType = SortMenuView.SortType.SORT_TYPE_FREE_HISTORY;
            if (sortOrder != BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_AUTHOR_NAME_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_READING_DATE){
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_READING_DATE;
            }
        } else {
            sortType = SortMenuView.SortType.SORT_TYPE_SHELF;
            if (sortOrder != BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_AUTHOR_NAME_KANA &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_DL_SIZE &&
                sortOrder != BookShelfDao.SortOrder.ORDER_BY_GENRE) {
                sortOrder = BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE;
            }
        }
        // The bar gets the shelf kind first, and selectButtonForOrder then selects a button and
        // reads it back into selectedButtonId.
        sortBar.setSortType(sortType);
        selectButtonForOrder(sortOrder);
    }

    /**
     * Toasts are shown only while a cancel(true) is pending. The first call that sees it clears
     * it, so one call per such cancel reaches the messages below. Otherwise only STAT_SUCCESS
     * clears sorting. Failed or cancelled leave it set, but isSortingBusy is already false then
     * because the status is no longer STAT_SORTING.
     */
    public void updateStatusMessage(SortStatus sortStatus) {
        // With no cancel(true) pending, this only hides a shown progress toast for any status
        // other than sorting, and clears sorting on success.
        if (!cancelled) {
            if (sortStatus != SortStatus.STAT_SORTING && statusShown) {
                ToastManager.getInstance().dismissProgress(tag);
                statusShown = false;
            }
            if (sortStatus == SortStatus.STAT_SUCCESS) {
                sorting = false;
            }
            return;
        }
        cancelled = false;
        if (statusShown) {
            ToastManager.getInstance().dismissProgress(tag);
            statusShown = false;
        }
        // For each status, one of two messages is chosen by whether the sort came from a button
        // click (sorting is true).
        switch (sortStatus) {
            case STAT_SORTING:
                if (sorting) {
                    if (activity instanceof BSFragmentActivity) {
                        ToastManager.getInstance().showProgress(activity.getString(2131886164), true, tag,
                                ((BSFragmentActivity) activity).getProgressParent());
                    }
                } else if (activity instanceof BSFragmentActivity) {
                    ToastManager.getInstance().showProgress(activity.getString(2131886163), true, tag,
                            ((BSFragmentActivity) activity).getProgressParent());
                }
                // Marked as shown even when the activity is not a BSFragmentActivity and nothing
                // was displayed.
                statusShown = true;
                return;
            case STAT_CANCEL:
                if (sorting) {
                    ToastManager.getInstance().showMessage(activity.getString(2131886172), false, 2000);
                    break;
                }
                ToastManager.getInstance().showMessage(activity.getString(2131886171), false, 2000);
                break;
            case STAT_FAILED:
                if (sorting) {
                    ToastManager.getInstance().showMessage(activity.getString(2131886172), false, 2000);
                    break;
                }
                ToastManager.getInstance().showMessage(activity.getString(2131886171), false, 2000);
                break;
            default:
                break;
        }
        // Reached after a cancel or failure message, or any status other than sorting, while a
        // cancel(true) is pending.
        sorting = false;
    }

    /**
     * Ignored without a listener or while busy. It sets the status and mode, updates the status
     * message before the thread starts, and then calls onSelected. sorting is not set here, so
     * isSortingBusy stays false during this sort and a click or another start can replace the
     * thread.
     */
    public void startSortBooks(ViewMode mode) {
        if (callback == null || isSortingBusy()) {
            return;
        }
        sortStatus = SortStatus.STAT_SORTING;
        viewMode = mode;

        /* Show notice message dialog */
        updateStatusMessage(sortStatus);
        try {
            restartSortThread(mode);
        } catch (InterruptedException e) {
            StringBuilder message = new StringBuilder();
            message.append("startSortBooks() catched exception:");
            message.append(e);
            LogUtil2.logVerbose("SortBarControl", message.toString());
        }
        callback.onSelected(owner);
    }

    /**
     * Loads on the calling thread instead of the worker thread, using the selected button or the
     * user setting order in thumbnail mode. It returns the shared books list, or null while busy
     * or when the load fails. The order is saved as on any other sort, and sortStatus is left
     * unchanged.
     */
    public ArrayList getSortedBooks(ViewMode mode) {
        BookShelfDao.SortOrder sortOrder;

        if (isSortingBusy()) {
            return null;
        }
        viewMode = mode;
        sortOrder = orderForButtonId(sortBar.getSelected());

        /* Processing when view mode is THUMBNAIL */
        if (mode == ViewMode.MODE_THUMBNAIL) {
            sortOrder = BookShelfDao.SortOrder.ORDER_BY_USER_SETTING;
        }
        if (!sortBookList(shelfId, books, sortOrder, filterList)) {
            return null;
        }
        return books;
    }

    /**
     * The argument decides whether updateStatusMessage shows toasts. cancelSort posts code 2, so
     * the handler runs the cancel path and calls onDeselected. With no thread, nothing is posted
     * and only the status changes.
     */
    public void cancel(boolean deselect) {
        cancelled = deselect;
        if (sortThread != null) {
            try {
                sortThread.cancelSort();
            } catch (InterruptedException e) {
                StringBuilder message = new StringBuilder();
                message.append("cancel() catched exception:");
                message.append(e);
                LogUtil2.logVerbose("SortBarControl", message.toString());
            }
        }
        sortStatus = SortStatus.STAT_CANCEL;
    }

    public int getSelectedButtonId() {
        return selectedButtonId;
    }

    /**
     * Any id not listed gives title order.
     */
    public BookShelfDao.SortOrder orderForButtonId(int buttonId) {
        BookShelfDao.SortOrder selectedOrder = BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA;
        switch (buttonId) {
            case R.id.sortbar_title: {
                selectedOrder = BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA;
            } break;
            case R.id.sortbar_author: {
                selectedOrder = BookShelfDao.SortOrder.ORDER_BY_AUTHOR_NAME_KANA;
            } break;
            case R.id.sortbar_purchase: {
                selectedOrder = BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE;
            } break;
            case R.id.sortbar_genre: {
                selectedOrder = BookShelfDao.SortOrder.ORDER_BY_GENRE;
            } break;
            case R.id.sortbar_shelf: {
                selectedOrder = BookShelfDao.SortOrder.ORDER_BY_SHELF;
            } break;
            case R.id.sortbar_dldate: {
                selectedOrder = BookShelfDao.SortOrder.ORDER_BY_KEEP_DATE;
            } break;
            case R.id.sortbar_size: {
                selectedOrder = BookShelfDao.SortOrder.ORDER_BY_DL_SIZE;
            } break;
            case R.id.sortbar_reading_date: {
                selectedOrder = BookShelfDao.SortOrder.ORDER_BY_READING_DATE;
            } break;
            case R.id.sortbar_dlsize: {
                selectedOrder = BookShelfDao.SortOrder.ORDER_BY_DOWNLOADED_SIZE;
            } break;
            case R.id.sortbar_dl_start_date: {
                selectedOrder = BookShelfDao.SortOrder.ORDER_BY_DL_START_DATE;
            } break;
            default:
            break;
        }
        return selectedOrder;
    }

    /**
     * The bar created in the constructor; callers use it to place it in a layout when no parent
     * was given.
     */
    public SortMenuView getSortBar() {
        return sortBar;
    }

    /**
     * The name the search shelf reads the sort buttons by (see getSortBar).
     */
    public SortMenuView getSortButtonGroup() {
        return getSortBar();
    }

    public boolean isVisible() {
        return (sortBar.getVisibility() == View.VISIBLE);
    }

    /**
     * True only for a sort started by a button click, since only onSortBarClick sets sorting.
     */
    public boolean isSortingBusy() {
        if ((sortStatus == SortStatus.STAT_SORTING) && sorting) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * GONE also removes the bar from the layout.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            sortBar.setVisibility(View.VISIBLE);
        } else {
            sortBar.setVisibility(View.GONE);
        }
    }

    public void setCallback(ListActionListener listener) {
        callback = listener;
    }

    /**
     * Affects the next applyShelfSort and sortBookList on the search shelf (-1).
     */
    public void setExternalSource(ExternalSource extSourceInfo) {
        externalSource = extSourceInfo;
    }

    public void setFilterList(ArrayList currentList) {
        filterList = currentList;
    }

    /***************************************************************************
     * Private helper classes
     ***************************************************************************/

    private class SortThread extends Thread {
        private ArrayList books;
        private int shelfId = -1;
        private ArrayList filter;
        private BookShelfDao.SortOrder order = BookShelfDao.SortOrder.ORDER_BY_DB;
        private Handler handler;
        /**
         * Separate from the controller's cancelled field; it only stops run from posting its own
         * result.
         */
        private boolean cancelled = false;

        SortThread(Handler clientHandler, int id, ArrayList resultList, BookShelfDao.SortOrder sortOrder, ArrayList list) {
            handler = clientHandler;
            shelfId = id;
            books = resultList;
            order = sortOrder;
            filter = list;
        }

        /**
         * Sets the flag, interrupts and at once posts code 2, without waiting for run to finish.
         * If run had already posted 0 or 1, the handler acts on whichever message arrives first
         * and ignores the other, because it clears sortHandler.
         */
        public void cancelSort() throws InterruptedException {
            cancelled = true;
            interrupt();
            Message message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        }

        @Override
        public void run() {
            // sortBookList has no interrupt checks of its own. The flag is read only after it
            // returns, so a cancelled load may still refill books and save the order.
            boolean successful = sortBookList(shelfId, books, order, filter);
            if (cancelled) {
                return;
            }
            Message message = new Message();
            if (successful) {
                // Codes 0 and 1 are the success and failure cases of the handler's switch.
                message.what = 0;
            } else {
                message.what = 1;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Applies a sort's outcome on its looper's thread: status, toasts, button selection and
     * listener calls.
     */
    private class SortHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Only the first message of the current sort is handled. Messages from a replaced or
            // already answered sort are ignored.
            if (this != sortHandler) {
                return;
            }
            sortHandler = null;
            // Cleared for every handled message, even when nothing else is done.
            sortThread = null;
            // Both references were already cleared above, so a message that stops here still ends
            // the current sort.
            if (message == null || callback == null) {
                return;
            }
            switch (message.what) {
                case 0:
                // Code 0 and any unknown code are handled as success.
                default: {
                    // Changed only on success, so a later failure or cancel goes back to the
                    // button of the last good sort.
                    selectedButtonId = sortBar.getSelected();
                    sortStatus = SortStatus.STAT_SUCCESS;
                    updateStatusMessage(sortStatus);
                    // Hands the listener the shared list that sortBookList refilled.
                    callback.onFilter(owner, books);
                } break;
                case 1: {
                    // The selection is put back only for sorts started by a click; startSortBooks
                    // leaves sorting false.
                    if (sorting) {
                        sortBar.clearSelection();
                        sortBar.setSelected(selectedButtonId);
                    }
                    sortStatus = SortStatus.STAT_FAILED;
                    updateStatusMessage(sortStatus);
                    // Failure calls onReleased and cancel calls onDeselected, so the listener can
                    // tell the two apart.
                    callback.onReleased(owner);
                } break;
                case 2: {
                    if (sorting) {
                        sortBar.clearSelection();
                        sortBar.setSelected(selectedButtonId);
                    }
                    sortStatus = SortStatus.STAT_CANCEL;
                    updateStatusMessage(sortStatus);
                    callback.onDeselected(owner);
                } break;
            }
        }
    }

    /***************************************************************************
     * SortBar button listener classes
     ***************************************************************************/

    /* Processing when sortbar button(title) is clicked */
    private class TitleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSortBarClick(view, BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA);
        }
    }

    /* Processing when sortbar button(author) is clicked */
    private class AuthorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSortBarClick(view, BookShelfDao.SortOrder.ORDER_BY_AUTHOR_NAME_KANA);
        }
    }

    /* Processing when sortbar button(purchase date) is clicked */
    private class PurchaseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSortBarClick(view, BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE);
        }
    }

    /* Processing when sortbar button(genre) is clicked */
    private class GenreClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSortBarClick(view, BookShelfDao.SortOrder.ORDER_BY_GENRE);
        }
    }

    /* Processing when sortbar button(shelf) is clicked */
    private class ShelfClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSortBarClick(view, BookShelfDao.SortOrder.ORDER_BY_SHELF);
        }
    }

    /* Processing when sortbar button(date) is clicked */
    private class DateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSortBarClick(view, BookShelfDao.SortOrder.ORDER_BY_KEEP_DATE);
        }
    }

    /* Processing when sortbar button(size) is clicked */
    private class SizeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSortBarClick(view, BookShelfDao.SortOrder.ORDER_BY_DL_SIZE);
        }
    }

    /* Processing when sortbar button(last reading date) is clicked */
    private class ReadingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSortBarClick(view, BookShelfDao.SortOrder.ORDER_BY_READING_DATE);
        }
    }

    /* Processing when sortbar button(downloaded size) is clicked */
    private class DlSizeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSortBarClick(view, BookShelfDao.SortOrder.ORDER_BY_DOWNLOADED_SIZE);
        }
    }

    /* Processing when sortbar button(download start date) is clicked */
    private class DlStartDateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSortBarClick(view, BookShelfDao.SortOrder.ORDER_BY_DL_START_DATE);
        }
    }

    /**
     * Ignored without a listener, while busy, or when the clicked button is already selected.
     * Otherwise it selects the button, sets sorting so that isSortingBusy is true until the
     * handler's outcome, and starts the thread.
     */
    private void onSortBarClick(View view, BookShelfDao.SortOrder clickedOrder) {
        if (callback == null || isSortingBusy()) {
            return;
        }
        // A click on the button that applyShelfSort or the last successful sort selected does
        // nothing.
        if (view.getId() == selectedButtonId) {
            return;
        }
        sortStatus = SortStatus.STAT_SORTING;
        sortBar.clearSelection();
        // The bar's selection is set, and the view is marked selected as well.
        sortBar.setSelected(view.getId());
        view.setSelected(true);
        sorting = true;
        try {
            // Always uses list mode. The viewMode field is not changed, so the generic shelf
            // branch in sortBookList still uses the mode last given to startSortBooks or
            // getSortedBooks.
            restartSortThread(ViewMode.MODE_LIST);
        } catch (InterruptedException e) {
            StringBuilder message = new StringBuilder();
            message.append("onSortBarClick() catched exception:");
            message.append(e);
            LogUtil2.logVerbose("SortBarControl", message.toString());
        }
        // Called after the thread starts here, while startSortBooks calls it before.
        updateStatusMessage(sortStatus);
        // The listener is told after the thread has started, so an early result can reach the
        // handler's queue before this call returns.
        callback.onSelected(owner);
    }
}
