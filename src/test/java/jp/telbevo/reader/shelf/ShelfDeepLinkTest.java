package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.DownloadEntry;
import app.shelf.BookShelfDao;
import app.shelf.DownloadManager;
import jp.telbevo.reader.main.MainProcessActivity;

/**
 * The store's deep link (primary_title_id / primary_vol_no on the download shelf) and a
 * local push tapped while the shelf runs (MainActivity's StartUpLocalPushStartViewer broadcast)
 * reach the shelf, which takes the volume they name: not downloaded yet, it comes from the store.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfDeepLinkTest {

    @After
    public void tearDown() {
        DownloadManager.getInstance().cancelAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void deepLinkAndLocalPushTakeTheBookTheyName() throws Exception {
        BookShelfDao dao = ShelfTestStart.storeSynced();
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF, "1001", "001");
        ShelfTestStart.awaitDownloaded("C1001001");
        assertEquals(DownloadEntry.DownloadStatus.STATUS_NORMAL, dao.getTitleVolume("C1002001").getDownloadState());

        Intent push = new Intent(activity.getPackageName() + "StartUpLocalPushStartViewer");
        push.putExtra("extra_Title_Id", "1002");
        push.putExtra("extra_vol_no", "001");
        push.putExtra("extra_shelf_Id", 1);
        activity.sendBroadcast(push);
        ShelfTestStart.awaitDownloaded("C1002001");
    }
}
