/*
 * Binds each row of the viewer's shelf list to a book's download entry. getView looks the entry up
 * through the FooterMenuView callback, reuses or inflates a row with a cached ViewHolder, and then
 * applies the per-row state. updateStatus in the base class writes the shared status and
 * isDownloading fields, and bindStatusBadge, updateProgress and attachTouchListener read them
 * afterwards, so getView resets those fields first and calls updateStatus before the others.
 * Bounds reported for the loaded thumbnail place the progress bar and badge. The current book gets
 * a framed thumbnail, and a click is passed to the callback only if it comes after the limit has
 * run out since the last accepted click.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.model.DownloadEntry;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.AbstractShelfFragment;
import jp.telbevo.reader.shelf.ShelfBookItem;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailBoundsListener;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;
import jp.telbevo.reader.viewer.ViewerContents;

/**
 * class ViewerShelfAdapter
 */
public class ViewerShelfAdapter extends ViewerShelfBaseAdapter {

    /**
     * Set once in the constructor from the context and used for every new row.
     */
    private LayoutInflater inflater = null;
    protected int selectedIndex = 0;
    protected ArrayList selectedItems = null;
    protected boolean isSelectionMode = false;
    protected int selectionCount = 0;

    /**
     * Kept in the row's tag so a recycled row can reuse its views without calling findViewById
     * again.
     */
    static class ViewHolder {
        ImageView cover;
        ThumbnailView thumbnail;
        TextView numberLabel;
        ProgressBar progressBar;
    }

    /**
     * All click listeners made by this adapter share this field, so taps are limited across rows
     * and not per row.
     */
    private long lastClickTime = 0;
    /**
     * Chosen only in the constructor, so a change of tablet mode needs a new adapter to take
     * effect.
     */
    private int layoutResId = 0;

    /**
     * ViewerShelfAdapter
     * @param context Context
     * @param aResource int
     * @param aShelfBookItems ArrayList
     */
    public ViewerShelfAdapter(FooterMenuView aCallback,
                              Context context,
                              int aResource,
                              ArrayList aShelfBookItems) {
        // The base class keeps the items and the callback and builds the tint filters and the
        // gesture detector.
        super(context,
                aResource,
                aShelfBookItems,
                aCallback);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (DeviceUtil.isTabletMode(context)) {
            layoutResId = 2131493153;
        } else {
            layoutResId = 2131493152;
        }
    }

    /**
     * View getView
     * @param position    position
     * @param convertView View
     * @param parent      ViewGroup
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // initialize
        status = 0;
        // Only updateStatus ever sets isDownloading, and it only sets it to true. Without this
        // reset, one downloading book would make every later row show a progress bar.
        isDownloading = false;
        // A position at or past the count is logged, and the method returns null instead of a
        // view.
        if (this.getCount() <= position) {
            LogUtil2.logVerbose("ViewerShelfAdapter", "Out of Range Position = "
                    + position + " Count = " + this.getCount());
            return null;
        }
        ShelfBookItem shelfBookItem = (ShelfBookItem) getItem(position);
        DownloadEntry downloadEntry = callback.getBookOf(shelfBookItem);
        ViewerContents viewerContents = callback.getCurrentContents();
        // A view without a tag has no holder, so it is handled like a missing view and a new row
        // is inflated.
        if (convertView == null
                || convertView.getTag() == null) {
            convertView = inflater.inflate(layoutResId, null);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.shelfViewerDownloadImage);
            holder.thumbnail = (ThumbnailView) convertView.findViewById(R.id.shelfViewerImage);
            holder.numberLabel = (TextView) convertView.findViewById(R.id.shelfViewerNumberLabel);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.shelfViewerDownloadProgress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // With no entry, the listeners are cleared, so the recycled row cannot act for its
        // previous book. The thumbnail, badge, progress bar and number label are hidden.
        if (downloadEntry == null) {
            convertView.setOnClickListener(null);
            convertView.setOnTouchListener(null);
            holder.thumbnail.setVisibility(View.INVISIBLE);
            holder.cover.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.numberLabel.setVisibility(View.INVISIBLE);
            return convertView;
        }
        // Undoes everything a previous book may have left on a recycled row: alpha goes back to
        // full, the filter is cleared, the badge and bar are hidden and the bounds listener is
        // removed. The new state is applied after this.
        holder.thumbnail.setVisibility(View.VISIBLE);
        holder.thumbnail.setImageAlpha(255);
        holder.thumbnail.setColorFilter(null);
        holder.cover.setVisibility(View.INVISIBLE);
        holder.progressBar.setVisibility(View.INVISIBLE);
        holder.thumbnail.setOnNotifyImageUpdateListener(null);
        // set status
        updateStatus(downloadEntry);
        // status badge over the cover
        bindStatusBadge(holder, downloadEntry);
        // The setting for progress bar which used a download of a book and the synchronization
        if (updateProgress(holder.progressBar, downloadEntry) == View.VISIBLE) {
            // This runs after bindStatusBadge, so a visible bar replaces any badge tint with the
            // normal filter.
            holder.thumbnail.setColorFilter(normalFilter);
        }
        // The listener is set before the load starts, so bounds reported for the new image reach
        // this holder's bar and badge.
        holder.thumbnail.setOnNotifyImageUpdateListener(createThumbnailListener(holder));
        ThumbnailLoader.getInstance().load(holder.thumbnail, downloadEntry.getThumbnailPath(), false);
        // Decide current page.
        String bookId = viewerContents.getBookId();
        // A null current id matches no book, so no row gets the frame.
        if (bookId != null && bookId.equals(downloadEntry.getBookId())) {
            // with frame
            holder.thumbnail.setKind(ThumbnailView.ThumbnailKind.THUMB_VIEWERSHELF_BROWSE);
            holder.thumbnail.setBorderSizeDp(2,2);
            holder.numberLabel.setTextColor(
                    ContextCompat.getColor(callback.getContext(), 2131099707));

        } else {
            // without frame
            holder.thumbnail.setKind(ThumbnailView.ThumbnailKind.THUMB_FRAME_NONE);
            holder.numberLabel.setTextColor(
                    ContextCompat.getColor(callback.getContext(), 2131100501));

        }
        String previewMode = viewerContents.previewMode();
        // In preview mode "5" the number label is hidden and its text is left unchanged.
        if (previewMode != null && previewMode.equals("5")) {
            holder.numberLabel.setVisibility(View.INVISIBLE);
        } else {
            holder.numberLabel.setVisibility(View.VISIBLE);
            bindNumberLabel(holder, downloadEntry.getSequenceNumber(), downloadEntry.getSequenceNumberText());
        }
        {
            // The position is captured when the row is bound, so the listener reports the index
            // this row had when getView ran.
            convertView.setOnClickListener(null);
            convertView.setOnClickListener(createClickListener(downloadEntry.getBookId(), position));
            // attachTouchListener reads the status set above, so rows in status 2 or 3 get no
            // touch listener.
            attachTouchListener(convertView);
        }
        return convertView;
    }

    /**
     * Reads the shared status field, so updateStatus must run first. Statuses 3 and 2 show a badge
     * and tint the thumbnail with the highlight filter, status 1 shows a badge with no tint, and
     * any other value hides the badge.
     */
    private void bindStatusBadge(ViewHolder holder, DownloadEntry entry) {
        int kind = status;
        if (kind == 3) {
            holder.cover.setBackgroundResource(2131231100);
            holder.cover.setVisibility(View.VISIBLE);
            holder.thumbnail.setColorFilter(highlightFilter);
        } else if (kind == 2) {
            holder.cover.setBackgroundResource(2131231101);
            holder.cover.setVisibility(View.VISIBLE);
            holder.thumbnail.setColorFilter(highlightFilter);
        } else if (kind == 1) {
            holder.cover.setBackgroundResource(2131231098);
            holder.cover.setVisibility(View.VISIBLE);
        } else {
            holder.cover.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A positive number wins over the text. The text is parsed as an int, so "007" shows "#7". If
     * both are absent, the label is cleared. Text that is not an int is shown as it is.
     */
    private void bindNumberLabel(ViewHolder holder, int sequenceNumber, String sequenceNumberText) {
        // Zero or a negative number falls through to the text. For example, a text of "-3" parses
        // and is shown as "#-3".
        if (sequenceNumber > 0) {
            holder.numberLabel.setText("#" + sequenceNumber);
        } else if (!StringUtils.isEmpty(sequenceNumberText)) {
            try {
                holder.numberLabel.setText("#" + Integer.valueOf(sequenceNumberText));
            } catch (NumberFormatException e) {
                holder.numberLabel.setText("#" + sequenceNumberText);
            }
        } else {
            holder.numberLabel.setText("");
        }
    }

    /**
     * Only an accepted click moves lastClickTime. A tap that comes before the limit has run out
     * since the last accepted tap is dropped, even if taps in between were dropped too. A dropped
     * tap only clears the touch highlight.
     */
    protected View.OnClickListener createClickListener(String bookId, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil2.logTagged("ViewerShelfAdapter", "###### ViewerShelfAdapter#onClick aPosition = " + position);
                Date now = new Date();
                if (now.getTime() - lastClickTime < AbstractShelfFragment.LOAD_LIMIT) {
                    clearHighlight();
                } else {
                    lastClickTime = now.getTime();
                    callback.onBookItemClicked(position);
                }
            }
        };
    }

    /**
     * Places the progress bar and the badge against the thumbnail's drawn bounds (x0, y0) to (x1,
     * y1), which the ThumbnailView reports.
     */
    protected ThumbnailBoundsListener createThumbnailListener(final ViewHolder holder) {
        return new ThumbnailBoundsListener() {
            @Override
            public void onBoundsChanged(View aImageView,
                                        int x0,
                                        int y0,
                                        int x1,
                                        int y1) {
                LogUtil2.logTagged("ViewerShelfAdapter",
                        "##### notifyImageUpdate x0 = " + x0 + " y0 = " + y0 + " x1 = " + x1 + " y1 = " + y1);
                RelativeLayout.LayoutParams pic_params
                        = (RelativeLayout.LayoutParams) holder.progressBar.getLayoutParams();
                // Centres the bar on the middle of the bounds. For example, with y0=10, y1=110 and
                // a height of 20, the margin is 50+10-10=50, so the bar covers 50 to 70 and is
                // centred on 60.
                pic_params.topMargin = (y1 - y0) / 2 + y0 - pic_params.height / 2;
                pic_params.leftMargin  = -aImageView.getPaddingLeft();
                // The bar is as wide as the drawn image. The negative left margin cancels the
                // image's left padding.
                pic_params.width = x1 - x0;
                holder.progressBar.setLayoutParams(pic_params);

                RelativeLayout.LayoutParams frame_params
                        = (RelativeLayout.LayoutParams) holder.cover.getLayoutParams();
                // Puts the badge in the bottom-right corner of the bounds, 4 px in from each edge.
                // For example, with x1=200 and a width of 40, the left margin is 156 and the right
                // edge is at 196.
                frame_params.topMargin = (y1 - frame_params.height - 4);
                frame_params.leftMargin = (x1 - frame_params.width - 4);
                holder.cover.setLayoutParams(frame_params);
            }
        };
    }
}
