/*
 * Checks SearchBarController under Robolectric. A fragment inflates the search-bar layout, and the
 * controller is built over that fragment's views. Each search the controller fires is recorded
 * through a method reference. The test covers changed text, a repeated query from the keyboard,
 * the disabled state, the clear button and splitKeywords.
 */
package app.sortbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.telbevo.reader.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The shelf's search box: searches on changed text, the clear button, and the keyword split. */
@RunWith(RobolectricTestRunner.class)
public class SearchBarTest {
    /**
     * Inflates the search-bar layout, so the controller can find its views inside this fragment.
     */
    public static class SearchHost extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return inflater.inflate(R.layout.view_search_bar, container, false);
        }
    }

    @Test
    public void searchesOnChangedTextAndSplitsKeywords() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup, because AppCompat views need an AppCompat theme when they
        // inflate.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        SearchHost host = new SearchHost();
        // commitNow creates the fragment's view at once, so the view exists before the controller
        // is built.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();

        final List<String> searches = new ArrayList<>();
        SearchBarController bar = new SearchBarController(activity, searches::add, host);
        EditText edit = bar.getEditText();
        // Changing the text searches at once, with the text trimmed: "  manga " becomes "manga".
        edit.setText("  manga ");
        assertEquals(Arrays.asList("manga"), searches);
        bar.updateSearchText();
        assertEquals("manga", bar.getSearchText());
        // the committed query again, from the keyboard: no new search
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, searches.size());

        // While search is disabled, a text change fires no search.
        bar.setSearchEnabled(false);
        edit.setText("novel");
        assertEquals(1, searches.size());
        bar.setSearchEnabled(true);
        // The clear button empties the field and fires one search with "".
        host.requireView().findViewById(R.id.search_bar_clear_button).performClick();
        assertEquals("", edit.getText().toString());
        assertEquals(Arrays.asList("manga", ""), searches);

        // Runs of spaces and tabs split the text. %, _ and backslash are each escaped with a
        // backslash, so " 50%  off_a\tc\d" becomes 50\%, off\_a and c\\d.
        assertEquals(Arrays.asList("50\\%", "off\\_a", "c\\\\d"), bar.splitKeywords(" 50%  off_a\tc\\d"));
        // An empty string gives null rather than an empty list.
        assertNull(bar.splitKeywords(""));
    }
}
