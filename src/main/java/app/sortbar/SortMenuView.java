/*
 * Builds a hidden sort menu of ten buttons under a header, inflated from view_sort_menu into this
 * FrameLayout. setSortType chooses which buttons are visible for a shelf mode and changes some
 * backgrounds; owners attach a click handler to each button. The chosen sort is kept by view id:
 * setSelected marks one button and records its id, while clearSelection unmarks all ten and resets
 * the record to -1.
 */
package app.sortbar;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import jp.telbevo.reader.R;

public class SortMenuView extends FrameLayout {
    private Activity activity;
    /**
     * Pixel height from SHELF_SORT_BOX_HEIGHT, applied once as the header's minimum height.
     */
    private int barHeight;
    private LinearLayout dateButton;
    private LinearLayout dlSizeButton;
    private LinearLayout dlStartDateButton;
    private LinearLayout genreButton;
    private LinearLayout headerLayout;
    private LinearLayout purchaseButton;
    private LinearLayout readingButton;
    private LinearLayout rootLayout;
    /**
     * Holds the view id last passed to setSelected, not a position among the buttons; -1 means
     * nothing chosen.
     */
    private int selectedIndex;
    private LinearLayout shelfButton;
    private LinearLayout titleButton;
    private LinearLayout authorButton;
    private LinearLayout sizeButton;

    /**
     * SORT_TYPE_ALL has no case of its own in setSortType and falls to the default, which shows
     * every button.
     */
    public enum SortType {
        SORT_TYPE_ALL,
        SORT_TYPE_SHELF,
        SORT_TYPE_SAMPLE,
        SORT_TYPE_KEEP,
        SORT_TYPE_SEARCH,
        SORT_TYPE_BOOKMARK,
        SORT_TYPE_FREE_HISTORY,
        SORT_TYPE_DOWNLOADED
    }

    public SortMenuView(Activity activity) {
        super(activity);
        this.rootLayout = null;
        this.headerLayout = null;
        this.titleButton = null;
        this.authorButton = null;
        this.purchaseButton = null;
        this.genreButton = null;
        this.shelfButton = null;
        this.dateButton = null;
        this.sizeButton = null;
        this.readingButton = null;
        this.dlSizeButton = null;
        this.dlStartDateButton = null;
        this.selectedIndex = -1;
        this.barHeight = 0;
        this.activity = activity;
        // Inflating with a null parent means the root's own layout_ attributes are not applied;
        // addView below gives it this frame's default layout params.
        this.rootLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.view_sort_menu, null);
        this.headerLayout = (LinearLayout) this.rootLayout.findViewById(R.id.sort_menu_tag_header);
        this.barHeight = activity.getResources().getDimensionPixelSize(R.dimen.SHELF_SORT_BOX_HEIGHT);
        this.headerLayout.setMinimumHeight(this.barHeight);
        // Consumes touches on the header so they do not reach views behind the menu.
        this.headerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // setSortType and clearSelection use these fields without null checks, so all ten ids must
        // exist in the layout, while the event setters skip a missing one.
        this.titleButton = (LinearLayout) this.rootLayout.findViewById(R.id.sortbar_title);
        this.authorButton = (LinearLayout) this.rootLayout.findViewById(R.id.sortbar_author);
        this.purchaseButton = (LinearLayout) this.rootLayout.findViewById(R.id.sortbar_purchase);
        this.genreButton = (LinearLayout) this.rootLayout.findViewById(R.id.sortbar_genre);
        this.shelfButton = (LinearLayout) this.rootLayout.findViewById(R.id.sortbar_shelf);
        this.dateButton = (LinearLayout) this.rootLayout.findViewById(R.id.sortbar_dldate);
        this.sizeButton = (LinearLayout) this.rootLayout.findViewById(R.id.sortbar_size);
        this.readingButton = (LinearLayout) this.rootLayout.findViewById(R.id.sortbar_reading_date);
        this.dlSizeButton = (LinearLayout) this.rootLayout.findViewById(R.id.sortbar_dlsize);
        this.dlStartDateButton = (LinearLayout) this.rootLayout.findViewById(R.id.sortbar_dl_start_date);
        addView(this.rootLayout);
        // 8 is View.GONE; the menu starts hidden until its owner shows it.
        setVisibility(8);
    }

    /**
     * Sets the visibility of the buttons (0 is View.VISIBLE, 8 is View.GONE) for the given type.
     * Background changes made in some cases are never undone by the others, so after
     * SORT_TYPE_SAMPLE the title button keeps btn_sort_03 when switched to SORT_TYPE_SHELF. A null
     * type throws NullPointerException at the switch.
     */
    public void setSortType(SortType type) {
        switch (type) {
            // Shelf: purchase, title, author, genre and size are shown.
            case SORT_TYPE_SHELF:
                this.dlStartDateButton.setVisibility(8);
                this.purchaseButton.setVisibility(0);
                this.dateButton.setVisibility(8);
                this.readingButton.setVisibility(8);
                this.titleButton.setVisibility(0);
                this.authorButton.setVisibility(0);
                this.shelfButton.setVisibility(8);
                this.genreButton.setVisibility(0);
                this.sizeButton.setVisibility(0);
                this.dlSizeButton.setVisibility(8);
                return;
            // Sample: title, author, genre and size are shown, and title gets the btn_sort_03
            // background.
            case SORT_TYPE_SAMPLE:
                this.dlStartDateButton.setVisibility(8);
                this.purchaseButton.setVisibility(8);
                this.dateButton.setVisibility(8);
                this.readingButton.setVisibility(8);
                this.titleButton.setBackgroundDrawable(ContextCompat.getDrawable(this.activity, R.drawable.btn_sort_03));
                this.titleButton.setVisibility(0);
                this.authorButton.setVisibility(0);
                this.shelfButton.setVisibility(8);
                this.genreButton.setVisibility(0);
                this.sizeButton.setVisibility(0);
                this.dlSizeButton.setVisibility(8);
                return;
            // Keep: date (sortbar_dldate), title, author and genre are shown, and genre gets the
            // btn_sort_select background.
            case SORT_TYPE_KEEP:
                this.dlStartDateButton.setVisibility(8);
                this.purchaseButton.setVisibility(8);
                this.dateButton.setVisibility(0);
                this.readingButton.setVisibility(8);
                this.titleButton.setVisibility(0);
                this.authorButton.setVisibility(0);
                this.shelfButton.setVisibility(8);
                this.genreButton.setVisibility(0);
                this.sizeButton.setVisibility(8);
                this.dlSizeButton.setVisibility(8);
                this.genreButton.setBackgroundDrawable(ContextCompat.getDrawable(this.activity, R.drawable.btn_sort_select));
                return;
            // Search: purchase, title, author, shelf and size are shown; unlike Shelf, genre is
            // hidden and shelf shown.
            case SORT_TYPE_SEARCH:
                this.dlStartDateButton.setVisibility(8);
                this.purchaseButton.setVisibility(0);
                this.dateButton.setVisibility(8);
                this.readingButton.setVisibility(8);
                this.titleButton.setVisibility(0);
                this.authorButton.setVisibility(0);
                this.shelfButton.setVisibility(0);
                this.genreButton.setVisibility(8);
                this.sizeButton.setVisibility(0);
                this.dlSizeButton.setVisibility(8);
                return;
            // Bookmark: purchase, title, author and shelf are shown, and shelf gets
            // btn_sort_select through setBackgroundResource.
            case SORT_TYPE_BOOKMARK:
                this.dlStartDateButton.setVisibility(8);
                this.purchaseButton.setVisibility(0);
                this.dateButton.setVisibility(8);
                this.readingButton.setVisibility(8);
                this.titleButton.setVisibility(0);
                this.authorButton.setVisibility(0);
                this.shelfButton.setVisibility(0);
                this.genreButton.setVisibility(8);
                this.dateButton.setVisibility(8);
                this.sizeButton.setVisibility(8);
                this.dlSizeButton.setVisibility(8);
                this.shelfButton.setBackgroundResource(R.drawable.btn_sort_select);
                return;
            // Free history: only reading (sortbar_reading_date), title and author are shown, and
            // author gets btn_sort_select.
            case SORT_TYPE_FREE_HISTORY:
                this.dlStartDateButton.setVisibility(8);
                this.purchaseButton.setVisibility(8);
                this.dateButton.setVisibility(8);
                this.readingButton.setVisibility(0);
                this.titleButton.setVisibility(0);
                this.authorButton.setVisibility(0);
                this.shelfButton.setVisibility(8);
                this.genreButton.setVisibility(8);
                this.sizeButton.setVisibility(8);
                this.dlSizeButton.setVisibility(8);
                this.authorButton.setBackgroundResource(R.drawable.btn_sort_select);
                return;
            // Downloaded: only the dl start date and dl size buttons are shown.
            case SORT_TYPE_DOWNLOADED:
                this.dlStartDateButton.setVisibility(0);
                this.purchaseButton.setVisibility(8);
                this.dateButton.setVisibility(8);
                this.readingButton.setVisibility(8);
                this.titleButton.setVisibility(8);
                this.authorButton.setVisibility(8);
                this.shelfButton.setVisibility(8);
                this.genreButton.setVisibility(8);
                this.sizeButton.setVisibility(8);
                this.dlSizeButton.setVisibility(0);
                return;
            // Reached only by SORT_TYPE_ALL: all ten are shown, and purchase, date, reading and
            // size get the btn_sort_02 background.
            default:
                this.dlStartDateButton.setVisibility(0);
                this.purchaseButton.setVisibility(0);
                this.dateButton.setVisibility(0);
                this.readingButton.setVisibility(0);
                this.purchaseButton.setBackgroundDrawable(ContextCompat.getDrawable(this.activity, R.drawable.btn_sort_02));
                this.dateButton.setBackgroundDrawable(ContextCompat.getDrawable(this.activity, R.drawable.btn_sort_02));
                this.readingButton.setBackgroundDrawable(ContextCompat.getDrawable(this.activity, R.drawable.btn_sort_02));
                this.titleButton.setVisibility(0);
                this.authorButton.setVisibility(0);
                this.shelfButton.setVisibility(0);
                this.genreButton.setVisibility(0);
                this.sizeButton.setVisibility(0);
                this.dlSizeButton.setVisibility(0);
                this.sizeButton.setBackgroundDrawable(ContextCompat.getDrawable(this.activity, R.drawable.btn_sort_02));
                return;
        }
    }

    /**
     * Unmarks every button whether shown or not, which setSelected does not do, so calling this
     * first keeps a single button marked.
     */
    public void clearSelection() {
        this.titleButton.setSelected(false);
        this.authorButton.setSelected(false);
        this.purchaseButton.setSelected(false);
        this.genreButton.setSelected(false);
        this.shelfButton.setSelected(false);
        this.dateButton.setSelected(false);
        this.sizeButton.setSelected(false);
        this.readingButton.setSelected(false);
        this.dlStartDateButton.setSelected(false);
        this.dlSizeButton.setSelected(false);
        this.selectedIndex = -1;
    }

    /**
     * Returns the view id recorded by setSelected, or -1.
     */
    public int getSelected() {
        return this.selectedIndex;
    }

    /**
     * Registers the click handler and enables the button. After setSortType, author is shown in
     * every type but SORT_TYPE_DOWNLOADED.
     */
    public void setAuthorButtonEvent(View.OnClickListener listener) {
        LinearLayout linearLayout = this.authorButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnClickListener(listener);
        this.authorButton.setEnabled(true);
    }

    /**
     * dl size is shown only for SORT_TYPE_ALL and SORT_TYPE_DOWNLOADED.
     */
    public void setDLSizeButtonEvent(View.OnClickListener listener) {
        LinearLayout linearLayout = this.dlSizeButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnClickListener(listener);
        this.dlSizeButton.setEnabled(true);
    }

    /**
     * date (sortbar_dldate) is shown only for SORT_TYPE_ALL and SORT_TYPE_KEEP.
     */
    public void setDateButtonEvent(View.OnClickListener listener) {
        LinearLayout linearLayout = this.dateButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnClickListener(listener);
        this.dateButton.setEnabled(true);
    }

    /**
     * dl start date is shown only for SORT_TYPE_ALL and SORT_TYPE_DOWNLOADED.
     */
    public void setDlStartDateButtonEvent(View.OnClickListener listener) {
        LinearLayout linearLayout = this.dlStartDateButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnClickListener(listener);
        this.dlStartDateButton.setEnabled(true);
    }

    /**
     * genre is shown for ALL, SHELF, SAMPLE and KEEP.
     */
    public void setGenreButtonEvent(View.OnClickListener listener) {
        LinearLayout linearLayout = this.genreButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnClickListener(listener);
        this.genreButton.setEnabled(true);
    }

    /**
     * purchase is shown for ALL, SHELF, SEARCH and BOOKMARK.
     */
    public void setPurchaseButtonEvent(View.OnClickListener listener) {
        LinearLayout linearLayout = this.purchaseButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnClickListener(listener);
        this.purchaseButton.setEnabled(true);
    }

    /**
     * reading is shown only for ALL and FREE_HISTORY.
     */
    public void setReadingButtonEvent(View.OnClickListener listener) {
        LinearLayout linearLayout = this.readingButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnClickListener(listener);
        this.readingButton.setEnabled(true);
    }

    /**
     * id is a view id inside the inflated layout, for example R.id.sortbar_title. The record is
     * updated before the lookup, and an id not in the layout makes findViewById return null and
     * the call throw. Other buttons stay marked unless clearSelection ran first.
     */
    public void setSelected(int id) {
        this.selectedIndex = id;
        this.rootLayout.findViewById(id).setSelected(true);
    }

    /**
     * shelf is shown for ALL, SEARCH and BOOKMARK.
     */
    public void setShelfButtonEvent(View.OnClickListener listener) {
        LinearLayout linearLayout = this.shelfButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnClickListener(listener);
        this.shelfButton.setEnabled(true);
    }

    /**
     * size is shown for ALL, SHELF, SAMPLE and SEARCH.
     */
    public void setSizeButtonEvent(View.OnClickListener listener) {
        LinearLayout linearLayout = this.sizeButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnClickListener(listener);
        this.sizeButton.setEnabled(true);
    }

    /**
     * title is shown in every type but DOWNLOADED, the same as author.
     */
    public void setTitleButtonEvent(View.OnClickListener listener) {
        LinearLayout linearLayout = this.titleButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnClickListener(listener);
        this.titleButton.setEnabled(true);
    }
}
