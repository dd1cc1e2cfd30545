package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ResourceBundle;

import app.model.BookEntry;
import app.model.DownloadEntry;
import app.util.PermissionHelper;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.BootLoginTest;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.store.WebPageViewActivity;
import jp.telbevo.reader.util.web.WebViewUtil;

/**
 * The store page asks for the sample of a volume the reader has not bought; the
 * sample is saved with its id, lands on the sample shelf and downloads; tapped there it opens as
 * the shelf's books open, up to the licence check (a book without DRM), and it is deleted from the
 * sample shelf.
 */
public class StoreSampleTest extends ShelfJobTestBase {

    @Test
    public void aSampleFromTheStorePageDownloadsOpensAndIsDeleted() throws Exception {
        ActivityController<WebPageViewActivity> storePage = sampleFromTheStore();

        // the sample shelf shows it
        ShelfHomeFragment shelf = (ShelfHomeFragment) activity.getShelfFragment(0);
        GridView grid = shelf.getView().findViewById(R.id.shelf_grid);
        for (int i = 0; i < 100 && ((ThumbnailAdapter) grid.getAdapter()).getBookCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, ((ThumbnailAdapter) grid.getAdapter()).getBookCount());
        // the download's end brought the shelf back (DownloadProgressFragment)
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(BSFragmentActivity.class.getName(), back.getComponent().getClassName());
        storePage.pause().stop();
        controller.newIntent(back).pause().resume();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // tapped there, it opens: its file is found and the open goes on to the licence check
        // (DelegateViewer), which a book without DRM meets as every book opened from the shelf does
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && (dialog == null || dialog == before); i++) {
            // the cover fade, then the opener's worker
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull("the sample did not open", dialog);
        assertEquals(activity.getString(R.string.drm_license_error_title), String.valueOf(shadowOf(dialog).getTitle()));
        dialog.dismiss();

        // deleted from the sample shelf
        selectMenuItem(R.id.menu_edit_mode);
        shelf.addSelected(((BookEntry) shelf.shelfBooks.get(0)).getContentsId());
        shelf.onItemSelected(8);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 50 && dao.countShelfItems(dao.getSampleShelfId()) > 0; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(0, dao.countShelfItems(dao.getSampleShelfId()));
    }

    /**
     * After a sample from the store, a purchase and the page's link to the bought
     * volume bring the shelf back on the download page, whose sync rebuilds the tabs; back on the
     * sample page, its menus act on the page shown: the sample selected there is deleted.
     */
    @Test
    public void aSampleFromTheStoreIsDeletedAfterTheTabsAreRebuilt() throws Exception {
        WebView webView = sampleFromTheStore().get().findViewById(2131296281);
        Object page = shadowOf(webView).getJavascriptInterface("telbevo");
        Method purchased = page.getClass().getMethod("purchaseComplete");
        purchased.setAccessible(true);
        purchased.invoke(page);
        idle();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "telbevo://open?"
                + Uri.encode("api/primaryQuery2") + "=1002&" + Uri.encode("api/primaryQuery3") + "=001"));
        awaitDownloaded("C1002001");
        ShelfTestStart.await(() -> !activity.isSyncRequested());
        ViewPager pager = activity.findViewById(R.id.shelf_pager);
        while (pager.getCurrentItem() > 0) {
            ShelfTestStart.swipe(pager, false);
        }
        selectMenuItem(R.id.menu_edit_mode);
        // edit mode's list: the sample's row below the pull-to-refresh header
        ListView list = BootLoginTest.findView(shownPage(), ListView.class);
        ShelfTestStart.tap(list.getChildAt(list.getChildCount() - 1));
        selectMenuItem(R.id.option_display);
        ShelfTestStart.click(DialogInterface.BUTTON_POSITIVE);
        ShelfTestStart.await(() -> dao.countShelfItems(dao.getSampleShelfId()) == 0
                && ((ThumbnailAdapter) ((GridView) shownPage().findViewById(R.id.shelf_grid)).getAdapter()).getBookCount() == 0);
    }

    /** The pager's page on the screen. */
    private View shownPage() {
        ViewGroup pager = activity.findViewById(R.id.shelf_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The sample shelf open, the store page's link to the sample of Harbor Lights 3 touched, the sample downloaded. */
    private ActivityController<WebPageViewActivity> sampleFromTheStore() throws Exception {
        shadowOf(app).grantPermissions(PermissionHelper.getAllPermissions());
        start(MainProcessActivity.ShelfPage.SAMPLE_SHELF);
        // the store page, as the shelf opens it
        ResourceBundle res = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        Intent page = new Intent(app, WebPageViewActivity.class);
        page.putExtra("Extra_WebPageView_Url", WebViewUtil.getBLSiteFixURLwithAff(res.getString("protocolHttps").trim(),
                res.getString("storeBandCURL").trim()));
        page.putExtra("Extra_Web_Mask_View_Request", 0);
        ActivityController<WebPageViewActivity> storePage =
                Robolectric.buildActivity(WebPageViewActivity.class, page).setup();
        WebView webView = storePage.get().findViewById(2131296281);

        // the page's link to the sample of Harbor Lights 3, which the reader has not bought
        String link = "telbevo://open?" + Uri.encode("api/primarySample") + "=1&" + Uri.encode("api/primaryQuery2")
                + "=1001&" + Uri.encode("api/primaryQuery3") + "=003";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        for (int i = 0; i < 200 && (dao.getTitleVolume("S1001003") == null || dao.getTitleVolume("S1001003").getDownloadState()
                != DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE, dao.getTitleVolume("S1001003").getDownloadState());
        assertEquals(1, dao.countShelfItems(dao.getSampleShelfId()));
        return storePage;
    }
}
