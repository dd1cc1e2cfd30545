package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowAlertDialog;

import app.preference.AppSettings;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** Job 1: the home dashboard: its sections, the start-up notices ending in a sync, pull to refresh, the store menu. */
// the start-up notices are a fresh process's: homeDashboard runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    @Test
    public void theEditedHomeShowsOnReturn() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        BookshelfFragment home = (BookshelfFragment) activity.getShelfFragment(1);
        androidx.recyclerview.widget.RecyclerView list = home.getView().findViewById(R.id.shelf_list2);
        for (int i = 0; i < 20 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(list.getLayoutManager().findViewByPosition(0).getHeight() > 0);

        // the home's last row, "edit home", opens the sections; the first is hidden, then Back
        list.scrollToPosition(22);
        idle();
        list.getLayoutManager().findViewByPosition(22).findViewById(R.id.footerText).performClick();
        idle();
        android.widget.ListView sections = activity.getCurrentShelfFragment().getView().findViewById(R.id.home_conf_listview);
        android.view.View box = sections.getChildAt(0).findViewById(R.id.bookCheckBox);
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        activity.onBackPressed();
        // the home shows the first section hidden
        ShelfTestStart.await(() -> {
            list.scrollToPosition(0);
            return list.getLayoutManager().findViewByPosition(0) != null && list.getLayoutManager().findViewByPosition(0).getHeight() == 0;
        });
    }
}
