/*
 * Backs a bookmark list with rows that show each record's secondary text and its rating as a
 * whole-number percentage, and turns row taps into Handler messages. In editable mode each row's
 * thumbnail opens a name-editing dialog whose OK listener validates the new name, writes it
 * through BookmarkStore and posts message 1002. Rows, listeners and dialogs all share the one
 * adapter: the most recently bound viewHolder, and the nameInput and nameDialog fields, which
 * showNameDialog replaces every time it runs.
 */
package app.bookmark;

import app.dialog.EditDialog;
import app.dialog.ErrorDialog;
import app.exception.BookmarkException;
import app.model.SyncRecord;
import app.shelf.BookmarkStore;
import app.util.LogUtil2;
import app.util.StringUtils;
import app.util.ViewerUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.telbevo.reader.viewer.config.bookmark.ViewerBookmarkFragment;

public class BookmarkListAdapter extends BaseAdapter {
    private boolean editable = false;
    private Handler handler;
    private ArrayList bookmarks;
    private Context context;
    /**
     * Replaced by each showNameDialog call; OkClickListener reads the typed name from whichever
     * field was created last.
     */
    private EditText nameInput = null;
    private EditDialog nameDialog = null;
    private LayoutInflater inflater;
    private ViewHolder viewHolder;

    public BookmarkListAdapter(Context aContext, ArrayList aBookmarks, Handler aHandler, boolean aEditable) {
        context = aContext;
        bookmarks = aBookmarks;
        handler = aHandler;
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        editable = aEditable;
    }

    /**
     * Seeds the field with the record's current secondary text and puts the cursor at its end.
     * Fresh OK and delete listeners are bound to this record on each call.
     */
    private void showNameDialog(SyncRecord aBookmarkData) {
        nameInput = new EditText(context);
        nameInput.setText(aBookmarkData.getSecondaryText());
        nameInput.setInputType(1);
        nameInput.setSelection(nameInput.getText().length());
        nameDialog = new EditDialog(context, nameInput, 2131886766, 2131886156, 2131886765, new OkClickListener(aBookmarkData), new DeleteClickListener(aBookmarkData));
    }

    // Returns 0 when valid, 1 when too long, 2 when it has invalid characters, 3 when empty.
    private int validateName(Context aContext, String aName, int[] aTitleId, StringBuilder aMessage) {
        // Checks run in a fixed order and the first failure wins. A 51-code-point name returns 1
        // before any character check. A name that is too long and also holds an invalid character
        // reports only length. Only a name that passes both of those checks can reach the empty
        // test and return 3. aTitleId is a one-element out array and aMessage is appended to.
        int vResult = 0;
        // Counts code points, not chars, so a surrogate pair counts once toward the 50 limit.
        if (StringUtils.codePointLength(aName) > 50) {
            aTitleId[0] = 2131886239;
            aMessage.append(aContext.getString(2131886245));
            vResult = 1;
        } else {
            String[] vInvalidChars = aContext.getResources().getStringArray(2130903093);
            int i = 0;
            // Stops at the first array entry found in the name; i < length afterwards means a
            // match.
            while (i < vInvalidChars.length) {
                if (aName.contains(vInvalidChars[i])) {
                    break;
                }
                i++;
            }
            if (i < vInvalidChars.length) {
                aTitleId[0] = 2131886235;
                aMessage.append(buildInvalidCharsMessage(aContext));
                vResult = 2;
            } else if (aName.equals("")) {
                aTitleId[0] = 2131886309;
                aMessage.append(aContext.getString(2131886350));
                vResult = 3;
            }
        }
        return vResult;
    }

    private View.OnClickListener createRowClickListener(SyncRecord aBookmarkInfo, int aPosition) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil2.logTagged("BookmarkListAdapter", "##### [しおり本棚] ##### onClick aBookmarkInfo: " + aBookmarkInfo + ", aPosition = " + aPosition);
                // editable is fixed at construction, so a row always sends the same message code,
                // with the record as obj.
                if (editable) {
                    handler.sendMessage(handler.obtainMessage(1001, aBookmarkInfo));
                } else {
                    handler.sendMessage(handler.obtainMessage(1013, aBookmarkInfo));
                }
            }
        };
    }

    private String buildInvalidCharsMessage(Context aContext) {
        StringBuilder vMsgChars = new StringBuilder();
        String[] vInvalidChars = aContext.getResources().getStringArray(2130903093);
        // Entries are concatenated with no separator. A tab, which would not be visible in a
        // dialog, is replaced by a readable string resource before the list is formatted into the
        // message template.
        for (int i = 0; i < vInvalidChars.length; i++) {
            String vChar = vInvalidChars[i];
            if (vChar.equals("\t")) {
                vChar = aContext.getString(2131886238);
            }
            vMsgChars.append(vChar);
        }
        return String.format(aContext.getString(2131886247), new Object[]{new String(vMsgChars)});
    }

    public int getCount() {
        return this.bookmarks.size();
    }

    public Object getItem(int aPosition) {
        return this.bookmarks.get(aPosition);
    }

    public long getItemId(int aPosition) {
        // Ids are positions, so they change when the list is reordered.
        return (long) aPosition;
    }

    public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
        View vView = aConvertView;

        // A new row is inflated and its views are cached in a ViewHolder stored as the tag. A
        // recycled row gets its holder back from the tag. Either way this.viewHolder then points
        // at the row being bound.
        if (vView == null) {
            vView = inflater.inflate(2131492897, null);
            this.viewHolder = new ViewHolder();
            this.viewHolder.titleView = (TextView) vView.findViewById(2131296473);
            this.viewHolder.percentView = (TextView) vView.findViewById(2131296474);
            this.viewHolder.thumbnailView = (ImageView) vView.findViewById(2131296543);
            // Thumbnail visibility is set only when a row is inflated; this is enough because
            // editable never changes.
            if (editable) {
                this.viewHolder.thumbnailView.setVisibility(View.VISIBLE);
            } else {
                this.viewHolder.thumbnailView.setVisibility(View.GONE);
            }
            vView.setTag(this.viewHolder);
        } else {
            this.viewHolder = (ViewHolder) vView.getTag();
        }

        SyncRecord vBookmarkInfo = (SyncRecord) this.bookmarks.get(aPosition);

        if (vBookmarkInfo != null) {
            String vBookmarkName = vBookmarkInfo.getSecondaryText();
            // The rating is truncated to int before the suffix resource is appended, so 42.9 shows
            // as "42" plus the suffix.
            String vBmPagePercent = String.valueOf((int) vBookmarkInfo.getRating()) + context.getResources().getString(2131886792);
            LogUtil2.logTagged("BookmarkListAdapter", "## bmPagePercent: " + vBmPagePercent);
            this.viewHolder.titleView.setText(vBookmarkName);
            this.viewHolder.percentView.setText(vBmPagePercent);
            vView.setOnClickListener(createRowClickListener(vBookmarkInfo, aPosition));
            if (editable) {
                this.viewHolder.thumbnailView.setOnClickListener(new ThumbnailClickListener(vBookmarkInfo));
            }
        } else {
            // A null entry clears the click listener so a recycled row can't send a message for an
            // earlier record.
            vView.setOnClickListener(null);
        }
        return vView;
    }

    private class ViewHolder {
        TextView percentView;
        TextView titleView;
        ImageView thumbnailView;

        private ViewHolder() {
        }
    }

    public class ThumbnailClickListener implements View.OnClickListener {
        private EditDialog dialog = null;
        private SyncRecord bookmark;

        public ThumbnailClickListener(SyncRecord aBookmarkData) {
            this.bookmark = aBookmarkData;
        }

        public void onClick(View aView) {
            // Compares against the thumbnail id of the most recently bound holder. Every row
            // inflates the same layout, so the ids match for any row's thumbnail.
            if (aView.getId() == BookmarkListAdapter.this.viewHolder.thumbnailView.getId()) {
                // Keeps this listener's last dialog, so a second tap while that dialog is showing
                // only logs and opens nothing.
                if (this.dialog == null || !this.dialog.isShowing()) {
                    BookmarkListAdapter.this.showNameDialog(this.bookmark);
                    this.dialog = BookmarkListAdapter.this.nameDialog;
                } else {
                    LogUtil2.logTagged("BookmarkListAdapter", "### dialog is already showing.");
                }
            }
        }
    }

    public class OkClickListener implements DialogInterface.OnClickListener {
        private SyncRecord bookmark;
        private String originalName;

        OkClickListener(SyncRecord aBookmarkData) {
            this.bookmark = aBookmarkData;
            // Captured when the dialog is built, before the user edits anything; later code
            // restores this value.
            this.originalName = aBookmarkData.getSecondaryText();
        }

        public void onClick(DialogInterface aDialogInterface, int aWhich) {
            String vNewName = ViewerUtil.stripNewlines(BookmarkListAdapter.this.nameInput.getText().toString());
            // The record takes the new name before it is validated, so every branch below either
            // keeps it or puts the original back.
            this.bookmark.setSecondaryText(vNewName);
            ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            int i = 0;
            StringBuilder myBuilder = new StringBuilder();
            int[] myId = new int[]{0};

            // On failure an error dialog is shown. Dismissing it by button or cancel calls
            // showNameDialog before restoring the name, so the reopened field still holds the
            // rejected text for the user to correct.
            i = validateName(context, vNewName, myId, myBuilder);
            if (i != 0) {
                new ErrorDialog(context, myId[0], new String(myBuilder), 2131886156, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface aDialogInterface, int aWhich) {
                        OkClickListener.this.getOuter().showNameDialog(bookmark);
                        bookmark.setSecondaryText(originalName);
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface aDialogInterface) {
                        OkClickListener.this.getOuter().showNameDialog(bookmark);
                        bookmark.setSecondaryText(originalName);
                    }
                });
            } else if (this.originalName.equals(vNewName)) {
                this.bookmark.setSecondaryText(this.originalName);
            } else {
                // On BookmarkException the failure is only logged. No 1002 message is sent, and
                // the record in memory gets back its original name.
                try {
                    BookmarkStore.getInstance().updateBookmark(this.bookmark);
                    handler.sendMessage(handler.obtainMessage(1002));
                    ViewerBookmarkFragment.setBookmarkChanged(true);
                } catch (BookmarkException e) {
                    LogUtil2.logExceptionDetail(e);
                    this.bookmark.setSecondaryText(this.originalName);
                }
            }
        }

        BookmarkListAdapter getOuter() {
            return BookmarkListAdapter.this;
        }
    }

    public class DeleteClickListener implements DialogInterface.OnClickListener {
        private SyncRecord bookmark;

        DeleteClickListener(SyncRecord aBookmarkData) {
            this.bookmark = aBookmarkData;
        }

        @Override
        public void onClick(DialogInterface aDialogInterface, int aWhich) {
            try {
                BookmarkStore.getInstance().saveBookmark(bookmark);
                handler.sendMessage(handler.obtainMessage(1002));
                ViewerBookmarkFragment.setBookmarkChanged(true);
            } catch (BookmarkException e) {
                LogUtil2.logExceptionDetail(e);
            }

        }
    }
}
