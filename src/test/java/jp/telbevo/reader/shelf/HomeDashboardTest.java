package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.preference.AppSettings;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** Job 1: the home dashboard: its sections, the start-up notices ending in a sync, pull to refresh, the store menu. */
public class HomeDashboardTest extends ShelfJobTestBase {

    @Test
    public void homeDashboard() throws Exception {
        AppSettings.setUpdated(true);
        start(MainProcessActivity.ShelfPage.NONE);
        BookshelfFragment home = (BookshelfFragment) activity.getShelfFragment(1);
        assertEquals(home, activity.getCurrentShelfFragment());
        androidx.recyclerview.widget.RecyclerView list = home.getView().findViewById(R.id.shelf_list2);
        for (int i = 0; i < 20 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(list.getAdapter().getItemCount() > 0);

        // a later resume runs the start-up chain: the update notice, then the sync
        controller.pause().resume();
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_updated_message), shadowOf(notice).getMessage());
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isSyncRequested());

        // pull to refresh while the sync runs says so instead of starting another
        java.lang.reflect.Field refresh = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) refresh.get(home.getSwipeLayout())).onRefresh();
        idle();
        assertEquals(activity.getString(R.string.shelf_busy_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // menu 4: the store's top page
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the pages the start opened
        }
        home.onItemSelected(4);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(jp.telbevo.reader.store.WebPageViewActivity.class.getName(), store.getComponent().getClassName());
    }

    /** Issue 20 item 3: the home's "edit home" row hides a section; back on the home, it is hidden. */
    @Test
    public void editedHomeSectionsShowOnReturn() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        androidx.recyclerview.widget.RecyclerView list = home().getView().findViewById(R.id.shelf_list2);
        assertTrue(list.getLayoutManager().findViewByPosition(0).getHeight() > 0);
        list.scrollToPosition(22);
        idle();
        ShelfTestStart.tap(list.getLayoutManager().findViewByPosition(22).findViewById(R.id.footerText));
        android.widget.ListView sections = activity.getCurrentShelfFragment().getView().findViewById(R.id.home_conf_listview);
        ShelfTestStart.tap(sections.getChildAt(0).findViewById(R.id.bookCheckBox));
        activity.onBackPressed();
        ShelfTestStart.await(() -> {
            list.scrollToPosition(0);
            return list.getLayoutManager().findViewByPosition(0) != null && list.getLayoutManager().findViewByPosition(0).getHeight() == 0;
        });
    }

    /** Issue 25 items 1 and 3: the bar's page button opens the purchases; the downloaded button opens the list, whose bar back button returns. */
    @Test
    public void barAndDownloadedButtonsAreTouched() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        androidx.recyclerview.widget.RecyclerView list = home().getView().findViewById(R.id.shelf_list2);
        ShelfTestStart.tap(activity.findViewById(R.id.menubar_button24));
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("Extra_WebPageView_Url").contains("storeBuyURL"));
        list.scrollToPosition(3);
        idle();
        ShelfTestStart.tap(list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.downloadedDownloadButton));
        assertTrue(activity.getCurrentShelfFragment() instanceof DownloadedBooksFragment);
        ShelfTestStart.tap(activity.findViewById(R.id.menubar_button1));
        assertTrue(!activity.isShelfOpen());
    }

    /** Issue 25 item 3: a touch on each bonus panel's thumbnail opens its campaign page. */
    @Test
    public void bonusThumbnailsAreTouched() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        android.view.View bonus = ((androidx.recyclerview.widget.RecyclerView) home().getView().findViewById(R.id.shelf_list2))
                .findViewHolderForAdapterPosition(0).itemView;
        ShelfTestStart.tap(bonus.findViewById(R.id.bonusLeftThumb));
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("Extra_WebPageView_Url").contains("cpngacha"));
        ShelfTestStart.tap(bonus.findViewById(R.id.bonusRightThumb));
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("Extra_WebPageView_Url").contains("loginbonus"));
    }

    /** The home, its sections loaded. */
    private BookshelfFragment home() throws Exception {
        BookshelfFragment home = (BookshelfFragment) activity.getShelfFragment(1);
        androidx.recyclerview.widget.RecyclerView list = home.getView().findViewById(R.id.shelf_list2);
        for (int i = 0; i < 20 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the pages the start opened
        }
        return home;
    }
}
