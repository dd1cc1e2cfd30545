package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.TreeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import app.model.BookEntry;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;
import storeserver.StoreServer;

/**
 * The home asks the store for the new volumes of the bought titles and for
 * recommendations; the unpurchased-sequel (4) and recommend (5) sections show them.
 */
public class HomeNewAndRecommendedTest extends ShelfJobTestBase {

    @Test
    public void newAndRecommendedSectionsAreFilledFromTheStore() throws Exception {
        recordLogin();
        start(MainProcessActivity.ShelfPage.NONE);
        BookshelfFragment home = (BookshelfFragment) activity.getShelfFragment(1);
        final RecyclerView list = home.getView().findViewById(R.id.shelf_list2);
        ShelfTestStart.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return books(list, "UnpurchasedHolder") != null && books(list, "RecommendHolder") != null;
        });
        assertTrue(StoreServer.start().requests().contains("newtitleCmd"));
        assertTrue(StoreServer.start().requests().contains("recommendHistoryURL"));

        // 1001: volumes 1 and 2 bought, volume 3 out
        assertEquals("[1001]", titles(books(list, "UnpurchasedHolder")));
        // the store's recommendations
        assertEquals("[1001, 1002]", titles(books(list, "RecommendHolder")));
    }

    /** A touch on a cover of the recently added section downloads that book. */
    @Test
    public void touchOnARecentlyAddedCoverDownloadsTheBook() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        BookshelfFragment home = (BookshelfFragment) activity.getShelfFragment(1);
        final RecyclerView list = home.getView().findViewById(R.id.shelf_list2);
        ShelfTestStart.await(() -> grid(list, "RecentAddedHolder") != null);
        GridView grid = grid(list, "RecentAddedHolder");
        BookEntry book = (BookEntry) grid.getAdapter().getItem(0);
        // the covers take a touch LOAD_LIMIT after the last (the emulated device has just started)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AbstractShelfFragment.LOAD_LIMIT));
        ShelfTestStart.tap(grid.getChildAt(0).findViewById(R.id.catalog_thumbnail));
        awaitDownloaded("C" + book.getLocation() + book.getPublisher());
    }

    /** The recommended section's more page closes by the bar's back button; the pager then swipes. */
    @Test
    public void barBackClosesTheMorePageAndThePagerSwipes() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        BookshelfFragment home = (BookshelfFragment) activity.getShelfFragment(1);
        final RecyclerView list = home.getView().findViewById(R.id.shelf_list2);
        ShelfTestStart.await(() -> grid(list, "RecommendHolder") != null);
        ShelfTestStart.tap(((View) grid(list, "RecommendHolder").getParent()).findViewById(R.id.previewMoreButton));
        assertTrue(activity.getCurrentShelfFragment() instanceof RecommendedBookListFragment);
        // the bar's back button (13)
        ShelfTestStart.tap(activity.findViewById(R.id.menubar_button1));
        ViewPager pager = activity.findViewById(R.id.shelf_pager);
        ShelfTestStart.swipe(pager, true);
        assertEquals(activity.getShelfFragment(2), activity.getCurrentShelfFragment());
    }

    /** The title ids of a grid's books (its cells past them fill the row). */
    private static String titles(ListAdapter grid) {
        TreeSet<String> titles = new TreeSet<>();
        for (int i = 0; i < ((ThumbnailAdapter) grid).getBookCount(); i++) {
            titles.add(((BookEntry) grid.getItem(i)).getLocation());
        }
        return titles.toString();
    }

    /** The books of a home section (by its row's holder) as its grid shows them, scrolled to; null while it shows none. */
    private static ListAdapter books(RecyclerView list, String holderName) {
        GridView grid = grid(list, holderName);
        return grid == null ? null : grid.getAdapter();
    }

    /** A home section's grid (by its row's holder), scrolled to; null while it shows no book. */
    private static GridView grid(RecyclerView list, String holderName) {
        for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null && holder.getClass().getSimpleName().equals(holderName)) {
                GridView grid = holder.itemView.findViewById(R.id.previewGrid);
                return grid.getAdapter() == null || grid.getAdapter().getCount() == 0 ? null : grid;
            }
        }
        return null;
    }
}
