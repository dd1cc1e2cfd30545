/*
 * Robolectric tests drive the shelf activity through its options menu, menu bar buttons, long
 * presses and dialogs, then check tab titles, item titles and visibility, started intents, dialog
 * texts and fragment state. Each test seeds the dao as it needs, starts the shelf on a page, and
 * acts through the activity, dao, app and controller it inherits from ShelfJobTestBase, idling the
 * looper after each step so posted work has run before it asserts. optionsMenu rebuilds the menu
 * before reading it, so what it returns matches the page now shown. The two rename-and-delete
 * tests run one scenario through renameDeleteAndLeave and differ only in the Runnable that leaves
 * the edit screen.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Method;
import java.util.ResourceBundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.Shelf;
import app.shelf.DownloadManager;
import app.preference.AccountManager;
import app.util.PermissionHelper;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.BootLoginTest;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.store.WebPageViewActivity;
import jp.telbevo.reader.util.activity.LoginWebActivity;

/**
 * The shelf's options menu shows the page's own items, with their
 * labels, and hands them to the page; the tabs and dialogs read their texts; Back leaves the
 * shelf-edit screen reached from the navigator's menu.
 */
public class ShelfOptionsMenuTest extends ShelfJobTestBase {

    /**
     * Invalidating only marks the menu for a rebuild; idling lets that rebuild run, so the
     * shadow's menu reflects the current page and any edit mode, not the page at the last build.
     */
    private Menu optionsMenu() {
        activity.invalidateOptionsMenu();
        idle();
        return shadowOf(activity).getOptionsMenu();
    }

    @Test
    public void pageMenusLabelsAndShelfEdit() throws Exception {
        Shelf comics = new Shelf();
        comics.setShelfType(Shelf.ShelfType.SHELF_TYPE_NORMAL);
        comics.setTitle("Comics");
        comics.setShelfName("shelf");
        comics.setOffset(1);
        dao.insertShelf(comics);
        recordLogin();
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        ViewPager pager = activity.findViewById(R.id.shelf_pager);
        assertEquals("Samples", pager.getAdapter().getPageTitle(0));
        assertEquals("Bookshelf", pager.getAdapter().getPageTitle(1));
        assertEquals("Collection", pager.getAdapter().getPageTitle(2));
        // The add tab is found as the last page by count, so shelves added to the dao (Comics
        // here) can sit between Collection and it without changing this index.
        assertEquals("Add shelf", pager.getAdapter().getPageTitle(pager.getAdapter().getCount() - 1));

        // the collection: the menu bar's store items and the page's own items; no web page items
        Menu menu = optionsMenu();
        assertEquals("Store", menu.findItem(R.id.option_store).getTitle());
        assertEquals("Search the store", menu.findItem(R.id.option_store_search).getTitle());
        assertTrue(menu.findItem(R.id.option_store).isVisible() && menu.findItem(R.id.option_store_search).isVisible());
        // On the collection page the help and shelf items are built into the menu but hidden, so
        // findItem finds them and only visibility tells them apart.
        assertFalse(menu.findItem(R.id.menu_help).isVisible() || menu.findItem(R.id.menu_shelf).isVisible());
        assertTrue(menu.findItem(R.id.bsmenu_download_all_confirm).isVisible());

        // download all asks with the shelf's name
        selectMenuItem(R.id.bsmenu_download_all_confirm);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Download all", ShelfTestStart.shownTitle());
        // The message quotes the current page's title, so on page 2 it names "Collection"; the
        // message is passed as the assertion text so a failure shows what was shown.
        assertTrue(shownMessage(), shownMessage().startsWith("Download all books on \"Collection\""));
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);

        // edit mode, handed to the page
        DefaultShelfFragment collection = (DefaultShelfFragment) activity.getShelfFragment(2);
        selectMenuItem(R.id.bsmenu_edit_mode);
        assertTrue(collection.isEditMode());
        assertEquals("Select books", collection.getTitle());
        // While edit mode is on, the edit item hides itself, and the following Back ends edit mode
        // on the page instead of leaving the activity.
        assertFalse(optionsMenu().findItem(R.id.bsmenu_edit_mode).isVisible());
        activity.onBackPressed();
        idle();
        assertFalse(collection.isEditMode());

        // the bar's 24th button opens the restore screen on this page
        activity.findViewById(R.id.menubar_button24).performClick();
        idle();
        assertTrue(activity.getCurrentShelfFragment() instanceof ShelfContentsFragment);
        assertEquals("Restore books to shelves", activity.getCurrentShelfFragment().getTitle());
        activity.onBackPressed();
        idle();

        // the add tab's bar opens the navigator; its menu's edit item opens the shelf-edit screen
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        activity.findViewById(R.id.menubar_button24).performClick();
        idle();
        assertTrue(activity.getCurrentShelfFragment() instanceof ShelfSelectFragment);
        assertEquals("Edit shelves", optionsMenu().findItem(R.id.option_find).getTitle());
        selectMenuItem(R.id.option_find);
        ShelfEditFragment edit = (ShelfEditFragment) activity.getCurrentShelfFragment();
        RecyclerView rows = edit.getView().findViewById(R.id.recyclerLayout);
        // A RecyclerView makes no child rows until it is measured and laid out, and nothing lays
        // it out here on its own; without these two calls getChildAt(0) would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // As the asserted titles show, the row's delete_button opens the rename dialog and its
        // more_button opens the delete dialog.
        rows.getChildAt(0).findViewById(R.id.delete_button).performClick();
        assertEquals("Rename shelf", ShelfTestStart.shownTitle());
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        rows.getChildAt(0).findViewById(R.id.more_button).performClick();
        assertEquals("Delete shelf", ShelfTestStart.shownTitle());
        // The delete message names the shelf twice, once as the one deleted and once as where its
        // books come from.
        assertEquals("Delete the shelf \"Comics\"? The books on \"Comics\" go back to the collection.", shownMessage());
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);

        // Back leaves the edit screen for the navigator
        activity.onBackPressed();
        idle();
        // Back from the edit screen returns to the navigator it came from rather than to a shelf
        // page.
        assertTrue(activity.getCurrentShelfFragment() instanceof ShelfSelectFragment);
    }

    @Test
    public void renamedAndDeletedShelvesShowInTheTabsOnReturn() throws Exception {
        renameDeleteAndLeave(() -> activity.onBackPressed());
    }

    /** The edit screen's bar back arrow leaves it as Back does. */
    @Test
    public void renamedAndDeletedShelvesShowInTheTabsAfterTheBarsBackArrow() throws Exception {
        renameDeleteAndLeave(() -> ShelfTestStart.tap(activity.findViewById(R.id.menubar_button1)));
    }

    /**
     * Seeds two shelves, renames the first row to Manga and deletes the second, then checks that
     * the tabs show the rename and neither old name after leaving the way given. Offsets come from
     * the name lengths, so Favorites gets 9 and Travel 6.
     */
    private void renameDeleteAndLeave(Runnable leave) throws Exception {
        for (String name : new String[] {"Favorites", "Travel"}) {
            Shelf shelf = new Shelf();
            shelf.setShelfType(Shelf.ShelfType.SHELF_TYPE_NORMAL);
            shelf.setTitle(name);
            shelf.setShelfName("shelf");
            shelf.setOffset(name.length());
            dao.insertShelf(shelf);
        }
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        ViewPager pager = activity.findViewById(R.id.shelf_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        activity.findViewById(R.id.menubar_button24).performClick();
        idle();
        selectMenuItem(R.id.option_find);
        RecyclerView rows = activity.getCurrentShelfFragment().getView().findViewById(R.id.recyclerLayout);
        // tap and enter answer the rename dialog the delete_button opens, so the new name is typed
        // and confirmed.
        ShelfTestStart.tap(rows.getChildAt(0).findViewById(R.id.delete_button));
        ShelfTestStart.enter("Manga");
        ShelfTestStart.tap(rows.getChildAt(1).findViewById(R.id.more_button));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits until the dao lists one user-edit entry before leaving, so the tab check after
        // leaving does not run ahead of the database changes.
        ShelfTestStart.await(() -> dao.listUserEditBooks().size() == 1);

        // The tabs are read only after leaving and idling, so these asserts check that the return
        // rebuilds the pager from the changed shelves.
        leave.run();
        idle();
        assertTrue(titles(activity).contains("Manga"));
        assertFalse(titles(activity).contains("Favorites") || titles(activity).contains("Travel"));
    }

    @Test
    public void openSeriesAutomaticallyShowsTheSettingAndTakesEffect() throws Exception {
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        selectMenuItem(R.id.bsmenu_view_setting);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The shelf is paused and stopped while the settings activity runs, as a device does under
        // another activity, and is started and resumed only after it gets the result.
        controller.pause().stop();
        BSShelfDetailConfigActivity settings = Robolectric.buildActivity(BSShelfDetailConfigActivity.class, open).setup().get();
        idle();
        // The settings fragment is reached through its static getInstance, so the one just created
        // by setup is the one read.
        RecyclerView rows = ShelfDetailConfigFragment.getInstance().getListView();
        // the box shows the setting (on until changed); a tap turns it off
        int position = ((androidx.preference.PreferenceGroupAdapter) rows.getAdapter())
                .getPreferenceAdapterPosition(ShelfDetailConfigFragment.getInstance().seriesCheckBox);
        // The row may be off screen, and findViewHolderForAdapterPosition returns null for a
        // position with no bound view, so the list scrolls there and idles first.
        rows.scrollToPosition(position);
        idle();
        android.view.View box = rows.findViewHolderForAdapterPosition(position).itemView;
        assertTrue(((android.widget.Checkable) box.findViewById(android.R.id.checkbox)).isChecked());
        ShelfTestStart.tap(box);
        settings.onBackPressed();
        // Delivers the settings' own result code and intent to the shelf, as the system does when
        // the settings activity finishes after Back.
        shadowOf(activity).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        controller.start().resume();
        idle();

        // the collection, resumed, opens series rows by the changed setting
        assertFalse(((DefaultShelfFragment) activity.getShelfFragment(2)).readOnly);
    }

    /**
     * Collects every tab title in pager order; String.valueOf turns a null title into "null"
     * instead of throwing.
     */
    private static java.util.List<String> titles(BSFragmentActivity activity) {
        ViewPager pager = activity.findViewById(R.id.shelf_pager);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    @Test
    public void theHomesItemFiveSaysItOpensTheNotices() {
        start(MainProcessActivity.ShelfPage.NONE);
        assertEquals("Notices", optionsMenu().findItem(R.id.option_store_search).getTitle());
        // Empties the queue of activities started during start-up, so the next
        // getNextStartedActivity returns the one the menu item starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the pages the start opened
        }
        selectMenuItem(R.id.option_store_search);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageViewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("Extra_WebPageView_Url").contains("/storeBandCURL"));
    }

    @Test
    public void viewModeAndVolumeDetails() throws Exception {
        recordLogin();
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        // Downloads the volume C1001001 onto the default shelf, and awaitDownloaded blocks until
        // it is on disk, so its row later counts as downloaded for the long press.
        DownloadManager.getInstance().enqueueDownload(dao.getTitleVolume("C1001001"), dao.getDefaultShelfId(),
                app.getFilesDir().getPath(), DownloadManager.DownloadSource.SHELF, DownloadManager.ShelfCategory.SHELF, "");
        awaitDownloaded("C1001001");
        // the collection's view mode item (the activity does it): the series opens as a list
        selectMenuItem(R.id.bsmenu_view_mode);
        // The view mode item is handled by the activity, which switches its own mode to list; the
        // series opened next is built in that mode.
        assertEquals(BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST, activity.getViewMode());
        activity.showSeriesShelf(2, "1001");
        idle();
        ShelfListFragment2 series = (ShelfListFragment2) activity.getCurrentShelfFragment();
        ListView rows = series.getView().findViewById(R.id.shelf_grid_id);
        // The series ListView is measured and laid out so its child views exist for getChildAt.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        int row = 0;
        // Walks displayItems until the title matches, so row is the index of C1001001 among the
        // rows shown.
        while (!"C1001001".equals(((ShelfBookItem) series.displayItems.get(row)).getTitle())) {
            row++;
        }
        // a long press on a downloaded volume shows its details and how far it is read
        assertTrue(rows.getChildAt(row).performLongClick());
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Volume details", ShelfTestStart.shownTitle());
        // The volume was downloaded but never opened, so its read percentage is 0%.
        assertEquals("0%", ((TextView) details.findViewById(R.id.volume_detail_read_percent)).getText().toString());
        assertEquals("Close", details.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void addShelfPageLogoutTermsPrivacyAndExit() {
        recordLogin();
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        ViewPager pager = activity.findViewById(R.id.shelf_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        Menu menu = optionsMenu();
        assertEquals("Log out", menu.findItem(R.id.menu_logout).getTitle());
        assertEquals("Terms of use", menu.findItem(R.id.menu_app_terms).getTitle());
        assertEquals("Privacy policy", menu.findItem(R.id.menu_privacy_policy).getTitle());
        assertEquals("Exit the app", menu.findItem(R.id.menu_exit).getTitle());

        // logout: the store's logout page in the login page, started from the shelf
        selectMenuItem(R.id.menu_logout);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(LoginWebActivity.LoginType.SHELF, started.getSerializableExtra("Extra_Login_Type"));
        assertTrue(started.getStringExtra("Extra_Login_Url"), started.getStringExtra("Extra_Login_Url").contains("/logout"));

        // terms and privacy policy: the store's pages
        selectMenuItem(R.id.menu_app_terms);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageViewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("Extra_WebPageView_Url").contains("/licenseComment"));
        selectMenuItem(R.id.menu_privacy_policy);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageViewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("Extra_WebPageView_Url").contains("/personalInfoPolicy"));

        // exit: the app's end broadcast, and the shelf closes
        selectMenuItem(R.id.menu_exit);
        // The last broadcast is the one exit sends; its action is the package name followed by
        // "endapp".
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent end = sent.get(sent.size() - 1);
        assertEquals(app.getPackageName() + "endapp", end.getAction());
        assertTrue(end.getBooleanExtra("endapptrue", false));
        assertTrue(activity.isFinishing());
    }

    /** After a logout by the menu, the next account's purchases, older than the last sync, show on its shelf. */
    @Test
    public void theNextAccountAfterALogoutGetsItsBooks() throws Exception {
        // no key error left by an earlier test's keystore (the JVM's singletons outlive each test's app)
        AccountManager.getInstance().setKeyError(false);
        // Permissions are granted so the next account's boot and sync run without waiting on a
        // permission request.
        shadowOf(app).grantPermissions(PermissionHelper.getAllPermissions());
        recordLogin();
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        ViewPager pager = activity.findViewById(R.id.shelf_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        selectMenuItem(R.id.menu_logout);
        // Builds the logout page from the intent the menu started, as the system would start it.
        LoginWebActivity logout = Robolectric.buildActivity(LoginWebActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // the logout page reports the member gone
        Object page = shadowOf((WebView) logout.findViewById(R.id.browser)).getJavascriptInterface("telbevo");
        Method setUserInfo = page.getClass().getMethod("setUserInfo", String.class, String.class);
        // setAccessible lets the call through when the bridge's class is not public.
        setUserInfo.setAccessible(true);
        setUserInfo.invoke(page, "", "");
        idle();

        // the other account opens the app from the store's link with its one-time token
        String key = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("primaryOneTimeToken").trim();
        Uri uri = new Uri.Builder().scheme("https").authority("shop.example").appendQueryParameter(key, "OTT-SECOND-0002").build();
        MainProcessActivity boot = BootLoginTest.boot(new Intent(Intent.ACTION_VIEW, uri));
        // bootUntil follows the boot until it starts the shelf, and the shelf built from that
        // intent replaces the inherited activity for the rest of the test.
        activity = Robolectric.buildActivity(BSFragmentActivity.class, BootLoginTest.bootUntil(boot, BSFragmentActivity.class)).setup().get();
        // its shelf syncs: its book, bought before the first account's last sync, shows on the collection
        ((ViewPager) activity.findViewById(R.id.shelf_pager)).setCurrentItem(2, false);
        // Polls because the shelf refreshes after its sync; the null checks cover a page whose
        // view or grid does not exist yet, and the count must be exactly one book.
        ShelfTestStart.await(() -> {
            // the page's view, as the shelf shows it after its refreshes
            View shown = activity.getShelfFragment(2).getView();
            GridView grid = shown == null ? null : shown.findViewById(R.id.shelf_grid);
            return grid != null && grid.isShown() && grid.getAdapter() != null && ((ThumbnailAdapter) grid.getAdapter()).getBookCount() == 1;
        });
    }

    /**
     * String.valueOf turns a missing message into "null", so an assertion on it fails on the text
     * instead of with a NullPointerException.
     */
    private static String shownMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
