/*
 * Checks the SortBarController select bar under Robolectric. A press on the select button reports
 * start at once, and the work then runs on a worker thread. Success arrives later through the main
 * looper with the keys of the unread entries. The test polls the looper until the listener records
 * the result, then checks the release and the final state.
 */
package app.sortbar;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.BookEntry;
import jp.telbevo.reader.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The select/release bar: a press runs on a worker and reports the unread titles. */
@RunWith(RobolectricTestRunner.class)
public class SelectBarTest {
    /**
     * Each listener callback appends its name here in call order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled by onSuccess. It stays null until the worker's result arrives.
     */
    private ArrayList result;

    private static BookEntry book(String key, boolean read) {
        BookEntry entry = new BookEntry();
        entry.setTitleKey(key);
        entry.setRead(read);
        return entry;
    }

    /**
     * Sends one touch at (1, 1) with equal down and event times, enough for the button's touch
     * handling.
     */
    private static void press(View button, int action) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0));
    }

    @Test
    public void selectReportsTheUnreadTitles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        SortBarController bar = new SortBarController(activity, parent);
        // The select bar stays hidden until setVisible(true).
        assertEquals(View.GONE, bar.selectBar.getVisibility());
        bar.setVisible(true);
        assertEquals(View.VISIBLE, bar.selectBar.getVisibility());
        bar.setListener(new SortBarListener() {
            public void onCancel2(SortBarController c) { events.add("cancel"); }
            public void onFailed(SortBarController c) { events.add("failed"); }
            public void onStart2(SortBarController c) { events.add("start"); }
            public void onSuccess(SortBarController c, ArrayList list) { events.add("success"); result = new ArrayList(list); }
        });
        // A is read while B and C are unread, so the expected result is B then C.
        bar.setItemsFromEntries(new ArrayList<>(Arrays.asList(book("A", true), book("B", false), book("C", false))));

        View select = bar.selectBar.findViewById(R.id.select_bar_tag_select);
        // A press selects the button and reports start at once, before the work finishes.
        press(select, MotionEvent.ACTION_DOWN);
        assertTrue(select.isSelected());
        assertEquals(Arrays.asList("start"), events);
        // Polls up to 100 times with a 10 ms sleep, about one second in all. Each pass idles the
        // main looper so the worker's posted success can run.
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Releasing the button deselects it. The run is then over, and the chosen action stays
        // EXEC_SELECT.
        press(select, MotionEvent.ACTION_UP);
        assertFalse(select.isSelected());
        assertEquals(Arrays.asList("start", "success"), events);
        assertEquals(Arrays.asList("B", "C"), result);
        assertFalse(bar.isRunning());
        assertEquals(SortBarController.ExecAction.EXEC_SELECT, bar.getExecAction());
    }
}
