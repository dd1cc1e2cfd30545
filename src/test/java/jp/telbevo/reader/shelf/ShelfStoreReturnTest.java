package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ActionMenuView;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.model.DownloadEntry;
import app.preference.FirstGuidancePreference;
import app.preference.ReadingSamplePreference;
import app.util.PermissionHelper;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.BootLoginTest;
import jp.telbevo.reader.main.MainActivity;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.main.RestartMainActivity;
import jp.telbevo.reader.main.SplashActivity;
import jp.telbevo.reader.store.WebPageViewActivity;
import jp.telbevo.reader.util.web.WebViewUtil;

/**
 * The store's way back to the shelf. From the shelf's store page, a purchase and
 * then the page's link to a bought volume (WebViewUtil.parseSchema, sent by WebPageViewActivity as
 * the BSMainShelfFragmentActivity broadcast): the shelf shows the download page, syncs the purchase
 * (need_update), downloads the volume, and keeps the URL the store reopens at. Leaving a book's
 * after-reading page for the shelf ends the viewer left open behind that page. The store
 * page opened from the shelf's menu shows its bar in the action bar.
 */
public class ShelfStoreReturnTest extends ShelfJobTestBase {

    @Test
    public void aBoughtVolumesLinkOnTheStorePageDownloadsItOnTheShelf() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        assertEquals(DownloadEntry.DownloadStatus.STATUS_NORMAL, dao.getTitleVolume("C1002001").getDownloadState());
        // menu 4 of the home page: the store
        ((BookshelfFragment) activity.getShelfFragment(1)).onItemSelected(4);
        Intent open = shadowOf(activity).getNextStartedActivity();
        while (!WebPageViewActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(activity).getNextStartedActivity();
        }
        WebPageViewActivity store = Robolectric.buildActivity(WebPageViewActivity.class, open).setup().get();
        WebView webView = store.findViewById(2131296281);
        String storeUrl = shadowOf(webView).getLastLoadedUrl();

        // the page reports the purchase, then links to the volume by the app's scheme
        Object page = shadowOf(webView).getJavascriptInterface("telbevo");
        Method purchased = page.getClass().getMethod("purchaseComplete");
        purchased.setAccessible(true);
        purchased.invoke(page);
        idle();
        String link = "telbevo://open?" + Uri.encode("api/primaryQuery2") + "=1002&" + Uri.encode("api/primaryQuery3") + "=001";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));

        awaitDownloaded("C1002001");
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.shelf_pager)).getCurrentItem());
        assertEquals(storeUrl, ReadingSamplePreference.getInstance().getLastUrl());
    }

    @Test
    public void leavingTheAfterReadingPageEndsTheViewerLeftOpenBehindIt() throws Exception {
        recordLogin();
        start(MainProcessActivity.ShelfPage.NONE);
        // the after-reading page as the viewer at a book's end opens it (ViewerBaseActivity.openAfterReadingPage)
        Intent open = new Intent(app, WebPageViewActivity.class).setAction("afterreadingviewerfront");
        open.putExtra("Extra_WebPageView_Url", WebViewUtil.getBLSiteURLwithAffNextURL(
                new java.net.URL(WebViewUtil.getAfterReadingURL("1002", "001", "0")), ""));
        open.putExtra("Book_TitleId", "1002");
        open.putExtra("Book_VolumeNo", "001");
        open.putExtra("Contents_Id", "C1002001");
        open.putExtra("Extra_Analytics_Finish_Reading", 2);
        open.putExtra("From_Viewer", MainProcessActivity.ShelfPage.DEFAULT_SHELF_FROM_VIEWER);
        WebPageViewActivity store = Robolectric.buildActivity(WebPageViewActivity.class, open).setup().get();
        assertFalse(sent("viewer_end"));

        // the page's bar button 19, back to the shelf (startShelfAfterReading), in the action bar
        ShelfTestStart.tap(BootLoginTest.barItem(store, R.id.menubar_center_label));
        assertTrue(sent("viewer_end"));
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.shelf_pager)).getCurrentItem());
    }

    @Test
    public void aPushedStorePageOpensAndTheShelfStaysUsable() throws Exception {
        shadowOf(app).grantPermissions(PermissionHelper.getAllPermissions());
        // a new user's first start; the shelf's first resume ends the tutorial (BookshelfFragment.onResume)
        assertNotNull(BootLoginTest.bootUntil(BootLoginTest.boot(new Intent(Intent.ACTION_MAIN)), BSFragmentActivity.class));
        FirstGuidancePreference.getInstance().setCompleted(FirstGuidancePreference.GuidanceType.TUTORIAL, 1004);

        // then a push with a page to open: MainActivity restarts the app on it
        Intent push = new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName());
        push.putExtra("from", "YOUR_SENDER_ID");
        push.putExtra("open_url", "https://shop.example/news");
        Intent restart = shadowOf(Robolectric.buildActivity(MainActivity.class, push).setup().get()).getNextStartedActivity();
        Intent splash = shadowOf(Robolectric.buildActivity(RestartMainActivity.class, restart).setup().get()).getNextStartedActivity();
        Intent boot = shadowOf(Robolectric.buildActivity(SplashActivity.class, splash).setup().get()).getNextStartedActivity();
        MainProcessActivity main = Robolectric.buildActivity(MainProcessActivity.class, boot).setup().windowFocusChanged(true).get();
        Intent shelf = BootLoginTest.bootUntil(main, BSFragmentActivity.class);
        assertEquals(MainProcessActivity.ShelfPage.STORE, shelf.getSerializableExtra("primary_page"));

        controller = Robolectric.buildActivity(BSFragmentActivity.class, shelf).setup();
        activity = controller.get();
        idle();
        // the pushed page opens (the first guidance's free store page may open with it)
        Intent open = shadowOf(activity).getNextStartedActivity();
        while (!open.getStringExtra("Extra_WebPageView_Url").startsWith("https://shop.example/news")) {
            open = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(WebPageViewActivity.class.getName(), open.getComponent().getClassName());
        // the shelf behind it: its tabs rebuilt, the home shown
        assertFalse(activity.isFinishing());
        assertTrue(activity.getCurrentPageFragment() instanceof BookshelfFragment);
        assertTrue(activity.getCurrentPageFragment().getView().isShown());
    }

    /** The store page, opened from the shelf's menu, shows its bar; the bar's bookshelf item returns to the shelf. */
    @Test
    public void storePageShowsItsBarAndReturnsToTheShelf() throws Exception {
        start(MainProcessActivity.ShelfPage.NONE);
        // the first open's sync ends before the user taps
        ShelfTestStart.await(() -> !activity.isSyncRequested());
        selectMenuItem(R.id.option_store);
        Intent open = shadowOf(activity).getNextStartedActivity();
        while (!WebPageViewActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(activity).getNextStartedActivity();
        }
        WebPageViewActivity store = Robolectric.buildActivity(WebPageViewActivity.class, open).setup().get();
        // the bar: the store-top item, and the overflow button that opens the bar's other items
        BootLoginTest.barItem(store, R.id.menubar_button2);
        ActionMenuView items = BootLoginTest.findView(store.getWindow().getDecorView(), ActionMenuView.class);
        ShelfTestStart.tap(items.getChildAt(items.getChildCount() - 1));
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        ArrayList<View> rows = new ArrayList<>();
        View overflow = WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]);
        overflow.findViewsWithText(rows, "Search the store", View.FIND_VIEWS_WITH_TEXT);
        overflow.findViewsWithText(rows, "Bookshelf", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, rows.size());
        ShelfTestStart.tap(rows.get(1));
        assertEquals(BSFragmentActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean sent(String action) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + action).equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
