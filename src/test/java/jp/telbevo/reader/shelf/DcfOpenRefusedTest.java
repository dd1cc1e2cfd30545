package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.GridView;

import com.intertrust.wasabi.ErrorCodeException;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.model.BookEntry;
import app.model.DownloadEntry;
import app.shelf.DownloadManager;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/**
 * The DRM steps: a downloaded DCF book tapped on the shelf; the licence server
 * stand-in refuses and the shelf shows the refusal with its code. Nothing opens.
 */
public class DcfOpenRefusedTest extends ShelfJobTestBase {

    @Test
    public void aDcfBookOpenedFromTheShelfShowsTheRefusal() throws Exception {
        DownloadEntry entry = dao.getTitleVolume("C1002001");
        entry.setFormatType(DownloadEntry.FormatType.DCF);
        dao.saveTitleVolume(entry);
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        DownloadManager.getInstance().enqueueDownload(dao.getTitleVolume("C1002001"), dao.getDefaultShelfId(),
                app.getFilesDir().getPath(), DownloadManager.DownloadSource.SHELF, DownloadManager.ShelfCategory.SHELF, "");
        awaitDownloaded("C1002001");

        GridView grid = ((DefaultShelfFragment) activity.getShelfFragment(2)).getView().findViewById(R.id.shelf_grid);
        int position = 0;
        while (!"C1002001".equals(((BookEntry) grid.getAdapter().getItem(position)).getContentsId())) {
            position++;
        }
        grid.performItemClick(grid.getChildAt(position), position, position);
        // the cover fade starts the DRM worker; its result comes back to the shelf's looper
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no refusal shown", dialog);
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // the worker's DRM error (message 2): a DCF book keeps the engine's text with its code
        assertEquals(activity.getString(R.string.DL_dialog_error_ltapi_title), String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(message, message.contains(String.valueOf(ErrorCodeException.ERROR_SERVER_REFUSED)));
        assertNull("a viewer started", shadowOf(activity).getNextStartedActivity());
    }
}
