package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.preference.AccountManager;
import app.preference.AppSettings;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.BootLoginTest;
import jp.telbevo.reader.main.MainProcessActivity;

/** The home dashboard: its sections, the start-up notices ending in a sync, pull to refresh, the store menu. */
public class HomeDashboardTest extends ShelfJobTestBase {

    @Test
    public void homeDashboard() throws Exception {
        AppSettings.setUpdated(true);
        // no keystore error left from an earlier test's login (the JVM's singletons outlive each test)
        AccountManager.getInstance().setKeyError(false);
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

    /** The home's "edit home" row hides a section; back on the home, it is hidden. */
    @Test
    public void editedHomeSectionsShowOnReturn() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        androidx.recyclerview.widget.RecyclerView list = home().getView().findViewById(R.id.shelf_list2);
        assertTrue(list.getLayoutManager().findViewByPosition(0).getHeight() > 0);
        ShelfTestStart.tap(homeEditSections().getChildAt(0).findViewById(R.id.bookCheckBox));
        activity.onBackPressed();
        ShelfTestStart.await(() -> {
            list.scrollToPosition(0);
            return list.getLayoutManager().findViewByPosition(0) != null && list.getLayoutManager().findViewByPosition(0).getHeight() == 0;
        });
    }

    /** The home edit left by the bar's back arrow is kept: reopened, the section stays hidden. */
    @Test
    public void homeEditLeftByTheBarsBackArrowIsKept() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        ShelfTestStart.await(() -> !activity.isSyncRequested());
        ShelfTestStart.tap(homeEditSections().getChildAt(0).findViewById(R.id.bookCheckBox));
        ShelfTestStart.tap(activity.findViewById(R.id.menubar_button1));
        android.widget.CheckBox bonus = homeEditSections().getChildAt(0).findViewById(R.id.bookCheckBox);
        assertFalse(bonus.isChecked());
    }

    /** The bonus section dragged to third place on "Reorder sections", left by the bars' back arrows, is kept and shown. */
    @Test
    public void reorderedSectionsLeftByTheBarsBackArrowAreKept() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        ShelfTestStart.await(() -> !activity.isSyncRequested());
        homeEditSections();
        reorderBonusDownTwoRows();
        // the screen's arrow, then the home edit's arrow
        ShelfTestStart.tap(activity.findViewById(R.id.menubar_button1));
        ShelfTestStart.tap(activity.findViewById(R.id.menubar_button1));
        assertEquals("Key_Bonus", HomeShelfAdapterConfig.getInstance(activity).loadShelfItems().get(2).getKey());
        androidx.recyclerview.widget.RecyclerView list = home().getView().findViewById(R.id.shelf_list2);
        ShelfTestStart.await(() -> {
            list.scrollToPosition(0);
            return list.findViewHolderForAdapterPosition(0) != null && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bonusLeftThumb) == null;
        });
    }

    /** Back on the home edit after "Reorder sections", its rows show the new order and a tick hides the section its row names. */
    @Test
    public void homeEditRowsFollowTheReorder() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        ShelfTestStart.await(() -> !activity.isSyncRequested());
        android.widget.ListView edit = homeEditSections();
        reorderBonusDownTwoRows();
        activity.onBackPressed();
        idle();
        // the rows read 最近読んだ本, 最近追加した本, then the bonus
        for (int i = 0; i < 3; i++) {
            assertEquals(HomeShelfAdapterConfig.getInstance(activity).loadShelfItems().get(i).getTitle(),
                    ((android.widget.TextView) edit.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        ShelfTestStart.tap(edit.getChildAt(0).findViewById(R.id.bookCheckBox));
        ShelfTestStart.tap(activity.findViewById(R.id.menubar_button1));
        // on the home the recent books' section is hidden, the bonus shown
        androidx.recyclerview.widget.RecyclerView list = home().getView().findViewById(R.id.shelf_list2);
        ShelfTestStart.await(() -> {
            list.scrollToPosition(0);
            android.view.View first = list.getLayoutManager().findViewByPosition(0);
            return first != null && first.findViewById(R.id.recentMoreButton) != null && first.getHeight() == 0;
        });
        list.scrollToPosition(2);
        idle();
        assertTrue(list.getLayoutManager().findViewByPosition(2).findViewById(R.id.bonusLeftThumb) != null
                && list.getLayoutManager().findViewByPosition(2).getHeight() > 0);
    }

    /** Opens "Reorder sections" from the home edit by the bar's overflow, and drags the bonus row (the first) down past two rows. */
    private void reorderBonusDownTwoRows() throws Exception {
        // the bar's overflow button, then its "Reorder sections" row
        androidx.appcompat.widget.ActionMenuView bar = BootLoginTest.findView(activity.getWindow().getDecorView(), androidx.appcompat.widget.ActionMenuView.class);
        ShelfTestStart.tap(bar.getChildAt(bar.getChildCount() - 1));
        String[] windows = android.view.WindowManagerGlobal.getInstance().getViewRootNames();
        java.util.ArrayList<android.view.View> rows = new java.util.ArrayList<>();
        android.view.WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1])
                .findViewsWithText(rows, "Reorder sections", android.view.View.FIND_VIEWS_WITH_TEXT);
        ShelfTestStart.tap(rows.get(0));
        // the bonus row (the first) pressed long and dragged down past two rows
        androidx.recyclerview.widget.RecyclerView order = activity.getCurrentShelfFragment().getView().findViewById(R.id.view_shelf_drag_recyclerview);
        idle();
        android.view.View bonus = order.getChildAt(0);
        assertTrue(bonus.isShown() && bonus.getHeight() > 0);
        int[] at = new int[2];
        bonus.getLocationInWindow(at);
        float x = at[0] + bonus.getWidth() / 2f;
        float y = at[1] + bonus.getHeight() / 2f;
        android.view.View root = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        for (int i = 1; i <= 20; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * bonus.getHeight() / 8f, 0));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 20 * bonus.getHeight() / 8f, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * A finger's pull down on the home syncs the shelf (on the cloud shelf
     * that the shelf-sync inquiry fetched): a purchase made on another device shows, no error shows, and the
     * spinner stops; nothing throws.
     */
    @Test
    public void aPullDownOnTheHomeSyncsAndTheSpinnerStops() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        jp.telbevo.reader.shelf.swiperefresh.ShelfSwipeRefreshLayout swipe = home().getSwipeLayout();
        ShelfTestStart.await(() -> !activity.isSyncRequested());
        storeserver.StoreServer server = storeserver.StoreServer.start();
        int before = server.requests().size();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // the account buys Harbor Lights 3 on another device (the store's data)
        com.google.gson.JsonObject bought = ShelfTestStart.buyOnAnotherDevice("1001", "003");
        Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        // the host's part: the window is shown (its views draw, a frame each 16 ms) and animates
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        ((android.view.ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        try {
            long t = android.os.SystemClock.uptimeMillis();
            float x = swipe.getWidth() / 2f;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int i = 1; i <= 10; i++) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 610, 0));
            // the spinner moves into place and the refresh starts; then, the window hidden, the spinner stops after 2 s
            for (int i = 0; i < 20 && !server.requests().subList(before, server.requests().size()).contains("historyCmd"); i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            }
            ((android.view.ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(false);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            ShelfTestStart.await(() -> server.requests().subList(before, server.requests().size()).contains("historyCmd") && !activity.isSyncRequested());
        } finally {
            org.robolectric.shadows.ShadowView.setUseRealViewAnimations(false);
            Thread.setDefaultUncaughtExceptionHandler(host);
            ShelfTestStart.purchases().remove(bought);
        }
        assertEquals(null, thrown[0]);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        // the home's "Recently added" shows the new volume first
        androidx.recyclerview.widget.RecyclerView list = home().getView().findViewById(R.id.shelf_list2);
        ShelfTestStart.await(() -> {
            list.scrollToPosition(2);
            idle();
            android.widget.GridView added = list.getLayoutManager().findViewByPosition(2).findViewById(R.id.previewGrid);
            app.model.BookEntry first = (app.model.BookEntry) added.getAdapter().getItem(0);
            return "1001".equals(first.getLocation()) && "003".equals(first.getVolNo()) && added.getChildAt(0).isShown();
        });
        assertFalse(swipe.isRefreshing());
    }

    /** The home edit's section list, opened by the home's "edit home" row. */
    private android.widget.ListView homeEditSections() throws Exception {
        android.view.View[] footer = new android.view.View[1];
        ShelfTestStart.await(() -> {
            androidx.recyclerview.widget.RecyclerView list = home().getView().findViewById(R.id.shelf_list2);
            list.scrollToPosition(22);
            idle();
            footer[0] = list.getLayoutManager().findViewByPosition(22);
            return footer[0] != null && footer[0].isShown() && footer[0].getHeight() > 0;
        });
        ShelfTestStart.tap(footer[0].findViewById(R.id.footerText));
        return activity.getCurrentShelfFragment().getView().findViewById(R.id.home_conf_listview);
    }

    /** The bar's page button opens the purchases; the downloaded button opens the list, whose bar back button returns. */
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

    /** A touch on each bonus panel's thumbnail opens its campaign page. */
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
