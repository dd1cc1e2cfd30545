/*
 * Builds and runs the home bookshelf screen. A background LoadThread fills one list per section
 * from BookShelfDao and StoreApiClient, then posts an empty Message to a handler. On the main
 * thread the handler gives those lists to the ShelfAdapter2 and marks loading as complete, and
 * ReloadHandler also rebuilds every view through refreshShelf2. setupShelfViews creates the outer
 * adapter first and then one child adapter per numbered section, each holding a capped slice of
 * its list; ShelfListener turns taps into analytics events and navigation. onResume moves a boot
 * state forward and calls handleSyncState and checkSyncAndShowDialogOf. These show one notice per
 * step and call themselves again from the dialog callback until no condition is left, and then a
 * sync starts.
 */
package jp.telbevo.reader.shelf;

import app.dialog.ConfirmDialog;
import app.dialog.ErrorDialog;
import app.dialog.InformationDialog;

import app.preference.ShelfStateStore;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.AppException;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.PermissionHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import app.analytics.AnalyticsTracker;
import app.exception.DatabaseException;
import app.guidance.GuidanceSettings;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.BookEntry;
import app.model.BookEntryCache;
import app.model.DownloadEntry;
import app.model.Shelf;
import app.preference.AccountManager;
import app.preference.AppSettings;
import app.preference.DisposableAcquisitionPreference;
import app.preference.FirstGuidancePreference;
import app.preference.HistoryPreference;
import app.preference.HomePreference;
import app.preference.RecentlyReadBooks;
import app.preference.ShelfRevisionPreference;
import app.preference.ShelfDetailPreference;
import app.push.PushControl;
import app.shelf.BookShelfDao;
import app.shelf.StoreApiClient;
import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.control.helper.DatabaseUpgrader;
import jp.telbevo.reader.shelf.swiperefresh.ShelfSwipeRefreshLayout;
import jp.telbevo.reader.store.WebPageViewActivity;
import jp.telbevo.reader.util.web.WebViewUtil;

/**
 * Each home section has a backing list field, which loaders fill under a lock on that list, and an
 * adapter field, which setupShelfViews recreates. Section numbers (0, 1, 3, 4, 5, 7, 9, 10, 13–17,
 * 19, 20) tie together loaders, adapters, reloadSection and the listener's type arguments.
 */
public class BookshelfFragment extends AbstractShelfFragment {
    private ShelfAdapter2 shelfAdapter;
    private ThumbnailShelfAdapter shelfBookAdapter;
    /**
     * Section 0 list, filled by activity.collectShelfItems in loadOwnedBooks; the constructor
     * assigns it and no shown code sets it to null.
     */
    private ArrayList mOwnedBooks;
    /**
     * Cache of DownloadEntry objects for entries in mOwnedBooks; it is cleared whenever the owned
     * list is reloaded, so no cached object outlives its entry.
     */
    private BookEntryCache ownedHolder;
    private ThumbnailShelfAdapter recentBookAdapter;
    /**
     * Section 1 list, replaced by loadRecommends with a purchase-date query; paired with
     * recentHolder the same way as the owned list and ownedHolder.
     */
    private ArrayList mRecentBooks;
    private BookEntryCache recentHolder;
    /**
     * Section 4 list, replaced with dao.getRecentlyOpenedTitles() in loadSequels.
     */
    private ArrayList mSequelBooks;
    private ThumbnailGridAdapter sequelAdapter;
    /**
     * Section 5 list from the shelf whose attribute is 8; refreshShelf2 and UpdateHandler also
     * copy it into shelfBooks, and findBookStatus updates entries in it.
     */
    private ArrayList mUnPurchaseBooks;
    private RecommendGridAdapter unpurchasedAdapter;
    /**
     * Section 3 list from the download-start-date query; together with mDownloadCount it is shown
     * through shelfAdapter.updateThumbnails rather than loadSectionBooks.
     */
    private ArrayList mDownloadBooks;
    /**
     * Result of dao.countDownloading(), or 0 when that query fails.
     */
    private int mDownloadCount;
    /**
     * Section 7 list, filled by StoreApiClient.fetchPrimeFree.
     */
    private ArrayList mPrimeFree;
    /**
     * Free-reading lists and their sections: mFreeRank 10, mMaleRank 9, mFemaleNew 13, mMaleNew
     * 14, mLightNovel 19, mBookRank 20, and below mFreeMale 15, mFreeFemale 16, mFreeNovel 17.
     */
    private ArrayList mFreeRank;
    private ShelfRecyclerAdapter2 femaleRankAdapter;
    private ArrayList mMaleRank;
    private ShelfRecyclerAdapter2 maleRankAdapter;
    private ArrayList mFemaleNew;
    private ShelfRecyclerAdapter2 femaleNewAdapter;
    private ArrayList mMaleNew;
    private ShelfRecyclerAdapter2 maleNewAdapter;
    private ArrayList mLightNovel;
    private ShelfRecyclerAdapter2 lightNovelRankAdapter;
    private ArrayList mBookRank;
    private ShelfRecyclerAdapter2 novelRankAdapter;
    private ShelfRecyclerAdapter2 loveStoryAdapter;
    private ShelfRecyclerAdapter2 loveComedyAdapter;
    private ShelfRecyclerAdapter2 fantasyAdapter;
    /**
     * Set when a LoadThread is started and cleared by UpdateHandler after the results are applied.
     */
    private Thread mLoadThread;
    /**
     * False from the creation of a LoadThread, or from the start of a RefreshTask, until a handler
     * applies results; onViewCreated uses it to choose between a full load and a rebuild from the
     * lists already held.
     */
    private boolean isLoadCompleted;
    /**
     * Held so that onDetach can cancel a pull-to-refresh task that is still running.
     */
    private RefreshTask mRefreshTask;
    /**
     * Set on the first boot-state-2 resume when ShelfUtil.isTopInTask does not return 1; that
     * first pass skips handleSyncState.
     */
    private boolean isFirstShowDone;
    /**
     * Entry from the last accepted long press; clearSelectedBook resets it, clearSelection does
     * not.
     */
    private BookEntry mSelectedHomeEntry;
    /**
     * The three dialog references are checked by hasPendingDialog and cancelled and nulled by
     * releaseDialogs.
     */
    private InformationDialog alertDialog;
    private ConfirmDialog confirmDialog3;
    private ErrorDialog campaignDialog;
    private static final String TAG = "Z";
    /**
     * Loaded once per class; ResourceBundle.getString throws MissingResourceException for a key
     * that is not in the bundle, so every URL builder below depends on those keys being present.
     */
    private static ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    public static MenuItem menuItem = null;
    private ArrayList mFreeMale;
    private ArrayList mFreeFemale;
    private ArrayList mFreeNovel;
    /**
     * The LinkedHashMap keeps insertion order, so onTagChanged can read a tag name and its URL at
     * the same index from keySet and values.
     */
    private LinkedHashMap mTagEntry;

    /**
     * Receives taps from ShelfAdapter2 and maps each to analytics events plus a navigation call on
     * the activity or, for book actions, on shelfAdapter.
     */
    public class ShelfListener implements ShelfAdapter2.ShelfActionListener {

        @Override
        public void onRecommendMoreClick(View view) {
            activity.showRecommendList();
            AnalyticsTracker.getInstance().trackEvent("view_more_recommend");
        }

        @Override
        public void onTitleClick(View view) {
            // The same bundle, with select_from = button, is attached to all three events logged
            // here.
            Bundle bundle = new Bundle();
            bundle.putString("select_from", "button");
            AnalyticsTracker.getInstance().logEvent("search_begin", bundle);
            AnalyticsTracker.getInstance().logEvent("view_store_top", bundle);
            AnalyticsTracker.getInstance().logEvent("view_store", bundle);
            // Both resource values are trimmed before WebViewUtil joins them, so stray whitespace
            // in the bundle cannot end up inside the URL.
            final String url = WebViewUtil.getBLSiteFixURLwithAff(resources.getString("protocolHttps").trim(),
                    resources.getString("storeBandCURL").trim());
            activity.openWebPage(url);
        }

        @Override
        public void onRecentAddedMoreClick(View view) {
            activity.showNewBookList();
            AnalyticsTracker.getInstance().trackEvent("view_more_newbook");
        }

        @Override
        public void onRecentBooksClick(View view) {
            activity.showRecentList();
            AnalyticsTracker.getInstance().trackEvent("view_more_recent");
        }

        /**
         * A long press that onBookStatusTap rejects clears the selection rather than keeping the
         * previous entry.
         */
        @Override
        public void onBookLongPress(View rowView, BookEntry entry) {
            if (shelfAdapter != null) {
                // Does nothing while shelfAdapter is null, so the earlier selection is kept until
                // views are built.
                mSelectedHomeEntry = !shelfAdapter.onBookStatusTap(rowView, entry) ? null : entry;
            }
        }

        @Override
        public void onPopularMoreClick(View view) {
            // The history-removal dialog is offered only while checkConnectionAndConfirm(null) is true.
            if (checkConnectionAndConfirm(null)) {
                showRemoveHistoryDialogAgain();
            }
        }

        @Override
        public void onMenuThirdClick(View view) {
            // Both events are logged before pushSearchShelf, so they are recorded even if
            // navigation fails.
            AnalyticsTracker.getInstance().trackEvent("view_free_history");
            AnalyticsTracker.getInstance().trackEvent("view_free_read_history");
            activity.pushSearchShelf();
        }

        @Override
        public void onMenuSecondClick(View aView) {
            String url = resources.getString("protocolHttps").trim();
            String newUserURL = resources.getString("supportNewUserURL").trim();
            String domain = resources.getString("helpDomain").trim();

            // Unlike the other links, this one leaves the app through an ACTION_VIEW intent; if no
            // activity handles the URI, startActivity throws ActivityNotFoundException.
            Uri u = Uri.parse(WebViewUtil.getBLSiteFixURL(url,
                    newUserURL,
                    domain));
            Intent intent = new Intent(Intent.ACTION_VIEW, u);
            startActivity(intent);
            AnalyticsTracker.getInstance().trackEvent("view_firsttime_guide_begin");
        }

        @Override
        public void onPrimeFreeClick(View view) {
            activity.startSignUp();
            AnalyticsTracker.getInstance().trackEvent("sign_up_home_begin");
        }

        @Override
        public void onMenuClick(View view, int type) {
            Bundle bundle = new Bundle();
            Bundle params = null;
            String target;
            // Chooses the event name and an optional category_sort. Types 9 and 10 both log
            // view_store_free with top_rank, types 6 and 12 log with null params, and any unlisted
            // type logs view_store_free with an empty bundle.
            switch (type) {
                case 6:
                    target = "tap_character_banner";
                    break;
                case 9:
                case 10:
                    bundle.putString("category_sort", "top_rank");
                    params = bundle;
                    target = "view_store_free";
                    break;
                case 12:
                    target = "view_free_top";
                    break;
                case 13:
                    bundle.putString("category_sort", "male_new");
                    params = bundle;
                    target = "view_store_free";
                    break;
                case 14:
                    bundle.putString("category_sort", "female_new");
                    params = bundle;
                    target = "view_store_free";
                    break;
                case 15:
                    bundle.putString("category_sort", "lovestory");
                    params = bundle;
                    target = "view_store_free";
                    break;
                case 16:
                    bundle.putString("category_sort", "lovecomedy");
                    params = bundle;
                    target = "view_store_free";
                    break;
                case 17:
                    bundle.putString("category_sort", "fantasy");
                    params = bundle;
                    target = "view_store_free";
                    break;
                case 19:
                    bundle.putString("category_sort", "lightnovel_rank");
                    params = bundle;
                    target = "view_store_free";
                    break;
                case 20:
                    bundle.putString("category_sort", "novel_rank");
                    params = bundle;
                    target = "view_store_free";
                    break;
                default:
                    params = bundle;
                    target = "view_store_free";
                    break;
            }

            // For types 6 and 12 params is still null here, so those events carry no parameters.
            AnalyticsTracker.getInstance().logEvent(target, params);

            String url;
            // Types 15 to 17 build the URL from a tag id and every other type from a no-charge
            // path; for example, type 16 goes through getTagIdUrl(16) and type 9 through
            // getNoChargeUrl(9).
            if (isLoveCategory(type)) {
                url = WebViewUtil.getBLSiteFixURLwithAff(resources.getString("protocolHttps").trim(),
                        WebViewUtil.getTagIdUrl(type));
            } else {
                url = WebViewUtil.getBLSiteFixURLwithAff(resources.getString("protocolHttps").trim(),
                        WebViewUtil.getNoChargeUrl(type));
            }

            LogUtil2.logTd("url_on_tap_view_more", url);

            activity.openWebPage(url);
        }

        @Override
        public void onBookThumbClick(View rowView, BookEntry entry) {
            if (shelfAdapter != null) {
                shelfAdapter.openBook(rowView, entry);
            }
        }

        @Override
        public void onBookDetailClick(View rowView, BookEntry entry) {
            if (shelfAdapter != null) {
                shelfAdapter.showBookDetail(rowView, entry);
            }
        }

        @Override
        public void onFooterClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putString("select_from", "button");
            AnalyticsTracker.getInstance().logEvent("view_edithome", bundle);
            AnalyticsTracker.getInstance().trackEvent("view_edithome_home");
            activity.showEditHome();
        }

        @Override
        public void onBookClick(View view, BookEntry entry, int type) {
            // Any exception while the URL or intent is built, including a null entry, is only
            // logged and no page opens.
            try {
                String url = null;
                boolean isPrimeFreeClicked = false;
                String target = "view_store_product";
                Bundle bundle = new Bundle();
                // Only type 7 marks the prime-free path; for this method 9 maps to female_rank and
                // 10 to male_rank, which is not the mapping onMenuClick uses, and unlisted types
                // add no category_sort.
                switch (type) {
                    case 7:
                        isPrimeFreeClicked = true;
                        break;
                    case 9:
                        bundle.putString("category_sort", "female_rank");
                        break;
                    case 10:
                        bundle.putString("category_sort", "male_rank");
                        break;
                    case 13:
                        bundle.putString("category_sort", "male_new");
                        break;
                    case 14:
                        bundle.putString("category_sort", "female_new");
                        break;
                    case 15:
                        bundle.putString("category_sort", "lovestory");
                        break;
                    case 16:
                        bundle.putString("category_sort", "lovecomedy");
                        break;
                    case 17:
                        bundle.putString("category_sort", "fantasy");
                        break;
                    case 19:
                        bundle.putString("category_sort", "lightnovel_rank");
                        break;
                    case 20:
                        bundle.putString("category_sort", "novel_rank");
                        break;
                    default:
                        break;
                }
                String fromReff = "home_free_product";

                // The prime-free path logs one event and switches the referrer; the other path
                // logs two events and adds select = cover only after the first is sent, so only
                // the second event carries it.
                if (isPrimeFreeClicked) {
                    AnalyticsTracker.getInstance().trackEvent("tap_free_prime_product");
                    fromReff = "home_free_prime";
                } else {
                    AnalyticsTracker.getInstance().logEvent("tap_thumbnail_free_all_home", bundle);
                    bundle.putString("select", "cover");
                    AnalyticsTracker.getInstance().logEvent(target, bundle);
                }
                // The detail URL is built from the entry's location and publisher plus the
                // referrer value chosen above.
                url = WebViewUtil.getBLSiteURLwithBlrAndr(entry.getLocation(), entry.getPublisher(), fromReff);

                LogUtil2.logTd("url_content_detail", url);

                Intent intent = new Intent(activity, WebPageViewActivity.class);
                // REORDER_TO_FRONT brings an existing WebPageViewActivity to the front instead of
                // stacking another; the URL travels in the Extra_WebPageView_Url extra.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("Extra_WebPageView_Url", url);
                activity.startActivity(intent);
                // overridePendingTransition takes the enter and exit animation resource ids;
                // checkSyncState and sendStoreAccessLog run after the page has been requested.
                activity.overridePendingTransition(2130771998, 2130771997);
                activity.checkSyncState();
                activity.sendStoreAccessLog();
            } catch (Exception e) {
                LogUtil2.logVerbose(TAG, e.getMessage());
            }
        }

        @Override
        public void onBookActionClick(View rowView, BookEntry entry) {

            // Same navigation as onBookClick but with volumeSeq in place of publisher and a fixed
            // home_free_prime referrer; here no try block guards the calls.
            String url = WebViewUtil.getBLSiteURLwithBlrAndr(entry.getLocation(), entry.getVolumeSeq(), "home_free_prime");

            LogUtil2.logTd("url_content_detail", url);

            Intent intent = new Intent(activity, WebPageViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("Extra_WebPageView_Url", url);
            activity.startActivity(intent);
            activity.overridePendingTransition(2130771998, 2130771997);
            activity.checkSyncState();
            activity.sendStoreAccessLog();

            Bundle bundle = new Bundle();
            // The item id is location and volumeSeq joined with no separator, for example location
            // abc with volume 3 gives abc3.
            bundle.putString("item_id", entry.getLocation() + entry.getVolumeSeq());
            AnalyticsTracker.getInstance().logEvent("tap_unpurchase_cover", bundle);
        }

        @Override
        public void onDownloadedClick(View rowView) {
            Bundle bundle = new Bundle();
            bundle.putString("select_from", "home");
            AnalyticsTracker.getInstance().logEvent("tap_download_list", bundle);
            activity.showDownloadList();
        }

        @Override
        public void onBonusLeftClick(View view) {
            AnalyticsTracker.getInstance().trackEvent("tap_cpngacha_button");
            // The campaign key and its referrer come from the BannerType switch in
            // openCampaignUrl.
            openCampaignUrl(BannerType.CPNGACHA);
        }

        @Override
        public void onBonusMoreClick(View view) {
            AnalyticsTracker.getInstance().trackEvent("tap_bonus_button");
            openCampaignUrl(BannerType.LOGIN_BONUS);
        }

        @Override
        public void onTagChanged(int tagNum) {
            Bundle bundle = new Bundle();
            // The key set is copied to a list and indexed by tagNum, so a tagNum outside the map's
            // size throws IndexOutOfBoundsException; the key is cast to String.
            bundle.putString("tag", (String) new ArrayList<>(mTagEntry.keySet()).get(tagNum));
            AnalyticsTracker.getInstance().logEvent("view_store_tag", bundle);
            AnalyticsTracker.getInstance().logEvent("view_tag_free_all", bundle);
            // Values are copied in the same insertion order, so index tagNum gives the URL for the
            // tag logged above.
            List items = new ArrayList<>(mTagEntry.values());
            activity.openWebPage((String) items.get(tagNum));
        }

        @Override
        public void onUnpurchasedMoreClick(View view) {
            activity.showUnpurchasedList();
            AnalyticsTracker.getInstance().trackEvent("view_more_unpurchase");
        }
    }

    /**
     * Every list and the map are created here and never replaced, so the synchronized(list) blocks
     * always lock a real object and null checks on these fields never take their null branch.
     */
    public BookshelfFragment(int keySheleType, final BSFragmentActivity a) {
        super(keySheleType, a);
        mOwnedBooks = new ArrayList();
        mRecentBooks = new ArrayList();
        mSequelBooks = new ArrayList();
        mUnPurchaseBooks = new ArrayList();
        mDownloadBooks = new ArrayList();
        mPrimeFree = new ArrayList();
        mFreeRank = new ArrayList();
        mMaleRank = new ArrayList();
        mFemaleNew = new ArrayList();
        mMaleNew = new ArrayList();
        mLightNovel = new ArrayList();
        mBookRank = new ArrayList();
        mFreeMale = new ArrayList();
        mFreeFemale = new ArrayList();
        mFreeNovel = new ArrayList();
        mTagEntry = new LinkedHashMap();

        ownedHolder = new BookEntryCache();
        recentHolder = new BookEntryCache();
        isLoadCompleted = false;
        // userShelfManager comes from the ShelfInfo singleton and supplies the recommend shelf id
        // used in createShelfView and onResume.
        userShelfManager = ShelfInfo.getInstance();
    }

    /**
     * Lets the activity refill the owned list, then drops cached DownloadEntry objects, because
     * they belonged to the entries that were just replaced; this method takes no lock on the list.
     */
    private void loadOwnedBooks(final ArrayList m, BookEntryCache holder) {
        activity.collectShelfItems(m, false);
        holder.clear();
    }

    /**
     * Builds a query of the form ?<URLBlrAndr value>=<from> and appends it to the campaign path;
     * for LOGIN_BONUS, from is login-bonus_button and the path comes from key loginbonus.
     */
    private void openCampaignUrl(BannerType type) {
        try {
            String target;
            String from;
            switch (type) {
                case CPNGACHA:
                    from = "cpngacha_button";
                    target = resources.getString("cpngacha");
                    break;
                case LOGIN_BONUS:
                    from = "login-bonus_button";
                    target = resources.getString("loginbonus");
                    break;
                default:
                    target = null;
                    from = null;
                    break;
            }
            openSiteUrl(target, "?" + resources.getString("URLBlrAndr") + "=" + from);
        } catch (Exception e) {
            // the banner link is simply not opened
        }
    }

    /**
     * url is trimmed before Param is appended, and the log key uses the untrimmed url, for example
     * url_on_tap_ followed by the campaign path.
     */
    private void openSiteUrl(String url, String Param) {
        String BLUrl = WebViewUtil.getBLSiteFixURLwithAff(resources.getString("protocolHttps").trim(),
                url.trim() + Param);
        LogUtil2.logTd("url_on_tap_" + url, BLUrl);
        activity.openWebPage(BLUrl);
    }

    /**
     * Holds the list's lock during the whole query so readers that lock the same list never see it
     * half-filled. The list and cache are replaced only when the query returns non-null; on null
     * or a DatabaseException the previous contents stay.
     */
    private void loadRecommends(final ArrayList o, BookEntryCache holder) {
        synchronized (o) {
            try {
                final ArrayList recommends = dao.queryShelfBooks(BookShelfDao.SortOrder.ORDER_BY_PURCHASE_DATE_NOGROUP,
                        1, null, false, false, 100);
                if (recommends != null) {
                    o.clear();
                    holder.clear();
                    o.addAll(recommends);
                }
            } catch (DatabaseException e) {
                LogUtil2.logVerbose(TAG, "getRecommends " + e.getMessage());
            }
        }
    }

    /**
     * Same shape as loadRecommends, with the download-start-date order and 1 instead of 100 as the
     * last argument, and no cache to clear.
     */
    private void loadDownloadedList(final ArrayList o) {
        synchronized (o) {
            try {
                final ArrayList recommends = dao.queryShelfBooks(BookShelfDao.SortOrder.ORDER_BY_DL_START_DATE, 1, null, false,
                        false, 1);
                if (recommends != null) {
                    o.clear();
                    o.addAll(recommends);
                }
            } catch (DatabaseException e) {
                LogUtil2.logVerbose(TAG, "getDownloaded " + e.getMessage());
            }
        }
    }

    /**
     * A failed count is logged and reported as 0, so the download area shows zero instead of
     * failing.
     */
    private int getDownloadedCountFromDb() {
        int downloadCount;
        try {
            downloadCount = dao.countDownloading();
        } catch (DatabaseException e) {
            LogUtil2.logVerbose(TAG, "getDownloadedCount " + e.getMessage());
            downloadCount = 0;
        }
        return downloadCount;
    }

    /**
     * The shelf id is looked up by attribute 8 and then its books are read; a null shelf or a
     * DatabaseException keeps the old list.
     */
    private void loadUnpurchasedRecommends(final ArrayList o) {
        synchronized (o) {
            try {
                int recommendShelfId = dao.getShelfIdByAttribute(8);
                Shelf shelf = dao.getBookAt(recommendShelfId);
                if (shelf != null) {
                    o.clear();
                    o.addAll(shelf.getBooks());
                }
            } catch (DatabaseException e) {
                LogUtil2.logVerbose(TAG, "getRecommends " + e.getMessage());
            }
        }
    }

    /**
     * section is passed straight to dao.getFreeReadingShelf, so the list receives the shelf with
     * the same number its adapter and reloadSection use.
     */
    private void loadFreeReadings(final ArrayList list, int section) {
        synchronized (list) {
            try {
                final Shelf readings = dao.getFreeReadingShelf(section);
                if (readings != null) {
                    list.clear();
                    list.addAll(readings.getBooks());
                }
            } catch (DatabaseException e) {
                LogUtil2.logVerbose(TAG, "getFreeReadings " + e.getMessage());
            }
        }
    }

    /**
     * The store client writes into the map while this method holds its lock; any exception, not
     * only a database one, is logged and the map keeps whatever the client left in it.
     */
    private void loadFreeRecommends(final Map freeRecommend) {
        synchronized (freeRecommend) {
            try {
                final String freeUrlTag = HomePreference.getInstance().getFreeUrlTag();
                StoreApiClient.getInstance().fetchFreeRecommends(freeUrlTag, freeRecommend);
            } catch (Exception e) {
                LogUtil2.logVerbose(TAG, "getFreeRecommends " + e.getMessage());
            }
        }
    }

    /**
     * Like loadFreeRecommends but for the prime-free list, whose URL comes from HomePreference.
     */
    private void loadPrimeFree(final ArrayList list) {
        synchronized (list) {
            try {
                final String url = HomePreference.getInstance().getPrimeFreeUrl();
                StoreApiClient.getInstance().fetchPrimeFree(url, list);
            } catch (Exception e) {
                LogUtil2.logVerbose(TAG, "getPrimeFree " + e.getMessage());
            }
        }
    }

    /**
     * Asks the store for the new volumes of the bought titles and for the recommended books (for
     * the title the viewer saved, else from the purchase history), as StoreService's recommend
     * request does; the sequel and recommend sections read them from the database.
     */
    private void requestNewAndRecommended() {
        // One session object serves both requests. A sample title and volume are used only when
        // neither equals -1; otherwise the general recommend request runs. An exception from any
        // step skips the steps after it, so a failed saveNewTitles also skips the recommend
        // request.
        app.shelf.RequestState session = StoreApiClient.getInstance().getSession();
        try {
            dao.saveNewTitles(StoreApiClient.getInstance().getNewTitles(session));
            app.preference.RecommendRequestPreference request = new app.preference.RecommendRequestPreference();
            int titleId = request.getTitleId(app.preference.RecommendRequestPreference.RequestKind.SAMPLE);
            int volNo = request.getVolNo(app.preference.RecommendRequestPreference.RequestKind.SAMPLE);
            if (titleId != -1 && volNo != -1) {
                dao.loadRecommendInfoByIds(session, new int[]{titleId}, new int[]{volNo});
            } else {
                dao.loadRecommendInfo(session, true, null, null);
            }
        } catch (Exception e) {
            LogUtil2.logVerbose(TAG, "getNewAndRecommended " + e.getMessage());
        }
    }

    /**
     * Keeps the old list when the query returns null; a failure goes to the Crashlytics log, not
     * to LogUtil2.
     */
    private void loadSequels(final ArrayList sequels) {
        synchronized (sequels) {
            try {
                final ArrayList recommends = dao.getRecentlyOpenedTitles();
                if (recommends != null) {
                    sequels.clear();
                    sequels.addAll(recommends);
                }
            } catch (DatabaseException e) {
                FirebaseCrashlytics.getInstance().log("getUnpurchasedSequel " + e.getMessage());
            }
        }
    }

    /**
     * True only for 15, 16 and 17; onMenuClick uses it to pick the tag-id URL.
     */
    public static boolean isLoveCategory(int type) {
        switch (type) {
            case 15:
            case 16:
            case 17:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Intentionally empty for the home shelf; sections are drawn through setupShelfViews.
     */
    @Override
    protected void showShelfItems(boolean restoreToNomal, BSFragmentActivity.ShelfViewMode mode,
                                     ArrayList seletedbooks) {
    }

    /**
     * Looks first in the owned and recent lists. Only an entry that also has a cached
     * DownloadEntry counts as found, so a location that is in mRecentBooks but not cached falls
     * through to getStatusOrNormal, which reads the database again and checks the unpurchased
     * list.
     */
    @Override
    protected DownloadEntry.DownloadStatus getDownloadStatus(final String location) {
        final DownloadEntry.DownloadStatus defaultStatus = DownloadEntry.DownloadStatus.STATUS_NORMAL;
        BookEntry entry = findRecentBookModel(location);
        return entry == null ? getStatusOrNormal(location) : entry.getDownloadState();
    }

    /**
     * Returns STATUS_NORMAL when findBookStatus gives null.
     */
    protected DownloadEntry.DownloadStatus getStatusOrNormal(final String location) {
        final DownloadEntry.DownloadStatus defaultStatus = DownloadEntry.DownloadStatus.STATUS_NORMAL;
        BookEntry entry = findBookStatus(location);
        return entry != null ? entry.getDownloadState() : defaultStatus;
    }

    @Override
    protected void refreshShelfView() {
    }

    /**
     * Empties the owned section and its cache and rebuilds the views at once, so the section shows
     * empty before activity.startSync(13) brings new data.
     */
    protected void removeLatestHistory() {
        mOwnedBooks.clear();
        ownedHolder.clear();
        refreshShelf2();
        activity.startSync(13);
    }

    /**
     * Reads the database record once and applies it to both lists. A hit in the owned list takes
     * priority over one in the recent list, and both results are null after a DatabaseException.
     */
    private DownloadEntry findRecentBookModel(final String location) {
        DownloadEntry hit = null;
        DownloadEntry owned = null;
        if (mOwnedBooks != null || mRecentBooks != null) {
            DownloadEntry status;
            try {
                status = BookShelfDao.getInstance().getTitleVolume(location);
                if (mOwnedBooks != null) {
                    owned = updateBookStatus(mOwnedBooks, ownedHolder, location, status);
                }
                if (mRecentBooks != null) {
                    hit = updateBookStatus(mRecentBooks, recentHolder, location, status);
                }
            } catch (DatabaseException e) {
                LogUtil2.logVerbose(TAG, "#updateRecentBookStatusModel " + e.getMessage());
            }
        }
        return owned == null ? hit : owned;
    }

    /**
     * Copies the database state onto the first unpurchased entry whose book key equals location,
     * and onto that entry's cached DownloadEntry, which alone also gets the file path; the record
     * is returned even when no entry matches.
     */
    protected DownloadEntry findBookStatus(final String location) {
        DownloadEntry.DownloadStatus downloadStatus = DownloadEntry.DownloadStatus.STATUS_NORMAL;
        DownloadEntry status = null;
        try {
            status = BookShelfDao.getInstance().getTitleVolume(location);
            downloadStatus = status.getDownloadState();
            final String fpath = status.getFilePath();
            final Long size = status.getSize();
            final ContentFormat format = status.getFormat();
            final Long cpzSize = status.getCpzSize();
            final ContentFormat appType = status.getAppType();
            final Long delExpire = status.getDelExpire();
            final int attr = status.getAttr();
            final ContentFormat recentReadTime = status.getRecentReadTime();
            final Long yenomxStatus = status.getYenomxStatus();
            final ContentFormat purchaseStatus = status.getPurchaseStatus();
            final Long purchaseDate = status.getPurchaseDate();
            final int purchaseCount = status.getPurchaseCount();
            // Locks the same list that loadUnpurchasedRecommends replaces, so the loop never sees
            // it half-cleared.
            synchronized (mUnPurchaseBooks) {
                for (final BookEntry rentalEntry : (ArrayList<BookEntry>) mUnPurchaseBooks) {
                    if (rentalEntry != null && rentalEntry.getBookKey() != null && rentalEntry.getBookKey().equals(location)) {

                        rentalEntry.setDownloadStatus(downloadStatus);
                        rentalEntry.setSize(size);
                        rentalEntry.setFormat(format);
                        rentalEntry.setCpzSize(cpzSize);
                        rentalEntry.setAppType(appType);
                        rentalEntry.setDelExpire(delExpire);
                        rentalEntry.setAttr(attr);
                        rentalEntry.setRecentReadTime(recentReadTime);
                        rentalEntry.setYenomxStatus(yenomxStatus);
                        rentalEntry.setPurchaseStatus(purchaseStatus);
                        rentalEntry.setPurchaseDate(purchaseDate);
                        rentalEntry.setPurchaseCount(purchaseCount);
                        final DownloadEntry d = bookInfoCache.getCached(rentalEntry);
                        if (d != null) {
                            d.setDownloadStatus(downloadStatus);
                            d.setFilePath(fpath);
                            d.setSize(size);
                            d.setFormat(format);
                            d.setCpzSize(cpzSize);
                            d.setAppType(appType);
                            d.setDelExpire(delExpire);
                            d.setAttr(attr);
                            d.setRecentReadTime(recentReadTime);
                            d.setYenomxStatus(yenomxStatus);
                            d.setPurchaseStatus(purchaseStatus);
                            d.setPurchaseDate(purchaseDate);
                            d.setPurchaseCount(purchaseCount);
                        }
                        // Only the first matching entry is updated; a duplicate key later in the
                        // list keeps its old state.
                        break;
                    }
                }
            }
        } catch (DatabaseException e) {
            LogUtil2.logExceptionDetail(e);
        }
        // The logged status stays STATUS_NORMAL when the database read failed, because the
        // assignment above never ran.
        LogUtil2.logTagged(TAG, "## new status: " + downloadStatus);
        return status;
    }

    /**
     * Writes the record onto the first entry whose key matches and onto its cached copy. It
     * returns that cached copy, or null when nothing matches or when the match is not cached; the
     * loop stops at the first match either way.
     */
    private DownloadEntry updateBookStatus(final ArrayList bookList, BookEntryCache holder, final String location,
                                           final DownloadEntry from) {
        DownloadEntry findentry = null;
        synchronized (bookList) {
            for (int i = 0; i < bookList.size(); i++) {
                final BookEntry entry = (BookEntry) bookList.get(i);

                if (entry == null || entry.getBookKey() == null || !entry.getBookKey().equals(location)) {
                    continue;
                }

                entry.setDownloadStatus(from.getDownloadStatus());
                entry.setSize(from.getSize());
                entry.setFormat(from.getFormat());
                entry.setCpzSize(from.getCpzSize());
                entry.setAppType(from.getAppType());
                entry.setDelExpire(from.getDelExpire());
                entry.setAttr(from.getAttr());
                entry.setRecentReadTime(from.getRecentReadTime());
                entry.setYenomxStatus(from.getYenomxStatus());
                entry.setPurchaseStatus(from.getPurchaseStatus());
                entry.setPurchaseDate(from.getPurchaseDate());
                entry.setPurchaseCount(from.getPurchaseCount());

                findentry = holder.getCached(entry);
                if (findentry != null) {
                    findentry.setDownloadStatus(from.getDownloadStatus());
                    findentry.setFilePath(from.getFilePath());
                    findentry.setSize(from.getSize());
                    findentry.setFormat(from.getFormat());
                    findentry.setCpzSize(from.getCpzSize());
                    findentry.setAppType(from.getAppType());
                    findentry.setDelExpire(from.getDelExpire());
                    findentry.setAttr(from.getAttr());
                    findentry.setRecentReadTime(from.getRecentReadTime());
                    findentry.setYenomxStatus(from.getYenomxStatus());
                    findentry.setPurchaseStatus(from.getPurchaseStatus());
                    findentry.setPurchaseDate(from.getPurchaseDate());
                    findentry.setPurchaseCount(from.getPurchaseCount());
                }

                break;
            }
        }
        return findentry;
    }

    /**
     * Rebuilds every adapter from the current lists each time it is called and returns early while
     * the fragment has no view; refreshShelf2 is its caller.
     */
    protected void setupShelfViews(ArrayList books) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.shelf_list2);

        ShelfSwipeRefreshLayout swipeLayout = getSwipeLayout();
        if (swipeLayout != null) {
            // While a sync is already requested, the spinner is stopped and an information dialog
            // is stored on activity.backgroundTask. Otherwise a refresh runs only when sync is not
            // suspended and the shelf is not open; in any remaining state nothing starts.
            swipeLayout.setTargetView(recyclerView, new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (activity.isSyncRequested()) {
                        setRefreshing(0);
                        activity.backgroundTask = new InformationDialog(activity,
                                2131886665,
                                2131886666,
                                2131886156, null, true, true);
                    } else if (!activity.isSyncSuspended() && !activity.isShelfOpen()) {
                        mRefreshTask = new RefreshTask();
                        mRefreshTask.execute();
                        // The timeout given to the swipe layout bounds how long the spinner shows;
                        // onPause and clearRefreshing pass 0 to stop it.
                        setRefreshing(2000);
                    }
                }
            });
        }

        ShelfLayoutInfo layoutHelper = getShelfHelper();

        // Column counts are changed only for a logged-in user, as in onCreate, and the tile span
        // is always reset from rows per screen afterwards.
        if (AccountManager.getInstance().isLoggedIn()) {
            if (DeviceUtil.isTablet(activity)) {
                layoutHelper.setColumns(144);
            } else {
                layoutHelper.setColumns(92);
            }
        }
        layoutHelper.setTileSpan(layoutHelper.getRowsPerScreen());

        HomeShelfAdapterConfig config = HomeShelfAdapterConfig.getInstance(activity);
        // applyConfigStrings must run first, because it sets config.setEnabled, which
        // applyConfigDefaults reads.
        applyConfigStrings(config);
        applyConfigDefaults(config);
        // columns becomes the config's minimum rows and the multiplier for the thumbnail sections;
        // rows becomes the maximum rows and the multiplier for the free-reading sections.
        int columns = layoutHelper.getColumnsPerScreen();
        config.setMinRows(columns);
        int rows = layoutHelper.getTileColumns();
        config.setMaxRows(rows);

        // shelfAdapter must be assigned before the createAdapter calls below, because both
        // factories register their slices with it.
        ShelfListener listener = new ShelfListener();
        shelfAdapter = new ShelfAdapter2(activity, config, books,
                BookshelfFragment.this);

        shelfAdapter.setListener(listener);

        // Each limit is a layout span times columns; for example a span of 2 with 4 columns caps
        // the owned section at 8 books.
        shelfBookAdapter = (ThumbnailShelfAdapter) createAdapter(mOwnedBooks, layoutHelper.getSpanOne() * columns, 0);
        recentBookAdapter = (ThumbnailShelfAdapter) createAdapter(mRecentBooks, layoutHelper.getSpanTwo() * columns, 1);
        sequelAdapter = (ThumbnailGridAdapter) createAdapter(mSequelBooks, layoutHelper.getDefaultGridSpan() * columns, 4);
        unpurchasedAdapter = (RecommendGridAdapter) createAdapter(mUnPurchaseBooks, columns * layoutHelper.getSpanThree(), 5);

        // Section 10 uses the default span and section 9 the minimum span; every other
        // free-reading section uses the maximum span, each multiplied by rows.
        femaleRankAdapter = createBookAdapter(mFreeRank, layoutHelper.getDefaultSpan() * rows, 10);
        maleRankAdapter = createBookAdapter(mMaleRank, layoutHelper.getMinSpan() * rows, 9);
        femaleNewAdapter = createBookAdapter(mFemaleNew, layoutHelper.getMaxSpan() * rows, 13);
        maleNewAdapter = createBookAdapter(mMaleNew, layoutHelper.getMaxSpan() * rows, 14);
        lightNovelRankAdapter = createBookAdapter(mLightNovel, layoutHelper.getMaxSpan() * rows, 19);
        novelRankAdapter = createBookAdapter(mBookRank, layoutHelper.getMaxSpan() * rows, 20);
        loveStoryAdapter = createBookAdapter(mFreeMale, layoutHelper.getMaxSpan() * rows, 15);
        loveComedyAdapter = createBookAdapter(mFreeFemale, layoutHelper.getMaxSpan() * rows, 16);
        fantasyAdapter = createBookAdapter(mFreeNovel, rows * layoutHelper.getMaxSpan(), 17);

        // Tags, downloads and prime-free books are passed as whole lists, not capped slices.
        shelfAdapter.setTagMap(mTagEntry);
        shelfAdapter.setThumbnailList(mDownloadBooks, mDownloadCount);
        shelfAdapter.setPrimeFreeBooks(mPrimeFree);
        recyclerView.setAdapter(shelfAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setNestedScrollingEnabled(true);
    }

    /**
     * Sections 0 and 1 get a ThumbnailShelfAdapter, 4 a ThumbnailGridAdapter and 5 a
     * RecommendGridAdapter; any other section returns null but still registers its slice with
     * shelfAdapter.
     */
    private ThumbnailAdapter createAdapter(ArrayList items, int limit, int section) {
        ThumbnailAdapter adapter = null;
        ArrayList slices = subListOf(items, limit);
        switch (section) {
            case 0:
            case 1:
                adapter = new ThumbnailShelfAdapter(activity, 2131493126, slices, BookshelfFragment.this, section);
                break;
            case 4:
                adapter = new ThumbnailGridAdapter(activity, 2131493126,
                        slices, BookshelfFragment.this);
                break;
            case 5:
                adapter = new RecommendGridAdapter(activity, 2131493126, slices, BookshelfFragment.this);
                break;
            default:
                break;
        }
        shelfAdapter.setSectionBooks(slices, section);
        shelfAdapter.setSectionAdapter(adapter, section);
        return adapter;
    }

    /**
     * Caps the list, wraps the slice in a ShelfRecyclerAdapter2 tagged with its section, and
     * registers both with shelfAdapter.
     */
    private ShelfRecyclerAdapter2 createBookAdapter(ArrayList o, int limit, int section) {
        ArrayList slices = subListOf(o, limit);
        final ShelfRecyclerAdapter2 items = new ShelfRecyclerAdapter2(activity,
                slices, activity.getShelfItemCount(),
                BookshelfFragment.this, section);

        shelfAdapter.setSectionBooks(slices, section);
        shelfAdapter.setSectionRecyclerAdapter(items, section);
        return items;
    }

    /**
     * Copies non-null entries from the front into a new list, looking at only the first limit
     * positions, so skipped nulls still use up the limit. For example, [A, null, B, C] with limit
     * 3 gives [A, B], and a limit of 0 or less gives an empty list. On an exception, for example a
     * failed cast, the entries copied so far are returned.
     */
    private ArrayList subListOf(ArrayList o, int limit) {

        ArrayList slices = new ArrayList();

        if (o != null && o.size() > 0) {
            try {
                for (int i = 0; i < limit; i++) {
                    if (o.size() > i && o.get(i) != null) {
                        slices.add((BookEntry) o.get(i));
                    }
                }
            } catch (Exception e) {
                return slices;
            }
        }
        return slices;
    }

    /**
     * Loads every section in a fixed order off the main thread, then signals the handler it was
     * given.
     */
    private class LoadThread extends Thread {

        private Handler mHandler;
        private boolean mReloadFlag;

        /**
         * Runs on the thread that creates the loader, so isLoadCompleted is already false before
         * start is called.
         */
        LoadThread(Handler howToUpdate, boolean reloadOwned) {
            mHandler = howToUpdate;
            mReloadFlag = reloadOwned;
            isLoadCompleted = false;
        }

        @Override
        public void run() {
            // Only refreshShelf and reload pass true; reloadData keeps the current owned list.
            if (mReloadFlag) {
                loadOwnedBooks(mOwnedBooks, ownedHolder);
            }
            loadRecommends(mRecentBooks, recentHolder);
            // Runs before the sequel and unpurchased reads, so those reads can see what the store
            // requests stored in the database.
            requestNewAndRecommended();
            loadSequels(mSequelBooks);
            loadUnpurchasedRecommends(mUnPurchaseBooks);
            loadDownloadedList(mDownloadBooks);
            mDownloadCount = getDownloadedCountFromDb();
            loadPrimeFree(mPrimeFree);
            loadFreeReadings(mFreeRank, 10);
            loadFreeReadings(mMaleRank, 9);
            loadFreeReadings(mFemaleNew, 13);
            loadFreeReadings(mMaleNew, 14);
            loadFreeReadings(mLightNovel, 19);
            loadFreeReadings(mBookRank, 20);
            loadFreeReadings(mFreeMale, 15);
            loadFreeReadings(mFreeFemale, 16);
            loadFreeReadings(mFreeNovel, 17);
            loadFreeRecommends(mTagEntry);
            // The message is empty because the handler reads the fields directly; it is sent last,
            // after every list has been written. The loaders catch their own database or store
            // errors, so one failing source keeps its old list without stopping the message.
            Message message = new Message();
            mHandler.sendMessage(message);
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that created it; a message handled off the main thread is dropped after logging.
     */
    private class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message m) {
            if (!isOnMainThread()) {
                LogUtil2.logTagged(TAG, "Not UI Thread");
                return;
            }

            // With no outer adapter yet, the results stay in the lists, isLoadCompleted stays
            // false and mLoadThread is not cleared.
            if (shelfAdapter == null) {
                return;
            }

            shelfAdapter.loadSectionBooks(mOwnedBooks, 0);
            shelfAdapter.loadSectionBooks(mRecentBooks, 1);
            shelfAdapter.updateThumbnails(mDownloadBooks, mDownloadCount);
            // The null fallbacks give loadSectionBooks an empty list rather than null.
            ArrayList sequels = mSequelBooks == null ? new ArrayList() : mSequelBooks;
            shelfAdapter.loadSectionBooks(sequels, 4);
            ArrayList books = mUnPurchaseBooks == null ? new ArrayList() : mUnPurchaseBooks;
            shelfAdapter.loadSectionBooks(books, 5);
            // shelfBooks takes the unpurchased entries and bookInfoCache is emptied, matching what
            // refreshShelf2 does.
            shelfBooks.clear();
            bookInfoCache.clear();
            shelfBooks.addAll(books);
            shelfAdapter.setItemSpacing(currentShelf);
            shelfAdapter.setBooks(books);
            // Cleared only after everything is applied, so onViewCreated sees completion only once
            // the adapter holds the data.
            mLoadThread = null;
            isLoadCompleted = true;
        }
    }

    /**
     * Pull-to-refresh work: it asks the activity to start sync 3 off the main thread, then
     * disables swiping only when the sync actually started, so a second pull cannot start another
     * one.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String[]> {

        private boolean mStarted;

        @Override
        protected String[] doInBackground(Void... params) {
            // Marks the shelf as not loaded, so a view recreated during the sync reloads instead
            // of reusing the lists.
            isLoadCompleted = false;
            mStarted = activity.startSync(3);
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            setSwipeEnabled(!mStarted);
        }
    }

    /**
     * Applies the loaded lists like UpdateHandler and then rebuilds every view through
     * refreshShelf2.
     */
    private class ReloadHandler extends UpdateHandler {

        @Override
        public void handleMessage(Message m) {
            super.handleMessage(m);
            refreshShelf2();
        }
    }

    /**
     * Returns null while the fragment has no view.
     */
    protected ShelfSwipeRefreshLayout getSwipeLayout() {
        if (getView() == null) {
            return null;
        }
        return (ShelfSwipeRefreshLayout) getView().findViewById(R.id.swiperefresh);
    }

    /**
     * Notifies only the four thumbnail adapters; the free-reading adapters are refreshed through
     * loadSectionBooks instead.
     */
    @Override
    protected void prepareShelfData() {
        if (shelfBookAdapter != null) {
            shelfBookAdapter.notifyDataSetChanged();
        }
        if (recentBookAdapter != null) {
            recentBookAdapter.notifyDataSetChanged();
        }
        if (sequelAdapter != null) {
            sequelAdapter.notifyDataSetChanged();
        }
        if (unpurchasedAdapter != null) {
            unpurchasedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing the field only drops the reference; an earlier LoadThread keeps running and still
     * posts to its own handler.
     */
    @Override
    protected void refreshShelf() {
        if (mLoadThread != null) {
            mLoadThread = null;
        }

        Handler message = new ReloadHandler();
        mLoadThread = new LoadThread(message, true);
        mLoadThread.start();
    }

    /**
     * Posts to an UpdateHandler, so the views are updated in place instead of being rebuilt.
     */
    private void startLoadThread(boolean reloadOwned) {
        if (mLoadThread != null) {
            mLoadThread = null;
        }
        Handler message = new UpdateHandler();
        mLoadThread = new LoadThread(message, reloadOwned);
        mLoadThread.start();
    }

    /**
     * Reloads every section except the owned one.
     */
    public void reloadData() {
        startLoadThread(false);
    }

    /** The first view and a finished pull to refresh load every section and build the views. */
    @Override
    protected void loadShelf() {
        refreshShelf();
    }

    /**
     * Must run on the main thread and returns after logging otherwise. It rebuilds the views from
     * the lists already loaded, using no database reads of its own.
     */
    public void refreshShelf2() {
        if (!isOnMainThread()) {
            LogUtil2.logTagged(TAG, "Not UI Thread");
            return;
        }
        // The loading overlay is shown and hidden within this one main-thread call, around a
        // synchronous rebuild.
        showLoading();
        // books is the same list object as mUnPurchaseBooks, not a copy.
        ArrayList books = mUnPurchaseBooks;
        shelfBooks.clear();
        bookInfoCache.clear();
        shelfBooks.addAll(books);
        setupShelfViews(books);

        updateSwipeEnabled();

        hideLoading();
    }

    /**
     * Also paints the shelf background on the loading view.
     */
    private void showLoading() {
        View v = getLoadingView();

        if (v != null) {
            v.setVisibility(View.VISIBLE);

            ShelfUtil.applyShelfBackground(activity, v);
        }
    }

    private void hideLoading() {
        View v = getLoadingView();
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Only swipe availability is updated here; the selected home entry is cleared by
     * clearSelectedBook.
     */
    @Override
    public void clearSelection() {
        updateSwipeEnabled();
    }

    /**
     * currentShelf is set to the recommend shelf id before the layout is inflated with no parent.
     */
    @Override
    protected View createShelfView() {
        currentShelf = userShelfManager.getRecommendShelfId();
        return activity.getLayoutInflater().inflate(2131492992, null);
    }

    /**
     * On OK, the stored recently-read list and the owned section are both cleared; on cancel, only
     * the choice is logged. Both buttons log remove_latest_history with the selected value.
     */
    private void showRemoveHistoryDialogAgain() {
        confirmDialog3 = new ConfirmDialog(activity,
                2131886244,
                2131886181,
                2131886156,
                2131886157,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        Bundle bundle = new Bundle();
                        bundle.putString("select", "ok");
                        AnalyticsTracker.getInstance().logEvent("remove_latest_history", bundle);
                        new RecentlyReadBooks(activity).clear();
                        removeLatestHistory();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        Bundle bundle = new Bundle();
                        bundle.putString("select", "cancel");
                        AnalyticsTracker.getInstance().logEvent("remove_latest_history", bundle);
                    }
                },
                false
        );
    }

    /**
     * Switching tabs allows pull-to-refresh again; a page change in onPageChange blocks it.
     */
    @Override
    public void onTabChanged(int position) {
        setSwipeEnabled(true);
    }

    @Override
    public void onPageChange(int position) {
        setSwipeEnabled(false);
    }

    /**
     * Looks the swipe layout up directly and only logs when the fragment has no view.
     */
    private void setSwipeEnabled(boolean enabled) {
        View rootView = getView();
        if (rootView != null) {
            ShelfSwipeRefreshLayout swipeLayout = (ShelfSwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            if (swipeLayout != null) {
                swipeLayout.setSwipeRefreshEnabled(enabled);
            }
        } else {
            LogUtil2.logTagged(TAG, "setupSwipe View is Missing");
        }
    }

    /**
     * Uses the same condition onRefresh checks before starting a RefreshTask.
     */
    private void updateSwipeEnabled() {
        boolean isEnabled = !activity.isSyncSuspended() && !activity.isShelfOpen();
        setSwipeEnabled(isEnabled);
    }

    @Override
    protected void resetState() {
        trackHomeView();
    }

    @Override
    public boolean requestRefresh() {
        return false;
    }

    /**
     * Logged-in users get items 24, 4 and 5, and logged-out users get 4, 5 and 26; onItemSelected
     * handles each of these ids.
     */
    @Override
    public ArrayList getItems() {
        ArrayList menuItems = new ArrayList();
        if (AccountManager.getInstance().isLoggedIn()) {
            menuItems.add(new MenuItemState(24, true));
        }
        menuItems.add(new MenuItemState(4, true));
        menuItems.add(new MenuItemState(5, true));
        if (!AccountManager.getInstance().isLoggedIn()) {
            menuItems.add(new MenuItemState(26, true));
        }
        return menuItems;
    }

    /**
     * Empty when logged out; otherwise eleven items, two of which are enabled only when the
     * account status is CORRECT_ACCOUNT.
     */
    @Override
    public ArrayList getMenuItems() {
        ArrayList menuItems = new ArrayList();
        if (AccountManager.getInstance().isLoggedIn()) {
            menuItems.add(new MenuItemState(2131296889, true));
            if (AccountManager.getInstance().getAccountStatus()
                    == AccountManager.AccountStatus.CORRECT_ACCOUNT) {
                menuItems.add(new MenuItemState(2131296903, true));
                menuItems.add(new MenuItemState(2131296897, true));
            } else {
                menuItems.add(new MenuItemState(2131296903, false));
                menuItems.add(new MenuItemState(2131296897, false));
            }
            menuItems.add(new MenuItemState(2131296913, true));
            menuItems.add(new MenuItemState(2131296920, true));
            menuItems.add(new MenuItemState(2131296880, true));
            menuItems.add(new MenuItemState(2131296907, true));
            menuItems.add(new MenuItemState(2131296893, true));
            menuItems.add(new MenuItemState(2131296910, true));
            menuItems.add(new MenuItemState(2131296909, true));
            menuItems.add(new MenuItemState(2131296900, true));
        }
        return menuItems;
    }

    /**
     * Reloads one section synchronously on the calling thread and hands it to the adapter; it does
     * nothing before views exist, and unlisted numbers such as 2 fall to the no-op default.
     */
    public void reloadSection(int section) {
        if (shelfAdapter != null) {
            switch (section) {
                case 0:
                    loadOwnedBooks(mOwnedBooks, ownedHolder);
                    shelfAdapter.loadSectionBooks(mOwnedBooks, section);
                    break;
                case 1:
                    loadRecommends(mRecentBooks, recentHolder);
                    shelfAdapter.loadSectionBooks(mRecentBooks, section);
                    break;
                case 3:
                    loadDownloadedList(mDownloadBooks);
                    // The count is stored in the field and passed to the adapter in one step, so
                    // both hold the same value.
                    int count = mDownloadCount = getDownloadedCountFromDb();
                    shelfAdapter.updateThumbnails(mDownloadBooks, count);
                    break;
                case 4:
                    loadSequels(mSequelBooks);
                    shelfAdapter.loadSectionBooks(mSequelBooks, section);
                    break;
                case 5:
                    loadUnpurchasedRecommends(mUnPurchaseBooks);
                    shelfAdapter.loadSectionBooks(mUnPurchaseBooks, section);
                    break;
                case 7:
                    loadPrimeFree(mPrimeFree);
                    shelfAdapter.updatePrimeFree(mPrimeFree);
                    break;
                case 9:
                    loadFreeReadings(mMaleRank, section);
                    shelfAdapter.loadSectionBooks(mMaleRank, section);
                    break;
                case 10:
                    loadFreeReadings(mFreeRank, section);
                    shelfAdapter.loadSectionBooks(mFreeRank, section);
                    break;
                case 13:
                    loadFreeReadings(mFemaleNew, section);
                    shelfAdapter.loadSectionBooks(mFemaleNew, section);
                    break;
                case 14:
                    loadFreeReadings(mMaleNew, section);
                    shelfAdapter.loadSectionBooks(mMaleNew, section);
                    break;
                case 15:
                    loadFreeReadings(mFreeMale, section);
                    shelfAdapter.loadSectionBooks(mFreeMale, section);
                    break;
                case 16:
                    loadFreeReadings(mFreeFemale, section);
                    shelfAdapter.loadSectionBooks(mFreeFemale, section);
                    break;
                case 17:
                    loadFreeReadings(mFreeNovel, section);
                    shelfAdapter.loadSectionBooks(mFreeNovel, section);
                    break;
                case 19:
                    loadFreeReadings(mLightNovel, section);
                    shelfAdapter.loadSectionBooks(mLightNovel, section);
                    break;
                case 20:
                    loadFreeReadings(mBookRank, section);
                    shelfAdapter.loadSectionBooks(mBookRank, section);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Walks the same sections as LoadThread on the calling thread; the tag map is refreshed
     * without an adapter call, and unlike LoadThread the store's new-title and recommend request
     * is not sent.
     */
    public void reloadAllSections() {
        reloadSection(0);
        reloadSection(1);
        reloadSection(3);
        reloadSection(4);
        reloadSection(5);
        reloadSection(7);
        loadFreeRecommends(mTagEntry);
        reloadSection(10);
        reloadSection(9);
        reloadSection(13);
        reloadSection(14);
        reloadSection(15);
        reloadSection(16);
        reloadSection(17);
        reloadSection(19);
        reloadSection(20);
    }

    /**
     * The first view starts a full load; a later view recreation after loading has finished
     * rebuilds from the held lists without touching the database.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!isLoadCompleted) {
            loadShelf();
        } else {
            refreshShelf2();
        }
    }

    /**
     * The bottom inset depends on whether the device is a tablet; column counts change only for a
     * logged-in user, the same rule setupShelfViews applies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShelfLayoutInfo layoutHelper = getShelfHelper();
        if (DeviceUtil.isTablet(activity)) {
            layoutHelper.setBottomInset(228);
        } else {
            layoutHelper.setBottomInset(206);
        }

        if (AccountManager.getInstance().isLoggedIn()) {
            if (DeviceUtil.isTablet(activity)) {
                layoutHelper.setColumns(144);
            } else {
                layoutHelper.setColumns(92);
            }
        }
        layoutHelper.setTileSpan(layoutHelper.getRowsPerScreen());
    }

    @Override
    public boolean isHomeShelf() {
        return true;
    }

    /**
     * Dialogs are cancelled before the fragment is destroyed so none outlives it.
     */
    @Override
    public void onDestroy() {
        releaseDialogs();
        super.onDestroy();
    }

    /**
     * Also true when ShelfUtil reports its warning dialog; trackHomeView uses this to hold back
     * the view_home event.
     */
    public boolean hasPendingDialog() {
        if ((confirmDialog3 != null && confirmDialog3.isShowing())
                || (campaignDialog != null && campaignDialog.isShowing())
                || (alertDialog != null && alertDialog.isShowing())
                || ShelfUtil.isWarningDialogShown()) {
            return true;
        }
        return false;
    }

    /**
     * Each dialog is cancelled only while it shows, and every reference is dropped either way.
     */
    public void releaseDialogs() {
        if (confirmDialog3 != null && confirmDialog3.isShowing()) {
            confirmDialog3.cancel();
        }
        if (campaignDialog != null && campaignDialog.isShowing()) {
            campaignDialog.cancel();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }
        confirmDialog3 = null;
        campaignDialog = null;
        alertDialog = null;
    }

    /**
     * cancel(true) may interrupt the background startSync call; the reference is cleared so
     * onPostExecute no longer matters.
     */
    @Override
    public void onDetach() {
        AsyncTask task = mRefreshTask;
        if (task != null) {
            task.cancel(true);
        }
        mRefreshTask = null;
        super.onDetach();
    }

    /**
     * Only a logged-in user gets a rebuild, so new column counts apply after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (AccountManager.getInstance().isLoggedIn()) {
            refreshShelf2();
        }
    }

    public void clearSelectedBook() {
        mSelectedHomeEntry = null;
    }

    public BookEntry getSelectedHomeEntry() {
        return mSelectedHomeEntry;
    }

    /**
     * At boot state 2, each call shows the first pending notice and clears its flag at once, so
     * the button's call back into this method moves on to the next condition. For example, if the
     * app-died and updated flags are both set, the error comes first, then the update notice, then
     * boot 0 and sync check 7; outside boot 2, an unconfirmed sync checks with 7 and a confirmed
     * one with 1.
     */
    public void handleSyncState(final ShelfStateStore states) {
        if (states.getBoot() == 2) {
            if (AppSettings.isAppDied(activity)) {
                campaignDialog = new ErrorDialog(activity, 2131886197,
                        2131886375, 2131886156, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleSyncState(states);
                    }
                });
                AppSettings.setAppDied(activity, false);
                // The database upgrade runs synchronously on the main thread while the error
                // dialog is set up.
                DatabaseUpgrader upgrader = new DatabaseUpgrader(activity,
                        BookShelfDao.getInstance().getDatabase());
                upgrader.initialize();
            } else if (AppSettings.hasInformNotice()) {
                alertDialog = new InformationDialog(activity,
                        2131886439,
                        2131886651,
                        2131886156,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                handleSyncState(states);
                            }
                        }, false, true);
                AppSettings.setInformNotice(false);
            } else if (AppSettings.isUpdated()) {
                alertDialog = new InformationDialog(activity,
                        2131886201, 2131886658,
                        2131886156, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleSyncState(states);
                    }
                }, false, true);
                AppSettings.setUpdated(false);
            } else if (AppSettings.hasDeviceNotice()) {
                alertDialog = new InformationDialog(activity,
                        2131886085, 2131886081,
                        2131886156, (dialog, which) -> handleSyncState(states), false, true);
                AppSettings.setDeviceNotice(false);
            } else {
                // Boot returns to 0 before the sync check, so later resumes skip this notice
                // chain.
                states.setBoot(0);
                checkSyncAndShowDialogOf(7);
            }
        } else if (!states.isConfirmedSync()) {
            checkSyncAndShowDialogOf(7);
        } else {
            checkSyncAndShowDialogOf(1);
        }
    }

    /**
     * Checks conditions in a fixed priority order. Each branch that shows a dialog clears its flag
     * and calls itself again from the dismiss listener or click handler, so the chain advances one
     * notice at a time. Only the final branch starts the sync with startSyncFrom, and the
     * DELETE_FILE and DELETE_BACKUP branch hands over to the rebuild instead of returning here.
     */
    private void checkSyncAndShowDialogOf(int startSyncFrom) {
        if (AccountManager.getInstance().hasKeyError()) {
            Bundle bundle = new Bundle();
            bundle.putString("view_type", "5");
            AnalyticsTracker.getInstance().logEvent("aks_error_dialog", bundle);
            FirebaseCrashlytics.getInstance().recordException(new AppException());
            alertDialog = new InformationDialog(activity, 2131886652,
                    2131886655, 2131886156,
                    null, false, true);
            alertDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    checkSyncAndShowDialogOf(startSyncFrom);
                }
            });
            alertDialog.show2();
            // The key-error flag is cleared right after showing; the later dismiss then re-enters
            // with the flag already false.
            AccountManager.getInstance().setKeyError(false);
        } else if (HomePreference.getInstance().hasSyncFailure()) {
            alertDialog = new InformationDialog(activity, 2131886432,
                    2131886656, 2131886162,
                    null, false, true);
            alertDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    checkSyncAndShowDialogOf(startSyncFrom);
                }
            });
            alertDialog.show2();
            HomePreference.getInstance().setSyncFailure(false);
        } else if (AppSettings.hasStoreError() && DeviceUtil.isOnline(activity)) {
            // The flag is cleared before the dialog is built, so the catch's immediate re-entry
            // cannot repeat this branch.
            AppSettings.setStoreError(false);
            try {
                alertDialog = new InformationDialog(activity, 2131886537,
                        2131886538, 2131886156,
                        null, false, false);
                alertDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        checkSyncAndShowDialogOf(startSyncFrom);
                    }
                });
                alertDialog.show2();
            } catch (Exception e) {
                checkSyncAndShowDialogOf(startSyncFrom);
            }
        } else if (ShelfStateStore.needsRebuild()) {
            // valueOf needs the stored name to match a RebuildState constant exactly; any other
            // name throws IllegalArgumentException out of this method.
            final ShelfStateStore.RebuildState state =
                    ShelfStateStore.RebuildState.valueOf(ShelfStateStore.getRebuildStateName());
            LogUtil2.logTagged(TAG, "[Rebuild] startSyncFromActivity=" + startSyncFrom + " state=" + state);
            activity.reportCrashWithState(new AppException("startSyncFromActivity trigger:" + startSyncFrom), state);
            // BACKUP_HISTORY restores the saved sync values with no dialog. DELETE_FILE and
            // DELETE_BACKUP offer only a full rebuild. DELETE_HISTORY and REGET_HISTORY differ
            // only in deleting rather than resetting history. RESTORE_HISTORY lets the user choose
            // a rebuild or a reset.
            switch (state) {
                case BACKUP_HISTORY:
                    resetSyncData();
                    ShelfStateStore.clearRebuildState();
                    checkSyncAndShowDialogOf(startSyncFrom);
                    break;
                case DELETE_FILE:
                case DELETE_BACKUP:
                    ShelfStateStore.setRebuilding(true);
                    alertDialog = new InformationDialog(activity,
                            2131886596,
                            2131886597,
                            2131886156,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("data", AccountManager.getInstance().getAccountData());
                                    AnalyticsTracker.getInstance().logEvent("suspend_clean_bookshelf", bundle);
                                    activity.setRebuildStatus(3);
                                    activity.startDatabaseRebuild();
                                }
                            }, false, true);
                    break;
                case DELETE_HISTORY:
                case REGET_HISTORY:
                    alertDialog = new InformationDialog(activity,
                            2131886592,
                            2131886594,
                            2131886156, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Bundle bundle = new Bundle();
                            bundle.putString("error", "restore");
                            bundle.putString("select", "ok");
                            bundle.putString("data", AccountManager.getInstance().getAccountData());
                            AnalyticsTracker.getInstance().logEvent("error_clean_bookshelf", bundle);
                            // state is effectively final, so the click handler still sees the
                            // value captured when the dialog was built.
                            if (state == ShelfStateStore.RebuildState.DELETE_HISTORY) {
                                try {
                                    BookShelfDao.getInstance().deleteHistory();
                                } catch (DatabaseException e) {
                                    LogUtil2.logExceptionDetail(e);
                                }
                            } else {
                                try {
                                    BookShelfDao.getInstance().resetHistory();
                                } catch (DatabaseException e) {
                                    LogUtil2.logExceptionDetail(e);
                                }
                            }
                            // The saved rebuild values are written back before the rebuild state
                            // is cleared, because resetSyncData reads them from ShelfStateStore.
                            resetSyncData();
                            ShelfStateStore.clearRebuildState();
                            activity.setRebuildStatus(1);
                            checkSyncAndShowDialogOf(startSyncFrom);
                        }
                    }, false, true);
                    break;
                case RESTORE_HISTORY:
                    ShelfStateStore.setRebuilding(true);
                    confirmDialog3 = new ConfirmDialog(activity,
                            2131886592,
                            2131886595,
                            2131886156,
                            2131886157,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("error", "continue");
                                    bundle.putString("select", "ok");
                                    bundle.putString("data", AccountManager.getInstance().getAccountData());
                                    AnalyticsTracker.getInstance().logEvent("error_clean_bookshelf", bundle);
                                    activity.setRebuildStatus(3);
                                    activity.startDatabaseRebuild();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("error", "continue");
                                    bundle.putString("select", "cancel");
                                    bundle.putString("data", AccountManager.getInstance().getAccountData());
                                    AnalyticsTracker.getInstance().logEvent("error_clean_bookshelf", bundle);
                                    try {
                                        BookShelfDao.getInstance().resetHistory();
                                    } catch (DatabaseException e) {
                                        LogUtil2.logExceptionDetail(e);
                                    }
                                    resetSyncData();
                                    ShelfStateStore.clearRebuildState();
                                    activity.setRebuildStatus(1);
                                    checkSyncAndShowDialogOf(startSyncFrom);
                                }
                            },
                            false);
                    break;
                default:
                    ShelfStateStore.clearRebuildState();
                    checkSyncAndShowDialogOf(startSyncFrom);
                    break;
            }
        } else if (ShelfDetailPreference.getInstance().shouldShowManual()) {
            final ShelfDetailPreference.LayoutType type = ShelfDetailPreference.getInstance().getLayoutType();
            if (type == ShelfDetailPreference.LayoutType.SMARTPHONE) {
                alertDialog = new InformationDialog(activity,
                        2131886606,
                        2131886612,
                        2131886156, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                alertDialog.show2();
            } else if (type == ShelfDetailPreference.LayoutType.TABLET) {
                alertDialog = new InformationDialog(activity,
                        2131886606,
                        2131886611,
                        2131886156, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                alertDialog.show2();
            }
            ShelfDetailPreference.getInstance().setShowManual(activity, false);
            checkSyncAndShowDialogOf(startSyncFrom);
        } else {
            // Reached only when no condition above applies.
            activity.startSync(startSyncFrom);
        }
    }

    /**
     * Page 4 triggers a shelf reload using the activity's initialized flag, which is then cleared;
     * the page always returns to 0.
     */
    private void finishPendingTransition() {
        if (activity.currentPage == 4) {
            activity.reloadShelf(activity.initialized);
            activity.initialized = false;
        }

        activity.currentPage = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Push is restarted on every resume, before any early return.
        ShelfStateStore states = new ShelfStateStore(activity);
        int boot = states.getBoot();
        PushControl.restartPush(getActivity().getApplication());

        // Boot state 1 is promoted to 2 and stored, so this resume and later ones run the notice
        // chain.
        if (boot == 1) {
            states.setBoot(2);
            boot = 2;
        }

        // A pending skip is consumed here, so it suppresses exactly one resume.
        if (GuidanceSettings.getInstance().isResumeSkipped()) {
            GuidanceSettings.getInstance().setResumeSkipped(false);
            return;
        }

        if (boot == 2) {
            final FirstGuidancePreference firstGuidanceVer = FirstGuidancePreference.getInstance();
            // The free store opens once, only when all permissions are granted and the first
            // guidance is not complete; it is then marked complete.
            if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION == PermissionHelper.checkPermissionState(activity, PermissionHelper.getAllPermissions())
                    && !firstGuidanceVer.isCompleted()) {
                openNoChargeStore();
                firstGuidanceVer.setCompleted(FirstGuidancePreference.GuidanceType.TUTORIAL, 1004);
                LogUtil2.logTd("FIRST SHOW STORE", "通常起動");
            }

            currentShelf = userShelfManager.getRecommendShelfId();
            activity.setClosing(false);
            // The first resume that is not top-in-task only sets the flag. Later resumes that were
            // not launched by push run the chain, except that page 2 advances to page 3 instead,
            // and a push launch runs the chain without finishing the transition.
            if (!isFirstShowDone && ShelfUtil.isTopInTask(activity) != 1) {
                isFirstShowDone = true;
            } else if (!PushControl.isLaunchedByPush()) {
                if (activity.currentPage == 2) {
                    activity.currentPage = 3;
                } else if (!PushControl.isInitialized()) {
                    PushControl.setInitialized(true);
                    handleSyncState(states);
                    finishPendingTransition();
                } else {
                    handleSyncState(states);
                    finishPendingTransition();
                }
            } else {
                handleSyncState(states);
            }
        } else if (activity.isSyncRequested()) {
            // Outside boot state 2, a requested sync is handled only when the activity is top in
            // its task.
            activity.setClosing(false);
            if (ShelfUtil.isTopInTask(activity) == 1) {
                if (!PushControl.isInitialized()) {
                    PushControl.setInitialized(true);
                    handleSyncState(states);
                    finishPendingTransition();
                } else {
                    handleSyncState(states);
                }
            }
        } else {
            trackHomeView();
        }
    }

    @Override
    public void onPause() {
        // Stops any spinner so it does not keep running while the fragment is paused.
        setRefreshing(0);
        super.onPause();
    }

    private void setRefreshing(int times) {
        ShelfSwipeRefreshLayout swipeLayout = getSwipeLayout();
        if (swipeLayout != null) {
            swipeLayout.setRefreshTimeout(times);
        }
    }

    /**
     * Copies the acquisition date, revision number, change flag and disposable date saved for the
     * rebuild back into their preferences.
     */
    private void resetSyncData() {
        new HistoryPreference(activity).setAcquisitionDate3(ShelfStateStore.getRebuildAcquisitionDate());
        new ShelfRevisionPreference(activity).saveRevision(ShelfStateStore.getRebuildRevisionNo(), ShelfStateStore.getRebuildChangeFlg());
        new DisposableAcquisitionPreference().setAcquisitionDate(ShelfStateStore.getRebuildDisposableDate());
    }

    /**
     * Opens the free store index with no path added.
     */
    public void openNoChargeStore() {
        openNoChargeUrl("");
    }

    /**
     * uri is appended to the trimmed indexNoChargeURL value before WebViewUtil adds the base
     * protocol.
     */
    public void openNoChargeUrl(String uri) {
        String base = resources.getString("protocolHttps").trim();
        String allFree = resources.getString("indexNoChargeURL").trim();
        String url = allFree + uri;
        String BLUrl = WebViewUtil.getBLSiteFixURLwithAff(base, url);
        activity.openWebPage(BLUrl);
    }

    /**
     * Ids match the ones getItems returns; 15 is handled here though getItems never adds it, and
     * unknown ids are ignored.
     */
    @Override
    public void onItemSelected(int id) {
        switch (id) {
            case 4: {
                Bundle bundle = new Bundle();
                bundle.putString("select_from", "icon");
                AnalyticsTracker.getInstance().logEvent("view_store_top", bundle);
                AnalyticsTracker.getInstance().logEvent("view_store", bundle);
                activity.showStoreTop();
                break;
            }
            case 5: {
                activity.showNoticeNews();
                break;
            }
            case 15: {
                activity.showHistorySearch();
                break;
            }
            case 24: {
                activity.showTransactionHistory();
                break;
            }
            case 26: {
                activity.showCampaignList();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Returns the fragment controller's callback to this fragment and refreshes it, then passes
     * the exit on to the current fragment when it is a shelf fragment.
     */
    @Override
    public void onEditModeExit(int direction) {
        LogUtil2.logTagged(TAG, "enter home");
        activity.closeOptionsMenu();

        activity.getFragmentController().setCallback(this);
        activity.getFragmentController().refresh();
        updateSwipeEnabled();
        if (ShelfUtil.isShelfFragment(activity.getCurrentShelfFragment())) {
            activity.getCurrentShelfFragment().onEditModeExit(direction);
        }

        this.trackHomeView();
    }

    @Override
    public void onRefresh() {
        // A refresh request from outside runs the full load through loadShelf.
        loadShelf();
    }

    @Override
    public void reload() {
        // Unlike reloadData, this also reloads the owned section.
        startLoadThread(true);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public MenuItemsProvider getShelfCallback() {
        return this;
    }

    public BookEntryCache getRecentBookHolder() {
        return recentHolder;
    }

    public BookEntryCache getOwnedBookHolder() {
        return ownedHolder;
    }

    /**
     * Matches by suffix while holding the recent list's lock; for example, path /books/abc matches
     * key abc.
     */
    public boolean isRecentBook(String path) {
        synchronized (mRecentBooks) {
            for (BookEntry entry : (ArrayList<BookEntry>) mRecentBooks) {
                if (path.endsWith(entry.getBookKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same suffix rule as isRecentBook, applied to the owned list without taking its lock.
     */
    public boolean isOwnedBook(String path) {
        for (BookEntry entry : (ArrayList<BookEntry>) mOwnedBooks) {
            if (path.endsWith(entry.getBookKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs view_home only while this fragment is current and sync is confirmed for a logged-in
     * user. It also requires that no dialog or overlay is showing, no URL is pending, and every
     * permission is granted.
     */
    public void trackHomeView() {
        if (!(activity.getCurrentShelfFragment() instanceof BookshelfFragment)) {
            return;
        }
        if (AccountManager.getInstance().isLoggedIn()) {
            ShelfStateStore store = new ShelfStateStore(activity);
            final boolean isSyncob = store.isConfirmedSync();
            if (!isSyncob) {
                return;
            }
        }
        boolean shouldShow = !this.hasPendingDialog()
                && !activity.isOverlayShown()
                && activity.getPendingUrl().equals("")
                && PermissionHelper.PermissionState.ALL_WITH_PERMISSION == PermissionHelper.checkPermissionState(activity, PermissionHelper.getAllPermissions());
        if (shouldShow == false) {
            return;
        }
        AnalyticsTracker.getInstance().trackEvent("view_home");
    }

    public void clearRefreshing() {
        setRefreshing(0);
    }

    /**
     * Does nothing for a null config; besides the labels, it sets enabled from the login state and
     * records the shelf type.
     */
    private void applyConfigStrings(HomeShelfAdapterConfig config) {
        if (config != null) {
            config.setOwnedTitle(activity.getString(2131886579));
            config.setPrimaryTitle(activity.getString(2131886657));
            config.setDownloadTitle(activity.getString(2131886101));
            config.setSecondaryText(activity.getString(2131886625));
            config.setFooterText(activity.getString(2131886557));
            config.setHeaderText(activity.getString(2131886558));
            config.setFreeRankingTitle(activity.getString(2131886559));
            config.setFreeNewTitle(activity.getString(2131886560));
            config.setFreeCategoryTitle(activity.getString(2131886562));
            config.setMoreLabel(activity.getString(2131886628));
            config.setEditLabel(activity.getString(2131886629));
            config.setEmptyLabel(activity.getString(2131886630));
            config.setEnabled(AccountManager.getInstance().isLoggedIn());
            config.setShelfType(shelfType);
        }
    }

    /**
     * Falls back to the default items when no saved items exist or the config is disabled for a
     * logged-out user.
     */
    private void applyConfigDefaults(HomeShelfAdapterConfig config) {
        List list = HomeShelfAdapterConfig.getInstance(activity).loadShelfItems();
        if (list == null || list.equals("") || !config.isEnabled()) {
            HomeShelfAdapterConfig.getInstance(activity).loadDefaultItems();
        }
    }

    /**
     * Chooses the campaign resource key and referrer in openCampaignUrl.
     */
    private enum BannerType {
        CPNGACHA,
        LOGIN_BONUS
    }
}
