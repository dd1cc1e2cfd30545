/*
 * Draws a strip of page titles bound to a ViewPager, with a full-width underline and a highlight
 * bar under the centre that slide and fade as the pager scrolls. The pager's scroll callbacks set
 * currentPage and positionOffsetPixels, and onDraw lays out every title from those two values.
 * Horizontal drags on the strip become fake drags of the pager, and taps on its outer thirds step
 * one page. Every pager callback is passed on to an optional external listener. setViewPager must
 * be called before anything is drawn or touched, and onDraw also changes both buttons' visibility,
 * so they need to be set before the first draw.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import res.attrs.AttrIds;
import state.StateManager;

public class TitlePageIndicator extends View implements ShelfPagerController {
    private ImageButton leftButton; //左ボタン
    private final Paint linePaint; //下線
    private final Paint textPaint; //テキスト用Paint
    private final Paint highlightPaint;
    private ErrorMessageResolver titleProvider; //タイトルテキストを提供する
    private ViewPager.OnPageChangeListener pageChangeListener; //上位に伝える
    private ImageButton rightButton; //右ボタン
    private ViewPager viewPager; //表示の関係のViewPager
    private float bottomPadding; //下部余白
    private float indicatorWidth; //インジケーター幅
    private float strokeWidth; //ライン幅
    /**
     * Titles of up to this many characters are never shortened by getTrimmedTitle.
     */
    final private int maxTitleLength = 8;
    private float textPadding; //テキストのベースライン余白
    private float topPadding; //上部余白
    private int textColor; //テキストカラー
    private int selectedTextColor; //選択済みテキストカラー
    private int currentPage; //現在のページ
    private int scrollState; //スクロールステータス
    /**
     * Last pixel offset reported by onPageScrolled, capped at the view width; it drives both the
     * title sliding and the indicator fade.
     */
    private int positionOffsetPixels;
    private Path path;
    private boolean dragging;
    /**
     * Id of the pointer whose X drives fake drags; -1 means no gesture is being tracked.
     */
    private int activePointerId;
    /**
     * X of the active pointer at the last consumed move; deltas are measured from here.
     */
    private float lastMotionX;
    private int touchSlop;

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        // Uses the style attribute from getPageIndicatorStyle as the default style.
        this(context, attrs, getPageIndicatorStyle());
    }

    public TitlePageIndicator(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        this.textPaint = new Paint();
        this.linePaint = new Paint();
        this.highlightPaint = new Paint();

        this.activePointerId = -1;
        this.lastMotionX = -1;

        Resources res = this.getResources();
        int footerColor = ContextCompat.getColor(context, 2131100485);
        float footerLineHeight = res.getDimension(2131166154);
        float footerIndicatorStrokeWidth = res.getDimension(2131166151);
        float footerIndicatorHeight = res.getDimension(2131166155);
        int defaultSelectedColor = ContextCompat.getColor(context,
                2131100487);
        float defaultTitlePadding = res.getDimension(2131166156);
        float defaultTextPadding = res.getDimension(2131166158);
        float indicatorWidth = res.getDimension(2131166153);

        // Each value below is read by its index in AttrIds.TITLE_PAGE_INDICATOR and falls back to
        // the resource default loaded above when the layout or style does not set it.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.TITLE_PAGE_INDICATOR,
                defStyle, 2131952817);

        Paint indicatorPaint = this.highlightPaint;
        this.strokeWidth = a.getDimension(4,
                footerLineHeight);
        this.topPadding = a.getDimension(1,
                footerIndicatorStrokeWidth);
        this.indicatorWidth = a.getDimension(3,
                indicatorWidth);
        this.bottomPadding = a.getDimension(5,
                footerIndicatorHeight);
        this.textPadding = a.getDimension(11,
                defaultTextPadding);
        this.textColor = a.getColor(8, defaultSelectedColor);
        float textSize = a.getDimension(9, defaultTitlePadding);
        int footerIndicatorUnderlineColor = a.getColor(0,
                footerColor);

        this.textPaint.setTextSize(textSize);
        this.textPaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.linePaint.setStrokeWidth(strokeWidth);
        this.linePaint.setColor(footerIndicatorUnderlineColor);
        indicatorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        indicatorPaint.setColor(footerIndicatorUnderlineColor);

        // The TypedArray must be recycled once every attribute has been read.
        a.recycle();

        ViewConfiguration configuration = ViewConfiguration.get(context);
        // The paging slop is used to tell a tap from a drag in onTouchEvent.
        this.touchSlop = configuration.getScaledPagingTouchSlop();

        // This colour comes only from resources, not from the styled attributes, so layouts cannot
        // override it.
        this.selectedTextColor = ContextCompat.getColor(context, 2131100484);
    }

    /**
     * @return bounds of the title at the given index
     */
    private RectF getTitleBounds(int index, Paint paint) {
        // Width is the trimmed title's measured width and height is the font's ascent-to-descent
        // span; left and top stay 0, so callers can read the size straight from right and bottom.
        RectF bounds = new RectF();
        bounds.right = paint.measureText(getTrimmedTitle(index, paint));
        bounds.bottom = paint.descent() - paint.ascent();
        return bounds;
    }

    /**
     * calculates titles and bounds
     */
    private ArrayList layoutTitles(Paint paint) {
        // Returns one RectF per adapter page, placed relative to the page that is centred now.
        ArrayList bounds = new ArrayList();

        int count = this.viewPager.getAdapter().getCount();

        float width = this.getWidth();
        int halfWidth = (int) (width / 2);
        float divWidth = this.getWidth() / 3;
        // rangWidth starts at a third of the view width and only grows, so it ends up wider than
        // every title and the titles cannot overlap.
        float rangWidth = divWidth;

        for (int i = 0; i < count; i++) {
            RectF bound = this.getTitleBounds(i, paint);
            float parW = bound.right;

            if (rangWidth <= parW) {
                rangWidth = parW
                        + paint.measureText("\uFF3F");
            }
        }

        for (int i = 0; i < count; i++) {
            RectF bound = this.getTitleBounds(i, paint);

            float w = bound.right - bound.left;
            float h = bound.bottom - bound.top;

            // Adjacent titles sit rangWidth - 15 apart and shift left by that spacing times
            // offset/width. Example: width 900 with narrow titles gives spacing 285, and a 100px
            // title one page after currentPage at offset 0 starts at 450 - 50 + 285 = 685. At
            // offset 450 it moves left by 142, to 543.
            bound.left = halfWidth - w / 2
                    - (int) ((rangWidth - 15) / width * positionOffsetPixels)
                    + (i - currentPage) * (rangWidth - 15);
            bound.right = bound.left + w;
            bound.top = 0;
            bound.bottom = h;

            bounds.add(bound);
        }
        return bounds;
    }

    private String getTrimmedTitle(int index, Paint paint) {
        String str = this.titleProvider
                .getErrorMessage(index);
        // Longer titles are measured character by character past the first maxTitleLength
        // characters. When the running width reaches a third of the view width, the text is cut
        // one character before that point and a suffix character is added. Example: width 900
        // gives a limit of 300, and with 30px characters the 10th character reaches it, so 8
        // characters plus the suffix are returned.
        if (str.length() > maxTitleLength) {
            int parentW = this.getWidth() / 3;
            int setStart = maxTitleLength;
            int setEnd = maxTitleLength;
            float textW = paint.measureText(str.substring(
                    0, setStart));

            while (setEnd < str.length()) {
                textW += paint.measureText(str
                        .substring(setEnd, setEnd + 1));
                if (parentW <= textW) {
                    String tempStr = str.substring(0, setEnd - 1);
                    if (tempStr.length() < str.length()) {
                        return tempStr
                                + "\u2026";
                    } else {
                        return tempStr;
                    }
                }
                setEnd += 1;
            }

            // The whole title fits inside the limit, so it is returned unchanged.
            return str;
        }
        return str;
    }

    public static int getPageIndicatorStyle() {
        return 2130968578;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

        // During a scroll, position is the page at the left edge, so currentPage follows the page
        // being dragged from or toward.
        currentPage = position;
        this.positionOffsetPixels = positionOffsetPixels;

        // The offset is capped at the width because the sliding and fade formulas in onDraw expect
        // 0..width.
        if (positionOffsetPixels >= getWidth()) {
            this.positionOffsetPixels = getWidth();
        }
        invalidate();

        if (this.pageChangeListener != null) {
            this.pageChangeListener.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        // Only this pager subclass needs its page-move state reset once scrolling settles to idle.
        if (this.viewPager instanceof BSFragmentViewPager) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // ページ移動完了時の状態をリセット
                ((BSFragmentViewPager) this.viewPager).resetPageMove();
            }
        }

        if (this.pageChangeListener != null) {
            this.pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public ImageButton getLeftButton() {
        return leftButton;
    }

    public ImageButton getRightButton() {
        return rightButton;
    }

    @Override
    public int getScrollState() {
        return this.scrollState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until a pager is bound and its adapter has pages.
        if (this.viewPager == null) {
            return;
        }

        final int count = this.viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // Calculate views bounds
        ArrayList bounds = this.layoutTitles(this.textPaint);
        // Make sure we're on a page that still exists
        if (this.currentPage >= bounds.size()) {
            this.setCurrentItem(bounds.size() - 1);
        }

        final int countMinusOne = count - 1;
        final float halfWidth = this.getWidth() / 2F;
        final int left = 0;
        final int width = this.getWidth();
        final int height = this.getHeight();
        final int right = left + width;
        final int page = this.currentPage;
        // The indicator is always a third of the current width; it is recomputed here on every
        // draw.
        this.indicatorWidth = (this.getWidth() / 3);
        // wScroll is the distance to the nearest page boundary, so fScroll runs from 0 at rest up
        // to 0.5 halfway between pages.
        int wScroll = (this.positionOffsetPixels <= halfWidth) ? this.positionOffsetPixels
                : (width - this.positionOffsetPixels);
        float fScroll = ((float) (wScroll) * 1) / width;
        Shader shader = null;
        final float PE = (float) 0.750; //画像透過開始位置
        boolean transPosition = (fScroll <= PE) ? true : false;
        // Fade factor for the highlight: 1 at rest, and (0.75 - 0.5) / 0.75 ≈ 0.33 halfway.
        // Example: width 900 at offset 225 gives fScroll 0.25, curalpha ≈ 0.67, and alpha 170
        // below.
        float curalpha = ((PE - fScroll) / PE);
        if (page > 0) {
            this.getLeftButton().setVisibility(View.VISIBLE);
        } else {
            this.getLeftButton().setVisibility(View.INVISIBLE);
        }

        // The right button hides on the last page and also as soon as the user scrolls from the
        // second-to-last page toward the last one. Example: with 5 pages, page 3 with any positive
        // offset hides it.
        if ((page < countMinusOne) && !(page >= (count - 2) && this.positionOffsetPixels > 0)) {
            this.getRightButton().setVisibility(View.VISIBLE);
        } else {
            this.getRightButton().setVisibility(View.INVISIBLE);
        }
        // Draw titles with a radial shader
        for (int i = 0; i < count; i++) {
            // Get the title
            RectF bound = (RectF) bounds.get(i);
            // Only titles with an edge strictly inside the view are measured again and drawn.
            if (((bound.left > left) && (bound.left < right))
                    || ((bound.right > left) && (bound.right < right))) {
                final String title = this.getTrimmedTitle(i, this.textPaint);
                //グラデーション
                if (i == this.currentPage) {
                    // The radial gradient is centred on the view, with radius halfWidth - 20. It
                    // holds the title colour out to 70% of the radius and then blends to white, so
                    // titles fade as they move toward the sides. The page in currentPage uses
                    // selectedTextColor.
                    shader = new RadialGradient(halfWidth,
                            this.getHeight() / 2, halfWidth - 20, new int[]{
                            selectedTextColor,
                            selectedTextColor, Color.WHITE}, new float[]{0f, 0.7F, 1f},
                            Shader.TileMode.CLAMP);
                } else {
                    shader = new RadialGradient(halfWidth,
                            this.getHeight() / 2, halfWidth - 20,
                            // TODO: colour パラメータ化
                            new int[]{this.textColor,
                                    this.textColor, Color.WHITE}, new float[]{0f, 0.7F, 1f},
                            Shader.TileMode.CLAMP);
                }

                this.textPaint.setShader(shader);
                this.textPaint.setColor(this.textColor);

                // ベースラインを計算
                final float baseline = bound.bottom
                        + this.textPadding;

                canvas.drawText(title, bound.left, baseline, this.textPaint);
            }
        }

        this.path = new Path();
        // The line is drawn at half the stroke width above the bottom, so the stroked line sits
        // flush with the bottom edge.
        this.path.moveTo(0F, height - this.strokeWidth / 2);
        this.path.lineTo(width, height - this.strokeWidth / 2);
        this.path.close();
        canvas.drawPath(this.path, this.linePaint);

        if (!transPosition) {
            return;
        }

        // Draw the footer indicator
        wScroll = (this.positionOffsetPixels >= halfWidth) ? (this.positionOffsetPixels - width)
                : this.positionOffsetPixels;
        wScroll = wScroll / 3;

        float indLeft = halfWidth - this.indicatorWidth / 2 - wScroll;
        float indRight = halfWidth + this.indicatorWidth / 2 - wScroll;

        this.path = new Path();
        float bottomY = height;
        // The bar is a rectangle one stroke width tall along the bottom edge.
        float topY = bottomY - this.strokeWidth;
        this.path.moveTo(indLeft, bottomY);
        this.path.lineTo(indRight, bottomY);
        this.path.lineTo(indRight, topY);
        this.path.lineTo(indLeft, topY);

        this.path.close();

        // Start and end colours are the same, so this gradient fills the bar with a single colour.
        shader = new LinearGradient(indLeft, bottomY, indRight,
                topY, 0XFFFF5A00, 0XFFFF5A00, Shader.TileMode.CLAMP);
        this.highlightPaint.setShader(shader);

        // Alpha comes from curalpha. The paint is reset to opaque after drawing, so the next draw
        // does not start out faded.
        int alpha = (int) (255 * curalpha);
        if (alpha > 255) {
            alpha = 255;
        }

        this.highlightPaint.setAlpha(alpha);
        canvas.drawPath(this.path, this.highlightPaint);
        this.highlightPaint.setAlpha(255);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure our width (height is constant with bottom padding etc)
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Determine our height
        float height = 0;
        int specHeight = MeasureSpec.getMode(heightMeasureSpec);
        if (specHeight == MeasureSpec.EXACTLY) {
            // 厳密な高さが指定されている場合はそれを使う
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // テキストの高さと余白から計算
            RectF bounds = new RectF();
            bounds.bottom = this.textPaint.descent()
                    - this.textPaint.ascent();
            // Otherwise the height is the text height plus the underline stroke and the bottom,
            // text and top paddings, truncated to whole pixels.
            height = bounds.bottom - bounds.top + this.strokeWidth
                    + this.bottomPadding + this.textPadding;
            height += this.topPadding;
        }

        // Set our dimensions
        this.setMeasuredDimension(width, (int) height);
    }

    @Override
    public void onPageSelected(int position) {
        // While a scroll is running, onPageScrolled already updates currentPage, so it is only
        // taken from here when the pager is idle.
        if (this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
            this.currentPage = position;
            invalidate();
        }

        if (this.pageChangeListener != null) {
            this.pageChangeListener.onPageSelected(position);
        }
    }

    /*
     * 保存処理
     *
     * @see android.view.View#onSaveInstanceState()
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        CurrentPageState state = new CurrentPageState(superState);
        // Only the current page index is added to the saved state.
        CurrentPageState.setCurrentPage(state, this.currentPage);
        return state;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {

        if (!this.isEnabled()) {
            return false;
        }

        // Touches are ignored while state 1001 is active in StateManager.
        if (StateManager.getInstance().isActive(1001)) {
            return false;
        }

        if ((this.viewPager == null)
                || (this.viewPager.getAdapter().getCount() == 0)) {
            // 処理はしない
            return false;
        }

        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture tracks its first pointer and records the X that drag deltas are
                // measured from.
                this.activePointerId = event.getPointerId(0);
                this.lastMotionX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE: {
                // Until the slop is crossed, lastMotionX stays at the down position, so the delta
                // builds up over the whole gesture rather than per event.
                final int activePointerIndex = event
                        .findPointerIndex(this.activePointerId);
                final float x = event.getX(activePointerIndex);
                final float deltaX = x - this.lastMotionX;

                if (!this.dragging) {
                    if (Math.abs(deltaX) > this.touchSlop) {
                        this.dragging = true;
                    }
                }

                if (this.dragging) {
                    // Once dragging starts, each move is passed to the pager as a fake drag by the
                    // X delta since the last move.
                    if (!this.viewPager.isFakeDragging()) {
                        this.viewPager.beginFakeDrag();
                    }
                    this.lastMotionX = x;
                    try {
                        this.viewPager.fakeDragBy(deltaX);
                    } catch (IllegalStateException e) {
                        this.viewPager.beginFakeDrag();
                    } catch (NullPointerException e) {
                        this.viewPager.beginFakeDrag();
                    }

                }

                break;
            }

            // A pointer that touches down later takes over the drag from its own X.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getActionIndex();
                final float x = event.getX(index);
                this.lastMotionX = x;
                this.activePointerId = event.getPointerId(index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:

                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);
                // If the lifted pointer was the active one, tracking moves to the other of the
                // first two pointers. Refreshing lastMotionX keeps the next delta from jumping.
                if (pointerId == this.activePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    this.activePointerId = event.getPointerId(newPointerIndex);
                }
                this.lastMotionX = event.getX(event
                        .findPointerIndex(this.activePointerId));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A release without a drag is a tap. Left of the middle third goes back one page
                // and right of it goes forward one; the middle third does nothing. Example: width
                // 900 gives zones below 300 and above 600. The page limits use currentPage, while
                // the new position is based on the pager's own current item.
                if (!this.dragging && (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    int currentPosition = this.viewPager.getCurrentItem();
                    int countMinusOne = this.viewPager.getAdapter().getCount() - 1;
                    final float halfWidth = this.getWidth() / 2.0F;
                    float indicatorSize = this.getWidth() / 6.0F;
                    final float leftAreaXPos = halfWidth - indicatorSize;
                    final float rightAreaXPos = halfWidth + indicatorSize;
                    float curX = event.getX();
                    if (curX < leftAreaXPos) {
                        if (currentPage > 0) {
                            this.viewPager.setCurrentItem(currentPosition - 1);
                            return true;
                        }
                    } else if (curX > rightAreaXPos) {
                        if (currentPage < countMinusOne) {
                            this.viewPager.setCurrentItem(currentPosition + 1);
                            return true;
                        }
                    }
                }

                // Every other release or cancel ends the gesture and finishes any fake drag still
                // running.
                this.dragging = false;
                this.activePointerId = -1;

                if (this.viewPager.isFakeDragging()) {
                    this.viewPager.endFakeDrag();
                }
                break;
        }

        return true;
    }

    public void setCurrentItem(int item) {
        if (this.viewPager == null) {
            // Requires setViewPager to have been called first.
            throw new IllegalStateException(
                    "ViewPager has not been bound.");
        }

        // currentPage is set straight away so the redraw shows the new page even before the
        // pager's scroll callbacks arrive.
        this.viewPager.setCurrentItem(item);
        this.currentPage = item;
        invalidate();
    }

    @Override
    public void setLeftButton(ImageButton left) {
        this.leftButton = left;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @Override
    public void setRightButton(ImageButton right) {
        this.rightButton = right;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // The adapter must already be attached and must implement ErrorMessageResolver, because
        // titles come from its getErrorMessage(index).
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException(
                    "ViewPager does not have adapter instance.");
        }

        if (adapter instanceof ErrorMessageResolver) {
            this.viewPager = viewPager;
            // This view registers itself as the pager's page-change listener. Other code receives
            // the events through setOnPageChangeListener, which are passed on from each callback.
            this.viewPager.setOnPageChangeListener(this);
            this.titleProvider = (ErrorMessageResolver) adapter;
            invalidate();
        } else {
            throw new IllegalStateException(
                    "ViewPager adapter must implement TitleProvider to be used with TitlePageIndicator.");
        }
    }

    /**
     * A parcelable 現在のページを保持するためのクラス
     */
    public static class CurrentPageState extends BaseSavedState {
        /**
         * The Parcelable framework uses this creator to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<CurrentPageState> CREATOR = new Parcelable.Creator<TitlePageIndicator.CurrentPageState>() {
            @Override
            public CurrentPageState createFromParcel(Parcel in) {
                return new CurrentPageState(in);
            }

            @Override
            public CurrentPageState[] newArray(int size) {
                return new CurrentPageState[size];
            }
        };
        private int currentPage;

        public CurrentPageState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the super state first and then the page index, the same order writeToParcel writes
         * them in.
         */
        private CurrentPageState(Parcel in) {
            super(in);
            this.currentPage = in.readInt();
        }

        /**
         * 現在のページを設定する
         *
         * @param CPS  現在のページを格納するState
         * @param page 現在のページのインデックス
         */
        static void setCurrentPage(CurrentPageState CPS, int page) {
            CPS.currentPage = page;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.currentPage);
        }
    }

}
