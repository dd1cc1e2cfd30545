/*
 * Robolectric tests of ReaderMarkerDialogs, which shows the marker date dialogs and reports the
 * user's answer as a Message. The test's Handler collects each Message's data Bundle into results.
 * One test opens the continue-flow choice list, checks that a repeat request is ignored while the
 * list is open, and reads back the returned code, date and page. The other shows the date check
 * confirmation and reads its reply.
 */
package app.marker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.model.DownloadRecord;
import jp.telbevo.reader.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync conflict dialogs and the answers they send back to the viewer. */
@RunWith(RobolectricTestRunner.class)
public class MarkerDialogsTest {
    private Activity activity;
    /**
     * Each Message's data Bundle is appended here in the order the dialogs send them.
     */
    private final List<Bundle> results = new ArrayList<>();
    private ReaderMarkerDialogs dialogs;
    /**
     * The page record passed with each request and expected back inside the reply Bundle.
     */
    private final DownloadRecord position = new DownloadRecord();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        dialogs = new ReaderMarkerDialogs();
        // The handler runs on the main looper, so replies arrive only once the test idles that
        // looper.
        dialogs.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.getData());
            }
        });
        position.setTitle("Vol. 1");
    }

    @Test
    public void continueChoiceIsSentBack() {
        // The request is also recorded as pending; resendResult is checked at the end.
        dialogs.setPendingRequest(ReaderMarkerDialogs.REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW, position, "2026-12-15 10:30:00");
        dialogs.showDialog(ReaderMarkerDialogs.REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW, activity, position, "2026-12-15 10:30:00");
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.marker_continue_flow_title), shadowOf(choice).getTitle().toString());
        ListView rows = choice.findViewById(R.id.main_list);
        assertEquals(3, rows.getAdapter().getCount());
        // The first row shows the date in month/day hour:minute form.
        assertTrue(rows.getAdapter().getItem(0).toString().contains("12/15 10:30"));
        // a second request while the choice is open is dropped
        dialogs.showDialog(ReaderMarkerDialogs.REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW, activity, position, "2026-12-15 10:30:00");
        assertSame(choice, ShadowAlertDialog.getLatestDialog());

        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Exactly one result shows the repeated request sent nothing.
        assertEquals(1, results.size());
        assertEquals(ReaderMarkerDialogs.REQUEST_TYPE_MARKER_DATE_RETURN_YES2, results.get(0).getInt("ret"));
        assertEquals("2026-12-15 10:30:00", results.get(0).getString("data"));
        assertEquals("Vol. 1", ((DownloadRecord) results.get(0).getParcelable("page")).getTitle());
        assertTrue(dialogs.resendResult());
    }

    @Test
    public void confirmingTheSyncedPositionMovesThere() {
        // With a null date, no dialog appears.
        dialogs.showDialog(ReaderMarkerDialogs.REQUEST_TYPE_MARKER_DATE_CHECK, activity, position, null);
        assertNull(ShadowAlertDialog.getLatestDialog());

        dialogs.showDialog(ReaderMarkerDialogs.REQUEST_TYPE_MARKER_DATE_CHECK, activity, position, "2026-12-15 10:30:00");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("12/15 10:30"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming replies with the CANCEL code and puts the record under the key message rather
        // than page.
        assertEquals(ReaderMarkerDialogs.REQUEST_TYPE_MARKER_DATE_CANCEL, results.get(0).getInt("ret"));
        assertEquals("Vol. 1", ((DownloadRecord) results.get(0).getParcelable("message")).getTitle());
    }
}
