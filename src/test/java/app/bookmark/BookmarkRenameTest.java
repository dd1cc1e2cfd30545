/*
 * Drives the bookmark list adapter under Robolectric: a one-bookmark list is bound to a row, the
 * row's edit button opens the name dialog, and a name is typed and confirmed with its OK button.
 * After each confirm the main looper is idled, and the latest AlertDialog's title shows which rule
 * refused the name. A handler records every message the adapter sends, so a test can check that no
 * refused name reached it.
 */
package app.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.model.SyncRecord;
import jp.telbevo.reader.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Renaming a bookmark from the bookmark list: the name rules and their error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkRenameTest {
    private Activity activity;
    /**
     * The what codes of the messages the adapter sent to the handler built in openNameDialog; it
     * is filled only on the main looper.
     */
    private final List<Integer> messages = new ArrayList<>();
    private SyncRecord bookmark;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        bookmark = new SyncRecord();
        bookmark.setSecondaryText("Chapter 1");
        // 42.9 is expected to show truncated, as "42%", which openNameDialog checks.
        bookmark.setRating(42.9);
    }

    /**
     * Each call builds a new adapter and row over the same bookmark, and it checks the row's title
     * against the bookmark's current secondary text.
     */
    private AlertDialog openNameDialog() {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        ArrayList list = new ArrayList();
        list.add(bookmark);
        BookmarkListAdapter adapter = new BookmarkListAdapter(activity, list, handler, true);
        View row = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals(bookmark.getSecondaryText(), ((TextView) row.findViewById(R.id.bookmark_row_title)).getText().toString());
        assertEquals("42%", ((TextView) row.findViewById(R.id.bookmark_row_percent)).getText().toString());
        row.findViewById(R.id.bookmark_row_edit_button).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Returns null when no new dialog has replaced the name dialog, otherwise the title of the
     * dialog now shown; idling the main looper first lets a dialog shown by posted work appear.
     */
    private String rename(AlertDialog nameDialog, String name) {
        EditText input = (EditText) shadowOf(nameDialog).getView();
        input.setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return shown == nameDialog ? null : shadowOf(shown).getTitle().toString();
    }

    @Test
    public void aQuickSecondTapOpensNoSecondNameDialog() {
        ArrayList list = new ArrayList();
        list.add(bookmark);
        // A plain handler, since this test checks no messages.
        BookmarkListAdapter adapter = new BookmarkListAdapter(activity, list, new Handler(Looper.getMainLooper()), true);
        View row = adapter.getView(0, null, new FrameLayout(activity));
        // the edit button tapped twice in quick succession
        row.findViewById(R.id.bookmark_row_edit_button).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        row.findViewById(R.id.bookmark_row_edit_button).performClick();
        // one name dialog only, so its OK reads the name typed in it
        assertEquals(nameDialog, ShadowAlertDialog.getLatestDialog());
        assertTrue(nameDialog.isShowing());
    }

    @Test
    public void namesAreCheckedBeforeSaving() {
        AlertDialog nameDialog = openNameDialog();
        // The field starts with the bookmark's current title.
        assertEquals("Chapter 1", ((EditText) shadowOf(nameDialog).getView()).getText().toString());

        assertEquals(activity.getString(R.string.bookmark_name_invalid_title), rename(nameDialog, "a/b"));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(error).getMessage().toString().contains("/"));
        // answering the error opens the name dialog again, with the rejected name to correct
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        nameDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("a/b", ((EditText) shadowOf(nameDialog).getView()).getText().toString());

        // A tab is refused with the same invalid-name title as the slash.
        assertEquals(activity.getString(R.string.bookmark_name_invalid_title), rename(nameDialog, "tab\there"));
        // Each later case opens a fresh name dialog rather than answering the error dialog.
        nameDialog = openNameDialog();
        StringBuilder longName = new StringBuilder();
        // 51 characters, each outside ASCII, are refused as too long.
        for (int i = 0; i < 51; i++) {
            longName.append('\u3042');
        }
        assertEquals(activity.getString(R.string.bookmark_name_too_long_title), rename(nameDialog, longName.toString()));
        nameDialog = openNameDialog();
        assertEquals(activity.getString(R.string.bookmark_name_empty_title), rename(nameDialog, ""));
        // None of the refused names sent a message to the handler.
        assertTrue(messages.isEmpty());
    }
}
