/*
 * Turns a list of BookEntry items into grid cells for a cabinet or bookshelf screen, reusing each
 * cell's child views through ViewHolder. The constructor fixes the grid size through the shelf's
 * layout helper and sets itemCount to columns times rows, so the grid can report more cells than
 * there are books; cells with no book are drawn invisible. When a thumbnail reports its drawn
 * bounds, the progress bar, badges, check box and overlay icon are positioned around it. Each
 * thumbnail's touch listener drops touches that come too soon after the last tap, then passes the
 * rest to one shared GestureDetector; pressedImage and pressedView are set on ACTION_DOWN and
 * cleared on tap, up or cancel. A completed tap opens a series shelf, opens the book, or offers to
 * remove an expired book through a dialog.
 */
package jp.telbevo.reader.shelf;

import app.dialog.HtmlMessageDialog;
import app.dialog.WhiteListMessageDialog;

import app.exception.DatabaseException;
import app.exception.ShelfException;

import app.analytics.AnalyticsTracker;

import app.model.BookEntry;
import app.model.DownloadEntry;

import app.shelf.BookShelfDao;
import app.shelf.DownloadManager;
import app.shelf.TimeLimitChecker;

import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.StringUtils;
import app.util.ViewerDataUtil;

import androidx.core.content.ContextCompat;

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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.ResourceBundle;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailBoundsListener;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;

/**
 * キャビネット、書棚表示のアダプタ
 *
 */
public abstract class ThumbnailAdapter extends ShelfItemAdapter {

    /**
     * Loaded in the constructor from the fixed bundle name and kept for subclasses.
     */
    protected ResourceBundle resourceBundle;

    /**
     * Position of the cell being moved; -1 means none. getView draws this cell with its thumbnail
     * and markers hidden, and moveItem, setSelectedPosition and resetSelection change it.
     */
    protected int selectedPosition = -1;
    /**
     * The grid size is recomputed together in the constructor, setItems and replaceItems;
     * itemCount is always columnCount * rowCount, so 3 columns and 4 rows give 12 cells even for
     * 10 books.
     */
    protected int columnCount = 0;
    protected int rowCount = 0;
    protected int itemCount = 0;
    /**
     * The fragment's header view, set only when the adapter is built with no books on an
     * AbstractBSMainFragment; getCount and getView then show it as the single item.
     */
    private View placeholderView = null;

    /**
     * Child views of one cell, found once by createViewHolder and stored as the tag of the cell
     * view so recycled cells skip the lookups.
     */
    static class ViewHolder {
        CheckBox checkBox;
        TextView titleView;
        ImageView badgeView;
        ImageView overlayIcon;
        ImageView statusIcon;
        ThumbnailView thumbnailView;
        ProgressBar progressBar;
        RelativeLayout progressContainer;


    }

    /**
     * One detector serves every cell; each touch listener stores its position in selectedIndex
     * before feeding the event, and the callbacks read that value.
     */
    GestureDetector gestureDetector = null;
    /**
     * Thumbnail that is highlighted while pressed; ACTION_DOWN takes it from the thumbnail's tag,
     * and it is cleared together with pressedView wherever the highlight is removed.
     */
    protected ImageView pressedImage = null;
    protected View pressedView = null;
    /**
     * Position last passed to getView; volatile so reads from other threads see the latest value.
     */
    protected volatile int currentPosition = 0;
    /**
     * Event time of the last touch the detector accepted; a touch that arrives less than
     * AbstractShelfFragment.LOAD_LIMIT after it is swallowed.
     */
    private long lastTouchTime = 0;
    private int highlightColor = 0;
    /**
     * SRC_ATOP paints the press color over the opaque pixels of the thumbnail only, keeping
     * transparent areas clear.
     */
    protected PorterDuffColorFilter pressedColorFilter = null;
    /**
     * Screen density read in the constructor and used by dpToPx.
     */
    private float density;

    /**
     * Asks the layout helper how many columns fit; holder must be set before this is called.
     */
    protected int getColumnCount() {
        return this.holder.getColumnsPerScreen();
    }

    /**
     * Row count for count items in the given number of columns, as computed by the layout helper.
     */
    protected int computeRowCount(int count, int columns) {
        return this.holder.getPageRows(count, columns);
    }

    /**
     * Subclasses may override these three to change the badge drawable used when pendingCount is
     * 1, 2 or 3; by default the second and third return the same resource.
     */
    protected int getBadgeResourceOne() {
        return 2131231109;
    }

    protected int getBadgeResourceTwo() {
        return 2131231108;
    }

    protected int getBadgeResourceThree() {
        return 2131231108;
    }

    /**
     * When true, tapping a downloadable entry opens its series shelf, and ThumbnailLoader receives
     * true as its third argument for such entries.
     */
    protected boolean isSeriesEnabled() {
        return true;
    }

    /**
     * Hook for subclasses: returning true makes a tap open the entry directly, skipping the series
     * and time-limit branches.
     */
    protected boolean shouldInterceptOpen(DownloadEntry download) {
        return false;
    }

    /**
     * Layout inflated for each new cell in getView.
     */
    private int layoutResId;

    /**
     * Chooses the status icon from doneCount (3, 2 or 1) and the badge from pendingCount (1, 2 or
     * 3); any other value leaves the view invisible, as getView set it. The badge is shown only
     * for finished or normal downloads, or when multiSelect is set.
     */
    private void bindBadges(ViewHolder viewHolder, BookEntry book) {
        if (this.doneCount == 3) {
            viewHolder.statusIcon.setBackgroundResource(R.drawable.mark_unread_badge_normal);
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
        } else if (this.doneCount == 2) {
            viewHolder.statusIcon.setBackgroundResource(R.drawable.mark_done_badge_normal);
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
        } else if (this.doneCount == 1) {
            viewHolder.statusIcon.setBackgroundResource(R.drawable.ic_done_badge);
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
        }
        if (book.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE
                || book.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_NORMAL
                || this.multiSelect) {
            if (this.pendingCount == 1) {
                viewHolder.badgeView.setBackgroundResource(getBadgeResourceOne());
                viewHolder.badgeView.setVisibility(View.VISIBLE);
            } else if (this.pendingCount == 2) {
                viewHolder.badgeView.setBackgroundResource(getBadgeResourceTwo());
                viewHolder.badgeView.setVisibility(View.VISIBLE);
            } else if (this.pendingCount == 3) {
                viewHolder.badgeView.setBackgroundResource(getBadgeResourceThree());
                viewHolder.badgeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the adapter: reads density, colors and the inflater, fetches the layout helper, sets
     * its columns and rows, computes the grid size and wires the gesture callbacks. holder must be
     * fetched and configured before getColumnCount runs, because that method reads it.
     */
    public ThumbnailAdapter(Context context, int id, int layout, ArrayList<BookEntry> books, AbstractShelfFragment shelfFragment) {
        super(context, layout, books, shelfFragment);
        LogUtil2.logTagged("ThumbnailViewAdapter", "## start");
        this.density = context.getResources().getDisplayMetrics().density;
        this.layoutResId = layout;
        this.resourceBundle = java.util.ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        this.highlightColor = ContextCompat.getColor(context, R.color.button_color_press);
        this.pressedColorFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.holder = this.shelf.getShelfHelper();
        // A non-empty shelf gets different column and list-row settings on tablets and phones. An
        // empty shelf gets zero for both and may show the fragment's header view instead.
        if (books.size() > 0) {
            if (DeviceUtil.isTabletMode(shelfFragment.activity)) {
                holder.setColumns(144);
                holder.setListRows(226);
            } else {
                holder.setColumns(92);
                holder.setListRows(146);
            }
        } else {
            holder.setColumns(0);
            holder.setListRows(0);

            if (shelfFragment instanceof AbstractBSMainFragment) {
                AbstractBSMainFragment abstractBSMainFragment = (AbstractBSMainFragment) shelfFragment;
                this.placeholderView = abstractBSMainFragment.getHeaderView();
            } else {
                this.placeholderView = null;
            }

        }

        this.columnCount = getColumnCount();
        this.rowCount = computeRowCount(items.size(), columnCount);
        this.itemCount = columnCount * rowCount;

        // columns holds the current shelf id; it is compared with 1, 3 and 6 later to choose how
        // entries are loaded and cells are laid out.
        this.columns = shelfFragment.getCurrentShelfId();

        this.viewMode = R.id.catalog_check;
        this.sortOrder = R.id.catalog_thumbnail;

        // onDown, onFling and onScroll return false, so the detector returns true only through
        // onSingleTapUp; the touch listener treats that as a completed tap.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                LogUtil2.logTagged("getAction", "onDown");
                return false;
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1,
                                   float v, float v1) {
                LogUtil2.logTagged("getAction", "onFling");
                return false;
            }

            // A long press clears all selections, selects the pressed item and hands the pressed
            // cell to the shelf, but only when ACTION_DOWN recorded a cell; selectedIndex is reset
            // either way.
            @Override
            public void onLongPress(MotionEvent motionEvent) {
                LogUtil2.logTagged("getAction", "onLongPress");
                if (pressedView != null) {
                    deselectAll();
                    ThumbnailAdapter.this.setItemSelectedAt(selectedIndex, true);
                    ThumbnailAdapter.this.shelf.onShelfViewReady(pressedView);
                }
                ThumbnailAdapter.this.selectedIndex = -1;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v,
                                    float v1) {
                LogUtil2.logTagged("getAction", "onScroll");
                return false;
            }

            // Shows the press highlight while the finger stays down; onSingleTapUp applies it as
            // well for quick taps.
            @Override
            public void onShowPress(MotionEvent motionEvent) {
                LogUtil2.logTagged("getAction", "onShowPress");
                if (ThumbnailAdapter.this.pressedImage != null) {
                    ThumbnailAdapter.this.pressedImage.setColorFilter(ThumbnailAdapter.this.pressedColorFilter);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                LogUtil2.logTagged("getAction", "onSingleTapUp");
                if (ThumbnailAdapter.this.pressedImage != null) {
                    ThumbnailAdapter.this.pressedImage.setColorFilter(ThumbnailAdapter.this.pressedColorFilter);
                }
                return true;

            }
        });
        this.gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            // A confirmed single tap or a double tap removes the highlight and forgets the pressed
            // views, so a later long press finds no cell.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                LogUtil2.logTagged("getAction", "onSingleTapConfirmed");
                if (ThumbnailAdapter.this.pressedImage != null) {
                    ThumbnailAdapter.this.pressedImage.setColorFilter(null);
                    ThumbnailAdapter.this.pressedImage = null;
                    ThumbnailAdapter.this.pressedView = null;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                LogUtil2.logTagged("getAction", "onDoubleTap");
                if (ThumbnailAdapter.this.pressedImage != null) {
                    ThumbnailAdapter.this.pressedImage.setColorFilter(null);
                    ThumbnailAdapter.this.pressedImage = null;
                    ThumbnailAdapter.this.pressedView = null;
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                LogUtil2.logTagged("getAction", "onDoubleTapEvent");
                return false;
            }
        });
    }

    /**
     * Exposes the helper that sets columns and rows, so callers use the same grid settings as the
     * adapter.
     */
    public ShelfLayoutInfo getLayoutHelper() {
        return this.holder;
    }

    /**
     * Moves one entry and marks its new slot as selected so getView hides it. For example, [A,B,C]
     * with 0 to 2 becomes [B,C,A] with selectedPosition 2. Both positions must be in range, since
     * nothing here catches a bad index.
     */
    public void moveItem(int fromPosition, int toPosition) {
        BookEntry entry = this.items.remove(fromPosition);
        this.items.add(toPosition, entry);
        this.selectedPosition = toPosition;
        this.shelf.setReadyFlag(true);
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position is logged with the list size and index, and nothing is opened.
     */
    public void openItemAt(View view, int position) {
        LogUtil2.logTagged("ThumbnailViewAdapter", "## openViewer() start");

        BookEntry book = null;
        try {
            book = items.get(position);
        } catch (IndexOutOfBoundsException e) {
            LogUtil2.logForced("size: " + items.size() + " idx: " + position);
            LogUtil2.logExceptionDetail(e);
            return;
        }
        this.openBook(view, book);
    }

    /**
     * For shelf id 1 on a BookshelfFragment, finds the normal shelf id, reloads the volume from
     * the database and opens it with true; a database failure is logged and nothing opens.
     * Otherwise the sort type maps the entry for the current shelf id and it is opened with false.
     */
    public void openBook(View view, BookEntry aBook) {
        if (aBook == null) {
            LogUtil2.logForced("aBook = null!!");
        } else {
            BookEntry book = aBook;
            if (this.columns == 1 && shelf instanceof BookshelfFragment) {
                try {
                    int type = BookShelfDao.getInstance().findNormalShelfId(book.getLocation(), book.getPublisher());
                    book = BookShelfDao.getInstance().loadVolume(book.getLocation(), book.getPublisher(), type, false);
                    shelf.activity.touchContents2(book, view, true);
                } catch (DatabaseException e) {
                    LogUtil2.logExceptionDetail(e);
                }
            } else {

                book = this.getSortType().loadEntry(book, this.columns);

                shelf.activity.touchContents2(book, view, false);
            }
        }
    }

    /**
     * Resolves the entry the same way getView does (load argument 0 for shelf id 1 on a
     * BookshelfFragment) and changes its selection by title key; a null result is ignored.
     * position is not range-checked here.
     */
    public void setItemSelectedAt(int position, boolean checked) {
        BookEntry entry = null;
        if (columns == 1 && shelf instanceof BookshelfFragment) {
            BookEntry book = items.get(position);
            entry = this.getSortType().loadEntry(book, 0);

        } else {
            entry = this.getSortType().loadEntry(items.get(position), this.columns);

        }

        if (entry != null) {
            this.setItemSelected(entry.getTitleKey(), checked);
        }
    }

    /**
     * Requires the shelf to be an AbstractBSMainFragment because of the cast; a null or empty key
     * changes nothing.
     */
    public void setItemSelected(String titleKey, boolean checked) {
        AbstractBSMainFragment bookshelfFragment = (AbstractBSMainFragment) shelf;
        if (titleKey != null && !titleKey.equals("")) {
            if (checked) {
                bookshelfFragment.addSelected(titleKey);
            } else {
                bookshelfFragment.removeSelected(titleKey);
            }
        }
    }


    /**
     * The progress overlay copies the progress bar's visibility. The one exception is while the
     * download manager is waiting, for an item that is not itself waiting and when multiSelect is
     * off: the overlay is then visible whenever the shelf reports the item's contents available.
     */
    void updateCoverVisibility(ViewHolder viewHolder, String titleKey) {
        if (DownloadManager.getInstance().isWaiting()) {
            if (DownloadManager.getInstance().isWaitingId(titleKey)) {
                viewHolder.progressContainer.setVisibility(viewHolder.progressBar.getVisibility());
            } else if (this.multiSelect) {
                viewHolder.progressContainer.setVisibility(viewHolder.progressBar.getVisibility());
            } else {
                viewHolder.progressContainer.setVisibility(shelf.isContentsAvailable(titleKey) ? View.VISIBLE : viewHolder.progressBar.getVisibility());
            }
        } else {
            viewHolder.progressContainer.setVisibility(viewHolder.progressBar.getVisibility());
        }
    }

    /**
     * Sets every marker view of the cell to one visibility; titleView is left unchanged.
     */
    protected void setViewHolderVisibility(ViewHolder viewHolder, int visible) {
        viewHolder.checkBox.setVisibility(visible);
        viewHolder.badgeView.setVisibility(visible);
        viewHolder.statusIcon.setVisibility(visible);
        viewHolder.thumbnailView.setVisibility(visible);
        viewHolder.progressBar.setVisibility(visible);
        viewHolder.progressContainer.setVisibility(visible);
        viewHolder.overlayIcon.setVisibility(visible);
    }


    /**
     * Marks a cell as the one being moved and redraws the grid.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }

    /**
     * With no books, reports one cell for the header view or none. Otherwise reports the full
     * grid, which can exceed the number of books.
     */
    @Override
    public int getCount() {
        if (items == null || items.size() == 0) {
            return placeholderView != null ? 1 : 0;
        }
        return this.itemCount;
    }

    /**
     * 周囲表示位置更新
     *
     */
    private void addTopMargin(RelativeLayout.LayoutParams params) {
        if (columns != 6) {
            return;
        }
        int topMargin;
        if(DeviceUtil.isTabletMode(getContext())){
            topMargin = (int) context.getResources().getDimension(R.dimen.shelf_top_margin_tablet);
        }else {
            topMargin = (int) context.getResources().getDimension(R.dimen.shelf_top_margin_phone);
        }
        params.topMargin += topMargin;
    }

    /**
     * Lays out the header view with a button for shelf ids 1 and 3 and without one otherwise; it
     * returns null when there is no header view.
     */
    private View bindPlaceholder() {
        if (placeholderView != null) {
            if (this.columns == 1 || this.columns == 3) {
                ShelfUtil.layoutItemViewWithButton(placeholderView, holder);
            } else {
                ShelfUtil.layoutItemView(placeholderView, holder);
            }
        }
        return placeholderView;
    }

    /**
     * Builds one grid cell. A position past the end of the list leaves both keys empty, so the
     * cell is drawn invisible; this is what fills the padding cells of the grid.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        this.currentPosition = position;

        String authorkana = "";
        String titleKey = "";
        BookEntry aBook = null;

        // Clears the counters bindBadges reads, so values from the previously drawn cell don't
        // carry into this one before onItemUpdated runs for this entry.
        this.doneCount = 0;
        this.pendingCount = 0;
        this.showProgress = false;
        if (this.items != null && this.items.size() > 0) {
            try {
                if (this.items.size() > position && this.items.get(position) != null) {
                    authorkana = this.items.get(position).getAuthorKana();
                    titleKey = this.items.get(position).getTitleKey();
                    // On the bookshelf's shelf id 1 the entry is mapped through the sort type with
                    // 0; elsewhere the raw entry is used.
                    if (this.columns == 1 && shelf instanceof BookshelfFragment) {
                        BookEntry book = this.items.get(position);
                        aBook = this.getSortType().loadEntry(book, 0);

                    } else {
                        aBook = this.items.get(position);
                    }
                    // multiSelect is recomputed for each cell and is then read by bindBadges,
                    // updateCoverVisibility and the touch handling.
                    this.multiSelect = aBook != null && aBook.isDownloadable(shelf.readOnly);
                }
            } catch (IndexOutOfBoundsException e){
                LogUtil2.logExceptionDetail(e);
                return bindPlaceholder();
            }

        } else if (placeholderView != null) {
            return bindPlaceholder();
        }
        if (titleKey == null) {
            titleKey = "";
        }
        ViewHolder viewHolder;
        // A recycled view without a ViewHolder tag, such as the header view, is not reused; a new
        // cell is inflated.
        if (convertView == null || (ViewHolder) convertView.getTag() == null) {
            convertView = inflater.inflate(this.layoutResId, null);
            viewHolder = createViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A cell with neither title key nor author reading is an empty padding cell: it stays in
        // the grid but shows nothing.
        if (StringUtils.isEmpty(titleKey) && StringUtils.isEmpty(authorkana)) {
            setViewHolderVisibility(viewHolder, View.INVISIBLE);
            return convertView;
        } else {
            setViewHolderVisibility(viewHolder, View.VISIBLE);
        }

        // Resets state left over from the cell's previous use before the markers for this entry
        // are applied.
        viewHolder.badgeView.setVisibility(View.INVISIBLE);
        viewHolder.statusIcon.setVisibility(View.INVISIBLE);
        viewHolder.checkBox.setChecked(false);
        viewHolder.thumbnailView.setColorFilter(null);
        viewHolder.progressContainer.setVisibility(View.INVISIBLE);
        viewHolder.overlayIcon.setVisibility(View.INVISIBLE);
        // If the sort type produced no entry for a real item, the header view (possibly null)
        // replaces the cell.
        if (aBook == null) {
            return bindPlaceholder();
        }
        viewHolder.thumbnailView.setBorderSizeDp(1, 1);

        this.updateCheckBox(viewHolder.checkBox, titleKey);
        this.onItemUpdated(aBook);
        // The overlay icon appears only when the entry has a non-empty icon URL, and never for
        // downloadable entries outside a BookshelfFragment.
        if (aBook.isDownloadable(shelf.readOnly) && !(shelf instanceof BookshelfFragment)) {
            viewHolder.overlayIcon.setVisibility(View.INVISIBLE);
        } else {
            String iconUrl = aBook.getIconUrl();
            if (iconUrl == null || iconUrl.equals("")) {
                viewHolder.overlayIcon.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.overlayIcon.setVisibility(View.VISIBLE);
            }
        }

        // The bounds listener is attached before the image load starts, so the markers are
        // positioned once the image is drawn.
        viewHolder.thumbnailView.setOnNotifyImageUpdateListener(createImageUpdateListener(viewHolder));

        ThumbnailLoader.getInstance().load(
                viewHolder.thumbnailView,
                aBook.getSourceId(),
                aBook.isDownloadable(shelf.readOnly) && isSeriesEnabled()
        );

        final String id = titleKey;

        final View.OnTouchListener listener = createTouchListener(id, position, convertView);

        viewHolder.thumbnailView.setOnTouchListener(listener);

        // Shelf id 6 cells show the sub-folder as the title and return early, skipping the hiding
        // rules below.
        if (this.columns == 6) {
            viewHolder.titleView.setText(aBook.getSubFolder());

            this.bindBadges(viewHolder, aBook);

            this.updateProgress(viewHolder.progressBar, aBook);
            return convertView;
        } else if (position == selectedPosition) {
            viewHolder.thumbnailView.setVisibility(View.INVISIBLE);
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            viewHolder.statusIcon.setVisibility(View.INVISIBLE);
            viewHolder.badgeView.setVisibility(View.INVISIBLE);
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            viewHolder.progressContainer.setVisibility(View.INVISIBLE);
        } else {

            this.bindBadges(viewHolder, aBook);
            // The thumbnail is stored as its own tag because ACTION_DOWN reads this tag to find
            // the image to highlight.
            viewHolder.thumbnailView.setTag(viewHolder.thumbnailView);

            this.updateProgress(viewHolder.progressBar, aBook);
            this.updateCoverVisibility(viewHolder, titleKey);
        }

        // The entry currently open in the viewer is hidden from the grid.
        if(!StringUtils.isEmpty(titleKey) && shelf.activity.isCurrentContents(aBook)){
            viewHolder.thumbnailView.setVisibility(View.INVISIBLE);
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            viewHolder.statusIcon.setVisibility(View.INVISIBLE);
            viewHolder.overlayIcon.setVisibility(View.INVISIBLE);
            viewHolder.badgeView.setVisibility(View.INVISIBLE);
            viewHolder.thumbnailView.setColorFilter(null);
        }

        // While the progress overlay is shown, the badge, status and overlay icons are hidden so
        // they do not draw over it.
        if(viewHolder.progressContainer.getVisibility() == View.VISIBLE){
            if (viewHolder.badgeView != null) {
                viewHolder.badgeView.setVisibility(View.INVISIBLE);
            }
            viewHolder.statusIcon.setVisibility(View.INVISIBLE);
            viewHolder.overlayIcon.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /* (非 Javadoc)
     * @see jp.telbevo.reader.shelf.ShelfItemAdapter#setItems(java.util.ArrayList)
     */
    @Override
    public void setItems(ArrayList<BookEntry> items) {
        super.setItems(items);
        this.columnCount = getColumnCount();
        this.rowCount = computeRowCount(this.items.size(), columnCount);
        this.itemCount = columnCount * rowCount;
        notifyDataSetChanged();
    }

    @Override
    public void replaceItems(ArrayList<BookEntry> items) {
        super.replaceItems(items);
        this.columnCount = getColumnCount();
        this.rowCount = computeRowCount(this.items.size(), columnCount);
        this.itemCount = columnCount * rowCount;

    }

    /**
     * Clears the selection kept by the fragment; like setItemSelected, it requires an
     * AbstractBSMainFragment.
     */
    public void deselectAll() {
        AbstractBSMainFragment abstractBSMainFragment = (AbstractBSMainFragment) shelf;
        abstractBSMainFragment.resetSelection();
    }

    /**
     * Positions the markers from the thumbnail's drawn bounds. For bounds left 10, top 20, right
     * 110, bottom 170 and a progress bar 8 pixels tall, the height is 150, the bar's top margin is
     * 20+75-4 = 91 and its width is 100. The overlay container covers the image exactly. The badge
     * sits 2 dp beyond the top-right corner, the status icon 4 px inside the bottom-right corner,
     * and the check box and overlay icon 4 px inside the bottom-left corner.
     */
    protected ThumbnailBoundsListener createImageUpdateListener(final ViewHolder viewHolder) {
        return new ThumbnailBoundsListener() {
            @Override
            public void onBoundsChanged(View view, int left, int top, int right, int bottom) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.progressBar.getLayoutParams();
                final int height = bottom - top;
                lp.topMargin = top + (height / 2) - (lp.height / 2);
                lp.width = right - left;
                addTopMargin(lp);
                viewHolder.progressBar.setLayoutParams(lp);

                RelativeLayout.LayoutParams plp = (RelativeLayout.LayoutParams) viewHolder.progressContainer.getLayoutParams();
                plp.topMargin = top;
                plp.leftMargin = left;
                plp.width = right - left;
                plp.height = height;
                addTopMargin(plp);
                viewHolder.progressContainer.setLayoutParams(plp);

                if (viewHolder.badgeView != null) {
                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) viewHolder.badgeView.getLayoutParams();
                    lp2.topMargin = top - dpToPx(2);
                    lp2.leftMargin = right - lp2.width + dpToPx(2);
                    addTopMargin(lp2);
                    viewHolder.badgeView.setLayoutParams(lp2);
                }

                RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) viewHolder.statusIcon.getLayoutParams();
                lp3.topMargin = bottom - lp3.height - 4;
                lp3.leftMargin = right - lp3.width - 4;
                addTopMargin(lp3);
                viewHolder.statusIcon.setLayoutParams(lp3);

                RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) viewHolder.checkBox.getLayoutParams();
                lp4.topMargin = bottom - lp4.height - 4;
                lp4.leftMargin = left + 4;
                addTopMargin(lp4);
                viewHolder.checkBox.setLayoutParams(lp4);

                RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) viewHolder.overlayIcon.getLayoutParams();
                lp5.topMargin = bottom - lp5.height - 4;
                lp5.leftMargin = left + 4;
                addTopMargin(lp5);
                viewHolder.overlayIcon.setLayoutParams(lp5);

            }
        };
    }


    /**
     * Each cell's listener captures its own position and view. In edit mode it returns false so
     * other handlers get the touch; otherwise it consumes every event.
     */
    protected android.view.View.OnTouchListener createTouchListener(final String id, final int position, final View convertView){

        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, android.view.MotionEvent motionEvent) {
                ThumbnailAdapter.this.selectedIndex = position;
                DownloadEntry aBook = null;

                if (ThumbnailAdapter.this.shelf.isEditMode()) {
                    return false;
                }

                LogUtil2.logDebug("upTime - eventTime: " + (motionEvent.getEventTime() - ThumbnailAdapter.this.lastTouchTime));
                // A touch within LOAD_LIMIT of the last accepted tap clears the highlight and is
                // swallowed, so a repeated tap cannot open the same item twice.
                if ((motionEvent.getEventTime() - ThumbnailAdapter.this.lastTouchTime) < AbstractShelfFragment.LOAD_LIMIT) {
                    if (ThumbnailAdapter.this.pressedImage != null) {
                        ThumbnailAdapter.this.pressedImage.setColorFilter(null);
                        ThumbnailAdapter.this.pressedImage = null;
                        ThumbnailAdapter.this.pressedView = null;
                    }
                    return true;
                }
                // True here means a completed single tap, since onSingleTapUp is the only callback
                // that returns true; its time is stored for the check above.
                if (ThumbnailAdapter.this.gestureDetector.onTouchEvent(motionEvent)) {
                    ThumbnailAdapter.this.lastTouchTime = motionEvent.getEventTime();

                    try {
                        if (ThumbnailAdapter.this.columns == 1 && shelf instanceof BookshelfFragment) {
                            BookEntry book = ThumbnailAdapter.this.items.get(position);
                            aBook = ThumbnailAdapter.this.getSortType().loadEntry(book, 0);
                        } else {
                            aBook = ThumbnailAdapter.this.getSortType().loadEntry(ThumbnailAdapter.this.items.get(position), ThumbnailAdapter.this.columns);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        LogUtil2.logForced("size: " + ThumbnailAdapter.this.items.size() + " idx: " + position);
                        LogUtil2.logExceptionDetail(e);
                        return false;
                    }

                    // The order is fixed: the subclass hook first, then opening a series for
                    // downloadable entries, then the expiry check, which opens the book only when
                    // the time limit is not exceeded.
                    if (shouldInterceptOpen(aBook)) {
                        ThumbnailAdapter.this.openItemAt(view, position);
                    } else if (aBook.isDownloadable(ThumbnailAdapter.this.shelf.readOnly) && isSeriesEnabled()) {
                        // Scrolls the fragment to the tapped item, then opens the series shelf for
                        // the entry's location with the current shelf id. This relies on the shelf
                        // being an AbstractBSMainFragment and the context a BSFragmentActivity.
                        AbstractBSMainFragment fragment = (AbstractBSMainFragment) ThumbnailAdapter.this.shelf;
                        fragment.scrollToPosition(position);

                        BSFragmentActivity activity = (BSFragmentActivity) ThumbnailAdapter.this.context;
                        activity.openInShelfMode(ThumbnailAdapter.this.columns, aBook.getLocation());
                        AnalyticsTracker.getInstance().logEvent("view_series");
                        if (ThumbnailAdapter.this.pressedImage != null) {
                            ThumbnailAdapter.this.pressedImage.setColorFilter(null);
                            ThumbnailAdapter.this.pressedImage = null;
                            ThumbnailAdapter.this.pressedView = null;
                        }
                    } else {
                        /** 期限切れ？ */
                        if (aBook.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_DOWNLOADING
                                || (ShelfUtil.isLimitedStatus(aBook.getRetryCount())
                                && aBook.getDownloadDate() == null)
                                || ShelfUtil.checkAccountRequired(ThumbnailAdapter.this.context)) {
                            final String titleKey = aBook.getTitleKey();
                            TimeLimitChecker checker = new TimeLimitChecker(aBook.getLocation(), aBook.getPublisher());
                            // An expired item gets one of two dialogs, depending on its retry
                            // status; in both, the positive button removes the book and the
                            // negative button does nothing.
                            if (checker.isOverTimeLimit()) {
                                LogUtil2.logTagged("ThumbnailViewAdapter", "#### over time_limit");
                                if (!ShelfUtil.isLimitedStatus(aBook.getRetryCount())) {

                                    new HtmlMessageDialog(ThumbnailAdapter.this.context,
                                            R.string.dialog_title_default,
                                            ShelfUtil.getTimeLimitMessage(ThumbnailAdapter.this.context),
                                            R.string.dialog_positive_button,
                                            R.string.dialog_negative_button,
                                            new RemoveTimeLimitListener(titleKey), new NoOpClickListener(), true);
                                } else {
                                    new WhiteListMessageDialog(
                                            ThumbnailAdapter.this.context,
                                            R.string.dialog_title_default,
                                            R.string.notification_limited_message_title,
                                            R.string.dialog_positive_button,
                                            R.string.dialog_negative_button,
                                            new RemoveTimeLimitListener(titleKey), new NoOpClickListener());
                                }
                            } else {
                                ThumbnailAdapter.this.openItemAt(view, position);
                            }
                        }
                    }
                } else {
                    /**
                     * GestureDetectorでイベントを処理されなかった場合、単体処理できるようにする
                     */

                    LogUtil2.logTagged("getAction", String.valueOf(motionEvent.getAction()));
                    // Events the detector did not accept manage the highlight: ACTION_DOWN records
                    // the image and the cell, and ACTION_UP or ACTION_CANCEL clear them.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ImageView thumbnailView = convertView.findViewById(R.id.catalog_thumbnail);
                            if (thumbnailView != null) {
                                ThumbnailAdapter.this.pressedImage = (ImageView) thumbnailView.getTag();
                            }
                            ThumbnailAdapter.this.pressedView = convertView;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (ThumbnailAdapter.this.pressedImage != null) {
                                ThumbnailAdapter.this.pressedImage.setColorFilter(null);
                                ThumbnailAdapter.this.pressedImage = null;
                                ThumbnailAdapter.this.pressedView = null;
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            if (ThumbnailAdapter.this.pressedImage != null) {
                                ThumbnailAdapter.this.pressedImage.setColorFilter(null);
                                ThumbnailAdapter.this.pressedImage = null;
                                ThumbnailAdapter.this.pressedView = null;
                            }
                            break;
                    }

                }

                return true;
            }
        };
    }

    /**
     * Removes an expired book. Its files are removed first, using the volume looked up by key
     * while the database row still exists; then the row is deleted, the shelf entry dropped, all
     * fragments refreshed and the removal logged. If a step throws, the error is logged and the
     * remaining steps are skipped.
     */
    private class RemoveTimeLimitListener implements
            DialogInterface.OnClickListener {
        private String contentId;

        public RemoveTimeLimitListener(String contentId) {
            this.contentId = contentId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                ViewerDataUtil.removeBookContents(BookShelfDao.getInstance().
                        getTitleVolume(this.contentId), context);
                BookShelfDao.getInstance().deleteBook(this.contentId);
                shelf.removeShelfBook(this.contentId);
                shelf.activity.refreshAllFragments();

                Bundle bundle = new Bundle();
                bundle.putString("select", "expiration");
                AnalyticsTracker.getInstance().logEventWithParams(
                        "remove_content",
                        bundle);
                AnalyticsTracker.getInstance().logEvent(
                        "remove_content_limited");
            } catch (DatabaseException e) {
                LogUtil2.logForced("fail removeTimeLimitContents():" + e.getMessage());
            } catch (ShelfException e) {
                LogUtil2.logForced("fail removeTimeLimitContents():" + e.getMessage());
            }
        }
    }

    /**
     * Used for the negative button so that it only closes the dialog.
     */
    private class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Looks up each marker view by id in a newly inflated cell.
     */
    protected ViewHolder createViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.checkBox = view.findViewById(R.id.catalog_check);
        viewHolder.titleView = view.findViewById(R.id.shelf_view_title);
        viewHolder.badgeView = view.findViewById(R.id.shelf_badge_icon);
        viewHolder.overlayIcon = view.findViewById(R.id.overlay_icon);
        viewHolder.statusIcon = view.findViewById(R.id.status_icon);
        viewHolder.thumbnailView = view.findViewById(R.id.catalog_thumbnail);
        viewHolder.progressBar = view.findViewById(R.id.shelf_downloading);
        viewHolder.progressContainer = view.findViewById(R.id.shelf_progress_container);
        return viewHolder;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel for positive values; 2 dp at density
     * 1.5 gives 3.0 + 0.5 = 3.5, which truncates to 3.
     */
    public int dpToPx(int dp){
        return (int) (dp * density + 0.5f);
    }

    /**
     * Clears the moved-cell marker and redraws, so that cell is drawn normally again.
     */
    public void resetSelection() {
        this.selectedPosition = -1;
        this.notifyDataSetChanged();
    }

    /**
     * Number of real books, unlike getCount, which counts grid cells or the header view.
     */
    public int getBookCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

}
