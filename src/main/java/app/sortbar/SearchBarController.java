/*
 * Wires a fragment's search bar: an edit field, a clear button and a row that swallows stray
 * touches. Typing, the keyboard's action key and the clear button all lead to
 * SearchListener.onSearch with trimmed text, but only when searching is enabled and the text
 * differs from the stored searchText snapshot. That snapshot is taken at construction and changes
 * only through updateSearchText or clearSearch, so every edit is compared with it rather than with
 * the previous keystroke. restoreSearchText writes it back into the field. splitKeywords turns a
 * query into escaped keywords for a caller to match against.
 */
package app.sortbar;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.util.StringUtils;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.SearchFragment;

public class SearchBarController {
    private Activity activity;
    private ImageView clearButton;
    private boolean enabled;
    private SearchListener listener;
    private EditText searchEditText;
    /**
     * Trimmed snapshot that edits are compared with; it is non-null after construction because it
     * comes from getText().toString().
     */
    private String searchText;

    public interface SearchListener {
        void onSearch(String str);
    }

    /**
     * fragment.requireView() throws IllegalStateException when the fragment has no view yet, so
     * construct this only after the fragment's view exists. The view must hold
     * search_bar_searchbar with the row, edit and clear button inside it.
     */
    public SearchBarController(Activity activity, SearchListener searchListener, Fragment fragment) {
        this.searchText = null;
        this.searchEditText = null;
        this.clearButton = null;
        this.enabled = true;
        this.activity = activity;
        this.listener = searchListener;
        View root = fragment.requireView().findViewById(R.id.search_bar_searchbar);
        FrameLayout valueAnimatorRow = (FrameLayout) root.findViewById(R.id.search_bar_row);
        EditText inputEdit = (EditText) root.findViewById(R.id.search_bar_edit);
        this.clearButton = (ImageView) root.findViewById(R.id.search_bar_clear_button);
        // Returning true consumes touches that reach the row itself, so they do not pass to views
        // behind the bar.
        valueAnimatorRow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.searchEditText = inputEdit;
        this.searchText = inputEdit.getText().toString().trim();
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares the snapshot with the untrimmed text but reports the trimmed text. With
                // snapshot "abc", typing "abc " fires onSearch("abc"), while typing back to
                // exactly "abc" fires nothing. The snapshot is not updated here, so each keystroke
                // that leaves the text different from it fires again.
                if (SearchBarController.this.searchText != null && !SearchBarController.this.searchText.equals(s.toString()) && SearchBarController.this.enabled) {
                    SearchBarController.this.listener.onSearch(s.toString().trim());
                }
            }
        });
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView edit, int actionId, KeyEvent event) {
                // A null event comes from an editor action such as the keyboard's done or search
                // key. A hardware key arrives on both down and up, and only the up (action 1,
                // KeyEvent.ACTION_UP) is acted on. Every call is consumed by the return true
                // below.
                if (edit != null && (event == null || event.getAction() == 1)) {
                    hideSoftKeyboard(edit);
                    // Hides the keyboard first; 33 is View.FOCUS_UP, passed as the direction hint
                    // of the focus request.
                    edit.requestFocus(33);
                    // The add-book analytics event is sent before the text check, so in add-books
                    // mode it fires on every action-key press, even when the text is unchanged.
                    if (SearchBarController.this.activity instanceof BSFragmentActivity) {
                        Object currentFragment = ((BSFragmentActivity) SearchBarController.this.activity).getCurrentShelfFragment();
                        if (currentFragment instanceof SearchFragment) {
                            SearchFragment searchFragment = (SearchFragment) ((BSFragmentActivity) SearchBarController.this.activity).getCurrentShelfFragment();
                            if (searchFragment != null && searchFragment.isAddBooksMode()) {
                                AnalyticsTracker.getInstance().sendEvent("search_add_book");
                            }
                        }
                    }
                    String newText = edit.getText().toString().trim();
                    // Same gate as the watcher but on trimmed text, so pressing the action key on
                    // "abc " against snapshot "abc" fires nothing.
                    if (SearchBarController.this.searchText != null && !SearchBarController.this.searchText.equals(newText) && SearchBarController.this.enabled) {
                        SearchBarController.this.listener.onSearch(newText);
                    }
                }
                return true;
            }
        });
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v != null) {
                    if (hasFocus) {
                        EditText editText = (EditText) v;
                        // Puts the cursor at the end of the existing query when the field gains
                        // focus.
                        editText.setSelection(editText.getText().length());
                    } else {
                        // Losing focus closes the soft keyboard.
                        hideSoftKeyboard(v);
                    }
                }
            }
        });
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text runs afterTextChanged, which reports onSearch("") when the
                // snapshot is non-empty; while disabled the tap does nothing.
                if (SearchBarController.this.enabled) {
                    SearchBarController.this.searchEditText.setText("");
                }
            }
        });
    }

    /**
     * Gets the input method service ("input_method" is Context.INPUT_METHOD_SERVICE) and hides the
     * keyboard for the window v is attached to; a null view is ignored.
     */
    private void hideSoftKeyboard(View v) {
        if (v != null) {
            ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void clearSearch() {
        // Unlike the clear button this ignores the enabled flag; setText("") still runs the
        // watcher, which fires onSearch("") only if enabled and the old snapshot was non-empty.
        this.searchEditText.setText("");
        // The snapshot then becomes "", so later edits are compared with the empty query.
        updateSearchText();
    }

    /**
     * After this, an edit that matches the current trimmed text no longer fires onSearch.
     */
    public void updateSearchText() {
        EditText editText = this.searchEditText;
        if (editText != null) {
            this.searchText = editText.getText().toString().trim();
        }
    }

    public EditText getEditText() {
        return this.searchEditText;
    }

    /**
     * Returns null when StringUtils.isEmpty reports the input empty; otherwise each %, _ and
     * backslash gets a backslash in front and the result is split on whitespace. Example: "50%
     * a_b" becomes ["50\%", "a\_b"].
     */
    public ArrayList splitKeywords(String words) {
        if (!StringUtils.isEmpty(words)) {
            // Escape LIKE wildcards and backslashes, then split on whitespace
            StringBuffer buff = new StringBuffer();
            char[] chars = words.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each character is tested alone, as a one-character string, against the class of
                // percent, underscore and backslash.
                if (String.valueOf(chars[i]).matches("[%_\\\\]")) {
                    buff.append("\\");
                }
                buff.append(chars[i]);
            }
            // Splitting on a single whitespace character leaves empty strings between runs of
            // spaces and before leading whitespace: "a  b" gives ["a", "", "b"].
            String[] parts = buff.toString().split("\\p{javaWhitespace}");
            ArrayList<String> list = new ArrayList<>();
            for (int i2 = 0; i2 < parts.length; i2++) {
                // Empty parts are dropped, so "a  b" yields ["a", "b"]; whitespace-only input that
                // passes the empty check yields an empty list.
                if (parts[i2].length() > 0) {
                    list.add(parts[i2]);
                }
            }
            return list;
        }
        return null;
    }

    public String getSearchText() {
        return this.searchText;
    }

    public void hideKeyboard() {
        hideSoftKeyboard(this.searchEditText);
    }

    /**
     * Writes the snapshot back into the field; the watcher then sees text equal to the snapshot
     * and fires nothing.
     */
    public void restoreSearchText() {
        EditText editText = this.searchEditText;
        if (editText != null) {
            editText.setText(this.searchText);
        }
    }

    /**
     * Only the clickable state changes; the click handler also checks the search-enabled flag on
     * its own.
     */
    public void setClearButtonEnabled(boolean enabled) {
        ImageView imageView = this.clearButton;
        if (imageView != null) {
            imageView.setEnabled(enabled);
        }
    }

    /**
     * Gates onSearch from the watcher and the action key, and the clear button's clearing;
     * clearSearch and restoreSearchText still change the text.
     */
    public void setSearchEnabled(boolean b) {
        this.enabled = b;
    }
}
