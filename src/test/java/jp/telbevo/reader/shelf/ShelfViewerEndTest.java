package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import app.model.BookEntry;
import app.shelf.StoreApiClient;
import jp.telbevo.reader.service.synchronization.StoreService;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.bookmark.ViewerBookmarkActivity;
import jp.co.welvimex.android.epubviewer.FxlEpubViewerActivity;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.CommonViewerTest;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import jp.co.welrirel.android.xmdfBook.ViewerActivity;
import jp.telbevo.reader.viewer.XMDFViewer;

/**
 * A viewer opened from the shelf closes (its end broadcast, EndVierwew); the shelf hides
 * the opening's progress and takes the next tap: a book not on the device downloads.
 * A bookmark that another device stored in the store's cloud shows in the
 * viewer's bookmark list once the book is opened from the shelf, and a volume with no stored reading
 * position shows no sync failure; a marker stored by another device shows in the XMDF viewer's marker
 * list (the viewer's marker inquiry).
 * A bookmark added in the viewer reaches the store when the viewer ends, and so does a
 * marker.
 */
public class ShelfViewerEndTest extends ShelfJobTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aClosedViewerLeavesTheShelfReadyForTheNextBook() throws Exception {
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        // the shelf as DelegateViewer leaves it once the licence step has passed (the fade's progress,
        // the XMDF viewer's cover, finishSetup's busy): the licence stand-in refuses, so the test begins behind it
        activity.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.library_main_container).setVisibility(View.VISIBLE);
        activity.setBusy(true);

        // the viewer, closed by its shelf button
        ActivityController<FxlEpubViewerActivity> controller = CommonViewerTest.openViewer(tmp);
        FxlEpubViewerActivity viewer = controller.get();
        if (!viewer.getBaseController().isVisibleViewerMenu()) {
            viewer.getBaseController().onMenuToggle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        viewer.findViewById(R.id.back_shelf_layout).performClick();
        for (int i = 0; i < 100 && !viewer.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.library_main_container).getVisibility());

        // the next tap: a bought book not on the device downloads
        GridView grid = ((DefaultShelfFragment) activity.getShelfFragment(2)).getView().findViewById(R.id.shelf_grid);
        int position = 0;
        while (!"C1002001".equals(((BookEntry) grid.getAdapter().getItem(position)).getContentsId())) {
            position++;
        }
        grid.performItemClick(grid.getChildAt(position), position, position);
        awaitDownloaded("C1002001");
    }

    @Test
    public void aBookmarkMadeOnAnotherDeviceShowsInTheViewersList() throws Exception {
        startWithSyncService();

        // Paper Birds 1 as DelegateViewer opens it from the shelf (its entry, the shelf's sync setting on,
        // the id its DRM step gives); the store's data file holds a bookmark of it that another device stored
        ViewerContents contents = syncedContents("C1002001");
        java.io.File book = jp.co.welvimex.android.epubviewer.TestEpubs.write(tmp.newFile("birds.epub"), false,
                new String[] { null, null, null }, 60, 90);
        ActivityController<FxlEpubViewerActivity> controller = CommonViewerTest.openViewer(book, contents);
        FxlEpubViewerActivity viewer = controller.get();
        ShelfTestStart.await(() -> dao.getBookmarkRevision("1002", "001")[0] == 1);

        // the menu the viewer opens at its start, its bookmark button: the list shows the other device's bookmark
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // no stored reading position is no sync failure
        assertNoSyncFailureShown();
        showMenu(viewer);
        ShelfTestStart.tap(viewer.findViewById(R.id.footer_bookmark_button));
        Intent open = CommonViewerTest.started(viewer, 256);
        ViewerBookmarkActivity bookmarks = org.robolectric.Robolectric.buildActivity(ViewerBookmarkActivity.class, open).setup().get();
        idle();
        ArrayList<View> shown = new ArrayList<>();
        bookmarks.getWindow().getDecorView().findViewsWithText(shown, "Chapter 2", View.FIND_VIEWS_WITH_TEXT);
        ArrayList<View> place = new ArrayList<>(); // its row's place, as the other device stored it (not 0%)
        bookmarks.getWindow().getDecorView().findViewsWithText(place, "50%", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(shown.stream().anyMatch(View::isShown) && place.stream().anyMatch(View::isShown));
        controller.pause().stop().destroy(); // its sync listeners leave the store service, which the next test keeps
    }

    @Test
    public void aVolumeNumberedByAWordOpensWithSyncOn() throws Exception {
        startWithSyncService();

        // Paper Birds opened as the shelf opens it with sync on, its volume numbered by a word
        ViewerContents contents = syncedContents("C1002001");
        contents.setVolumeNo("\u4e0a");
        java.io.File book = jp.co.welvimex.android.epubviewer.TestEpubs.write(tmp.newFile("word.epub"), false,
                new String[] { null, null, null }, 60, 90);
        ActivityController<FxlEpubViewerActivity> controller = CommonViewerTest.openViewer(book, contents);
        idle();
        assertTrue(!controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aMarkerMadeOnAnotherDeviceShowsInTheViewersMarkerList() throws Exception {
        startWithSyncService();

        // Harbor Lights 1 as an XMDF book, opened as the shelf opens it with sync on; the store's data file
        // holds a marker of it that another device stored
        ActivityController<ViewerActivity> controller = openHarborLights();
        ViewerActivity viewer = controller.get();

        // the bookmark button, the marker tab: the list shows the other device's marker
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the markers taken down, the bookmarks found with nothing to sync: no failure shows
        assertNoSyncFailureShown();
        if (!viewer.getBaseController().isVisibleViewerMenu()) {
            viewer.getBaseController().onMenuToggle();
        }
        // (a touch dispatched to the XMDF viewer's window does not reach its footer here: the shown button is clicked)
        idle();
        View button = viewer.findViewById(R.id.footer_bookmark_button);
        assertTrue(button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
        button.performClick();
        Intent open = CommonViewerTest.started(viewer, 256);
        ViewerBookmarkActivity bookmarks = org.robolectric.Robolectric.buildActivity(ViewerBookmarkActivity.class, open).setup().get();
        idle();
        ShelfTestStart.tap(bookmarks.findViewById(R.id.viewer_markermemo_tab));
        idle();
        ArrayList<View> shown = new ArrayList<>();
        bookmarks.getWindow().getDecorView().findViewsWithText(shown, "The lighthouse steps", View.FIND_VIEWS_WITH_TEXT);
        ArrayList<View> dated = new ArrayList<>(); // its row's date, as the other device stored it (not 1970)
        bookmarks.getWindow().getDecorView().findViewsWithText(dated, "2026-12-15 10:40", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(shown.stream().anyMatch(View::isShown) && dated.stream().anyMatch(View::isShown));
        controller.pause().stop().destroy(); // its sync listeners leave the store service, which the next test keeps
    }

    @Test
    public void aBookmarkAddedInTheViewerReachesTheStoreWhenTheViewerEnds() throws Exception {
        startWithSyncService();

        // Paper Birds 1 from the shelf, the other device's bookmark taken down at the start
        java.io.File book = jp.co.welvimex.android.epubviewer.TestEpubs.write(tmp.newFile("birds.epub"), false,
                new String[] { null, null, null }, 60, 90);
        ActivityController<FxlEpubViewerActivity> controller = CommonViewerTest.openViewer(book, syncedContents("C1002001"));
        FxlEpubViewerActivity viewer = controller.get();
        ShelfTestStart.await(() -> dao.getBookmarkRevision("1002", "001")[0] == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the footer's bookmark button, "Add bookmark", back to the page
        showMenu(viewer);
        ShelfTestStart.tap(viewer.findViewById(R.id.footer_bookmark_button));
        Intent open = CommonViewerTest.started(viewer, 256);
        ViewerBookmarkActivity bookmarks = org.robolectric.Robolectric.buildActivity(ViewerBookmarkActivity.class, open).setup().get();
        idle();
        ShelfTestStart.tap(bookmarks.findViewById(R.id.btn_add_bookmark));
        bookmarks.onBackPressed();
        idle();
        controller.pause();
        shadowOf(viewer).receiveResult(open, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
        controller.resume();

        // the viewer closed by its shelf button and left to end: the store's record holds both bookmarks
        showMenu(viewer);
        ShelfTestStart.tap(viewer.findViewById(R.id.back_shelf_layout));
        controller.pause().stop().destroy();
        ShelfTestStart.await(() -> StoreApiClient.getInstance().getCloudData(new app.shelf.RequestState(),
                "manual_bookmark_1002_001_8_20240101000000", "0").getItems().size() == 2);
    }

    @Test
    public void aMarkerMadeInTheViewerReachesTheStoreWhenTheViewerEnds() throws Exception {
        startWithSyncService();

        // Harbor Lights 1 from the shelf, the other device's marker taken down at the start
        ActivityController<ViewerActivity> controller = openHarborLights();
        ViewerActivity viewer = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the next page (the other device's marker covers the first), a long press on it, "Marker"
        View page = viewer.getWindow().getDecorView();
        jp.co.welrirel.android.xmdfBook.XmdfViewerTest.tap(page, 10f, page.getHeight() / 2f);
        jp.co.welrirel.android.xmdfBook.XmdfViewerTest.selectAndPick(viewer, "Marker");

        // the viewer closed by its shelf button and left to end: the store's record holds both markers
        showMenu(viewer);
        ShelfTestStart.tap(viewer.findViewById(R.id.back_shelf_layout));
        controller.pause().stop().destroy();
        ShelfTestStart.await(() -> StoreApiClient.getInstance().getCloudData(new app.shelf.RequestState(),
                "markermemo_1001_001_6_20240101000000", "0").getItems().size() == 2);
    }

    /** Harbor Lights 1 as an XMDF book, opened as the shelf opens it with sync on; its markers taken down at the start. */
    private ActivityController<ViewerActivity> openHarborLights() throws Exception {
        android.content.ContentValues format = new android.content.ContentValues();
        format.put("current_file_format_type", ContentFormat.XMDF.getFormatType());
        dao.getDatabase().update("book_title_volume", format, "contents_id = ?", new String[] {"C1001001"});
        ViewerContents contents = syncedContents("C1001001");
        java.io.File book = tmp.newFile("harbor.zbf");
        java.nio.file.Files.write(book.toPath(), "page=one\npage=two\n".getBytes());
        contents.setFilePath2(book.getPath());
        contents.setEntryPoint(ViewerContents.EntryPoint.SHELF);
        ViewerSettings settings = new ViewerSettings(); // a font size and margin, as DelegateViewer sets them
        settings.setFontSize(ViewerSettings.FontSize.FONT_SIZE_3);
        settings.setMargin(ViewerSettings.MarginSize.MARGIN_STANDARD);
        contents.setViewerConfig(settings);
        android.app.Activity from = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        new XMDFViewer().showMenu(from, contents);
        ActivityController<ViewerActivity> controller = org.robolectric.Robolectric.buildActivity(ViewerActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        ShelfTestStart.await(() -> dao.getMarkerRevisions("1001", "001")[0] == 1);
        return controller;
    }

    /** The viewer's menu shown: it opens by itself only at the start of a process's first viewer. */
    private static void showMenu(jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity viewer) {
        if (!viewer.getBaseController().isVisibleViewerMenu()) {
            viewer.getBaseController().onMenuToggle();
        }
    }

    /** The shelf, with the store's sync service bound as the boot binds it (CommonEnvironment starts StoreApiClient). */
    private void startWithSyncService() {
        StoreService service = org.robolectric.Robolectric.buildService(StoreService.class).create().get();
        Intent bind = new Intent(app, StoreService.class).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, StoreService.class), service.onBind(bind));
        StoreApiClient.getInstance().start(app);
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
    }

    /** A volume's contents as DelegateViewer hands them on: its entry, the shelf's sync setting on, the id its DRM step gives. */
    private ViewerContents syncedContents(String contentsId) throws Exception {
        ViewerContents contents = new ViewerContents(dao.getTitleVolume(contentsId));
        contents.setAutoClose(true);
        contents.setPreviewMode(true);
        contents.setBookId(shelf.DrmLicenseManager.getInstance().buildDrmContentInfo(app, contentsId, null).getExtra());
        return contents;
    }

    private void assertNoSyncFailureShown() {
        String failed = app.getString(R.string.viewer_information_system_sync_bookmark_failed);
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertTrue(!dialog.isShowing() || !(dialog instanceof android.app.AlertDialog)
                    || !String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()).contains(failed));
        }
    }
}
