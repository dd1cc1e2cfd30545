/*
 * Drives a home-shelf RecyclerView with exactly 23 rows, each standing for one numbered section (a
 * book grid, a cover panel, a horizontal row of books, a tag cloud, a menu, a link row or a
 * footer) plus an enabled flag. buildSections fixes, once in the constructor, which section sits
 * at which position; getItemViewType returns the position, so onCreateViewHolder and
 * onBindViewHolder both look the section up in that list, inflate its layout, and then fill the
 * row or shrink its container to nothing. Book data comes in through the setters and
 * loadSectionBooks, which trims each list and pushes it into a child adapter registered earlier
 * with setSectionAdapter or setSectionRecyclerAdapter, then rebinds every row. Taps go out through
 * per-row click listeners, and for two prime rows through a GestureDetector-backed touch listener,
 * to one ShelfActionListener. Flags written while binding the data-driven rows are read when the
 * footer binds to decide whether it fills the screen.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.tagbutton.FlowLayout;
import jp.telbevo.reader.shelf.tagbutton.TagLayout;
import jp.telbevo.reader.shelf.tagbutton.TagListener;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailBoundsListener;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;
import app.model.BookEntry;
import app.model.BookMetadata;
import app.model.DownloadEntry;
import app.model.ShelfItem;
import app.util.DeviceUtil;
import app.util.LogUtil2;

/**
 * Book and section lists are raw collections whose elements are cast where they are read: book
 * lists to BookEntry (the prime-free list also to BookMetadata), and section entries to Map.Entry
 * of an Integer section number and a Boolean enabled flag.
 */
public class ShelfAdapter2 extends RecyclerView.Adapter {
    private static final String LOG_TAG = "X";
    protected LayoutInflater inflater;
    /**
     * Replaced by the constructor and by setBooks; setBooks also recomputes spanCount, pageCount
     * and pageSize from its size.
     */
    protected ArrayList books;
    protected int itemSpacing = 0;
    protected int spanCount = 0;
    /**
     * pageSize is pageCount * spanCount: with 4 columns and 3 page rows it is 12. All three stay 0
     * until setBooks runs.
     */
    protected int pageCount = 0;
    protected int pageSize = 0;
    // プライベート変数
    private HomeShelfAdapterConfig configuration;
    private Context context;
    private ShelfActionListener listener;
    /**
     * Event time, in MotionEvent milliseconds, of the last tap the touch listener dispatched;
     * touches arriving within AbstractShelfFragment.LOAD_LIMIT of it are swallowed. Starts at 0.
     */
    private long lastTouchTime = 0;
    /**
     * Position-indexed list of (section number, enabled) Map.Entry pairs built once by
     * buildSections; every bind and every view creation reads its section from here, so it needs
     * an entry for each of the getItemCount() positions.
     */
    private List sections;

    /**
     * Each list below holds the trimmed copy stored by setSectionBooks, and each adapter is the
     * child adapter registered by setSectionAdapter or setSectionRecyclerAdapter, which
     * loadSectionBooks fills with that same copy.
     */
    private ArrayList recentBooksList;
    private ThumbnailShelfAdapter recentBooksAdapter;
    private ArrayList recentAddedList;
    private ThumbnailShelfAdapter recentAddedAdapter;
    /**
     * bonusList and bonusAdapter feed section 4, and downloadedList and downloadedAdapter feed
     * section 5, as the mappings in setSectionBooks, setSectionAdapter and onBindViewHolder show.
     */
    private ArrayList bonusList;
    private ThumbnailGridAdapter bonusAdapter;
    private ArrayList downloadedList;
    private RecommendGridAdapter downloadedAdapter;

    /**
     * Count text and cover source for section 3; the count is shown exactly as given and doesn't
     * depend on the list's size.
     */
    private int thumbnailCount = 0;
    private ArrayList thumbnailList;

    private ArrayList popularMaleList;
    private ShelfRecyclerAdapter2 popularMaleAdapter;
    private ArrayList popularFemaleList;
    private ShelfRecyclerAdapter2 popularFemaleAdapter;
    private ArrayList newArrivalMaleList;
    private ShelfRecyclerAdapter2 newArrivalMaleAdapter;
    private ArrayList newArrivalFemaleList;
    private ShelfRecyclerAdapter2 newArrivalFemaleAdapter;
    private ArrayList novelList;
    private ShelfRecyclerAdapter2 novelAdapter;
    private ArrayList businessList;
    private ShelfRecyclerAdapter2 businessAdapter;
    private ArrayList tagLoveStoryList;
    private ShelfRecyclerAdapter2 tagLoveStoryAdapter;
    private ArrayList tagLoveComedyList;
    private ShelfRecyclerAdapter2 tagLoveComedyAdapter;
    private ArrayList tagFantasyList;
    private ShelfRecyclerAdapter2 tagFantasyAdapter;
    /**
     * Its keys, in insertion order, become the tag buttons of section 18; binding locks on this
     * map while it reads the keys.
     */
    private LinkedHashMap tagMap;

    /**
     * Only its first element is shown and sent on taps; a null or empty list hides section 7.
     */
    private ArrayList primeFreeList;

    private AbstractShelfFragment repository;

    /**
     * One pool shared by the nested RecyclerView of every manga row, so item views can be reused
     * across those rows.
     */
    private RecyclerView.RecycledViewPool recycledViewPool;

    /**
     * Interprets the raw touches forwarded by createTouchListener; its callbacks apply and clear
     * the tint on pressedImage.
     */
    GestureDetector gestureDetector = null;
    /**
     * The image currently tinted with pressedFilter, picked on ACTION_DOWN by the touch listener
     * and cleared on release, cancel, a confirmed single tap or a double tap; null while nothing
     * is highlighted.
     */
    protected ImageView pressedImage = null;
    protected View pressedView = null;
    /**
     * Built from highlightColor in SRC_ATOP mode, so only the image's opaque pixels take the color
     * and transparent corners stay clear.
     */
    protected PorterDuffColorFilter pressedFilter = null;
    /**
     * Layout helper obtained from the fragment; the constructor sets its column and row values,
     * and it later supplies the span counts that cap how many books each section keeps.
     */
    protected ShelfLayoutInfo layoutCalculator;
    private int highlightColor = 0;

    private int gridPadding = 0;
    private int sidePadding = 0;
    private int topPadding = 0;
    private int bottomPadding = 0;

    private int backgroundColor = 0;

    /**
     * Set while binding sections 1, 4, 5 and 7 to whether each ended up showing books; the footer
     * reads them, so they hold whatever the latest bind of each of those rows decided.
     */
    private boolean hasRecentAdded = false;
    private boolean hasUnpurchased = false;
    private boolean hasRecommend = false;
    private boolean hasPrimeFree = false;

    /**
     * Stores the collaborators, builds the section order, resolves colors and paddings, configures
     * the layout helper and creates the gesture detector shared by every touch listener this
     * adapter makes. No ShelfActionListener is set here, so taps go nowhere until setListener is
     * called.
     */
    public ShelfAdapter2(Context context, HomeShelfAdapterConfig configuration, ArrayList books, AbstractShelfFragment repository) {
        this.context = context;
        this.configuration = configuration;
        this.books = books;
        this.repository = repository;
        this.listener = null;
        this.recycledViewPool = new RecyclerView.RecycledViewPool();

        // Runs after configuration is assigned because it reads isEnabled and loadShelfItems from
        // it.
        buildSections();

        this.highlightColor = ContextCompat.getColor(this.context, R.color.shelf_highlight);
        this.pressedFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        this.gridPadding = (int)this.context.getResources().getDimension(R.dimen.shelf_grid_padding);
        this.backgroundColor = ContextCompat.getColor(this.context, R.color.shelf_home_background);

        // Kept for subclasses; onCreateViewHolder obtains its own inflater from the parent's
        // context instead.
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutCalculator = repository.getShelfHelper();
        // When the configuration is enabled, the helper gets a column value and a list-row value
        // chosen by whether the activity is in tablet mode; otherwise its current values are left
        // alone. The tile span is then set from the configuration's total width in both cases.
        if (this.configuration.isEnabled()) {
            if (DeviceUtil.isTabletMode(repository.activity)) {
                this.layoutCalculator.setColumns(144);
                this.layoutCalculator.setListRows(226);
            } else {
                this.layoutCalculator.setColumns(92);
                this.layoutCalculator.setListRows(146);
            }
        }
        this.layoutCalculator.setTileSpan(this.configuration.getTotalWidth());

        // Large screens take the landscape dimension set. In either case the top padding is 0 when
        // the configuration is enabled. These paddings are read later by the holders'
        // constructors, which run after this constructor has finished.
        if (DeviceUtil.isLargeScreen(repository.activity)) {
            this.sidePadding = (int)this.context.getResources().getDimension(R.dimen.shelf_side_padding_home_land);
            this.bottomPadding = (int)this.context.getResources().getDimension(R.dimen.shelf_bottom_space_land);
            this.topPadding = this.configuration.isEnabled() ? 0 : (int)this.context.getResources().getDimension(R.dimen.shelf_top_space_land);
        } else {
            this.sidePadding = (int)this.context.getResources().getDimension(R.dimen.shelf_side_padding_home);
            this.bottomPadding = (int)this.context.getResources().getDimension(R.dimen.shelf_bottom_space);
            this.topPadding = this.configuration.isEnabled() ? 0 : (int)this.context.getResources().getDimension(R.dimen.shelf_top_space);
        }

        // タッチリスナーにGestureDetectorを設定する
        this.gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false makes the detector report ACTION_DOWN as unhandled, so the touch
                // listener falls into its own ACTION_DOWN branch and records which image to tint.
                LogUtil2.logTagged(LOG_TAG,"getAction onDown");
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                LogUtil2.logTagged(LOG_TAG,"getAction onFling");
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                LogUtil2.logTagged(LOG_TAG,"getAction onLongPress");
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls and flings return false, so dragging a finger never counts as a tap; the
                // release then reaches the listener's ACTION_UP branch, which clears any tint.
                LogUtil2.logTagged(LOG_TAG,"getAction onScroll");
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // The detector fires this after a short delay while the finger is still down, by
                // which time the listener's ACTION_DOWN branch has already set pressedImage.
                LogUtil2.logTagged(LOG_TAG,"getAction onShowPress");
                if (pressedImage != null) {
                    pressedImage.setColorFilter(pressedFilter);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                LogUtil2.logTagged(LOG_TAG,"getAction onSingleTapUp");
                // Of all the callbacks only this one returns true, so the detector reports a
                // handled event only when a plain tap is released, and that is what makes the
                // touch listener dispatch. The tint is applied here as well, for taps too quick to
                // reach onShowPress.
                if (pressedImage != null) {
                    pressedImage.setColorFilter(pressedFilter);
                }
                return true;
            }
        });

        // The tint applied on a tap stays until one of these callbacks clears it:
        // onSingleTapConfirmed once the double-tap timeout passes without a second tap, or
        // onDoubleTap when a second tap comes. All of them return false and send nothing to the
        // shelf listener.
        this.gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                LogUtil2.logTagged("getAction", "onSingleTapConfirmed");
                if (pressedImage != null) {
                    pressedImage.setColorFilter(null);
                    pressedImage = null;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                LogUtil2.logTagged("getAction", "onDoubleTap");
                if (pressedImage != null) {
                    pressedImage.setColorFilter(null);
                    pressedImage = null;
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

    // Builds the ordered list of (section type, enabled) entries shown by this adapter
    private void buildSections() {
        // With the configuration enabled, the order comes from the shelf items it loads; otherwise
        // sections 0 to 22 are laid out in number order with a fixed set switched off.
        this.sections = new ArrayList();
        // LinkedHashMap keeps first-insertion order, so positions follow the order of the loaded
        // items; putting a key a second time changes only its flag, not its place.
        Map map = new LinkedHashMap();
        if (this.configuration.isEnabled()) {
            List<ShelfItem> list = this.configuration.loadShelfItems();
            for (ShelfItem item : list) {
                boolean enabled = item.isEnabled();
                String key = item.getKey();
                // Each known key maps to one or more section numbers carrying the item's enabled
                // flag, and unknown keys add nothing. Together the eight keys below cover sections
                // 0 to 20.
                switch (key) {
                    case "Key_Downloaded_Books":
                        map.put(3, enabled);
                        break;
                    // One item controls thirteen sections, 8 to 20, in that order; 11 and 12 are
                    // forced off whatever the item's flag.
                    case "Key_Free_Books":
                        map.put(8, enabled);
                        map.put(9, enabled);
                        map.put(10, enabled);
                        map.put(11, false);
                        map.put(12, false);
                        map.put(13, enabled);
                        map.put(14, enabled);
                        map.put(15, enabled);
                        map.put(16, enabled);
                        map.put(17, enabled);
                        map.put(18, enabled);
                        map.put(19, enabled);
                        map.put(20, enabled);
                        break;
                    // Section 6 is always off in this branch; only section 7 follows the item.
                    case "Key_Prime_Free_Books":
                        map.put(6, false);
                        map.put(7, enabled);
                        break;
                    case "Key_Recent_Add_Books":
                        map.put(1, enabled);
                        break;
                    case "Key_Recent_Books":
                        map.put(0, enabled);
                        break;
                    case "Key_Unpurchased_Sequel_Books":
                        map.put(4, enabled);
                        break;
                    case "Key_Bonus":
                        map.put(2, enabled);
                        break;
                    case "Key_Recommend_Books":
                        map.put(5, enabled);
                        break;
                }
            }
            // Sections 21 and 22 are appended after all items, 21 off and 22 on, so in this branch
            // the footer always sits at the last position.
            map.put(21, false);
            map.put(22, true);
        } else {
            // getItemCount() is constant, so this yields positions 0 to 22 in number order;
            // sections 0 to 5, 8 and 22 are off and all the others on, which leaves the footer
            // disabled in this branch.
            for (int i = 0; i < getItemCount(); i++) {
                boolean enabled = i != 0 &&
                        i != 1 &&
                        i != 2 &&
                        i != 3 &&
                        i != 4 &&
                        i != 5 &&
                        i != 8 &&
                        i != 22;
                map.put(i, enabled);
            }
        }

        // Entries are copied in map order; each holds its section number as key and its enabled
        // flag as value.
        this.sections.addAll(map.entrySet());
    }

    /*-------------------------------------------------
     *
     *      ThumbnailBoundsListener INTERFACE
     *
     *-------------------------------------------------*/

    protected ThumbnailBoundsListener createThumbnailListener(final DownloadedHolder holder) {
        // Keeps the info panel laid exactly over the thumbnail: reported bounds of left 10, top
        // 20, right 110, bottom 170 become margins of 10 and 20 and a size of 100 by 150. The
        // panel's layout params must be RelativeLayout.LayoutParams for the cast to succeed.
        return new ThumbnailBoundsListener() {
            @Override
            public void onBoundsChanged(View v, int left, int top, int right, int bottom) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.infoPanel.getLayoutParams();
                lp.topMargin = top;
                lp.leftMargin = left;
                lp.width = right - left;
                lp.height = bottom - top;
                holder.infoPanel.setLayoutParams(lp);
            }
        };
    }

    protected View.OnTouchListener createTouchListener(final int type, final View view) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Debounce: any event within LOAD_LIMIT of the last dispatched tap clears the tint
                // and is consumed without reaching the detector. With a limit of 500 and a tap
                // dispatched at 10000, an event at 10300 is dropped and one at 10600 goes through.
                if ((event.getEventTime() - lastTouchTime) < AbstractShelfFragment.LOAD_LIMIT) {
                    if (pressedImage != null) {
                        pressedImage.setColorFilter(null);
                        pressedImage = null;
                        pressedView = null;
                    }
                    return true;
                }

                // Every other event reaches the detector first; it returns true only for the
                // release of a single tap, which is when the item action is dispatched and the
                // debounce window restarts.
                if (gestureDetector.onTouchEvent(event)) {
                    lastTouchTime = event.getEventTime();
                    BookEntry entry = null;
                    // type is compared with section numbers. For 7 the first prime-free entry is
                    // sent; for any other type the entry is null. The prime-free caller passes
                    // its section number and the prime caller its adapter position as type.
                    if (type == 7) {
                        entry = (BookEntry)primeFreeList.get(0);
                    }
                    dispatchItemAction(v, type, entry);
                } else {
                    // Events the detector didn't claim drive the tint by hand: ACTION_DOWN picks
                    // the image and release or cancel undoes it, while moves and other actions
                    // change nothing.
                    LogUtil2.logTagged("getAction", String.valueOf(event.getAction()));
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (view != null) {
                                switch (type) {
                                    case 6:
                                        // For type 6 the tinted image is the menu image inside the
                                        // passed panel. Types other than 6 and 7 leave
                                        // pressedImage as it was.
                                        pressedImage = (ImageView)view.findViewById(R.id.primeMenuImage);
                                        break;
                                    case 7:
                                        // For type 7 the passed view is the thumbnail itself;
                                        // findViewById also matches a view's own id, and binding
                                        // set the thumbnail's tag to itself, so the thumbnail
                                        // becomes the tinted image. A thumbnail with no tag sets
                                        // pressedImage to null.
                                        ImageView container = (ImageView)view.findViewById(R.id.contentImage);
                                        if (container != null) {
                                            pressedImage = (ImageView)container.getTag();
                                        }
                                        break;
                                }
                            }
                            // Recorded even when view is null or the type matched neither case
                            // above.
                            pressedView = view;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        // A release or cancel that wasn't a recognised tap clears the tint and
                        // both press fields; a recognised tap never gets here, and its tint is
                        // cleared later by the double-tap callbacks.
                        case MotionEvent.ACTION_UP:
                            if (pressedImage != null) {
                                pressedImage.setColorFilter(null);
                                pressedImage = null;
                                pressedView = null;
                            }
                            break;
                    }
                }
                // Every touch is consumed, so the view's own click handling never sees these
                // events.
                return true;
            }
        };
    }

    /*-------------------------------------------------
     *
     *      ITEM COUNT METHODS
     *
     *-------------------------------------------------*/

    protected int getSpanCount() {
        // Columns per screen from the layout helper; setBooks uses it as the span count.
        return layoutCalculator.getColumnsPerScreen();
    }

    protected int computePageCount(int total, int pageSize) {
        // Delegates to the helper's getPageRows with the book total and the column count that
        // setBooks passes in.
        return layoutCalculator.getPageRows(total, pageSize);
    }

    public void onRecentBooksMore(View v) {
        // Forwards a preview click to the section 0 child adapter and does nothing until
        // setSectionAdapter has registered one; onRecentAddedMore below does the same for section
        // 1.
        if (recentBooksAdapter != null) {
            recentBooksAdapter.onPreviewClick(v);
        }
    }

    public void onRecentAddedMore(View v) {
        if (recentAddedAdapter != null) {
            recentAddedAdapter.onPreviewClick(v);
        }
    }

    public boolean onBookStatusTap(View v, BookEntry entry) {
        // Returns true only for a finished download. A book in STATUS_NORMAL has the activity show
        // its location instead, other states do neither, and in every case the tap is then passed
        // on to the section 5 adapter, which must already be registered. entry must not be null.
        boolean result = false;

        // 「ダウンロードしていない」
        if (entry.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_NORMAL) {
            repository.activity.showLocation(entry.getLocation(), entry.getPublisher());
        }
        else if (entry.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
            result = true;
        }

        downloadedAdapter.handleStatusTap(v, entry);
        return result;
    }

    /** A tap on a book's cover: the book opens in the viewer. */
    public void openBook(View v, BookEntry entry) {
        repository.activity.touchContents2(entry, v, false);
    }

    /** The book's detail: its page in the store. */
    public void showBookDetail(View v, BookEntry entry) {
        repository.activity.showLocation(entry.getLocation(), entry.getPublisher());
    }

    public void dispatchItemAction(View v, int type, BookEntry entry) {
        if (listener != null) {
            // Type 6 becomes a menu click; any other type becomes a book click carrying the entry
            // and the type as given. Nothing is sent while no listener is set.
            if (type != 6) {
                listener.onBookClick(v, entry, type);
            } else {
                listener.onMenuClick(v, 6);
            }
        }
    }

    public void setSectionBooks(ArrayList books, int type) {
        // Stores the list under the section number given and ignores numbers not listed. Only the
        // reference is replaced and nothing is rebound, so loadSectionBooks or a later
        // notifyDataSetChanged is needed for it to appear.
        switch (type) {
            case 0:
                recentBooksList = books;
                break;
            case 1:
                recentAddedList = books;
                break;
            case 4:
                bonusList = books;
                break;
            case 5:
                downloadedList = books;
                break;
            case 10:
                popularMaleList = books;
                break;
            case 9:
                popularFemaleList = books;
                break;
            case 13:
                newArrivalMaleList = books;
                break;
            case 14:
                newArrivalFemaleList = books;
                break;
            case 19:
                novelList = books;
                break;
            case 20:
                businessList = books;
                break;
            case 15:
                tagLoveStoryList = books;
                break;
            case 16:
                tagLoveComedyList = books;
                break;
            case 17:
                tagFantasyList = books;
                break;
        }
    }

    public void setSectionAdapter(ThumbnailAdapter adapter, int type) {
        // Registers the grid adapter for section 0, 1, 4 or 5; the object must match the cast for
        // that number (ThumbnailShelfAdapter for 0 and 1, ThumbnailGridAdapter for 4,
        // RecommendGridAdapter for 5) or a ClassCastException is thrown. Other numbers are
        // ignored.
        switch (type) {
            case 0:
                recentBooksAdapter = (ThumbnailShelfAdapter)adapter;
                break;
            case 1:
                recentAddedAdapter = (ThumbnailShelfAdapter)adapter;
                break;
            case 4:
                bonusAdapter = (ThumbnailGridAdapter)adapter;
                break;
            case 5:
                downloadedAdapter = (RecommendGridAdapter) adapter;
                break;
        }
    }

    public void setThumbnailList(ArrayList thumbnails, int count) {
        // Feeds section 3: the first entry's source id picks the cover and count is shown as text.
        // Nothing is rebound here; updateThumbnails does both steps.
        this.thumbnailList = thumbnails;
        this.thumbnailCount = count;
    }

    public void setSectionRecyclerAdapter(ShelfRecyclerAdapter2 adapter, int type) {
        // Registers the nested-row adapter for one of the nine manga sections. It must be in place
        // before loadSectionBooks fills that section and before the row binds with books, since
        // both use it directly.
        switch (type) {
            case 10:
                this.popularMaleAdapter = adapter;
                break;
            case 9:
                this.popularFemaleAdapter = adapter;
                break;
            case 13:
                this.newArrivalMaleAdapter = adapter;
                break;
            case 14:
                this.newArrivalFemaleAdapter = adapter;
                break;
            case 19:
                this.novelAdapter = adapter;
                break;
            case 20:
                this.businessAdapter = adapter;
                break;
            case 15:
                this.tagLoveStoryAdapter = adapter;
                break;
            case 16:
                this.tagLoveComedyAdapter = adapter;
                break;
            case 17:
                this.tagFantasyAdapter = adapter;
                break;
        }
    }

    public void setTagMap(Map map) {
        // The map must be a LinkedHashMap or the cast throws; it is also the object binding locks
        // on while reading its keys.
        this.tagMap = (LinkedHashMap)map;
    }

    public void setListener(ShelfActionListener listener) {
        // The click listeners read this field at click time, so a new value reaches them at once;
        // child adapters receive it only when first attached during binding, so it should be set
        // before those rows bind.
        this.listener = listener;
    }

    public void setPrimeFreeBooks(ArrayList books) {
        // Nothing is rebound here; updatePrimeFree does both steps.
        this.primeFreeList = books;
    }

    protected void setItemSpacing(int spacing) {
        this.itemSpacing = spacing;
    }

    public void loadSectionBooks(ArrayList books, int sectionType) {
        // By section number, chooses the child adapter, the span and row counts that cap the list,
        // and which adapter kind receives it; then keeps at most rows × spans non-null books,
        // stores that copy with setSectionBooks, hands it to the child adapter and rebinds every
        // row.
        ArrayList bookSet = new ArrayList<BookEntry>();
        // Defaults apply when the number matches no case: the list is capped at getSpanTwo() ×
        // getMaxRows() and given to the section 9 adapter, while setSectionBooks stores nothing.
        ThumbnailAdapter adapter = recentBooksAdapter;
        ShelfRecyclerAdapter2 adapter2 = popularFemaleAdapter;
        ThumbnailType type = ThumbnailType.SHELF_THUMB_RECYCLER;
        int spans = layoutCalculator.getSpanTwo();
        int rows = configuration.getMaxRows();

        // Grid sections 0, 1, 4 and 5 switch to the minimum row count and a ThumbnailAdapter; the
        // manga rows keep the maximum row count and their own ShelfRecyclerAdapter2 with a
        // per-section span.
        switch (sectionType) {
            case 0:
                adapter = recentBooksAdapter;
                spans = layoutCalculator.getSpanTwo();
                type = ThumbnailType.SHELF_THUMB;
                rows = configuration.getMinRows();
                break;
            case 1:
                adapter = recentAddedAdapter;
                spans = layoutCalculator.getSpanOne();
                type = ThumbnailType.SHELF_THUMB;
                rows = configuration.getMinRows();
                break;
            case 4:
                adapter = bonusAdapter;
                spans = layoutCalculator.getDefaultGridSpan();
                type = ThumbnailType.SHELF_THUMB;
                rows = configuration.getMinRows();
                break;
            case 5:
                adapter = downloadedAdapter;
                spans = layoutCalculator.getRecommendSpan();
                type = ThumbnailType.SHELF_THUMB;
                rows = configuration.getMinRows();
                break;
            case 10:
                adapter2 = popularMaleAdapter;
                spans = layoutCalculator.getSpanThree();
                break;
            case 9:
                adapter2 = popularFemaleAdapter;
                spans = layoutCalculator.getPopularFemaleSpan();
                break;
            case 13:
                adapter2 = newArrivalMaleAdapter;
                spans = layoutCalculator.getTileColumns();
                break;
            case 14:
                adapter2 = newArrivalFemaleAdapter;
                spans = layoutCalculator.getTileColumns();
                break;
            case 19:
                adapter2 = novelAdapter;
                spans = layoutCalculator.getTileColumns();
                break;
            case 20:
                adapter2 = businessAdapter;
                spans = layoutCalculator.getTileColumns();
                break;
            case 15:
                adapter2 = tagLoveStoryAdapter;
                spans = layoutCalculator.getTileColumns();
                break;
            case 16:
                adapter2 = tagLoveComedyAdapter;
                spans = layoutCalculator.getTileColumns();
                break;
            case 17:
                adapter2 = tagFantasyAdapter;
                spans = layoutCalculator.getTileColumns();
                break;
        }

        // Indices 0 to rows × spans − 1 are checked and nulls are skipped rather than replaced:
        // with 2 rows, 3 spans and books [a, b, null, c, d, e, f], indices 0 to 5 give a, b, c, d,
        // e. Any exception, such as an element that isn't a BookEntry, ends the copy early and the
        // entries gathered so far are kept.
        try {
            for (int i = 0; i < (rows * spans); i++) {
                if (books.size() > i && books.get(i) != null) {
                    bookSet.add((BookEntry)books.get(i));
                }
            }
        } catch (Exception e) {
            // 何もしない
        }

        // Binding checks this stored copy for emptiness, so a caller's list holding only nulls
        // still hides the section.
        setSectionBooks(bookSet, sectionType);
        // The chosen adapter must already be registered for this section.
        switch (type) {
            case SHELF_THUMB:
                adapter.setItems(bookSet);
                break;
            case SHELF_THUMB_RECYCLER:
                adapter2.setItems(bookSet);
                break;
        }

        // Rebinds all 23 rows, not only the changed section.
        notifyDataSetChanged();
    }

    /*-------------------------------------------------
     *
     *      ユーティリティメソッド
     *
     *-------------------------------------------------*/

    public void setBooks(ArrayList books) {
        // With 4 columns per screen and getPageRows(10, 4) returning 3, pageCount is 3 and
        // pageSize 12.
        this.books = books;
        this.spanCount = getSpanCount();
        this.pageCount = computePageCount(this.books.size(), spanCount);
        this.pageSize = (pageCount * spanCount);
        notifyDataSetChanged();
    }

    public void updateThumbnails(ArrayList books, int count) {
        // Stores the cover list and count, then rebinds all rows so section 3 shows them.
        setThumbnailList(books, count);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Fixed at 23 whatever the data; rows without content are collapsed during binding rather
        // than removed.
        return 23;
    }

    public void updatePrimeFree(ArrayList books) {
        // Stores the list, then rebinds all rows so section 7 picks up its first entry.
        setPrimeFreeBooks(books);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so onCreateViewHolder receives the position and a
        // holder is only ever rebound to the row it was made for; since sections never changes
        // after construction, a holder always meets the same section.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reads this position's section number and enabled flag. Disabled or empty rows generally
        // shrink their container to 0 × 0 layout params instead of being removed, because the item
        // count never changes.
        Map.Entry entry = (Map.Entry)this.sections.get(position);
        int viewType = (Integer)entry.getKey();
        boolean enabled = (Boolean)entry.getValue();

        switch(viewType) {
            // Section 6 shows the placeholder panel, hides the label and attaches a fresh
            // gesture-backed touch listener on each bind.
            case 6: {
                PrimeHolder prime = (PrimeHolder)holder;
                if (enabled) {
                    prime.placeholderPanel.setVisibility(View.VISIBLE);
                    prime.placeholderPanel.setOnTouchListener(createTouchListener(position, prime.placeholderPanel));
                    prime.labelText.setVisibility(View.GONE);
                } else {
                    prime.contentPanel.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // Section 8 uses the same holder and layout with the opposite visibility: label shown,
            // placeholder hidden, and no touch listener.
            case 8: {
                PrimeHolder prime = (PrimeHolder)holder;
                if (enabled) {
                    prime.placeholderPanel.setVisibility(View.GONE);
                    prime.labelText.setVisibility(View.VISIBLE);
                } else {
                    prime.contentPanel.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // Section 7 shows the header and first book when enabled with entries, setting
            // hasPrimeFree to match; a null, empty or disabled list hides the container and title
            // and clears the flag.
            case 7: {
                PrimeFreeHolder free = (PrimeFreeHolder)holder;
                if (enabled) {
                    free.titleText.setText(this.configuration.getHeaderText());

                    if (primeFreeList != null && primeFreeList.size() > 0) {
                        hasPrimeFree = true;

                        free.container.setVisibility(View.VISIBLE);
                        free.titleText.setVisibility(View.VISIBLE);

                        try {
                            // The first element is read as BookMetadata here but as BookEntry by
                            // the click and touch handlers, so elements have to be both.
                            BookMetadata meta0 = (BookMetadata)primeFreeList.get(0);
                            free.primeButton.setVisibility(View.VISIBLE);

                            // サムネイル表示
                            free.thumbnail.setColorFilter(null);
                            // Any tint left on the thumbnail by the touch listener is cleared
                            // before its border is set and the cover is loaded by source id.
                            free.thumbnail.setBorderSizeDp(1, 1);
                            ThumbnailLoader.getInstance().load(free.thumbnail, meta0.getSourceId(), false);
                            // Given section number 7, so a recognised tap on the thumbnail sends
                            // the first entry as a book click.
                            free.thumbnail.setOnTouchListener(this.createTouchListener(viewType, free.thumbnail));

                            free.bookTitle.setText(meta0.getBookPublisher());
                            free.authorText.setText(meta0.getSubFolder());
                            free.priceText.setText(meta0.getBookAuthor());

                            // Read back on ACTION_DOWN to pick the image to tint; without it the
                            // thumbnail isn't highlighted.
                            free.thumbnail.setTag(free.thumbnail);
                            // The action text sends that same first entry through
                            // PrimeFreeBookClickListener.
                            PrimeFreeBookClickListener primefreeListener = new PrimeFreeBookClickListener();
                            free.actionText.setOnClickListener(primefreeListener);
                        } catch (IndexOutOfBoundsException ioobe) {
                            // If reading the first element throws IndexOutOfBoundsException, the
                            // section is hidden, each entry's location-plus-publisher string is
                            // attached to Crashlytics as a custom key, and the exception is
                            // recorded. A failure while building that key is only logged, so the
                            // recording still happens.
                            try {
                                hasPrimeFree = false;
                                free.container.setVisibility(View.GONE);
                                free.titleText.setVisibility(View.GONE);

                                List<String> sources = new ArrayList<String>();
                                for (BookEntry bEntry : (ArrayList<BookEntry>)primeFreeList) {
                                    sources.add(bEntry.getLocation() + bEntry.getPublisher());
                                }
                                FirebaseCrashlytics.getInstance().setCustomKey("prime_list", Arrays.toString(sources.toArray()));
                            } catch (Exception ee) {
                                LogUtil2.logException(ee);
                            }

                            FirebaseCrashlytics.getInstance().recordException(ioobe);
                        }
                    } else {
                        hasPrimeFree = false;
                        free.container.setVisibility(View.GONE);
                        free.titleText.setVisibility(View.GONE);
                    }
                } else {
                    hasPrimeFree = false;
                    free.container.setVisibility(View.GONE);
                    free.titleText.setVisibility(View.GONE);
                }
                break;
            }
            // Section 0 stays visible whenever it is enabled: with books it shows the grid and the
            // more button, with none it shows the empty text instead.
            case 0: {
                RecentBooksHolder recentBooks = (RecentBooksHolder)holder;
                if (enabled) {
                    if (recentBooksList != null && recentBooksList.size() > 0) {
                        RecentBooksClickListener listener = new RecentBooksClickListener();
                        recentBooks.container.setVisibility(View.VISIBLE);
                        recentBooks.bookGrid.setVisibility(View.VISIBLE);
                        recentBooks.emptyText.setVisibility(View.GONE);
                        recentBooks.moreButton.setVisibility(View.VISIBLE);
                        recentBooks.moreButton.setOnClickListener(listener);
                        // The grid's column count is taken from getMinRows(), the same value
                        // loadSectionBooks used as this section's row count.
                        recentBooks.bookGrid.setNumColumns(configuration.getMinRows());
                        // The child adapter is attached only once per grid, and the shelf listener
                        // is handed to it just before, so the adapter must be registered and
                        // setListener called before the first bind with books.
                        if (recentBooks.bookGrid.getAdapter() == null) {
                            recentBooksAdapter.setClickListener(this.listener);
                            recentBooks.bookGrid.setAdapter(recentBooksAdapter);
                        }
                    } else {
                        // タイトルもempty文言も表示、一覧とMOREを消す
                        recentBooks.container.setVisibility(View.VISIBLE);
                        recentBooks.bookGrid.setVisibility(View.GONE);
                        recentBooks.emptyText.setVisibility(View.VISIBLE);
                        recentBooks.moreButton.setVisibility(View.GONE);
                    }
                } else {
                    recentBooks.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // Unlike section 0, an empty list collapses this row. hasRecentAdded records whether
            // books are shown, for the footer.
            case 1: {
                RecentAddedHolder recentAdded = (RecentAddedHolder)holder;
                if (enabled) {
                    if (recentAddedList != null && recentAddedList.size() > 0) {
                        hasRecentAdded = true;

                        RecentAddedClickListener listener = new RecentAddedClickListener();
                        recentAdded.container.setVisibility(View.VISIBLE);
                        recentAdded.bookGrid.setVisibility(View.VISIBLE);
                        recentAdded.titleText.setText(this.configuration.getPrimaryTitle());
                        recentAdded.moreButton.setVisibility(View.VISIBLE);
                        recentAdded.moreButton.setOnClickListener(listener);
                        recentAdded.bookGrid.setNumColumns(configuration.getMinRows());
                        if (recentAdded.bookGrid.getAdapter() == null) {
                            recentAddedAdapter.setClickListener(this.listener);
                            recentAdded.bookGrid.setAdapter(recentAddedAdapter);
                        }
                    } else {
                        hasRecentAdded = false;
                        recentAdded.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                    }
                } else {
                    hasRecentAdded = false;
                    recentAdded.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // Both panels share one listener, which tells them apart by view id.
            case 2: {
                BonusHolder bonus = (BonusHolder)holder;
                if (enabled) {
                    bonus.container.setVisibility(View.VISIBLE);
                    BonusClickListener listener = new BonusClickListener();
                    bonus.leftPanel.setOnClickListener(listener);
                    bonus.rightPanel.setOnClickListener(listener);
                } else {
                    bonus.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // The bounds listener is attached before the cover load starts. The first thumbnail
            // entry supplies the source id, or an empty id is passed when there is none, and the
            // count text comes from thumbnailCount rather than the list size.
            case 3: {
                DownloadedHolder downloaded = (DownloadedHolder)holder;
                if (enabled) {
                    downloaded.container.setVisibility(View.VISIBLE);
                    downloaded.thumbnail.setOnNotifyImageUpdateListener(createThumbnailListener(downloaded));

                    String sourceId = "";
                    if (thumbnailList != null && thumbnailList.size() != 0) {
                        sourceId = ((BookEntry)thumbnailList.get(0)).getSourceId();
                    }
                    downloaded.countText.setText(String.valueOf(thumbnailCount));
                    DownloadedClickListener listener = new DownloadedClickListener();
                    downloaded.downloadButton.setOnClickListener(listener);
                    ThumbnailLoader.getInstance().load(downloaded.thumbnail, sourceId, false);
                } else {
                    downloaded.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // Section 4 draws on bonusList and bonusAdapter, with the secondary text as its title;
            // hasUnpurchased tracks whether it shows books.
            case 4: {
                UnpurchasedHolder sequel = (UnpurchasedHolder)holder;
                if (enabled) {
                    if (bonusList != null && bonusList.size() > 0) {
                        hasUnpurchased = true;

                        UnpurchasedClickListener listener = new UnpurchasedClickListener();
                        sequel.container.setVisibility(View.VISIBLE);
                        sequel.bookGrid.setVisibility(View.VISIBLE);
                        sequel.titleText.setText(this.configuration.getSecondaryText());
                        sequel.moreButton.setVisibility(View.VISIBLE);
                        sequel.moreButton.setOnClickListener(listener);
                        sequel.bookGrid.setNumColumns(configuration.getMinRows());
                        if (sequel.bookGrid.getAdapter() == null) {
                            bonusAdapter.setItemClickListener(this.listener);
                            sequel.bookGrid.setAdapter(bonusAdapter);
                        }

                        // This checks the child adapter's own contents, separately from bonusList,
                        // and only on that path are the container's layout params set to full
                        // width and wrap-content height.
                        if (bonusAdapter.isListEmpty()) {
                            sequel.container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    } else {
                        hasUnpurchased = false;
                        sequel.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                    }
                } else {
                    hasUnpurchased = false;
                    sequel.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // Section 5 mirrors section 4 with downloadedList, downloadedAdapter and the footer
            // text, tracked by hasRecommend.
            case 5: {
                RecommendHolder recommend = (RecommendHolder)holder;
                if (enabled) {
                    if (downloadedList != null && downloadedList.size() > 0) {
                        hasRecommend = true;

                        RecommendClickListener listener = new RecommendClickListener();
                        recommend.container.setVisibility(View.VISIBLE);
                        recommend.bookGrid.setVisibility(View.VISIBLE);
                        recommend.titleText.setText(this.configuration.getFooterText());
                        recommend.moreButton.setVisibility(View.VISIBLE);
                        recommend.moreButton.setOnClickListener(listener);
                        recommend.bookGrid.setNumColumns(configuration.getMinRows());
                        if (recommend.bookGrid.getAdapter() == null) {
                            downloadedAdapter.setItemListener(this.listener);
                            recommend.bookGrid.setAdapter(downloadedAdapter);
                        }

                        if (downloadedAdapter.isListEmpty()) {
                            recommend.container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    } else {
                        hasRecommend = false;
                        recommend.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                    }
                } else {
                    hasRecommend = false;
                    recommend.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // All nine manga sections share one holder type; its sectionType, fixed when the
            // holder was created, picks the listener, subtitle, adapter and list below.
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20: {
                MangaRowHolder row = (MangaRowHolder)holder;
                if (enabled) {
                    ShelfRecyclerAdapter2 recyclerAdapter = null;
                    ArrayList bookList = null;
                    RowClickListener listener = null;

                    switch(row.sectionType) {
                        case POPULAR_MALE_MANGA:
                            listener = new RowClickListener(10);
                            // The popular-male row hides its header entirely instead of setting a
                            // subtitle.
                            row.rowHeader.setVisibility(View.GONE);
                            recyclerAdapter = popularMaleAdapter;
                            bookList = popularMaleList;
                            break;
                        case POPULAR_FEMALE_MANGA:
                            listener = new RowClickListener(9);
                            row.subtitleText.setText(this.configuration.getBadgeText());
                            recyclerAdapter = popularFemaleAdapter;
                            bookList = popularFemaleList;
                            break;
                        case NEW_ARRIVAL_MALE_MANGA:
                            listener = new RowClickListener(13);
                            row.subtitleText.setText(this.configuration.getLabelText());
                            recyclerAdapter = newArrivalMaleAdapter;
                            bookList = newArrivalMaleList;
                            break;
                        case NEW_ARRIVAL_FEMALE_MANGA:
                            listener = new RowClickListener(14);
                            row.subtitleText.setText(this.configuration.getIconName());
                            recyclerAdapter = newArrivalFemaleAdapter;
                            bookList = newArrivalFemaleList;
                            break;
                        case NOVEL_LITERATURE_BOOK:
                            listener = new RowClickListener(19);
                            row.subtitleText.setText(this.configuration.getTagText());
                            recyclerAdapter = novelAdapter;
                            bookList = novelList;
                            break;
                        case BUSINESS_BOOK:
                            listener = new RowClickListener(20);
                            row.subtitleText.setText(this.configuration.getSummary());
                            recyclerAdapter = businessAdapter;
                            bookList = businessList;
                            // The business row shows its divider only when the configuration is
                            // enabled; this bind never hides it again.
                            if (this.configuration.isEnabled()) {
                                row.divider.setVisibility(View.VISIBLE);
                            }
                            break;
                        case TAG_LOVE_STORY:
                            listener = new RowClickListener(15);
                            row.subtitleText.setText(this.configuration.getLockText());
                            recyclerAdapter = tagLoveStoryAdapter;
                            bookList = tagLoveStoryList;
                            break;
                        case TAG_LOVE_COMEDY_BOOKS:
                            listener = new RowClickListener(16);
                            row.subtitleText.setText(this.configuration.getKeyText());
                            recyclerAdapter = tagLoveComedyAdapter;
                            bookList = tagLoveComedyList;
                            break;
                        case TAG_FANTASY_BOOKS:
                            listener = new RowClickListener(17);
                            row.subtitleText.setText(this.configuration.getDetailText());
                            recyclerAdapter = tagFantasyAdapter;
                            bookList = tagFantasyList;
                            break;
                    }

                    // With books, the row is shown and a title tap reports the section number
                    // through RowClickListener; a null or empty list hides the list and its
                    // container but keeps the holder's outer container.
                    if (bookList != null && bookList.size() > 0) {
                        row.bookList.setVisibility(View.VISIBLE);
                        row.rowContainer.setVisibility(View.VISIBLE);

                        row.titleText.setTag(row.sectionType);
                        row.titleText.setOnClickListener(listener);

                        // A new GridLayoutManager is made on every bind with the helper's grid
                        // column count; both scroll directions are turned off so the nested list
                        // never scrolls on its own and scrolling is left to the outer list.
                        GridLayoutManager manager = new GridLayoutManager(context, layoutCalculator.getGridColumns()) {
                            @Override
                            public boolean canScrollVertically() {
                                return false;
                            }

                            @Override
                            public boolean canScrollHorizontally() {
                                return false;
                            }
                        };
                        row.bookList.setLayoutManager(manager);
                        // Sharing recycledViewPool lets item views move between the manga rows.
                        row.bookList.setRecycledViewPool(recycledViewPool);
                        // Attached only once; the adapter must be registered through
                        // setSectionRecyclerAdapter before this row first binds with books.
                        if (row.bookList.getAdapter() == null) {
                            recyclerAdapter.setItemClickListener(this.listener);
                            row.bookList.setAdapter(recyclerAdapter);
                        }
                    } else {
                        row.bookList.setVisibility(View.GONE);
                        row.rowContainer.setVisibility(View.GONE);
                    }
                } else {
                    row.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // Section 12 clears click and long-click on its container so only the three menu items
            // respond; they share one listener that tells them apart by id.
            case 12: {
                MenuHolder menu = (MenuHolder)holder;
                if (enabled) {
                    menu.container.setVisibility(View.VISIBLE);
                    menu.container.setOnClickListener(null);
                    menu.container.setOnLongClickListener(null);
                    MenuClickListener listener = new MenuClickListener();
                    menu.menuFirst.setOnClickListener(listener);
                    menu.menuSecond.setOnClickListener(listener);
                    menu.menuThird.setOnClickListener(listener);
                } else {
                    menu.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // Section 18 rebuilds its tag buttons from tagMap's keys on every bind, so setTagMap
            // must come first.
            case 18: {
                TagHolder tag = (TagHolder)holder;
                if (enabled) {
                    tag.tagLayout.setGravity(FlowLayout.Gravity.LEFT);
                    tag.tagHeader.setOnClickListener(null);
                    tag.tagHeader.setOnLongClickListener(null);

                    // Old tags are removed first so that rebinding doesn't add them twice.
                    tag.tagLayout.removeAllViews();
                    synchronized (this.tagMap) {
                        Set<String> keys = this.tagMap.keySet();
                        for (String key : keys) {
                            tag.tagLayout.addTag(key);
                        }
                    }

                    // The empty notice shows only when no tag was added.
                    if(tag.tagLayout.getChildCount() > 0){
                        tag.emptyTag.setVisibility(View.GONE);
                    }else{
                        tag.emptyTag.setVisibility(View.VISIBLE);
                    }

                    // A tag click tells the shelf listener the index, then removes that tag 100 ms
                    // later through a Handler on the looper of the thread handling the click.
                    tag.tagLayout.setTagListener(new TagListener() {
                        @Override
                        public void onTagClick(final int index) {
                            // Reads the adapter's listener field at click time, so a null listener
                            // only skips the notification and the tag is still removed.
                            if (listener != null) {
                                listener.onTagChanged(index);
                            }

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(tag.tagLayout != null){
                                        tag.tagLayout.removeTag(index);
                                    }
                                }
                            }, 100);
                        }

                        @Override
                        public void onTagChanged(int index) {
                            // Refreshes this row's adapter position, not a section number.
                            notifyItemChanged(position);
                        }
                    });

                } else {
                    // When disabled only the tag header is collapsed.
                    tag.tagHeader.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            // Sections 11 and 21 share this row: the title text reports onPrimeFreeClick and the
            // more text onTitleClick, as MoreClickListener maps them.
            case 11:
            case 21: {
                MoreHolder more = (MoreHolder)holder;
                if (enabled) {
                    more.container.setVisibility(View.VISIBLE);
                    MoreClickListener listener = new MoreClickListener();
                    more.titleText.setOnClickListener(listener);
                    more.moreText.setOnClickListener(listener);
                } else {
                    more.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
            case 22: {
                FooterHolder footer = (FooterHolder)holder;
                if (enabled) {
                    boolean hasSection = false;

                    // hasSection ends true only if some section other than 1, 4, 5, 7 and the
                    // footer itself is enabled, and the loop stops at the first one; those four
                    // data-driven sections count through their has-flags instead.
                    for (int index = 0; index < sections.size(); index++) {
                        int sectionType = (Integer)((Map.Entry)sections.get(index)).getKey();
                        boolean enabledSection = (Boolean)((Map.Entry)sections.get(index)).getValue();

                        if (sectionType != 1 &&
                                sectionType != 7 &&
                                sectionType != 22 &&
                                sectionType != 4 &&
                                sectionType != 5) {
                            hasSection = enabledSection;
                        }
                        if (hasSection) {
                            break;
                        }
                    }

                    // With nothing else to show, the footer's container fills the parent; for
                    // example, in the configured order with all eight items switched off, every
                    // counted section is off and the four flags are false.
                    if (!hasSection && !hasRecentAdded && !hasUnpurchased && !hasRecommend && !hasPrimeFree) {
                        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        footer.container.setLayoutParams(params);
                    }

                    footer.container.setVisibility(View.VISIBLE);
                    FooterClickListener listener = new FooterClickListener();
                    footer.footerText.setOnClickListener(listener);
                } else {
                    footer.container.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                }
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context; viewType is the position, so the section number
        // comes from sections.
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int type = (Integer)((Map.Entry)this.sections.get(viewType)).getKey();
        View layout = null;

        switch(type) {
            case 6:
            case 8:
                // Some layouts come from the activity rather than fixed resources. Sections 1, 4
                // and 5 share one preview layout, and every manga section shares one row layout
                // distinguished by its SectionType.
                layout = inflater.inflate(repository.activity.getPrimeHomeLayoutRes(), parent, false);
                return new PrimeHolder(layout);
            case 7:
                layout = inflater.inflate(repository.activity.getPrimeFreeLayoutRes(), parent, false);
                return new PrimeFreeHolder(layout, SectionType.PRIME_FREE);
            case 0:
                layout = inflater.inflate(R.layout.shelf_recent_holder, parent, false);
                return new RecentBooksHolder(layout);
            case 1:
                layout = inflater.inflate(R.layout.shelf_preview_holder, parent, false);
                return new RecentAddedHolder(layout);
            case 2:
                layout = inflater.inflate(repository.activity.getBonusLayoutRes(), parent, false);
                return new BonusHolder(layout);
            case 3:
                layout = inflater.inflate(repository.activity.getDownloadedLayoutRes(), parent, false);
                return new DownloadedHolder(layout);
            case 4:
                layout = inflater.inflate(R.layout.shelf_preview_holder, parent, false);
                return new UnpurchasedHolder(layout);
            case 5:
                layout = inflater.inflate(R.layout.shelf_preview_holder, parent, false);
                return new RecommendHolder(layout);
            case 10:
                layout = inflater.inflate(R.layout.shelf_manga_row, parent, false);
                return new MangaRowHolder(layout, SectionType.POPULAR_MALE_MANGA);
            case 9:
                layout = inflater.inflate(R.layout.shelf_manga_row, parent, false);
                return new MangaRowHolder(layout, SectionType.POPULAR_FEMALE_MANGA);
            case 13:
                layout = inflater.inflate(R.layout.shelf_manga_row, parent, false);
                return new MangaRowHolder(layout, SectionType.NEW_ARRIVAL_MALE_MANGA);
            case 14:
                layout = inflater.inflate(R.layout.shelf_manga_row, parent, false);
                return new MangaRowHolder(layout, SectionType.NEW_ARRIVAL_FEMALE_MANGA);
            case 19:
                layout = inflater.inflate(R.layout.shelf_manga_row, parent, false);
                return new MangaRowHolder(layout, SectionType.NOVEL_LITERATURE_BOOK);
            case 20:
                layout = inflater.inflate(R.layout.shelf_manga_row, parent, false);
                return new MangaRowHolder(layout, SectionType.BUSINESS_BOOK);
            case 15:
                layout = inflater.inflate(R.layout.shelf_manga_row, parent, false);
                return new MangaRowHolder(layout, SectionType.TAG_LOVE_STORY);
            case 16:
                layout = inflater.inflate(R.layout.shelf_manga_row, parent, false);
                return new MangaRowHolder(layout, SectionType.TAG_LOVE_COMEDY_BOOKS);
            case 17:
                layout = inflater.inflate(R.layout.shelf_manga_row, parent, false);
                return new MangaRowHolder(layout, SectionType.TAG_FANTASY_BOOKS);
            case 12:
                layout = inflater.inflate(R.layout.shelf_menu_holder, parent, false);
                return new MenuHolder(layout);
            case 18:
                layout = inflater.inflate(repository.activity.getTagLayoutRes(), parent, false);
                return new TagHolder(layout);
            case 11:
            case 21:
                layout = inflater.inflate(R.layout.shelf_wide_more_holder, parent, false);
                return new MoreHolder(layout);
            case 22:
                layout = inflater.inflate(R.layout.shelf_footer_holder, parent, false);
                return new FooterHolder(layout);
        }
        // Every number from 0 to 22 has a case above, so null comes back only for a section number
        // buildSections never produces.
        return null;
    }

    /**
     * Selects which adapter field loadSectionBooks fills: SHELF_THUMB for the grid sections'
     * ThumbnailAdapter, SHELF_THUMB_RECYCLER for the manga rows' ShelfRecyclerAdapter2.
     */
    public enum ThumbnailType {
        SHELF_THUMB,
        SHELF_THUMB_RECYCLER
    }

    /**
     * Tags holders with their row kind; PRIME_FREE goes only to the section 7 holder, and the rest
     * choose the binding branch and padding of a MangaRowHolder.
     */
    public enum SectionType {
        PRIME_FREE,
        POPULAR_MALE_MANGA,
        POPULAR_FEMALE_MANGA,
        NEW_ARRIVAL_MALE_MANGA,
        NEW_ARRIVAL_FEMALE_MANGA,
        NOVEL_LITERATURE_BOOK,
        BUSINESS_BOOK,
        TAG_LOVE_STORY,
        TAG_LOVE_COMEDY_BOOKS,
        TAG_FANTASY_BOOKS
    }

    /**
     * Int arguments carry section numbers: onBookClick gets the touch listener's type or 7 from
     * the prime-free action text, and onMenuClick gets 6, 12 or a manga section number.
     */
    public interface ShelfActionListener {
        void onTitleClick(View v);
        void onPrimeFreeClick(View v);
        void onRecentBooksClick(View v);
        void onPopularMoreClick(View v);
        void onRecentAddedMoreClick(View v);
        void onBonusLeftClick(View v);
        void onBonusMoreClick(View v);
        void onDownloadedClick(View v);
        void onUnpurchasedMoreClick(View v);
        void onRecommendMoreClick(View v);
        void onMenuThirdClick(View v);
        void onMenuSecondClick(View v);
        void onFooterClick(View v);
        void onTagChanged(int index);
        void onBookClick(View v, BookEntry entry, int type);
        void onBookActionClick(View v, BookEntry entry);
        void onBookThumbClick(View v, BookEntry entry);
        void onBookDetailClick(View v, BookEntry entry);
        void onBookLongPress(View v, BookEntry entry);
        void onMenuClick(View v, int type);
    }

    // 履歴ホルダ
    class RecentBooksHolder extends RecyclerView.ViewHolder {
        /**
         * The empty text lets section 0 stay visible with no books, where the other grid sections
         * collapse.
         */
        LinearLayout container;
        GridView bookGrid;
        TextView emptyText;
        TextView moreButton;

        public RecentBooksHolder(View v) {
            super(v);
            container = (LinearLayout)v.findViewById(R.id.recentContainer);
            bookGrid = (GridView)v.findViewById(R.id.recentGrid);
            emptyText = (TextView)v.findViewById(R.id.emptyText);
            moreButton = (TextView)v.findViewById(R.id.recentMoreButton);
        }
    }

    class RecentAddedHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        GridView bookGrid;
        TextView titleText;
        TextView moreButton;

        /**
         * Sections 1, 4 and 5 inflate the same preview layout, so this holder and the two below
         * look up the same ids.
         */
        public RecentAddedHolder(View v) {
            super(v);
            container = (LinearLayout)v.findViewById(R.id.previewContainer);
            bookGrid = (GridView)v.findViewById(R.id.previewGrid);
            titleText = (TextView)v.findViewById(R.id.previewTitle);
            moreButton = (TextView)v.findViewById(R.id.previewMoreButton);
        }
    }

    class BonusHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        LinearLayout leftPanel;
        FrameLayout leftThumb;
        LinearLayout rightPanel;
        FrameLayout rightThumb;
        /**
         * Field initializers run after super(v) and before the constructor body, so this padding
         * is ready when the panels use it; sidePadding comes from the enclosing adapter, set in
         * its constructor.
         */
        int thumbPadding = (int)context.getResources().getDimension(R.dimen.shelf_thumb_padding);

        public BonusHolder(View v) {
            super(v);
            container = (LinearLayout)v.findViewById(R.id.bonusContainer);
            leftPanel = (LinearLayout)v.findViewById(R.id.bonusLeftPanel);
            leftPanel.setPadding(sidePadding, thumbPadding, sidePadding, thumbPadding);
            rightPanel = (LinearLayout)v.findViewById(R.id.bonusRightPanel);
            rightPanel.setPadding(sidePadding, thumbPadding, sidePadding, thumbPadding);
            leftThumb = (FrameLayout)v.findViewById(R.id.bonusLeftThumb);
            rightThumb = (FrameLayout)v.findViewById(R.id.bonusRightThumb);
        }
    }

    class DownloadedHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        RelativeLayout downloadButton;
        RelativeLayout thumbWrapper;
        ThumbnailView thumbnail;
        RelativeLayout infoPanel;
        TextView countText;

        int thumbPadding = (int)context.getResources().getDimension(R.dimen.shelf_thumb_coner_padding);
        /**
         * leftPadding stays 0, so the wrapper gets only vertical padding.
         */
        int leftPadding = 0;

        public DownloadedHolder(View v) {
            super(v);
            container = (RelativeLayout)v.findViewById(R.id.downloadedContainer);
            downloadButton = (RelativeLayout)v.findViewById(R.id.downloadedDownloadButton);
            thumbWrapper = (RelativeLayout) v.findViewById(R.id.thumbnailWrapper);
            thumbWrapper.setPadding(leftPadding, thumbPadding, leftPadding, thumbPadding);
            thumbnail = (ThumbnailView)v.findViewById(R.id.contentImage);
            infoPanel = (RelativeLayout)v.findViewById(R.id.downloadedPanel);
            countText = (TextView)v.findViewById(R.id.downloadedText);
        }
    }

    class UnpurchasedHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        GridView bookGrid;
        TextView titleText;
        TextView moreButton;

        public UnpurchasedHolder(View v) {
            super(v);
            container = (LinearLayout)v.findViewById(R.id.previewContainer);
            bookGrid = (GridView)v.findViewById(R.id.previewGrid);
            titleText = (TextView)v.findViewById(R.id.previewTitle);
            moreButton = (TextView)v.findViewById(R.id.previewMoreButton);
        }
    }

    class RecommendHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        GridView bookGrid;
        TextView titleText;
        TextView moreButton;

        public RecommendHolder(View v) {
            super(v);
            container = (LinearLayout)v.findViewById(R.id.previewContainer);
            bookGrid = (GridView)v.findViewById(R.id.previewGrid);
            titleText = (TextView)v.findViewById(R.id.previewTitle);
            moreButton = (TextView)v.findViewById(R.id.previewMoreButton);
        }
    }

    class PrimeHolder extends RecyclerView.ViewHolder {
        RelativeLayout contentPanel;

        RelativeLayout placeholderPanel;
        TextView labelText;

        /**
         * Serves both sections 6 and 8; binding decides which of its panels shows.
         */
        public PrimeHolder(View v) {
            super(v);
            contentPanel = (RelativeLayout)v.findViewById(R.id.contentPanel);
            placeholderPanel = (RelativeLayout)v.findViewById(R.id.primeHomePanel);
            labelText = (TextView)v.findViewById(R.id.primeHomeText);
        }
    }

    class PrimeFreeHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView titleText;

        RelativeLayout primeButton;
        ShelfAdapter2.SectionType sectionType;
        RelativeLayout thumbRow;
        ThumbnailView thumbnail;
        TextView bookTitle;
        TextView authorText;
        TextView priceText;
        TextView actionText;

        /**
         * type is only ever PRIME_FREE here; the thumbnail's id is the one the section 7 touch
         * listener looks up.
         */
        public PrimeFreeHolder(View v, ShelfAdapter2.SectionType type) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.primeContainer);
            primeButton = (RelativeLayout)v.findViewById(R.id.primeButton);
            titleText = (TextView)v.findViewById(R.id.previewTitleText);

            sectionType = type;
            thumbRow = (RelativeLayout) v.findViewById(R.id.primeFreeRelative);
            thumbnail = (ThumbnailView) v.findViewById(R.id.contentImage);
            bookTitle = (TextView) v.findViewById(R.id.contentTitleText);
            authorText = (TextView) v.findViewById(R.id.contentAuthorText);
            priceText = (TextView) v.findViewById(R.id.priceText);
            actionText = (TextView) v.findViewById(R.id.contentActionText);
        }
    }

    class MangaRowHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        RelativeLayout rowHeader;
        RelativeLayout rowContainer;
        RecyclerView bookList;
        TextView titleText;
        TextView subtitleText;
        View divider;

        ShelfAdapter2.SectionType sectionType;

        /**
         * Padding depends on the row kind: the popular-female row has no bottom padding, the
         * popular-male row no top padding, and the others both, with topPadding 0 when the
         * configuration is enabled. The home background color is applied only when the
         * configuration is disabled.
         */
        public MangaRowHolder(View v, ShelfAdapter2.SectionType type) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.primeContainer);
            rowHeader = (RelativeLayout)v.findViewById(R.id.primeFreeRelative);
            rowContainer = (RelativeLayout)v.findViewById(R.id.mangaAutoRowContainer);
            bookList = (RecyclerView)v.findViewById(R.id.mangaAutoRowList);
            titleText = (TextView)v.findViewById(R.id.rowTitle);
            subtitleText = (TextView)v.findViewById(R.id.previewTitleText);
            divider = v.findViewById(R.id.priceSection);

            sectionType = type;

            if (type == SectionType.POPULAR_FEMALE_MANGA) {
                rowContainer.setPadding(sidePadding, topPadding, sidePadding, 0);
            } else if (type == SectionType.POPULAR_MALE_MANGA) {
                rowContainer.setPadding(sidePadding, 0, sidePadding, bottomPadding);
            } else {
                rowContainer.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
            }
            if (!configuration.isEnabled()) {
                rowContainer.setBackgroundColor(backgroundColor);
            }
        }
    }

    class MoreHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView titleText;
        TextView moreText;

        /**
         * These ids are the ones MoreClickListener switches on.
         */
        public MoreHolder(View v) {
            super(v);
            container = (LinearLayout)v.findViewById(R.id.primeMoreContainer);
            titleText = (TextView)v.findViewById(R.id.primeMoreTitle);
            moreText = (TextView)v.findViewById(R.id.primeMoreButton);
        }
    }

    class MenuHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        LinearLayout menuFirst;
        LinearLayout menuSecond;
        LinearLayout menuThird;

        public MenuHolder(View v) {
            super(v);
            container = (LinearLayout)v.findViewById(R.id.menuContainer);
            menuFirst = (LinearLayout)v.findViewById(R.id.menuFirst);
            menuSecond = (LinearLayout)v.findViewById(R.id.menuSecond);
            menuThird = (LinearLayout)v.findViewById(R.id.menuThird);
        }
    }

    class TagHolder extends RecyclerView.ViewHolder {
        TagLayout tagLayout;
        LinearLayout tagHeader;
        LinearLayout emptyTag;

        public TagHolder(View v) {
            super(v);
            tagLayout = (TagLayout)v.findViewById(R.id.tagTextFlow);
            tagHeader = (LinearLayout)v.findViewById(R.id.tagHeader);
            emptyTag = (LinearLayout)v.findViewById(R.id.emptyTag);
        }
    }

    class FooterHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView footerText;

        public FooterHolder(View v) {
            super(v);
            container = (RelativeLayout)v.findViewById(R.id.footerContainer);
            footerText = (TextView)v.findViewById(R.id.footerText);
        }
    }

    /*-------------------------------------------------
     *
     *      CLICK LISTENERS
     *
     *-------------------------------------------------*/

    // 全部表示
    public class RecentBooksClickListener implements View.OnClickListener {
        /**
         * Each listener below reads the adapter's listener field at click time, so it follows
         * later setListener calls, and most of them ignore clicks while it is null.
         */
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onRecentBooksClick(view);
            }
        }
    }

    public class RecentAddedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onRecentAddedMoreClick(view);
            }
        }
    }

    public class BonusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Left panel reports onBonusLeftClick, right panel onBonusMoreClick; other ids do
                // nothing.
                switch (view.getId()) {
                    case R.id.bonusLeftPanel:
                        listener.onBonusLeftClick(view);
                        break;
                    case R.id.bonusRightPanel:
                        listener.onBonusMoreClick(view);
                        break;
                }
            }
        }
    }

    public class DownloadedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Forwards a tap on section 3's download button to the shelf listener.
            listener.onDownloadedClick(view);
        }
    }

    public class UnpurchasedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onUnpurchasedMoreClick(view);
            }
        }
    }

    public class RecommendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onRecommendMoreClick(view);
            }
        }
    }

    public class MoreClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                // The more button reports onTitleClick and the title reports onPrimeFreeClick;
                // other ids do nothing.
                switch (view.getId()) {
                    case R.id.primeMoreButton:
                        listener.onTitleClick(view);
                        break;
                    case R.id.primeMoreTitle:
                        listener.onPrimeFreeClick(view);
                        break;
                }
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                // The first item reports a menu click with section number 12; the second and third
                // have callbacks of their own.
                switch (view.getId()) {
                    case R.id.menuFirst:
                        listener.onMenuClick(view, 12);
                        break;
                    case R.id.menuSecond:
                        listener.onMenuSecondClick(view);
                        break;
                    case R.id.menuThird:
                        listener.onMenuThirdClick(view);
                        break;
                }
            }
        }
    }

    public class FooterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onFooterClick(view);
            }
        }
    }

    public class PrimeFreeBookClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Sends the first prime-free entry with section number 7, the same payload the section
            // 7 touch listener sends; a null or empty list sends nothing.
            if (listener != null && primeFreeList != null && primeFreeList.size() > 0) {
                listener.onBookClick(view, (BookEntry)primeFreeList.get(0), 7);
            }
        }
    }

    public class RowClickListener implements View.OnClickListener {
        /**
         * Section number fixed when binding creates the listener, reported through onMenuClick
         * rather than a book callback.
         */
        private int sectionType;

        public RowClickListener(int sectionType) {
            this.sectionType = sectionType;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onMenuClick(view, this.sectionType);
            }
        }
    }
}
