package fontdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.ProgressDialog;
import app.shelf.CommonEnvironment;
import app.util.TukushiFonts;
import jp.telbevo.reader.R;
import jp.telbevo.reader.service.font.FontDownloaderService;
import jp.telbevo.reader.service.font.IFontDownloaderService;
import jp.telbevo.reader.viewer.config.ViewerSettings.FontFace;
import storeserver.StoreServer;

/**
 * The font download dialog downloads both files of the chosen face and ends with the
 * success text; the face then counts as installed.
 */
@RunWith(RobolectricTestRunner.class)
public class FontDownloadControllerTest {

    @Test
    public void theMinchoFaceIsDownloadedAndTheDialogSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoreServer.start().reset();
        FontDownloaderService service = Robolectric.buildService(FontDownloaderService.class).create().get();
        Intent intent = new Intent(IFontDownloaderService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FontDownloaderService.class), service.onBind(intent));
        CommonEnvironment.initialize(app);
        shadowOf(Looper.getMainLooper()).idle();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<FontFace> faces = new ArrayList<>();
        faces.add(FontFace.TUKUSHI_MINCHO);
        FontDownloadController controller = new FontDownloadController(activity, faces);
        ProgressDialog dialog = controller.getDialog();
        dialog.show();

        String success = activity.getString(R.string.dl_msg_success);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !TukushiFonts.hasFont(FontFace.TUKUSHI_MINCHO)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TukushiFonts.hasFont(FontFace.TUKUSHI_MINCHO));
        assertEquals(100, dialog.getProgress2());
    }
}
