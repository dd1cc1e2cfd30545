package jp.co.gartevex.ttt.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.model.DownloadEntry;
import app.shelf.CommonEnvironment;
import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Phoenix viewer started with the intent it reads: viewerContents, a book URI, the shop id. */
@RunWith(RobolectricTestRunner.class)
public class PhoenixViewerTest {

    static Intent intent(String shopId) {
        Context c = RuntimeEnvironment.getApplication();
        // the boot (MainProcessActivity) sets up the environment before any viewer opens
        CommonEnvironment.initialize(c);
        ViewerContents contents = new ViewerContents(new DownloadEntry());
        contents.setTitleId("101");
        contents.setVolumeNo("1");
        contents.setFilePath("/data/books/101/1");
        contents.setViewerConfig(new ViewerSettings());
        Intent intent = new Intent(c, PhoenixViewer.class)
                .putExtra("viewerContents", contents);
        if (shopId != null) {
            intent.putExtra(c.getString(R.string.vj_intent_dataname_shopid), shopId);
        }
        return intent;
    }

    /** Job 1: a book from a shop; the shop check refuses it (the stand-in shows no book to be the shop's). */
    @Test
    public void openRefusedByTheShopCheck() {
        Robolectric.buildActivity(PhoenixViewer.class, intent("shop1")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(c.getString(R.string.vj_dialog_message_denybook),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
