package jp.telbevo.reader.shelf;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import app.model.BookEntry;
import app.util.LogUtil2;

/**
 * Covers of a home shelf section (0 recently read, 1 recently added). A tap on a cover reports
 * the book, which opens or downloads; the section's "more" button reports the section.
 */
public class ThumbnailShelfAdapter extends ThumbnailAdapter {

    private static final String TAG = "ThumbnailShelfAdapter";

    private final int section;
    private ShelfAdapter2.ShelfActionListener clickListener;

    public ThumbnailShelfAdapter(Context context, int layout, ArrayList items, AbstractShelfFragment fragment, int section) {
        super(context, section, layout, items, fragment);
        this.section = section;
    }

    public void setClickListener(ShelfAdapter2.ShelfActionListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void openItemAt(View view, int idx) {
        if (clickListener == null) {
            return;
        }
        try {
            clickListener.onBookThumbClick(view, (BookEntry) items.get(idx));
        } catch (IndexOutOfBoundsException e) {
            LogUtil2.logVerbose(TAG, "size: " + items.size() + " idx: " + idx);
        }
    }

    /** The section's "more" button. */
    public void onPreviewClick(View v) {
        if (clickListener == null) {
            return;
        }
        if (section == 0) {
            clickListener.onRecentBooksClick(v);
        } else {
            clickListener.onRecentAddedMoreClick(v);
        }
    }

    @Override
    protected void bindItem(BookEntry entry) {
    }
}
