package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.DownloadEntry;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DomainListManager;
import app.shelf.DownloadManager;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.service.download.ContentsDownloaderService;
import jp.telbevo.reader.service.download.IContentsDownloaderService;
import storeserver.StoreServer;

/**
 * The shelf's jobs 1-4, each from the shelf's start (BSFragmentActivity with the extras that
 * MainProcessActivity.openShelfActivity sends), over the purchases synced from the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {

    private Application app;
    private BookShelfDao dao;
    private BSFragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StoreServer.start().reset();
        ContentsDownloaderService service = Robolectric.buildService(ContentsDownloaderService.class).create().get();
        Intent bind = new Intent(IContentsDownloaderService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ContentsDownloaderService.class), service.onBind(bind));
        CommonEnvironment.initialize(app);
        DomainListManager.getInstance().init(app);
        dao = BookShelfDao.getInstance();
        dao.init(app);
        StoreApiClient.getInstance().init(app);
        RequestState session = new RequestState();
        StoreApiClient.getInstance().login(session, "reader@example.com", "reader-pass-1");
        StoreApiClient.getInstance().restoreSession("reader@example.com");
        dao.syncContents(session);
    }

    @After
    public void tearDown() {
        DownloadManager.getInstance().cancelAll(app);
    }

    private void start(MainProcessActivity.ShelfPage page) {
        Intent intent = new Intent(app, BSFragmentActivity.class);
        intent.putExtra("primary_page", page);
        intent.putExtra("primary_tutorial", MainProcessActivity.TutorialShelf.NONE);
        intent.putExtra("Extra_WebPageView_Url_CallBack", "");
        intent.putExtra("Extra_Web_Mask_View_Request", 0);
        intent.putExtra("Extra_OneTimeToken_Status", "");
        activity = Robolectric.buildActivity(BSFragmentActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickLatestDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        idle();
    }

    private void awaitDownloaded(String... contentsIds) throws Exception {
        for (String id : contentsIds) {
            for (int i = 0; i < 150 && dao.getTitleVolume(id).getDownloadState() != DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE; i++) {
                Thread.sleep(100);
                idle();
            }
            assertEquals(id, DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE, dao.getTitleVolume(id).getDownloadState());
        }
    }

    /** Job 3: the collection shelf: download all after the free-space check, select all, read state, delete the downloads. */
    @Test
    public void collectionShelf() throws Exception {
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.shelf_pager)).getCurrentItem());
        DefaultShelfFragment shelf = (DefaultShelfFragment) activity.getShelfFragment(2);
        GridView grid = shelf.getView().findViewById(R.id.shelf_grid);
        assertEquals(3, ((ThumbnailAdapter) grid.getAdapter()).getBookCount());

        // download all: the size confirmation, the low-space confirmation, then the queue
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.bsmenu_download_all_confirm));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(DownloadManager.getInstance().containsExcluded(shelf.currentShelf));
        awaitDownloaded("C1001001", "C1001002", "C1002001");

        // edit mode: select all, mark read, delete
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.bsmenu_edit_mode));
        assertTrue(shelf.isEditMode());
        shelf.onItemSelected(10);
        assertEquals(3, shelf.selectedContents.size());
        shelf.onItemSelected(23);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        shelf.onItemSelected(8);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // delete takes the downloaded files off the device; the books stay on the shelf
        for (String id : new String[]{"C1001001", "C1001002", "C1002001"}) {
            assertEquals(DownloadEntry.DownloadStatus.STATUS_NORMAL, dao.getTitleVolume(id).getDownloadState());
        }
        assertFalse(shelf.isEditMode());
        assertTrue(shelf.hasContents());
    }
}
