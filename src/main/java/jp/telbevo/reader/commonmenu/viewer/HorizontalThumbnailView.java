/*
 * A horizontally scrolling adapter view that keeps attached only the thumbnails overlapping its
 * width, recycling the others through a queue. Drags add to scrollOffset and flings start an
 * OverScroller. Each onLayout pass then moves from currentX to scrollOffset: it shifts children by
 * the difference, drops views that left the screen and fills gaps from the adapter. leftViewIndex
 * and rightViewIndex are exclusive bounds around the attached items, and layoutOffset is the left
 * x of the first attached child. A queued start position or coordinate, set through pendingMode,
 * is applied on the next layout instead of the incremental pass.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import app.util.DeviceUtil;
import app.util.LogUtil2;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalThumbnailView extends AdapterView<ListAdapter>
{
    /**
     * Exclusive left bound: the index just before the first attached child, so -1 means item 0 is
     * first.
     */
    private int     leftViewIndex      = -1;
    /**
     * Exclusive right bound: the index just after the last attached child, and the next index
     * fillRight asks the adapter for.
     */
    private int     rightViewIndex     = 0;
    /**
     * Upper limit for scrollOffset; it stays unbounded until onLayout computes it from itemWidth
     * times the item count minus the view width.
     */
    private int     maxScrollX         = Integer.MAX_VALUE;
    private int     layoutOffset       = 0;

    /**
     * The scroll position the children were last laid out for; onLayout shifts them by currentX
     * minus scrollOffset.
     */
    protected int   currentX;
    /**
     * The target scroll position in pixels, changed by drags, flings, pending layouts and
     * removals, and clamped in onLayout.
     */
    protected int   scrollOffset;

    protected ListAdapter adapter;
    private GestureDetector gestureDetector;
    protected OverScroller scroller;

    private Queue<View> recycledViews = new LinkedList<View>();

    /**
     * 0 means nothing pending, 1 means lay out around initialPosition, and 2 means restore the
     * coordinate given to setInitialCoordinate; it is cleared after one attempt.
     */
    private int       pendingMode = 0;
    private int       initialPosition = -1;
    /**
     * Fixed thumbnail width used for all index and offset arithmetic, so the pending layouts
     * assume every item is exactly this wide.
     */
    private int       itemWidth = 0;
    private float     density;
    /**
     * Set by onScroll and read on ACTION_UP to turn the end of a drag into a cancel for the
     * children.
     */
    private boolean   scrolling = false;

    /**
     * Posted from onLayout while the scroller is still moving, so each posted pass advances the
     * fling by one layout.
     */
    private Runnable relayoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            LogUtil2.logTagged( "HorizontalThumbnailView", "##### run." );
            requestLayout();
        }
    };

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e) {
            LogUtil2.logTagged( "HorizontalThumbnailView", "###### getAction#onDown" );
            return handleDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            LogUtil2.logTagged( "HorizontalThumbnailView", "###### getAction#onFling" );
            return handleFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            LogUtil2.logTagged( "HorizontalThumbnailView", "###### getAction#onLongPress" );
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY)
        {
            LogUtil2.logTagged( "HorizontalThumbnailView", "###### getAction#onScroll" );
            // distanceX is positive when the finger moves left, which increases scrollOffset and
            // reveals items further right.
            scrollOffset += (int) distanceX;
            scrolling = true;
            requestLayout();
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            LogUtil2.logTagged( "HorizontalThumbnailView", "###### getAction#onSingleTapConfirmed" );
            return false;
        }
    };

    @Override
    public ListAdapter getAdapter()
    {
        LogUtil2.logTagged( "HorizontalThumbnailView", "#getAdapter is called." );
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        this.adapter = adapter;
        resetViews();
    }

    public HorizontalThumbnailView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        density = context.getResources().getDisplayMetrics().density;
        if( DeviceUtil.isTabletMode( context ) )
        {
            // The tablet width is 130 dp and the phone width 84 dp. At density 1.33, for example,
            // 84 dp becomes (int)(111.72 + 0.5) = 112 px.
            itemWidth = dpToPx( 130 );
        }
        else
        {
            itemWidth = dpToPx( 84 );
        }

        resetState();
    }

    private void addAndMeasureView( View child, int viewPos )
    {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if( params == null )
        {
            params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        }

        // Adding with preventRequestLayout set to true avoids scheduling another layout, since
        // this runs from inside onLayout.
        addViewInLayout( child, viewPos, params, true );

        // Children are measured at most this view's current size, so nothing is measured larger
        // than the last laid-out bounds.
        int widthSpec  = MeasureSpec.makeMeasureSpec( this.getWidth() , MeasureSpec.AT_MOST );
        int heightSpec = MeasureSpec.makeMeasureSpec( this.getHeight(), MeasureSpec.AT_MOST );
        child.measure( widthSpec, heightSpec );
    }

    private synchronized boolean applyPendingLayout()
    {
        int width = 0;
        int[] position = new int[1];
        boolean applied = false;

        if( 1 == pendingMode )
        {
            applied |= layoutAtPosition();
        }
        else if( 2 == pendingMode )
        {
            // Mode 2: the restored coordinate is clamped to maxScrollX; a coordinate of 0 or less
            // is not applied here and the normal pass runs instead.
            if( this.maxScrollX < this.scrollOffset )
            {
                this.scrollOffset = this.maxScrollX;
            }
            if( this.scrollOffset > 0 )
            {
                applied |= true;
                removeAllViewsInLayout();
                // The first attached item is the one under scrollOffset. With itemWidth 100,
                // scrollOffset 250 and width 480, leftViewIndex is 2.
                this.leftViewIndex = this.scrollOffset / this.itemWidth;
                width = this.getWidth();
                if( this.scrollOffset % this.itemWidth != 0 )
                {
                    // The width left after the partly shown first item: 250 % 100 = 50, so 100 -
                    // 50 = 50 px of item 2 shows and 430 px remain.
                    width -= ( this.itemWidth - this.scrollOffset % this.itemWidth );
                }

                position[0] = width / this.itemWidth;

                if( width % this.itemWidth != 0 )
                {
                    // The items needed for the remaining width are rounded up: 430 / 100 gives 4,
                    // and the 30 px remainder adds 1, so 5 items follow item 2 and rightViewIndex
                    // is 7.
                    position[0] += 1;
                }

                this.rightViewIndex = this.leftViewIndex + position[0];

                if( this.adapter.getCount() - 1 < this.rightViewIndex )
                {
                    this.rightViewIndex = this.adapter.getCount() - 1;
                }

                this.currentX       = this.scrollOffset;
                // The first child starts left of the edge by the scroll remainder, -50 in the
                // example, so items 2 to 7 span -50 to 550 and cover all 480 px.
                this.layoutOffset   = -( this.currentX % this.itemWidth );
            }
        }

        if( true == applied )
        {
            // Both indices are inclusive while filling; the loop stops early if the adapter
            // returns null.
            for( int i = this.leftViewIndex; i <= this.rightViewIndex; i++ )
            {
                View newChild = adapter.getView( i, recycledViews.poll(), this );
                if( newChild == null )
                {
                    LogUtil2.logVerbose( "HorizontalThumbnailView", "Out of Range index = " + i + " Count = " + adapter.getCount() );
                    break;
                }
                addAndMeasureView( newChild, -1 );
            }

            // Converts the inclusive range back to the exclusive bounds the rest of the view uses.
            this.leftViewIndex--;
            this.rightViewIndex++;
            layoutChildren( 0 );
        }

        return applied;
    }

    private boolean layoutAtPosition()
    {
        boolean applied = false;
        int offset = this.initialPosition + 1;
        int width = this.getWidth();
        int count = this.adapter.getCount();
        // view is the on-screen item count rounded up, minus one: 480 / 100 gives 4, while 400 /
        // 100 gives 3 because the exact fit subtracts one.
        int view  = this.getWidth() / this.itemWidth;

        if( width % this.itemWidth == 0 )
        {
            view -= 1;
        }

        // Positions 0 and 1, and lists that fit on screen, are not applied, so the view stays at
        // the left edge.
        if( ( view < count ) && ( 1 < this.initialPosition ) )
        {
            applied = true;
            int    edge  = 0;
            int    right = 0;
            int    left  = 0;
            // Clears the children and resets the scroll state, including maxScrollX; its
            // requestLayout makes the following pass recompute the bound.
            resetViews();

            if( ( count - offset ) > ( view - 2 ) )
            {
                // Puts the item before initialPosition at the left edge. With 20 items, width 480,
                // itemWidth 100 and position 5, the edge is 400 and items 4 to 8 are shown.
                edge  = this.itemWidth * ( this.initialPosition - 1 );
                left  = this.initialPosition - 1;
                right = left + view;
                LogUtil2.logTagged( "HorizontalThumbnailView", "##### Base Position." );
            }
            else
            {
                // Too close to the end, so the view is aligned to the right end instead. With 10
                // items and position 9, the edge is 1000 - 480 = 520, items 5 to 9 are shown and
                // layoutOffset is -20.
                edge  = ( this.itemWidth * count ) - width;
                right = count - 1;
                left  = right - view;
                LogUtil2.logTagged( "HorizontalThumbnailView", "##### Right edge." );
            }

            this.layoutOffset = -( edge % this.itemWidth );
            this.leftViewIndex = left;
            this.rightViewIndex = right;
            this.scrollOffset = edge;
            this.currentX = edge;
        }
        else
        {
            LogUtil2.logTagged( "HorizontalThumbnailView", "##### Left edge." );
        }

        return applied;
    }

    private void fillEdges( int dx )
    {
        View child;
        int  edge;

        child = getChildAt(getChildCount() - 1);
        if (null != child) {
            // With no children, both edges start at 0, so fillRight fills from the left side of an
            // empty view.
            edge = child.getRight();
        } else {
            edge = 0;
        }
        fillRight(edge, dx);

        child = getChildAt(0);
        if (null != child) {
            edge = child.getLeft();
        } else {
            edge = 0;
        }
        fillLeft(edge, dx);
    }

    private void fillLeft( int leftEdge, int dx )
    {
        while( ( leftEdge + dx ) > 0 && this.leftViewIndex >= 0 )
        {
            View newChild = adapter.getView( this.leftViewIndex, recycledViews.poll(), this );
            if( newChild == null )
            {
                LogUtil2.logVerbose("HorizontalThumbnailView", "Out of Range mLeftViewIndex = " + this.leftViewIndex + " Count = " + adapter.getCount() );
                break;
            }
            addAndMeasureView( newChild, 0 );

            leftEdge -= newChild.getMeasuredWidth();
            this.leftViewIndex--;
            // The new child is inserted before the others, so the layout start moves left by its
            // width and the existing children keep their positions.
            this.layoutOffset -= newChild.getMeasuredWidth();
        }
    }

    private void fillRight( int rightEdge, int dx )
    {
        while( rightEdge + dx < getWidth() && this.rightViewIndex < adapter.getCount() )
        {
            View newChild = adapter.getView( this.rightViewIndex, recycledViews.poll(), this );
            if( newChild == null )
            {
                LogUtil2.logVerbose("HorizontalThumbnailView", "Out of Range mRightViewIndex = " + this.rightViewIndex + " Count = " + adapter.getCount() );
                break;
            }

            addAndMeasureView( newChild, -1 );
            rightEdge += newChild.getMeasuredWidth();

            if( this.rightViewIndex == adapter.getCount() -1 )
            {
                // When the last adapter item is attached, the scroll limit becomes the position at
                // which its right edge meets the view's right edge, using screen edges from before
                // the dx shift is applied.
                this.maxScrollX = ( this.currentX + rightEdge ) - this.getWidth();
            }

            if( this.maxScrollX < 0 )
            {
                this.maxScrollX = 0;
            }

            this.rightViewIndex++;
        }
    }

    private synchronized void resetState()
    {
        this.leftViewIndex  = -1;
        this.rightViewIndex = 0;
        this.layoutOffset   = 0;
        this.currentX       = 0;
        this.scrollOffset   = 0;
        this.maxScrollX     = Integer.MAX_VALUE;

        this.scroller = new OverScroller( getContext() );
        this.gestureDetector = new GestureDetector( getContext(), gestureListener );
    }

    private void layoutChildren( int dx )
    {
        int left, right;
        int childCount = getChildCount();
        if( childCount > 0 )
        {
            left = layoutOffset + dx;
            this.layoutOffset = left;
            for (int i = 0; i < childCount; i++)
            {
                View child = getChildAt(i);
                right = left + child.getMeasuredWidth();
                child.layout(left, 0, right, child.getMeasuredHeight());

                // Each child's right padding is added as a gap before the next child.
                left = right + child.getPaddingRight();
            }
        }
    }

    private void removeOffscreenViews( int dx )
    {
        View child = getChildAt( 0 );
        while( child != null && child.getRight() + dx <= 0 )
        {
            // Removing the first child makes the next one first, so layoutOffset advances by the
            // removed width to keep the remaining children in place.
            this.layoutOffset += child.getMeasuredWidth();
            recycledViews.offer( child );
            removeViewInLayout( child );
            this.leftViewIndex++;
            child = getChildAt( 0 );

        }

        child = getChildAt( getChildCount() - 1 );
        while( child != null && child.getLeft() + dx >= getWidth() )
        {
            recycledViews.offer( child );
            removeViewInLayout( child );
            this.rightViewIndex--;
            child = getChildAt( getChildCount() - 1 );
        }
    }

    private synchronized void resetViews()
    {
        resetState();
        removeAllViewsInLayout();
        requestLayout();
    }

    private synchronized void refreshAfterRemoval()
    {
        int dx = 0;

        // Children map to adapter indices starting just after the exclusive left bound.
        int firstChildIndex = leftViewIndex + 1;
        int childCount = getChildCount();
        for( int i = childCount - 1; i >= 0; --i )
        {
            View child = getChildAt( i );
            // The existing child is passed as the convert view. A non-null result is only checked,
            // never added, so the child passed in stays the view shown.
            View newChild = adapter.getView( firstChildIndex + i, child, this );

            if( newChild == null )
            {
                LogUtil2.logVerbose("HorizontalThumbnailView", "Out of Range index = " + (firstChildIndex + i) + " Count = " + adapter.getCount() );
                removeViewInLayout(child);
                rightViewIndex--;
                // Each item no longer in the adapter pulls the scroll back by one item width, so
                // the remaining content shifts right by that much in the next layout.
                dx -= itemWidth;
            }
        }

        // If every item now fits in the width, the scroll is zeroed, and layoutOffset is folded
        // into dx so the first child returns to x = 0.
        if ((this.itemWidth * this.adapter.getCount()) <= this.getWidth())
        {
            dx += layoutOffset;
            layoutOffset = 0;
            maxScrollX = 0;
        }
        this.scrollOffset += dx;

        requestLayout();
    }

    public boolean isDisplayed( int aPosition )
    {
        LogUtil2.logTagged( "HorizontalThumbnailView", "#IsDisplayed is called." );
        // Because both bounds are exclusive, this is true exactly for positions in the attached
        // range, including partly visible items.
        return ( ( this.leftViewIndex < aPosition ) && ( aPosition < this.rightViewIndex ) );
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent aEvent )
    {
        LogUtil2.logTagged( "HorizontalThumbnailView", "###### dispatchTouchEvent　aEvent = " + aEvent );
        boolean ret = false;
        int childCount = getChildCount();

        for( int i = 0; i < childCount; ++i )
        {
            // Children disabled by onLayout during a fling are re-enabled on every touch event, so
            // they can receive it.
            getChildAt( i ).setEnabled( true );
        }

        ret |= gestureDetector.onTouchEvent( aEvent );

        // Ends a drag by consuming ACTION_UP and passing the children a cancel instead, so lifting
        // the finger does not click a thumbnail.
        if( ( MotionEvent.ACTION_UP == aEvent.getAction() ) && ( true == scrolling ) )
        {
            scrolling = false;
            MotionEvent cancel = MotionEvent.obtain( aEvent );
            cancel.setAction( MotionEvent.ACTION_CANCEL );
            super.dispatchTouchEvent( cancel );
            cancel.recycle();
            return true;
        }
        else
        {
            ret |= super.dispatchTouchEvent( aEvent );
        }
        return ret;
    }

    public int dpToPx( int aDp )
    {
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        return (int) ( ( aDp * density ) + 0.5f );
    }

    public int getCoordinateX()
    {
        LogUtil2.logTagged( "HorizontalThumbnailView", "getCoordinateX is called. mCurrentX = " + this.currentX );
        // The same scroll measure setInitialCoordinate accepts, so the value can be stored and
        // restored later.
        return this.currentX;
    }

    @Override
    public View getSelectedView() {
        LogUtil2.logTagged( "HorizontalThumbnailView", "#getSelectedView is called." );
        return null;
    }

    protected boolean handleDown( MotionEvent e )
    {
        // Touching down stops any fling in progress. Returning true lets dispatchTouchEvent report
        // the down as handled, so the rest of the gesture is delivered here.
        this.scroller.forceFinished(true);
        return true;
    }

    protected boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        synchronized( this )
        {
            // The velocity is negated so that a leftward swipe increases the scroll position; the
            // fling is bounded to the range 0 to maxScrollX.
            scroller.fling(this.scrollOffset, 0, (int)-velocityX, 0, 0, this.maxScrollX, 0, 0);
        }
        requestLayout();

        return true;
    }

    @Override
    protected synchronized void onLayout( boolean changed, int left, int top, int right, int bottom )
    {
        super.onLayout( changed, left, top, right, bottom );
        LogUtil2.logTagged( "HorizontalThumbnailView", "#onLayout is called." );

        if( this.adapter == null )
        {
            LogUtil2.logVerbose( "HorizontalThumbnailView", "Adapter is not set." );
            return;
        }

        // The scroll limit is recomputed on every pass from the item count, so adapter size
        // changes take effect on the next layout.
        this.maxScrollX = ( itemWidth * this.adapter.getCount() ) - this.getWidth();

        if( this.maxScrollX < 0 )
        {
            this.maxScrollX = 0;
        }

        if( this.pendingMode != 0 )
        {
            boolean applied = applyPendingLayout();
            // Cleared whether or not the pending layout applied; a request that did not apply is
            // dropped and the normal pass runs.
            this.pendingMode = 0;

            if( true == applied )
            {
                return;
            }
        }

        // While a fling runs, each pass takes the scroller's current x as the new target.
        if (scroller.computeScrollOffset()) {
            this.scrollOffset = scroller.getCurrX();
        }

        // Clamping to 0 comes first and to maxScrollX second, so a limit of 0 pins the view at 0
        // and stops the fling at either end.
        if ( this.scrollOffset <= 0 )
        {
            this.scrollOffset = 0;
            this.scroller.forceFinished( true );
        }

        if ( this.scrollOffset >= this.maxScrollX )
        {
            this.scrollOffset = this.maxScrollX;
            this.scroller.forceFinished( true );
        }

        // A positive dx moves content right, toward earlier items. Offscreen views are removed
        // before filling, so recycled views are available to fillEdges.
        int dx = this.currentX - this.scrollOffset;
        this.removeOffscreenViews( dx );
        this.fillEdges( dx );
        this.layoutChildren( dx );

        this.currentX = this.scrollOffset;

        // Children stay disabled while the scroller has not reached its final x, so thumbnails
        // cannot be tapped mid-fling.
        if( Math.abs( scroller.getFinalX() - scroller.getCurrX() ) < 0.01 )
        {
            for( int i = 0; i < getChildCount(); ++i )
            {
                getChildAt( i ).setEnabled( true );
            }
        }
        else
        {
            for( int i = 0; i < getChildCount(); ++i )
            {
                getChildAt( i ).setEnabled( false );
            }
        }

        if ( !scroller.isFinished() )
        {
            LogUtil2.logTagged( "HorizontalThumbnailView", "wait for finish of scroll." );
            post( relayoutRunnable );
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        LogUtil2.logTagged( "HorizontalThumbnailView", "##### onMeasure is called." );
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        for( int index = 0; index < getChildCount(); index++ )
        {
            View child = getChildAt( index );

            // The current laid-out size is used instead of the incoming specs, so on the first
            // pass, before any layout, the limits are zero.
            int widthSpec  = MeasureSpec.makeMeasureSpec( this.getWidth() , MeasureSpec.AT_MOST );
            int heightSpec = MeasureSpec.makeMeasureSpec( this.getHeight(), MeasureSpec.AT_MOST );
            child.measure( widthSpec, heightSpec );
        }
    }

    public void refreshViews()
    {
        // The removal pass already requests a layout, so this call asks for layout a second time.
        refreshAfterRemoval();
        requestLayout();
    }

    public void setInitialCoordinate( int coordinateX )
    {
        LogUtil2.logTagged( "HorizontalThumbnailView", "setInitialCoordinate is called. coordinateX = " + coordinateX );
        this.scrollOffset = coordinateX;
        this.currentX = coordinateX;
        // This takes effect only on the next layout, and it must be called after setAdapter:
        // setAdapter resets scrollOffset to 0 without clearing pendingMode, and a coordinate of 0
        // is not applied.
        this.pendingMode = 2;
    }

    public void setInitialPosition( int position )
    {
        // The call is ignored without an adapter, so call setAdapter first; the position is
        // applied on the next layout.
        if( this.adapter == null )
        {
            LogUtil2.logVerbose( "HorizontalThumbnailView", "Adapter is not set." );
            return;
        }

        this.initialPosition = position;
        this.pendingMode = 1;
    }

    @Override
    public void setSelection( int aPosition )
    {
        LogUtil2.logTagged( "HorizontalThumbnailView", "#setSelection is called. aPosition = " + aPosition );
    }
}
