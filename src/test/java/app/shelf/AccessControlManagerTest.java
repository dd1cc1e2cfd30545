/*
 * Checks two AccessControlManager and KinesisLogger paths against the store server under
 * Robolectric. In the first, buildErrorDialog maps an error code to a dialog type and fills the
 * params map. In the second, a pending log is sent to the store and removed from the preference.
 * setUp prepares the preferences and resets the server before each test, so its recorded requests
 * start empty.
 */
package app.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.preference.KinesisLogPreference;
import storeserver.StoreServer;

/**
 * Access error codes choose the relogin path or a message dialog, and the app's logs go
 * to the store (the unsent ones are kept until then).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessControlManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BLPreferenceManager.getInstance().setup(app);
        // Resetting the server clears the requests recorded by earlier tests, which the contains
        // check below relies on.
        StoreServer.start().reset();
    }

    @Test
    public void accessErrorCodesChooseTheirDialog() {
        HashMap params = new HashMap();
        // Code 0 needs no dialog.
        assertEquals(AccessControlManager.DialogType.DIALOG_NONE,
                AccessControlManager.buildErrorDialog(app, 0, 0, null, params));
        // Code 30000 chooses the access-error dialog.
        assertEquals(AccessControlManager.DialogType.DIALOG_ACCESS_ERROR,
                AccessControlManager.buildErrorDialog(app, 30000, 0, "expired", params));
        // An unknown code such as 12345 shows a dialog. The params get the app's generic
        // unexpected-error message and title, and the server text is not shown.
        assertEquals(AccessControlManager.DialogType.DIALOG_SHOW,
                AccessControlManager.buildErrorDialog(app, 12345, 0, "raw server text", params));
        assertEquals(app.getString(jp.telbevo.reader.R.string.shelf_error_unexpected), params.get("message"));
        assertEquals(jp.telbevo.reader.R.string.shelf_error_title, params.get("titleId"));
    }

    @Test
    public void logPayloadIsSentToTheStore() {
        // A pending log of the sync type is stored first, so the send has something to clear.
        KinesisLogPreference.getInstance().setJsonString("{\"type\":8,\"titles\":[]}", KinesisLogger.SYNC_LOG_TYPE);
        assertTrue(KinesisLogger.getInstance().sendPayload("{\"type\":8,\"titles\":[]}", KinesisLogger.SYNC_LOG_TYPE));
        String left = KinesisLogPreference.getInstance().getJsonString(KinesisLogger.SYNC_LOG_TYPE);
        // A successful send removes the pending log. Either null or an empty string counts as
        // removed.
        assertTrue(left == null || left.isEmpty());
        assertTrue(StoreServer.start().requests().contains("kinesisLogCmd"));
    }
}
