/*
 * Robolectric tests that build each dialog type, click its buttons and check the "which" values
 * the shared record listener writes into clicks. They also follow DialogHelper's broadcast path:
 * when the extras ask for it, nothing is shown locally and an ActionShowDialog broadcast carries
 * the dialog's content, and the receiver's click returns as an ActionDialogListener broadcast.
 * Finally, DialogQueue is driven to show queued information dialogs one at a time. It advances on
 * each answer and calls its end callback once empty.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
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

import jp.telbevo.reader.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's dialogs as DialogFactory builds them, the broadcast hand-over and the queue. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    /**
     * Every listener under test appends here, so a test clears the list when earlier clicks would
     * shift the index it reads.
     */
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Used as both the positive and the negative listener; the which argument tells the buttons
     * apart.
     */
    private final DialogInterface.OnClickListener record = (d, which) -> clicks.add(which);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void dialogsShowAndAnswer() {
        // The constructor alone shows the dialog, with no show call, unlike ErrorDialog below.
        ConfirmDialog confirm = new ConfirmDialog(activity, R.string.marker_info_title, "Sync now?",
                R.string.ok, R.string.cancel, record, record, false);
        assertTrue(confirm.isShowing());
        assertTrue(confirm.hasTitle(activity, R.string.marker_info_title));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click handling the AlertDialog posts, so the listener
        // has fired before clicks is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(DialogInterface.BUTTON_POSITIVE), clicks.get(0));

        // built only, shown on demand
        ErrorDialog error = new ErrorDialog(activity, R.string.dialog_02_title, R.string.download_err_message,
                R.string.ok, record, false, false);
        assertFalse(error.isShowing());
        error.show();
        assertTrue(error.isShowing());
        error.dismiss();
        assertFalse(error.isShowing());

        EditText input = new EditText(activity);
        EditDialog edit = new EditDialog(activity, input, R.string.bookmark_name_title, R.string.ok, R.string.cancel, record, record);
        // setPositiveEnabled acts on the positive button of the AlertDialog just shown, which
        // latest() returns because the EditDialog was shown last.
        edit.setPositiveEnabled(false);
        assertFalse(latest().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // the OK wrapper reports the checked row instead of the button
        clicks.clear();
        // With three rows and index 2 checked, the recorded value is 2 rather than
        // BUTTON_POSITIVE, which is -1.
        CharSequence[] rows = {"a", "b", "c"};
        new ListDialog(activity, R.string.marker_continue_page_title, R.string.marker_continue_message, rows, 2,
                R.string.ok, record, false);
        AlertDialog list = latest();
        // The list dialog's layout holds main_list, whose adapter has one row per entry.
        ListView listView = list.findViewById(R.id.main_list);
        assertEquals(3, listView.getAdapter().getCount());
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(2), clicks.get(0));

        // A null listener is accepted and the dialog still shows.
        InformationDialog info = new InformationDialog(activity, R.string.marker_info_title, R.string.marker_info_message, R.string.ok, null);
        assertTrue(info.isShowing());
        new HtmlMessageDialog(activity, R.string.marker_info_title, "<b>bold</b> text", R.string.ok, record, true);
        assertTrue(latest().isShowing());
    }

    @Test
    public void dialogHandedOverByBroadcastAndItsAnswer() {
        // alert_send set to true makes the helper broadcast instead of showing; contents_title_id
        // travels along and comes back with the answer.
        Bundle extras = new Bundle();
        extras.putBoolean("alert_send", true);
        extras.putString("contents_title_id", "1001");
        ConfirmDialog shown = DialogHelper.newTwoButtonConfirmById(activity, R.string.dialog_02_title,
                R.string.download_err_message, R.string.ok, R.string.cancel, record, record, false, extras);
        assertNull(shown);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Robolectric records broadcasts in order, so the last element is the one just sent.
        Intent show = sent.get(sent.size() - 1);
        // Action names are the package name with a suffix appended directly, with no separator.
        assertEquals(activity.getPackageName() + "ActionShowDialog", show.getAction());
        // dialog_type 2 marks the two-button confirm; the error dialog below sends 1.
        assertEquals(2, show.getIntExtra("dialog_type", 0));
        // The message resource id is resolved to its text before it is sent.
        assertEquals(activity.getString(R.string.download_err_message), show.getStringExtra("alert_message"));
        assertEquals(R.string.ok, show.getIntExtra("alert_positive_id", 0));
        assertFalse(show.getBooleanExtra("alert_cancelable", true));
        // The caller's Bundle is left without alert_message; the message keys go only into the
        // broadcast.
        assertFalse(extras.containsKey("alert_message"));

        // the receiver's answer goes back by broadcast with the clicked button
        new DialogHelper.BroadcastClickListener(activity, show.getExtras()).onClick(null, DialogInterface.BUTTON_POSITIVE);
        sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent answer = sent.get(sent.size() - 1);
        assertEquals(activity.getPackageName() + "ActionDialogListener", answer.getAction());
        // The clicked button travels under the key alert_title_id, and contents_title_id is copied
        // from the received extras.
        assertEquals(DialogInterface.BUTTON_POSITIVE, answer.getIntExtra("alert_title_id", 0));
        assertEquals("1001", answer.getStringExtra("contents_title_id"));

        // The error helper takes the send flag as its last argument; true broadcasts and returns
        // null.
        assertNull(DialogHelper.newErrorDialog(activity, R.string.dialog_02_title, "failed", R.string.ok, true));
        sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("dialog_type", 0));
        // without send, the dialog is shown here
        assertTrue(DialogHelper.newErrorDialog(activity, R.string.dialog_02_title, "failed", R.string.ok, false).isShowing());
    }

    @Test
    public void queueShowsOneAtATimeInOrder() {
        // A one-element array lets the lambda set the flag, because captured locals must be
        // effectively final.
        final boolean[] ended = {false};
        DialogQueue queue = new DialogQueue(d -> ended[0] = true);
        queue.enqueue(activity, DialogQueue.DialogType.INFORMATION, "first", "1");
        queue.enqueue(activity, DialogQueue.DialogType.INFORMATION, "second", "2");
        queue.enqueue(activity, DialogQueue.DialogType.INFORMATION, "third", "3");
        // Enqueueing only stores entries; nothing shows until showNext.
        assertEquals(3, queue.size());
        assertFalse(queue.isShowing());

        // each answer shows the next one
        queue.showNext();
        // Each pass takes the latest dialog, checks that its title is next in order and answers
        // it. Idling the looper lets that answer's handling show the following dialog.
        String[] order = {"first", "second", "third"};
        for (String title : order) {
            AlertDialog head = latest();
            assertTrue(head.isShowing());
            assertEquals(title, shadowOf(head).getTitle().toString());
            Button ok = head.getButton(DialogInterface.BUTTON_POSITIVE);
            ok.performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, queue.size());
        // After three answers the queue is empty and the end callback has run.
        assertTrue(ended[0]);

        // The queue accepts new entries after it has ended.
        queue.enqueue(activity, DialogQueue.DialogType.INFORMATION, "again", "x");
        queue.enqueue(activity, DialogQueue.DialogType.INFORMATION, "later", "y");
        queue.showNext();
        AlertDialog head = latest();
        // cancelAll dismisses the shown head and drops the waiting entry.
        queue.cancelAll();
        assertFalse(head.isShowing());
        assertEquals(0, queue.size());
        assertFalse(queue.isShowing());
        // No dialog was shown after cancelling, so the latest is still the dismissed head.
        assertSame(head, latest());
    }
}
