package jp.telbevo.reader.shelf.swiperefresh;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Swipe-to-refresh around the home shelf's list. The list inside is named with setTargetView, as
 * it may sit deeper than a direct child. The spinner stops by itself after the time given to
 * setRefreshTimeout.
 */
public class ShelfSwipeRefreshLayout extends SwipeRefreshLayout {

    private View target;
    private final Runnable stopRefreshing = new Runnable() {
        @Override
        public void run() {
            setRefreshing(false);
        }
    };

    public ShelfSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ShelfSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetView(View target, OnRefreshListener listener) {
        this.target = target;
        setOnRefreshListener(listener);
    }

    @Override
    public boolean canChildScrollUp() {
        if (target != null) {
            return target.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }

    /** Callable from any thread (the home's refresh task calls it in the background). */
    public void setSwipeRefreshEnabled(final boolean enabled) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setEnabled(enabled);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setEnabled(enabled);
                }
            });
        }
    }

    /** 0 stops the spinner now; a positive time shows it and stops it after that many ms. */
    public void setRefreshTimeout(int millis) {
        removeCallbacks(stopRefreshing);
        if (millis <= 0) {
            setRefreshing(false);
        } else {
            setRefreshing(true);
            postDelayed(stopRefreshing, millis);
        }
    }

    /** Moves the refresh indicator down by offset pixels (the store page hides it while reloading). */
    public void setIndicatorOffset(int offset) {
        setProgressViewOffset(false, offset, offset + getProgressCircleDiameter() * 2);
    }
}
