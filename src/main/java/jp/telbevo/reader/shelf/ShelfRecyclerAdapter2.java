/*
 * Binds book entries to RecyclerView item views sized from HomeShelfAdapterConfig, loads their
 * thumbnails, and turns thumbnail touches into shelf actions. Each thumbnail gets a touch listener
 * that records the position, drops touches arriving within shelfFragment.LOAD_LIMIT of the last
 * recognized tap, and feeds the rest to one shared GestureDetector. When the detector reports a
 * single tap, the entry is loaded from the fragment's BookEntryCache and then either opens in
 * shelf mode, triggers an expiry dialog, or goes to the click listener through openViewer2. The
 * pressedImage, pressedView and pressedPosition fields are shared between the touch listener and
 * the detector callbacks to drive the highlight tint and long-press handling.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.dialog.WhiteListMessageDialog;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import app.model.BookEntry;
import app.model.BookEntryCache;
import app.model.DownloadEntry;
import app.shelf.BookShelfDao;
import app.shelf.TimeLimitChecker;
import app.util.LogUtil2;
import app.util.ViewerDataUtil;

import java.util.ArrayList;
import java.util.List;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailBoundsListener;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;

/**
 * BookShelf RecyclerView Adapter.
 */

public class ShelfRecyclerAdapter2 extends RecyclerView.Adapter {

    /**
     * Tag passed with the viewer-opening and time-limit log lines.
     */
    private static final String logTag = "U0";

    protected Context context;
    protected AbstractShelfFragment shelfFragment;
    /**
     * Receives book clicks; while it is null, dispatchItemClick does nothing.
     */
    ShelfAdapter2.ShelfActionListener itemClickListener = null;
    /**
     * Passed unchanged to the click listener with each book click.
     */
    private int viewMode = -1;
    /**
     * Defaults only; the constructor replaces all four with values from HomeShelfAdapterConfig
     * before any holder is created.
     */
    public int thumbWidth = 120;
    public int thumbHeight = 170;
    public int itemWidth = 120;
    public int itemHeight = 170;


    /**
     * Backing list read by position. The constructor casts the given List, so it must be an
     * ArrayList.
     */
    protected ArrayList items = null;
    /**
     * Shelf id taken from the fragment. With value 1 in a BookshelfFragment, entries are loaded
     * with shelf 0 instead.
     */
    protected int shelfType = 0;
    private int layoutResId;

    /**
     * Position of the most recently touched row, written on every touch event; a long press resets
     * it to -1.
     */
    protected int pressedPosition = -1;
    /**
     * Event time, in the MotionEvent uptime base, of the last tap the detector recognized.
     */
    private long lastTapTime = 0;
    /**
     * The tinted thumbnail during a press, paired with the view passed to the fragment on long
     * press. Both are set on ACTION_DOWN and cleared together.
     */
    protected ImageView pressedImage = null;
    protected View pressedView = null;
    private int highlightColor = 0;
    protected PorterDuffColorFilter highlightFilter = null;
    protected ShelfLayoutInfo viewState;

    /**
     * Size settings of the shelf items.
     */
    HomeShelfAdapterConfig config;

    /**
     * Create an adapter for the home shelf book list.
     *
     * @param context        application context
     * @param items          book item list
     * @param layoutResId    item layout resource
     * @param fragment       parent shelf fragment
     * @param viewMode       shelf view mode
     */
    public ShelfRecyclerAdapter2(Context context,
                                 List items,
                                 int layoutResId,
                                 AbstractShelfFragment fragment,
                                 int viewMode) {
        this.context = context;
        this.items = (ArrayList) items;
        shelfFragment = fragment;
        this.layoutResId = layoutResId;
        this.viewMode = viewMode;
        highlightColor = ContextCompat.getColor(context, R.color.shelf_select);
        highlightFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        viewState = fragment.getShelfHelper();
        config = HomeShelfAdapterConfig.getInstance(this.context);
        // The tile span is pushed into the fragment's shared layout info before the sizes are
        // read.
        viewState.setTileSpan(config.getTotalWidth());
        thumbWidth = config.getRemainingWidth();
        thumbHeight = config.getUsableWidth();
        itemWidth = config.getTotalWidth();
        // Items and thumbnails take these sizes when each holder is created.
        itemHeight = config.getInnerPadding();
        shelfType = fragment.getCurrentShelfId();

        // One detector serves every row, so the touch listener must set the pressed fields before
        // feeding it events.
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                LogUtil2.logTagged("getAction", "onDown");
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                LogUtil2.logTagged("getAction", "onShowPress");
                // Tints the pressed thumbnail once the press has lasted long enough to show
                // feedback.
                if (pressedImage != null) {
                    pressedImage.setColorFilter(highlightFilter);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                LogUtil2.logTagged("getAction", "onSingleTapUp");
                if (pressedImage != null) {
                    pressedImage.setColorFilter(highlightFilter);
                }
                // This is the only callback here that returns true, so a completed single tap is
                // what sends the touch listener down its open-item path. The tint applied here
                // stays until a tap-confirm or double-tap callback clears it.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long-pressed item view goes to the fragment. The tint is left in place, and
                // only the position is reset.
                LogUtil2.logTagged("getAction", "onLongPress");
                if (pressedView != null) {
                    fragment.onShelfViewReady(pressedView);
                }
                pressedPosition = -1;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                LogUtil2.logTagged("getAction", "onFling");
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                LogUtil2.logTagged("getAction", "onScroll");
                return false;
            }

        });

        // Confirmed single taps and double taps remove the tint and forget the pressed views.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                LogUtil2.logTagged("getAction", "onSingleTapConfirmed");
                if (pressedImage != null) {
                    pressedImage.setColorFilter(null);
                    pressedImage = null;
                    pressedView = null;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                LogUtil2.logTagged("getAction", "onDoubleTap");
                if (pressedImage != null) {
                    pressedImage.setColorFilter(null);
                    pressedImage = null;
                    pressedView = null;
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                LogUtil2.logTagged("getAction", "onDoubleTapEvent");
                return false;
            }
        });
    }

    /**
     * Holds the views of one shelf item.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView titleText;
        ThumbnailView thumbnail;
        ImageView badge;


        /**
         * Instantiates a new View holder for an item view.
         *
         * @param itemView The view for this View holder.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            titleText = itemView.findViewById(R.id.book_name);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            badge = itemView.findViewById(R.id.book_badge);

            // Apply computed widths and heights to the main container and thumbnail.
            ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();
            // Sizes are read from the adapter fields when the holder is created, so later changes
            // to those fields apply only to new holders.
            containerLayoutParams.width = itemWidth;
            containerLayoutParams.height = itemHeight;
            ViewGroup.LayoutParams thumbLayoutParams = thumbnail.getLayoutParams();
            thumbLayoutParams.width = thumbWidth;
            thumbLayoutParams.height = thumbHeight;

        }
    }

    /**
     * Refresh the item view.
     *
     * @param holder   Item view holder.
     * @param position Item position.
     */
    public void bindItem(final ItemViewHolder holder, int position) {

        // A null or empty list binds nothing; otherwise the item at position must be a BookEntry.
        if (items != null) {
            if (items.size() > 0) {

                // Get displayed data.
                BookEntry item = (BookEntry) items.get(position);

                // Color filter
                holder.thumbnail.setColorFilter(null);

                // Border around the thumbnail.
                holder.thumbnail.setBorderSizeDp(1, 1);
                // The badge follows the thumbnail's bounds through this listener.
                holder.thumbnail.setOnNotifyImageUpdateListener(createImageUpdateListener(holder));
                // The last argument is true only for downloadable items while series display is
                // on.
                ThumbnailLoader.getInstance().load(holder.thumbnail, item.getSourceId(), item.isDownloadable(shelfFragment.readOnly) && isSeriesEnabled());
                    // Gesture detection recognizes touch / clicks.
                    holder.thumbnail.setOnTouchListener(createTouchListener(position, holder.thumbnail));

                    // Book title (subfolder name).
                holder.titleText.setText(item.getSubFolder());
                // The touch listener reads pressedImage from this tag on ACTION_DOWN, so the
                // thumbnail must carry itself as its tag.
                holder.thumbnail.setTag(holder.thumbnail);
            }
        }
    }

    /**
     * Listens for thumbnail bounds changes keeping the badge in the proper position.
     * @param holder item view holder
     * @return the listener
     */
    protected ThumbnailBoundsListener createImageUpdateListener(final ItemViewHolder holder) {
        // Pins the badge 4 pixels inside the thumbnail's bottom-right corner. With bottom 300,
        // right 200 and a badge 40 high and 30 wide, topMargin becomes 256 and leftMargin becomes
        // 166.
        return new ThumbnailBoundsListener() {

            @Override
            public void onBoundsChanged(View view, int left, int top, int right, int bottom) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.badge.getLayoutParams();
                layoutParams.topMargin = bottom - layoutParams.height - 4;
                layoutParams.leftMargin = right - layoutParams.width - 4;
                holder.badge.setLayoutParams(layoutParams);
            }
        };
    }

    private long getLastTapTime() {
        return lastTapTime;
    }

    private void setLastTapTime(long lastTapTime) {
        this.lastTapTime = lastTapTime;
    }

    /**
     * Created in the constructor and shared by all row listeners.
     */
    GestureDetector gestureDetector = null;

    /**
     * Creates the touch listener of an item thumbnail.
     *
     * @param pressedPosition item index
     * @param itemView        touched item view
     */
    protected View.OnTouchListener createTouchListener(final int pressedPosition, final View itemView) {
        // Each row's listener captures its bind-time position and view. Events are ignored in edit
        // mode, dropped shortly after a recognized tap, and otherwise fed to the shared detector.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Stored before any check, so even edit-mode and dropped touches move the pressed
                // position.
                ShelfRecyclerAdapter2.this.pressedPosition = pressedPosition;

                // Returning false in edit mode leaves the event to other handlers.
                if (shelfFragment.isEditMode()) {
                    // Not handled in edit mode.
                    return false;
                }

                //アクションアップ後のタップを禁止する。
                long upTime = event.getEventTime() - getLastTapTime();
                LogUtil2.logDebug("upTime - eventTime: " + upTime);
                // Touches closer than LOAD_LIMIT to the last recognized tap are consumed and clear
                // the tint. With a limit of 500 and a last tap at event time 10000, a touch at
                // 10300 is dropped and one at 10600 proceeds.
                if ( upTime < shelfFragment.LOAD_LIMIT) {
                    if (pressedImage != null) {
                        pressedImage.setColorFilter(null);
                        pressedImage = null;
                        pressedView = null;
                    }
                    return true;
                }

                // Pass tap events to the gesture detector.
                if (gestureDetector.onTouchEvent(event)) {
                    // Gesture detector has successfully recognized this event.
                    long lastTaptime = event.getEventTime();
                    // Only recognized taps update the time, which starts the blocking window.
                    setLastTapTime(lastTaptime);
                    DownloadEntry book;
                    try {
                        // The entry is loaded from the fragment's cache using the touched item and
                        // a shelf id.
                        if (shelfType == 1 && (shelfFragment instanceof BookshelfFragment)) {
                            book = getRepository().loadEntry((BookEntry) items.get(pressedPosition), 0);
                        } else {
                            book = getRepository().loadEntry((BookEntry) items.get(pressedPosition), shelfType);
                        }
                    } catch (IndexOutOfBoundsException indexE) {
                        // A position past the current end of the list logs the size and index and
                        // leaves the event unconsumed.
                        LogUtil2.logForced("size: " + items.size() + " idx: " + pressedPosition);
                        LogUtil2.logExceptionDetail(indexE);
                        return false;
                    }
                    // When the hook reports the book as blocked, the viewer opens at once; here
                    // the hook always returns false. Otherwise a downloadable book scrolls the
                    // fragment to the row and opens in shelf mode for its contents id. These casts
                    // require the fragment to be an AbstractBSMainFragment and the context to be a
                    // BSFragmentActivity.
                    if (isBookBlocked(book)) {
                        // Open the viewer.
                        openViewer2(view, pressedPosition);
                        return true;
                    }
                    if (book.isDownloadable(shelfFragment.readOnly) && isSeriesEnabled()) {
                        ((AbstractBSMainFragment) shelfFragment).scrollToPosition(pressedPosition);
                        // Series contents: open the series list screen
                        ((BSFragmentActivity) context).openInShelfMode(shelfType , book.getContentsId());
                        // Log the series view event.
                        AnalyticsTracker.getInstance().logEvent("view_series");
                        // Clear the pressed highlight.
                        if (pressedImage != null) {
                            // The tint set by onSingleTapUp is removed right away instead of
                            // waiting for the tap-confirm callback.
                            pressedImage.setColorFilter(null);
                            pressedImage = null;
                            pressedView = null;
                        }
                    } else {
                        // Time limit contents control start
                        String contentsId = book.getIdentifier();
                        // The checker uses the contents id and the volume number, while the
                        // identifier is kept for removal if the user confirms.
                        String taskCode = book.getContentsId();
                        int volNo = book.getVolumeNo();
                        TimeLimitChecker timeLimitChecker = new TimeLimitChecker(taskCode, volNo);

                        // contents check
                        boolean isOnTimelimit = timeLimitChecker.isExpired();
                        // An unexpired book goes to the viewer. For an expired book a confirmation
                        // dialog is constructed whose OK button removes it and whose cancel button
                        // does nothing.
                        if (!isOnTimelimit) {
                            // Open the viewer.
                            openViewer2(view, pressedPosition);
                        } else {
                            LogUtil2.logTagged(logTag, "#### over time_limit");
                            // The time limit has elapsed, confirmation dialog display
                            new WhiteListMessageDialog(ShelfRecyclerAdapter2.this.context,
                                    R.string.Common_Globalmessage_SingleOKandCANCEL,
                                    R.string.ShelfView_ShelfOther_LimitedContentsCfm,
                                    R.string.Common_Globalbutton_OK,
                                    R.string.Common_Globalbutton_CANCEL,
                                    new ShelfRecyclerAdapter2.TimeLimitRemoveListener(contentsId),
                                    new ShelfRecyclerAdapter2.NoOpClickListener());
                        }
                    }
                } else {
                    // Events the detector did not treat as a tap only update the press state.
                    LogUtil2.logTagged("getAction", String.valueOf(event.getAction()));
                    switch (event.getAction()) {
                        // Background change of the hit-area in the content item image / image view.
                        case MotionEvent.ACTION_DOWN:
                            if (itemView != null) {
                                ImageView pressView = (ImageView) itemView.findViewById(R.id.thumbnail);
                                if (pressView != null) {
                                    // The tag set in bindItem gives back the thumbnail itself.
                                    pressedImage = (ImageView) pressView.getTag();
                                }
                            }
                            pressedView = itemView;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (pressedImage != null) {
                                pressedImage.setColorFilter(null);
                                pressedImage = null;
                                pressedView = null;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Every event that reaches this point is consumed, so the view's own click
                // handling does not run.
                return true;
            }
        };
    }

    /**
     * Entries are loaded from the fragment's bookInfoCache.
     */
    protected BookEntryCache getRepository() {
        return shelfFragment.bookInfoCache;
    }

    /**
     * Check if series display is enabled.
     *
     * @return true
     */
    protected boolean isSeriesEnabled() {
        // Always true here, so downloadable books open as series.
        return true;
    }

    /**
     * Whether the book opens the viewer directly.
     *
     * @param book
     * @return false
     */
    protected boolean isBookBlocked(DownloadEntry book) {
        // Always false here, so no book skips the series and time-limit checks.
        return false;
    }

    /**
     * Open the viewer.
     *
     * @param itemView the touched item view
     * @param pressedPosition
     */
    public void openViewer2(View itemView, int pressedPosition) {
        LogUtil2.logTagged(logTag, "## openViewer() start");
        BookEntry book = null;
        try {
            // A stale position logs the size and index and opens nothing.
            book = (BookEntry) items.get(pressedPosition);
        } catch (IndexOutOfBoundsException indexE) {
            LogUtil2.logForced("size: " + items.size() + " idx: " + pressedPosition);
            LogUtil2.logExceptionDetail(indexE);
            return;
        }
        dispatchItemClick(itemView, book);
    }

    public void dispatchItemClick(View view, BookEntry book) {
        // With no listener set, the click is dropped. An IndexOutOfBoundsException thrown by the
        // listener is swallowed.
        if (itemClickListener != null) {
            try {
                itemClickListener.onBookClick(view, book, viewMode);
            } catch (IndexOutOfBoundsException indexE) {
                // ignored
            }
        }
    }

    /**
     * Listens for item clicks on the bookshelf.
     *
     * @param itemClickListener the listener
     */
    public void setItemClickListener(ShelfAdapter2.ShelfActionListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Copy the item array list into the data source.
     *
     * @param items item list
     */
    public void setItems(ArrayList items) {
        // Keeps the caller's list itself rather than a copy, so later changes to it show on the
        // next bind. The whole list is then marked changed.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Counts the same list that bindItem reads by position.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent to get its layout params without attaching; the RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Removes the expired time-limited content when the dialog is confirmed.
     */
    private class TimeLimitRemoveListener implements DialogInterface.OnClickListener {
        /**
         * Identifier of the book to remove once the user confirms.
         */
        private String contentID;

        public TimeLimitRemoveListener(String contentID) {
            this.contentID = contentID;
        }

        /**
         * Deletes the book's stored contents, deletes its database record, removes it from the
         * shelf, refreshes every fragment and logs two analytics events, in that order. A
         * DatabaseException or ShelfException at any step logs the message and skips the remaining
         * steps. The which argument is not checked.
         */
        public void onClick(DialogInterface dialog, int which) {

            try {
                // The contents location comes from the title volume looked up before the record is
                // deleted, so the lookup runs while the record still exists.
                ViewerDataUtil.removeBookContents(BookShelfDao.getInstance().getTitleVolume(contentID), context);

                BookShelfDao.getInstance().deleteBook(contentID);

                shelfFragment.removeShelfBook(contentID);

                shelfFragment.activity.refreshAllFragments();

                Bundle params = new Bundle();
                params.putString("select", "expiration");
                AnalyticsTracker.getInstance().logEvent("remove_content", params);
                AnalyticsTracker.getInstance().logEvent("remove_content_limited");

            } catch (DatabaseException e){
                LogUtil2.logForced("fail removeTimeLimitContents():" + e.getMessage());
            } catch (ShelfException e) {
                LogUtil2.logForced("fail removeTimeLimitContents():" + e.getMessage());
            }
        }
    }

    /**
     * Wired to the cancel button, so dismissing the dialog that way does nothing.
     */
    private class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // NO OP
        }
    }
}
