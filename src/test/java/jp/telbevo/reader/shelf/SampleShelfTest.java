package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.DialogInterface;
import android.widget.GridView;

import org.junit.Test;

import app.model.BookDraft;
import app.model.DownloadEntry;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** The sample shelf: its samples, the time-limit check removing an expired one, select and delete. */
public class SampleShelfTest extends ShelfJobTestBase {

    @Test
    public void sampleShelf() throws Exception {
        for (String vol : new String[]{"1", "2"}) {
            android.content.ContentValues sample = new android.content.ContentValues();
            sample.put("title_id", "T800");
            sample.put("vol_no", vol);
            sample.put("disp_order", vol);
            sample.put("contents_id", "C80000" + vol);
            sample.put("sample_contents_id", "S80000" + vol);
            sample.put("title_name", "Sample " + vol);
            sample.put("title_vol_name", vol);
            sample.put("read_expiration", "2".equals(vol) ? "2020-01-01 00:00:00" : null);
            dao.getDatabase().insertOrThrow("book_title_volume", null, sample);
            BookDraft detail = new BookDraft();
            detail.setName("T800");
            detail.setPhone(vol);
            detail.setLabel("Sample " + vol);
            dao.saveTitleVolume(detail, true);
        }
        recordLogin();
        start(MainProcessActivity.ShelfPage.SAMPLE_SHELF);
        // the first open's sync ends (and the pages reload) before the user taps
        ShelfTestStart.await(() -> !activity.isSyncRequested());
        idle();
        ShelfHomeFragment shelf = (ShelfHomeFragment) activity.getShelfFragment(0);
        assertEquals(shelf, activity.getCurrentShelfFragment());
        GridView grid = shelf.getView().findViewById(R.id.shelf_grid);
        ShelfTestStart.await(() -> shelf.shelfBooks.size() == 2 && ((ThumbnailAdapter) grid.getAdapter()).getBookCount() == 2);

        // the expired sample is offered for removal
        int expired = "S800002".equals(shelf.shelfBooks.get(0).getContentsId()) ? 0 : 1;
        grid.performItemClick(grid.getChildAt(expired), expired, 0);
        idle();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // the shelf reloads from the database in the background
        ShelfTestStart.await(() -> shelf.shelfBooks.size() == 1);

        // select and delete
        selectMenuItem(R.id.menu_edit_mode);
        shelf.addSelected("S800001");
        shelf.onItemSelected(8);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 50 && shelf.isDeleteRunning(); i++) {
            Thread.sleep(100);
        }
        idle();
        assertEquals(1, dao.countShelfItems(dao.getSampleShelfId()));
    }

    /** A sample on the sample shelf not downloaded yet: a tap downloads the sample, not the unbought book. */
    @Test
    public void aTappedSampleNotOnTheDeviceDownloadsTheSample() throws Exception {
        // the boot's shelf registry (its shelves) for this test's database: CommonEnvironment makes it once a JVM
        ShelfInfo.initialize(app);
        BookDraft detail = new BookDraft();
        detail.setName("1001");
        detail.setPhone("003");
        detail.setLabel("Harbor Lights 3");
        detail.setSummary("C1001003");
        detail.setDescription("S1001003");
        dao.saveTitleVolume(detail, true);
        start(MainProcessActivity.ShelfPage.SAMPLE_SHELF);
        GridView grid = activity.getShelfFragment(0).getView().findViewById(R.id.shelf_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        awaitDownloaded("S1001003");
        assertNotEquals(DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE, dao.getTitleVolume("C1001003").getDownloadState());
    }
}
