/*
 * Builds a hidden bar holding a header with select and release buttons, inflated from
 * view_select_bar into this FrameLayout. Owners attach a touch handler to each button and switch
 * the header between expanded and collapsed with setExpanded.
 */
package app.sortbar;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.telbevo.reader.R;

public class SelectBarView extends FrameLayout {
    private Activity activity;
    /**
     * Pixel height from SHELF_SORT_BOX_HEIGHT; the header's minimum height when expanded and the
     * base of the collapsed one.
     */
    private int barHeight;
    private LinearLayout headerLayout;
    private LinearLayout releaseButton;
    private LinearLayout rootLayout;
    private LinearLayout selectButton;

    public SelectBarView(Activity activity) {
        super(activity);
        this.rootLayout = null;
        this.headerLayout = null;
        this.selectButton = null;
        this.releaseButton = null;
        this.barHeight = 0;
        this.activity = activity;
        this.rootLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.view_select_bar, null);
        this.headerLayout = (LinearLayout) this.rootLayout.findViewById(R.id.select_bar_tag_header);
        this.barHeight = activity.getResources().getDimensionPixelSize(R.dimen.SHELF_SORT_BOX_HEIGHT);
        this.headerLayout.setMinimumHeight(this.barHeight);
        // Consumes touches landing on the header itself so they do not reach views underneath.
        this.headerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.selectButton = (LinearLayout) this.rootLayout.findViewById(R.id.select_bar_tag_select);
        this.releaseButton = (LinearLayout) this.rootLayout.findViewById(R.id.select_bar_tag_release);
        // 0 is View.VISIBLE and the 8 below is View.GONE: both buttons are shown, while the whole
        // bar starts hidden until its owner shows it.
        this.selectButton.setVisibility(0);
        this.releaseButton.setVisibility(0);
        addView(this.rootLayout);
        setVisibility(8);
    }

    /**
     * Expanded copies the header's top padding to its bottom and restores the full minimum height;
     * collapsed drops the bottom padding and shrinks the minimum by the top padding. With
     * barHeight 48 and top padding 6: expanded gives bottom 6 and minimum 48, collapsed gives
     * bottom 0 and minimum 42.
     */
    public void setExpanded(boolean expand) {
        LinearLayout linearLayout = this.headerLayout;
        if (linearLayout == null) {
            return;
        }
        if (expand) {
            linearLayout.setPadding(linearLayout.getPaddingLeft(), this.headerLayout.getPaddingTop(), this.headerLayout.getPaddingRight(), this.headerLayout.getPaddingTop());
            this.headerLayout.setMinimumHeight(this.barHeight);
            return;
        }
        linearLayout.setPadding(linearLayout.getPaddingLeft(), this.headerLayout.getPaddingTop(), this.headerLayout.getPaddingRight(), 0);
        this.headerLayout.setMinimumHeight(this.barHeight - this.headerLayout.getPaddingTop());
    }

    /**
     * Attaching a listener also enables the button; the null check covers a layout without
     * select_bar_tag_release.
     */
    public void setReleaseButtonEvent(View.OnTouchListener listener) {
        LinearLayout linearLayout = this.releaseButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnTouchListener(listener);
        this.releaseButton.setEnabled(true);
    }

    public void setSelectButtonEvent(View.OnTouchListener listener) {
        LinearLayout linearLayout = this.selectButton;
        if (linearLayout == null) {
            return;
        }
        linearLayout.setOnTouchListener(listener);
        this.selectButton.setEnabled(true);
    }
}
