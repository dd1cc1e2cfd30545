/*
 * Shows a book thumbnail in an ImageView and draws either a soft shadow or a solid frame beneath
 * the image. Whenever the image, scale type or shadow size changes, updateShadow works out where
 * the scaled image lands inside the layout size. It then builds a ThumbnailShadow for that
 * rectangle and passes the rectangle to a ThumbnailBoundsListener. onDraw paints the shadow or
 * frame before the image. If the image came through setReusableBitmap and its bitmap has changed
 * since, onDraw asks ThumbnailLoader to load targetUrl again. Sizes are taken from LayoutParams,
 * not from measurement.
 */
package jp.telbevo.reader.shelf.thumbnail;

import jp.telbevo.reader.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;


/**
 * サムネイル表示Viewクラス
 *
 */
public class ThumbnailView extends ImageView {

    /** サムネ区分 */
    public static enum ThumbnailKind {

        /** 標準 */
        THUMB_DEFAULT,

        /** 枠なし */
        THUMB_FRAME_NONE,

        /** サムネを枠付きで表示する */
        THUMB_VIEWERSHELF_BROWSE,
    }

    /** 表示場所 */
    public static enum ThumbnailPlace {
        /** 本棚 */
        SHELF,
        RECENT,
        RECENT_ADD,
        UNPURCHASED_SEQUEL,
        RECOMMEND,
    }

    /**
     * Precomputes, for one image rectangle, eight gradient shaders with their target rectangles
     * (four corners, four edges) and up to two solid bars above the top edge, so draw() only
     * replays them.
     */
    private class ThumbnailShadow {
        private final Shader[] shaders;
        private final RectF[] gradientRects;
        private final RectF[] edgeRects;
        private final Paint paint;
        /**
         * Colors run from the image edge outward with alpha falling to zero, so each shadow fades
         * away from the picture; the wide set has more steps for the longer bottom shadow.
         */
        private final int[] gradientColors = { 0x50888888, 0x40aaaaaa, 0x30bbbbbb, 0x20dddddd, 0x10eeeeee, 0x00ffffff };
        private final int[] wideGradientColors = { 0x60888888, 0x50999999, 0x40aaaaaa, 0x38bbbbbb, 0x30cccccc, 0x20dddddd, 0x10eeeeee, 0x00ffffff };
        /**
         * One color per bar; edgeRects is sized from this array, so adding a color adds a bar.
         */
        private final int[] borderColors = { 0xffbbbbbb, 0xffcccccc };

        /**
         * Gradients are drawn first, then the bars in solid colors; the shared paint's shader must
         * be cleared, or the bars would be filled with the last gradient.
         */
        public void draw(Canvas canvas) {
            if (gradientRects != null) {
                for (int i = 0; i < shaders.length; i++) {
                    paint.setShader(shaders[i]);
                    canvas.drawRect(gradientRects[i], paint);
                }
            }
            if (edgeRects != null) {
                paint.setShader(null);
                for (int i = 0; i < edgeRects.length; i++) {
                    paint.setColor(borderColors[i]);
                    canvas.drawRect(edgeRects[i], paint);
                }
            }
        }

        private LinearGradient makeLinearGradient(int x0, int y0, int x1, int y1) {
            Shader.TileMode tile = Shader.TileMode.CLAMP;
            return new LinearGradient(x0, y0, x1, y1, gradientColors, null, tile);
        }

        private LinearGradient makeWideLinearGradient(int x0, int y0, int x1, int y1) {
            Shader.TileMode tile = Shader.TileMode.CLAMP;
            return new LinearGradient(x0, y0, x1, y1, wideGradientColors, null, tile);
        }

        private RadialGradient makeRadialGradient(int x, int y, int radius) {
            // RadialGradient rejects a non-positive radius, so a shadowSize of 1 (top radius 0) is
            // raised to 1.
            radius = (radius <= 0 ? 1 : radius);
            Shader.TileMode tile = Shader.TileMode.CLAMP;
            return new RadialGradient(x, y, radius, gradientColors, null, tile);
        }

        /**
         * quantity is the view's shadowMode; it lengthens the bottom shadow by quantity and the
         * bottom corners by quantity/2.
         */
        public ThumbnailShadow(int left, int top, int right, int bottom, int shadowSize, int quantity, int borderWidth) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (shadowSize > 0) {
                int radius = shadowSize - 1;
                Shader topLeft = makeRadialGradient(left, top, radius);
                Shader topRight = makeRadialGradient(right, top, radius);
                // For example, shadowSize 6 in grid mode (quantity 4) gives bottom corner radius 8
                // and a bottom edge shadow 10 pixels deep.
                Shader bottomLeft = makeRadialGradient(left, bottom, shadowSize + (quantity / 2) );
                Shader bottomRight = makeRadialGradient(right, bottom, shadowSize + (quantity / 2));
                // Each edge gradient starts on the image edge and runs shadowSize outward; the
                // zero coordinates are harmless because the gradient only varies along one axis.
                Shader topEdge = makeLinearGradient(0, top, 0, top - shadowSize);
                Shader leftEdge = makeLinearGradient(left, 0, left - shadowSize, 0);
                Shader rightEdge = makeLinearGradient(right, 0, right + shadowSize, 0);
                Shader bottomEdge = makeWideLinearGradient(0, bottom, 0, bottom + quantity+ shadowSize);
                shaders = new Shader[] { topLeft, topRight, bottomLeft, bottomRight, topEdge, leftEdge, rightEdge, bottomEdge };

                // 各シェーダーの描画範囲
                gradientRects = new RectF[shaders.length];
                // Each rectangle matches its shader in the same array index; corners sit just
                // outside the image corners, and edges span the image side.
                gradientRects[0] = new RectF(left - radius, top - radius, left, top);
                gradientRects[1] = new RectF(right, top - radius, right + radius, top);
                gradientRects[2] = new RectF(left - shadowSize, bottom, left, bottom + shadowSize + (quantity / 2) );
                gradientRects[3] = new RectF(right, bottom, right + shadowSize, bottom + shadowSize + (quantity / 2) );
                gradientRects[4] = new RectF(left, top - shadowSize, right, top);
                gradientRects[5] = new RectF(left - shadowSize, top, left, bottom);
                gradientRects[6] = new RectF(right, top, right + shadowSize, bottom);
                gradientRects[7] = new RectF(left, bottom, right, bottom + quantity + shadowSize);
            } else {
                shaders = null;
                gradientRects = null;
            }

            if (borderWidth > 0) {
                // With density 1 and an image from x 0 to 60 and top at 100, the bars are
                // (2,96,58,98) and then (6,93,54,95): each one is 3 pixels higher and 4 narrower
                // per side.
                int l = left + dpToPx(2);
                int t = top - dpToPx(4);
                int r = right - dpToPx(2);
                int b = t + dpToPx(2);
                edgeRects = new RectF[borderColors.length];
                for (int i=0; i<edgeRects.length; i++, l+=dpToPx(4), t-=dpToPx(3), r-=dpToPx(4), b=t+dpToPx(2)) {
                    edgeRects[i] = new RectF(l, t, r, b);
                }
            } else {
                edgeRects = null;
            }
        }
    }

    /** サムネ表示個所。デフォルトは本棚 */
    private ThumbnailPlace place = ThumbnailPlace.SHELF;

    /** サムネの種類 */
    private ThumbnailKind kind = ThumbnailKind.THUMB_DEFAULT;

    private int bookShadowSize;

    private int seriesShadowSize;

    private ThumbnailShadow shadow;

    /**
     * Extra bottom shadow length chosen from thumbnailViewType (4 for grid, 2 for list, 0
     * otherwise) and passed to ThumbnailShadow as quantity.
     */
    private int shadowMode;

    private String gridValue = "grid";

    private String listValue = "list";

    private String targetUrl;

    private boolean series;

    /**
     * Set only through setReusableBitmap; cleared when a different image is set, so the staleness
     * check in onDraw covers only holder-backed bitmaps.
     */
    private BitmapHolder reusableBitmap = null;

    /**
     * Image bounds in view coordinates from the last updateShadow, also used for the frame;
     * starting at -1 makes the first real bounds count as a change.
     */
    private int left = -1;
    private int top = -1;
    private int right = -1;
    private int bottom = -1;
    private int borderInset = 0;
    private int borderStrokeWidth = 0;
    Paint borderPaint = new Paint();
    RectF borderRect = new RectF();

    private float density = getResources().getDisplayMetrics().density;

    ThumbnailBoundsListener listener = null;

    public ThumbnailView(Context context) {
        super(context);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Negative shadow sizes are rejected here and in the setters, so both sizes are always
        // zero or more.
        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.ThumbnailView, defStyleAttr, 0);
        int bookShadowSize = (int)styles.getDimension(R.styleable.ThumbnailView_bookShadowSize, 0);
        int seriesShadowSize = (int)styles.getDimension(R.styleable.ThumbnailView_seriesShadowSize, 0);
        if (bookShadowSize < 0) {
            throw new IllegalArgumentException("bookShadowSize=" + bookShadowSize);
        }
        if (seriesShadowSize < 0) {
            throw new IllegalArgumentException("seriesShadowSize=" + seriesShadowSize);
        }
        String viewType = styles.getString(R.styleable.ThumbnailView_thumbnailViewType);
        this.bookShadowSize = bookShadowSize;
        this.seriesShadowSize = seriesShadowSize;
        // Matching uses equals on the constants, so a missing attribute (null) falls through to
        // mode 0.
        if (gridValue.equals(viewType)) {
            shadowMode = 4;
        } else if (listValue.equals(viewType)) {
            shadowMode = 2;
        } else {
            shadowMode = 0;
        }
        styles.recycle();
    }

    /**
     * Stores each coordinate and calls the listener only when at least one of them changed, so
     * repeated layouts with the same image rectangle stay silent.
     */
    private void notifyBoundsChanged(int left, int top, int right, int bottom) {
        boolean changed = false;
        if( this.left != left ){
            this.left = left;
            changed = true;
        }
        if( this.top != top ){
            this.top = top;
            changed = true;
        }
        if( this.right != right ){
            this.right = right;
            changed = true;
        }
        if( this.bottom != bottom ){
            this.bottom = bottom;
            changed = true;
        }

        if( listener != null && changed ){
            listener.onBoundsChanged(this, this.left, this.top, this.right, this.bottom);
        }
    }

    /**
     * Always rebuilds the shadow first; then, unless there is no drawable or the scale type is
     * CENTER_INSIDE, picks bottom-aligned or centered fitting.
     */
    private void updateScaleType() {
        updateShadow();
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        if (getScaleType() == ScaleType.CENTER_INSIDE) {
            return;
        }
        // レイアウトとコンテンツの縦横比からスケールタイプを決定する
        float layoutRatio = (float)getLayoutHeight() / (float)getLayoutWidth();
        float contentsRatio = (float)drawable.getIntrinsicHeight() / (float)drawable.getIntrinsicWidth();
        if (layoutRatio > contentsRatio) {
            // 縦長
            super.setScaleType(ScaleType.FIT_END); // 下寄せ
        } else {
            // 横長
            super.setScaleType(ScaleType.FIT_CENTER); // 中央寄せ
        }
    }

    /**
     * Computes the rectangle the image occupies after uniform fit scaling inside the layout size
     * offset by padding, then rebuilds the shadow for it and reports it.
     */
    private void updateShadow() {
        Drawable drawable = getDrawable();
        ThumbnailShadow newShadow = null;
        if (drawable != null && (bookShadowSize >= 0 || seriesShadowSize >= 0)) {
            int left = getPaddingLeft();
            int top = getPaddingTop();
            float layoutWidth = getLayoutWidth();
            float layoutHeight = getLayoutHeight();
            float intrinsicWidth = drawable.getIntrinsicWidth();
            float intrinsicHeight = drawable.getIntrinsicHeight();
            float widthRatio = layoutWidth / intrinsicWidth;
            float heightRatio = layoutHeight / intrinsicHeight;
            float xscale, yscale;
            // The smaller ratio wins so the image fits both ways: layout 100x150 with a 200x250
            // image gives ratios 0.5 and 0.6, so the image is 100x125.
            if (widthRatio <= heightRatio) {
                xscale = intrinsicWidth * widthRatio;
                yscale = intrinsicHeight * widthRatio;
            } else {
                xscale = intrinsicWidth * heightRatio;
                yscale = intrinsicHeight * heightRatio;
            }
            xscale = (float)Math.ceil(xscale);
            yscale = (float)Math.ceil(yscale);
            // Horizontal centering is rounded up; in the example above the left edge is padding
            // plus 0.
            left = (int)(Math.ceil((layoutWidth - xscale) / 2) + left);
            // Other scale types are placed at the bottom: in the example, top is padding plus 150
            // - 125 = 25. With FIT_CENTER the image fills the height, so this matches centering.
            if (getScaleType() == ScaleType.CENTER_INSIDE) {
                top = (int)(Math.ceil((layoutHeight - yscale) / 2) + top);
            } else {
                // 画面下寄せ
                top = (int)(layoutHeight - yscale + top);
            }
    
            // 影を作成
            newShadow = new ThumbnailShadow(
                    left,
                    top,
                    (int)(left + xscale),
                    (int)(top + yscale),
                    bookShadowSize,
                    shadowMode,
                    series ? seriesShadowSize : 0);

            // The listener receives the same rectangle the shadow is built for.
            notifyBoundsChanged(
                    left,
                    top,
                    (int)(left + xscale),
                    (int)(top + yscale));
        }

        // A non-null newShadow is always a fresh object, so each call with a drawable redraws; two
        // nulls skip the redraw.
        if (shadow != newShadow) {
            shadow = newShadow;
            invalidate();
        }
    }

    /**
     * Called from onDraw before the image is drawn, so the frame or shadow ends up beneath it.
     */
    private void setBorderThumbnail(Canvas canvas) {
        if (getKind() != ThumbnailKind.THUMB_FRAME_NONE) {
            //枠付きサムネなので枠を表示する
            if ( getKind() == ThumbnailKind.THUMB_VIEWERSHELF_BROWSE ) {
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(borderStrokeWidth);
                // 枠線の色
                borderPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.viewer_shelf_number_current));
                // The frame wraps the last computed image bounds, grown by borderInset; with zero
                // radii the round rect is a plain rectangle.
                borderRect.set(
                        left - borderInset,
                        top - borderInset,
                        right + borderInset ,
                        bottom + borderInset);
                canvas.drawRoundRect(borderRect, 0, 0, borderPaint);
            }
            //それ以外は影を描画
            else {
                if (shadow != null) {
                    shadow.draw(canvas);
                }
            }
        }
    }

    /**
     * DP値をPX値に変換
     *
     * @param dp  DP値
     * @return PX値
     */
    public int dpToPx(int dp) {
        // Rounds half up; for example 3 dp at density 1.5 is 4.5, which becomes 5 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * ThumbnailKind.THUMB_VIEWERSHELF_BROWSE用の枠線幅をdp（ｐｘに変換した値）で指定する
     *
     * @param inset  サムネからの隙間
     * @param strokeWidth  枠線の幅
     *
     */
    public void setBorderSizeDp(int inset, int strokeWidth) {
        borderInset = dpToPx(inset);
        borderStrokeWidth = dpToPx(strokeWidth);
    }

    /**
     * 影の広さの取得.
     * @return 影の広さ
     */
    public int getBookShadowSize() {
        return bookShadowSize;
    }

    /**
     * Kindの取得
     * @return kind
     */
    public ThumbnailKind getKind() {
        return kind;
    }

    /**
     * レイアウトの高さ取得
     * @return レイアウトの高さ
     */
    int getLayoutHeight() {
        // Returns the raw LayoutParams value, or 0 without params; it is a pixel size only when
        // the layout gives a fixed size.
        ViewGroup.LayoutParams lp = getLayoutParams();
        return lp != null ? lp.height : 0;
    }

    /**
     * レイアウトの幅取得
     * @return レイアウトの幅
     */
    int getLayoutWidth() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        return lp != null ? lp.width : 0;
    }

    /**
     * 表示場所を取得する
     * @return 表示場所
     */
    public ThumbnailPlace getPlace() {
        return place;
    }

    /**
     * シリーズの影の広さの取得
     * @return 影の広さ
     */
    public int getSeriesShadowSize() {
        return seriesShadowSize;
    }

    /**
     * ターゲットURLの取得
     * @return ターゲットURL
     */
    String getTargetUrl() {
        return targetUrl;
    }

    /**
     * 描画処理
     * @param canvas キャンバス
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // A changed generation means the held bitmap was modified after being attached, so the
        // thumbnail is requested again for targetUrl.
        if (targetUrl != null && reusableBitmap != null && reusableBitmap.isStale()) {
            ThumbnailLoader.getInstance().load(this, targetUrl, series);
        }
        this.setBorderThumbnail(canvas);
        super.onDraw(canvas);
    }

    /**
     * 測定処理
     * @param widthMeasureSpec 横幅
     * @param heightMeasureSpec 縦幅
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever their mode, adding padding: size 100 with padding 5 on each
        // side measures 110.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
    }

    /**
     * 影の広さを設定する.
     * @param bookShadowSize 影の広さ
     */
    public void setBookShadowSize(int bookShadowSize) {
        if (bookShadowSize < 0) {
            throw new IllegalArgumentException("bookShadowSize=" + bookShadowSize);
        }
        // Unchanged values skip the rebuild; only bookShadowSize goes to the shadow as its size.
        if (this.bookShadowSize != bookShadowSize) {
            this.bookShadowSize = bookShadowSize;
            updateShadow();
        }
    }

    /**
     * イメージビットマップを設定する.
     * @param bitmap イメージ
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Drops the holder when a different bitmap replaces it, so a later change to the old
        // bitmap no longer triggers a reload.
        if (reusableBitmap != null && reusableBitmap.getBitmap() != bitmap) {
            reusableBitmap = null;
        }

        updateScaleType();
    }

    /**
     * イメージドローアブルの設定
     * @param drawable ドローアブル
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Only a BitmapDrawable with a different bitmap clears the holder; null or other drawables
        // leave it in place.
        if (reusableBitmap != null && drawable instanceof BitmapDrawable) {
            if (reusableBitmap.getBitmap() != ((BitmapDrawable)drawable).getBitmap()) {
                reusableBitmap = null;
            }
        }

        updateScaleType();
    }

    /**
     * イメージリソース設定
     * @param resId リソースID
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // A resource image never comes from a holder, so the holder is always dropped.
        reusableBitmap = null;

        updateScaleType();
    }

    /**
     * サムネイル区分を設定する
     * @param kind サムネイル区分
     */
    public void setKind(ThumbnailKind kind) {
        this.kind = kind;
    }

    public void setOnNotifyImageUpdateListener(ThumbnailBoundsListener listener){
        this.listener = listener;
    }

    /**
     * 表示場所を設定する
     * @param place 表示場所
     */
    public void setPlace(ThumbnailPlace place) {
        this.place = place;
    }

    /**
     * ビットマップホルダーを設定する
     * @param reusableBitmap ビットマップホルダー
     */
    void setReusableBitmap(BitmapHolder reusableBitmap) {
        // The holder is stored before setImageBitmap so that its own bitmap passes the comparison
        // there and is kept.
        this.reusableBitmap = reusableBitmap;
        setImageBitmap(reusableBitmap == null? null : reusableBitmap.getBitmap());
    }

    /**
     * 表示タイプを設定する
     * @param type 表示タイプ
     */
    @Override
    public void setScaleType(ScaleType type) {
        // Rebuilds the shadow for the new scale type, since CENTER_INSIDE centers vertically and
        // other types align to the bottom.
        super.setScaleType(type);
        updateShadow();
    }

    /**
     * シリーズを設定する
     * @param series シリーズ
     */
    public void setSeries(boolean series) {
        // Takes effect at the next updateShadow, when seriesShadowSize decides whether the bars
        // above the image are drawn.
        this.series = series;
    }

    /**
     * シリーズの影の広さを設定する.
     * @param seriesShadowSize 影の広さ
     */
    public void setSeriesShadowSize(int seriesShadowSize) {
        if (seriesShadowSize < 0) {
            throw new IllegalArgumentException("seriesShadowSize=" + seriesShadowSize);
        }
        if (this.seriesShadowSize != seriesShadowSize) {
            this.seriesShadowSize = seriesShadowSize;
            updateShadow();
        }
    }

    /**
     * ターゲットURLを指定する
     * @param targetUrl ターゲットURL
     */
    void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
