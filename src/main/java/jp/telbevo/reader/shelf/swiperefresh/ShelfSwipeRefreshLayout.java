package jp.telbevo.reader.shelf.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh around a shelf list or the store's web page. The pull is only taken while the
 * target view is scrolled to its top, and it can be switched off while a page loads.
 */
public class ShelfSwipeRefreshLayout extends SwipeRefreshLayout {
    private View target = null;
    private boolean swipeRefreshEnabled = true;

    public ShelfSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ShelfSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view whose scroll position decides whether a pull starts a refresh. */
    public void setTargetView(View target, OnRefreshListener listener) {
        this.target = target;
        setOnRefreshListener(listener);
    }

    public void setSwipeRefreshEnabled(boolean enabled) {
        this.swipeRefreshEnabled = enabled;
        setEnabled(enabled);
        if (!enabled) {
            setRefreshing(false);
        }
    }

    /** Moves the refresh indicator down by offset pixels (out of sight for large values). */
    public void setIndicatorOffset(int offset) {
        setProgressViewOffset(false, offset, offset + getProgressCircleDiameter() * 2);
    }

    /** Ends the refresh indicator after timeout milliseconds. */
    public void setRefreshTimeout(int timeout) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(false);
            }
        }, timeout);
    }

    @Override
    public boolean canChildScrollUp() {
        if (!swipeRefreshEnabled) {
            return true;
        }
        if (target != null) {
            return target.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
