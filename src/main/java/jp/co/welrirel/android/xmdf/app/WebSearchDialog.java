package jp.co.welrirel.android.xmdf.app;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Web search of a word chosen in the book: shows the word for editing and, on search, hands a
 * web-search intent for it to the listener, which starts the browser.
 */
public class WebSearchDialog extends Dialog {

    /** Receives the prepared intent (null when there is nothing to search) and the word. */
    public interface WebSearchListener {
        void onWebSearch(Intent intent, String word);
    }

    private final EditText mWordText;
    private final boolean mIsTextSelected;
    private final WebSearchListener mListener;

    public WebSearchDialog(Context context, String word, boolean isTextSelected,
            WebSearchListener listener) {
        super(context);
        mIsTextSelected = isTextSelected;
        mListener = listener;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mWordText = new EditText(context);
        mWordText.setSingleLine(true);
        mWordText.setText(word);
        layout.addView(mWordText);
        Button button = new Button(context);
        button.setText(android.R.string.search_go);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        layout.addView(button);
        setContentView(layout);
    }

    public void showDialog() {
        show();
    }

    /**
     * Searches the word now shown: an empty word gives the listener no intent.
     */
    public void search() {
        String word = mWordText.getText().toString().trim();
        Intent intent = null;
        if (word.length() > 0) {
            intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, word);
        }
        if (mListener != null) {
            mListener.onWebSearch(intent, word);
        }
    }
}
