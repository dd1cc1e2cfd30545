package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.bl2d.render.EffectView;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;

/**
 * The book surface: shows the page the engine drew (the front bitmap from XmdfDraw), the scroll
 * strip behind it, and turns touches into gestures. A tap on the left or right third or a sideways
 * fling turns the page, unless the UI base's own gesture listener or fling listener takes the
 * gesture first.
 */
public class ScrollLayout extends RelativeLayout {

    /** Asked before a fling turns the page; true keeps the page where it is. */
    public interface OnFlingListener {
        boolean onFling(boolean isSinglePage, boolean isFirst, boolean isLast, byte direction,
                byte arrow, int marginValue);
    }

    /** What the UI base is showing, asked before a gesture turns the page. */
    public interface UiStatusListener {
        boolean isDisplayFlowBigImage();

        boolean isTextSearch();
    }

    /** The drawing side (XmdfDraw): front page, the strip behind it, and scroll ends. */
    public interface OnScrollLayoutListener {
        Bitmap onDrawFront(int width, int height);

        void onDrawBack(int width, int height);

        Bitmap onCreateBack(int width, int height);

        void onScrollEnd(int dots);
    }

    /** Fling directions passed to OnFlingListener. */
    public static final byte DIRECTION_LEFT = 0;
    public static final byte DIRECTION_RIGHT = 1;

    /** The book shows its first page (nothing before it). */
    public boolean BookZeroPage = true;
    /** The book shows its last page (nothing after it). */
    public boolean Book100Page = true;

    private BookView mBookView;
    private Bitmap mFront;
    private Bitmap mBack;
    private int mBackPosition;
    private boolean mHorizontal;
    private boolean mScrollable;
    private int mNonScroll;
    private boolean mEffect;
    private Runnable mNavigationRunnable;
    private GestureDetector mGestureDetector;
    private GestureDetector.SimpleOnGestureListener mGestureListener;
    private OnFlingListener mOnFlingListener;
    private OnScrollLayoutListener mOnScrollLayoutListener;
    private UiStatusListener mUiStatusListener;
    private XmdfUIBase.OnXmdfExceptionListener mXmdfExceptionListener;
    private EffectView.SizeChangedListener mSizeChangedListener;
    private EffectView mPageEffectView;

    public ScrollLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        mGestureDetector = new GestureDetector(context, mOwnGestures);
    }

    public void BookViewAdd(BookView bookView) {
        mBookView = bookView;
        PageRequestInfoSet();
    }

    /** The engine finished a page: show it and note where the book stands. */
    public void DrawComplete(Bitmap front) {
        if (front != null) {
            mFront = front;
        }
        PageRequestInfoSet();
        postInvalidate();
    }

    /** Notes whether pages lie before and after the one shown. */
    public void PageRequestInfoSet() {
        if (mBookView == null) {
            return;
        }
        BookZeroPage = !mBookView.getPageController().hasBackwardPage();
        Book100Page = !mBookView.getPageController().hasForwardPage();
    }

    public void clearEffectBitmap() {
        mBack = null;
    }

    /**
     * Turns a trackball event into a touch at the same place and hands it to this view.
     * @return true when the view took the touch
     */
    public boolean createDummyTouchEvent(MotionEvent event, Display display) {
        long now = SystemClock.uptimeMillis();
        float x = Math.max(0, Math.min(getWidth(), getWidth() / 2f + event.getX()));
        float y = Math.max(0, Math.min(getHeight(), getHeight() / 2f + event.getY()));
        MotionEvent touch = MotionEvent.obtain(now, now, event.getAction(), x, y, 0);
        try {
            return dispatchTouchEvent(touch);
        } finally {
            touch.recycle();
        }
    }

    public void drawCache(Bitmap bitmap) {
        mFront = bitmap;
        invalidate();
    }

    public void drawEffect() {
        postInvalidate();
    }

    public int getWidthForBookmark() {
        return getWidth();
    }

    /** 0 while the layout is idle (no scroll or page effect running). */
    public int getLayoutStatus() {
        return 0;
    }

    /**
     * The page-turn effect view; made on first use.
     */
    public EffectView getTelbeVoPageEffectView() {
        if (mPageEffectView == null) {
            mPageEffectView = new EffectView(getContext());
            if (mSizeChangedListener != null) {
                mPageEffectView.setOnSizeChangedListener(mSizeChangedListener);
            }
        }
        return mPageEffectView;
    }

    /** Opens the context menu registered for this view. */
    public void openContextMenu() {
        showContextMenu();
    }

    /** The UI base passes true when a book opens and false when it re-inits the effect. */
    public void initBookEffect(boolean isOpen) {
        mEffect = true;
        mBack = null;
    }

    /** A comic-only book (DISPLAY_BOOK_COMIC_ONLY): its places are cells, not rates. */
    public boolean isComic() {
        return mBookView != null && (mBookView.getActiveContentsInfo() & 8) == 8;
    }

    public boolean isOnPageEffect() {
        return false;
    }

    public boolean isScalingText() {
        return false;
    }

    public void releaseAll() {
        mFront = null;
        mBack = null;
        mEffect = false;
    }

    /** Prepares the page behind the shown one for the page effect. */
    public void requestDrawNextPage(int page) {
        if (mOnScrollLayoutListener != null && getWidth() > 0 && getHeight() > 0) {
            mBack = mOnScrollLayoutListener.onCreateBack(getWidth(), getHeight());
        }
    }

    public void setBack(Bitmap back) {
        mBack = back;
    }

    public void setBackPosition(int position) {
        mBackPosition = position;
    }

    public void setHorizontal(boolean horizontal) {
        mHorizontal = horizontal;
    }

    public void setNavigationRuunable(Runnable runnable) {
        mNavigationRunnable = runnable;
    }

    public void setNonScroll(int nonScroll) {
        mNonScroll = nonScroll;
    }

    public void setOnFlingListener(OnFlingListener listener) {
        mOnFlingListener = listener;
    }

    public void setOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        mGestureListener = listener;
    }

    public void setOnScrollLayoutListener(OnScrollLayoutListener listener) {
        mOnScrollLayoutListener = listener;
    }

    public void setOnSizeChangedListener(EffectView.SizeChangedListener listener) {
        mSizeChangedListener = listener;
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    public void setUiStatusListener(UiStatusListener listener) {
        mUiStatusListener = listener;
    }

    public void setXmdfExceptionListener(XmdfUIBase.OnXmdfExceptionListener listener) {
        mXmdfExceptionListener = listener;
    }

    /**
     * Turns one page towards the side asked. The engine decides which way that is for the book's
     * writing direction.
     */
    public void turnPageWithEffect(ViewerBaseActivity.PageRequest request) {
        if (mBookView == null) {
            return;
        }
        try {
            if (request == ViewerBaseActivity.PageRequest.LEFT_PAGE_REQUEST) {
                mBookView.getKeyController().pressLeftKey(false, false, 0);
            } else {
                mBookView.getKeyController().pressRightKey(false, false, 0);
            }
            PageRequestInfoSet();
        } catch (Exception e) {
            if (mXmdfExceptionListener != null) {
                mXmdfExceptionListener.onXmdfException(e);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangedListener != null) {
            mSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOnScrollLayoutListener != null && getWidth() > 0 && getHeight() > 0) {
            Bitmap front = mOnScrollLayoutListener.onDrawFront(getWidth(), getHeight());
            if (front != null) {
                mFront = front;
            }
        }
        if (mFront != null && !mFront.isRecycled()) {
            canvas.drawBitmap(mFront, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private boolean isBlocked() {
        return mUiStatusListener != null && mUiStatusListener.isDisplayFlowBigImage();
    }

    /** The UI base's gesture listener is asked first; what it leaves turns pages here. */
    private final GestureDetector.SimpleOnGestureListener mOwnGestures =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onDown(e);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onLongPress(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            return mGestureListener != null && mGestureListener.onScroll(e1, e2, dx, dy);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return mGestureListener != null && mGestureListener.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mGestureListener != null && mGestureListener.onSingleTapConfirmed(e)) {
                return true;
            }
            if (isBlocked() || getWidth() == 0) {
                return false;
            }
            if (e.getX() < getWidth() / 3f) {
                turnPageWithEffect(ViewerBaseActivity.PageRequest.LEFT_PAGE_REQUEST);
            } else if (e.getX() > getWidth() * 2 / 3f) {
                turnPageWithEffect(ViewerBaseActivity.PageRequest.RIGHT_PAGE_REQUEST);
            } else if (mNavigationRunnable != null) {
                mNavigationRunnable.run();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            if (mGestureListener != null && mGestureListener.onFling(e1, e2, vx, vy)) {
                return true;
            }
            if (isBlocked() || Math.abs(vx) <= Math.abs(vy)) {
                return false;
            }
            // A fling to the right shows the page on the left.
            byte direction = vx > 0 ? DIRECTION_RIGHT : DIRECTION_LEFT;
            boolean forward = direction == DIRECTION_RIGHT;
            if (mOnFlingListener != null && mOnFlingListener.onFling(false, BookZeroPage,
                    Book100Page, direction, direction, 0)) {
                return true;
            }
            turnPageWithEffect(forward ? ViewerBaseActivity.PageRequest.LEFT_PAGE_REQUEST
                    : ViewerBaseActivity.PageRequest.RIGHT_PAGE_REQUEST);
            return true;
        }
    };
}
