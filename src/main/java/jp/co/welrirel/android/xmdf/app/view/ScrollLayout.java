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
import app.bl2d.render.PageController2;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.db.T_BookConfig;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.viewer.config.ViewerSettings;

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
    private EffectView.EffectType mEffectType = EffectView.EffectType.EBLNone;
    private ViewerBaseActivity.PageRequest mEffectRequest;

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
     * The page-turn effect view, laid over the page and shown while an effect runs; made on
     * first use.
     */
    public EffectView getTelbeVoPageEffectView() {
        if (mPageEffectView == null) {
            mPageEffectView = new EffectView(getContext());
            if (mSizeChangedListener != null) {
                mPageEffectView.setOnSizeChangedListener(mSizeChangedListener);
            }
            mPageEffectView.setPageChangeListener(mPageChange);
            mPageEffectView.setVisibility(INVISIBLE);
            addView(mPageEffectView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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
        // Reader settings: 20 is the page effect (1 slide, 2 curl), 2 is vertical text (its pages
        // turn to the left: direction type 2) and 21 the tap mode.
        T_BookConfig config = DaoFactory.getInstance(getContext()).getBookConfig();
        int effect = config.read(20);
        mEffectType = effect == 2 ? EffectView.EffectType.EBL3D
                : effect == 1 ? EffectView.EffectType.EBL2DSlider : EffectView.EffectType.EBLNone;
        getTelbeVoPageEffectView().initEffect(EffectView.TransitionMode.EBLXMDF, mEffectType, 1,
                config.read(2) == 1 ? 2 : 1, ViewerSettings.Navigation.values()[Math.max(config.read(21), 0)]);
    }

    /** A comic-only book (DISPLAY_BOOK_COMIC_ONLY): its places are cells, not rates. */
    public boolean isComic() {
        return mBookView != null && (mBookView.getActiveContentsInfo() & 8) == 8;
    }

    public boolean isOnPageEffect() {
        return mEffectType != EffectView.EffectType.EBLNone && mPageEffectView.isEffectRunning();
    }

    public boolean isScalingText() {
        return false;
    }

    public void releaseAll() {
        if (mPageEffectView != null) {
            mPageEffectView.release();
        }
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
     * writing direction. With a page effect set, the effect view runs the turn: it asks
     * mPageChange to move the book, takes the new page and shows the effect.
     */
    public void turnPageWithEffect(ViewerBaseActivity.PageRequest request) {
        if (mBookView == null) {
            return;
        }
        Bitmap front = getFront();
        if (mEffectType == EffectView.EffectType.EBLNone || front == null) {
            turnPage(request);
            return;
        }
        if (mPageEffectView.isEffectRunning()) { // as the effects do, a turn waits for the last
            return;
        }
        mEffectRequest = request;
        mPageEffectView.addPage(front, 1);
        mPageEffectView.setVisibility(VISIBLE);
        mPageEffectView.sendTouchAction(request == ViewerBaseActivity.PageRequest.LEFT_PAGE_REQUEST
                ? EffectView.TouchAction.EBLLeftSingleTap : EffectView.TouchAction.EBLRightSingleTap);
        if (!mPageEffectView.isEffectRunning()) { // the move was refused
            mPageEffectView.setVisibility(INVISIBLE);
        }
    }

    private boolean turnPage(ViewerBaseActivity.PageRequest request) {
        boolean moved = false;
        try {
            if (request == ViewerBaseActivity.PageRequest.LEFT_PAGE_REQUEST) {
                moved = mBookView.getKeyController().pressLeftKey(false, false, 0);
            } else {
                moved = mBookView.getKeyController().pressRightKey(false, false, 0);
            }
            PageRequestInfoSet();
        } catch (Exception e) {
            if (mXmdfExceptionListener != null) {
                mXmdfExceptionListener.onXmdfException(e);
            }
        }
        return moved;
    }

    /** The page the engine drew last. */
    private Bitmap getFront() {
        if (mOnScrollLayoutListener != null && getWidth() > 0 && getHeight() > 0) {
            return mOnScrollLayoutListener.onDrawFront(getWidth(), getHeight());
        }
        return mFront;
    }

    private final Runnable mEffectEnd = new Runnable() {
        @Override
        public void run() {
            mPageEffectView.setVisibility(INVISIBLE);
            invalidate();
        }
    };

    /**
     * The effect view's page moves: up or down moves the book as the turn asked and gives the
     * effect the new page (slot 2 after up, 0 after down) once the move is recorded; commit or
     * cancel ends the effect.
     */
    private final PageController2 mPageChange = new PageController2() {
        @Override
        public boolean pageChange(PageMove move) {
            if (move == PageMove.EBLPageMovedCommit || move == PageMove.EBLPageMovedCancel) {
                post(mEffectEnd);
                return true;
            }
            if (!turnPage(mEffectRequest)) {
                return false;
            }
            final int slot = move == PageMove.EBLPageMovedUp ? 2 : 0;
            post(new Runnable() {
                @Override
                public void run() {
                    mPageEffectView.addPage(getFront(), slot);
                }
            });
            return true;
        }

        @Override
        public void render() {
        }

        @Override
        public void cancel() {
            post(mEffectEnd);
        }
    };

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
        return mUiStatusListener != null
                && (mUiStatusListener.isDisplayFlowBigImage() || mUiStatusListener.isTextSearch());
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
            // A comic flow's tap is only swallowed by the UI base (no menu there): its edges turn
            // here and its centre takes the comic's own menu path (onRelativeTouch).
            boolean comic = mBookView != null && (mBookView.getActiveContentsInfo() & 4) == 4;
            if (mGestureListener != null && mGestureListener.onSingleTapConfirmed(e) && !comic) {
                return true;
            }
            if (isBlocked() || getWidth() == 0) {
                return false;
            }
            if (e.getX() < getWidth() / 3f) {
                turnPageWithEffect(ViewerBaseActivity.PageRequest.LEFT_PAGE_REQUEST);
            } else if (e.getX() > getWidth() * 2 / 3f) {
                turnPageWithEffect(ViewerBaseActivity.PageRequest.RIGHT_PAGE_REQUEST);
            } else if (comic) {
                AbstractXmdfActivity.getmXmdfUiBase().onRelativeTouch(ScrollLayout.this, e);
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
