/*
 * A ViewPager that delays a one-shot page-selection callback until layout and drawing go quiet,
 * saves the previous page and reports the new page to an analytics tracker on each setCurrentItem
 * call, and tells a scroll controller once per reset which way the pager moved. selectPage stores
 * a listener and index, then each onLayout and onDraw re-posts a 200 ms message, so the callback
 * fires only 200 ms after the last layout or draw and then clears itself. resetPageMove re-arms
 * the direction report. Both touch handlers turn an IllegalArgumentException from the base class
 * into a false result.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.analytics.AnalyticsTracker;
import app.shelf.CommonEnvironment;

public class BSFragmentViewPager extends ViewPager
{
    /**
     * Page shown before the latest setCurrentItem call; it stays -1 until the first call, and
     * setBeforeIndex can overwrite it.
     */
    private int beforeIndex;
    private Handler callbackHandler;
    List gestureExclusionRects;
    private PageIndexListener pageSelectListener;
    private ShelfScrollController pageMoveListener;
    /**
     * Latch so the scroll controller gets at most one direction report until resetPageMove clears
     * it.
     */
    private boolean pageMoveNotified;
    /**
     * -1 means no selection is pending.
     */
    private int pendingIndex;
    
    public BSFragmentViewPager(final Context context, final AttributeSet set) {
        super(context, set);
        pageSelectListener = null;
        pendingIndex = -1;
        beforeIndex = -1;
        pageMoveListener = null;
        pageMoveNotified = false;
        // Delivers the pending page selection once layout and drawing have settled
        callbackHandler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                if (pageSelectListener != null) {
                    pageSelectListener.onPageSelected(pendingIndex);
                    pageSelectListener = null;
                    pendingIndex = -1;
                }
            }
        };
    }
    
    public void resetPageMove() {
        pageMoveNotified = false;
        if (pageMoveListener != null) {
            pageMoveListener.onReset();
        }
    }
    
    public void setCurrentItem(final int currentItem) {
        beforeIndex = this.getCurrentItem();
        super.setCurrentItem(currentItem);
        if (CommonEnvironment.getCurrentActivity() != null) {
            AnalyticsTracker.getInstance().trackPage(CommonEnvironment.getCurrentActivity(), AnalyticsTracker.getInstance().getPageName(currentItem));
        }
    }
    
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (pageSelectListener != null) {
            // Removing the queued message before re-posting it debounces the callback: with frames
            // drawn every 16 ms, it waits until 200 ms after the last frame.
            callbackHandler.removeMessages(0);
            callbackHandler.sendEmptyMessageDelayed(0, 200L);
        }
    }
    
    public boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
        if (!this.isEnabled()) {
            return false;
        }
        // While fake dragging, every event is intercepted.
        if (this.isFakeDragging()) {
            return true;
        }
        try {
            return super.onInterceptTouchEvent(motionEvent);
        }
        catch (IllegalArgumentException ex) {
            // The event is treated as not intercepted instead of letting the exception propagate.
            return false;
        }
    }
    
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        if (pageSelectListener != null) {
            callbackHandler.removeMessages(0);
            callbackHandler.sendEmptyMessageDelayed(0, 200L);
        }
        // Keeps system back gestures from stealing horizontal page swipes
        if (Build.VERSION.SDK_INT >= 29) {
            // The exclusion rect spans the full view in its own coordinates and is rebuilt on every
            // layout.
            final Rect rect = new Rect();
            rect.set(0, 0, right - left, bottom - top);
            (gestureExclusionRects = new ArrayList()).add(rect);
            setSystemGestureExclusionRects(gestureExclusionRects);
        }
        super.onLayout(changed, left, top, right, bottom);
    }
    
    protected void onScrollChanged(final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
        // Acts only while the controller reports scroll state 1 and no direction has been sent
        // since the last reset.
        if (pageMoveListener != null && !pageMoveNotified && pageMoveListener.getScrollState() == 1) {
            pageMoveNotified = true;
            // A growing scroll offset enables the controller's scrolling, and an equal or
            // shrinking one disables it; for example 0 to 40 enables, and 40 to 40 disables.
            if (scrollX > oldScrollX) {
                pageMoveListener.setScrollEnabled(true);
            }
            else {
                pageMoveListener.setScrollEnabled(false);
            }
        }
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
    }
    
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        try {
            return super.onTouchEvent(motionEvent);
        }
        catch (IllegalArgumentException ex) {
            return false;
        }
    }
    
    public void selectPage(final int pendingIndex, final PageIndexListener pageIndexListener) {
        pageSelectListener = pageIndexListener;
        this.pendingIndex = pendingIndex;
        // A jump without animation through the override below, which also updates beforeIndex and
        // analytics; the layout and draw it causes start the 200 ms wait.
        this.setCurrentItem(pendingIndex, false);
    }
    
    public int getBeforeIndex() {
        return beforeIndex;
    }
    
    public void setBeforeIndex(final int beforeIndex) {
        this.beforeIndex = beforeIndex;
    }
    
    @Override
    public void setCurrentItem(final int currentItem, final boolean smoothScroll) {
        // The old page is captured before super changes it, otherwise beforeIndex would equal the
        // new page.
        beforeIndex = this.getCurrentItem();
        super.setCurrentItem(currentItem, smoothScroll);
        // The page is tracked only while an activity is current.
        if (CommonEnvironment.getCurrentActivity() != null) {
            AnalyticsTracker.getInstance().trackPage(CommonEnvironment.getCurrentActivity(), AnalyticsTracker.getInstance().getPageName(currentItem));
        }
    }
    
    public void setOnPageMoveListener(final ShelfScrollController pageMoveListener) {
        this.pageMoveListener = pageMoveListener;
    }
    
    public interface PageIndexListener
    {
        void onPageSelected(final int p0);
    }
}
