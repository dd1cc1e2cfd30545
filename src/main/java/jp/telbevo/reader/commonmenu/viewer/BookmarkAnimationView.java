/*
 * Draws a bookmark bitmap and animates it with two Handler-driven runnables that share frameIndex,
 * the paint alpha and the marks list. A plain start places one mark just above the top edge,
 * slides it down over seven frames, and then tells the owning task the slide is done. A pattern
 * start shows one mark fully opaque, waits two seconds, fades it in ten alpha steps and then
 * clears it. Each start first removes pending runnables and old marks, so a new start replaces
 * whatever was running; release cancels everything and frees the bitmap.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import app.util.LogUtil2;

/**
 * Being an ImageView, it can also show a drawable of its own, which super.onDraw paints after the
 * marks.
 */
public class BookmarkAnimationView extends ImageView {

    //----------------------------------------------------
    // コンストラクタ
    /**
     * コンストラクタ.
     * @param owner 親AsyncTask
     * @param context 親Context
     */
    public BookmarkAnimationView(final BookmarkAnimationTask owner, final Context context) {
        super(context);

        this.owner = owner;

        // The bitmap is decoded once and reused for every mark until release recycles it.
        this.bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_novel_arrow_ink);
        this.bitmapWidth = this.bitmap.getWidth();
        this.bitmapHeight = this.bitmap.getHeight();
        // The slide distance equals the bitmap height, and the OFFSET_FACTORS add up to 1.0. A
        // plain slide therefore moves a mark by its own height, from y = -bitmapHeight to y = 0.
        this.slideDistance = this.bitmapHeight;

        // This only builds fadeRunnable; nothing runs until startPatternAnimation posts it.
        this.startFadeAnimation();

    }

    /**
     * しおり画像の移動アニメーション開始.
     */
    private void startMoveAnimation() {
        // A new Runnable is built on each plain start. The old instance must already have been
        // removed from the handler, and startPlainAnimation does that before calling here.
        this.moveRunnable = new Runnable() {
            @Override
            public void run() {
                // アニメーション時の終了判定
                if (OFFSET_LAST_INDEX < BookmarkAnimationView.this.frameIndex) {
                    // Frames 0 to 6 each move the marks, and the eighth tick, with frameIndex 7,
                    // ends the slide without posting again. At 42 ms per frame the last tick comes
                    // 8 × 42 = 336 ms after the first post; this is the only place the finish is
                    // reported.
                    BookmarkAnimationView.this.owner.finishAnimation();
                    return;
                }

                // This frame's step is the factor for the current frame times slideDistance. For a
                // 50 px bitmap the steps are 10, 10, 10, 10, 6, 3 and 1 px, adding up to 50.
                int size = BookmarkAnimationView.this.marks.size();
                for (int i = 0; i < size; i++) {
                    ((BookmarkMark) BookmarkAnimationView.this.marks.get(i)).translate(
                            0, BookmarkAnimationView.this.slideDistance * OFFSET_FACTORS[BookmarkAnimationView.this.frameIndex]);
                }

                // invalidate makes onDraw run again with the moved positions.
                BookmarkAnimationView.this.invalidate();

                BookmarkAnimationView.this.frameIndex++;
                BookmarkAnimationView.this.handler.postDelayed(this, FRAME_DELAY);
            }
        };
    }

    /**
     * しおり画像の透過アニメーション開始.
     */
    private void startFadeAnimation() {
        // The runnable is posted once, two seconds after a pattern start, and then reposts itself
        // every 50 ms while fading.
        this.fadeRunnable = new Runnable() {
            @Override
            public void run() {
                // アニメーション時の終了判定
                if (ALPHA_LAST_INDEX < BookmarkAnimationView.this.frameIndex) {
                    // After the tenth alpha step frameIndex is 10, past ALPHA_LAST_INDEX of 9, so
                    // this tick empties the marks and ends the fade without posting again.
                    BookmarkAnimationView.this.clearMarks();
                    BookmarkAnimationView.this.state = STATE_NONE;
                } else {
                    // If the state became none while this tick was still queued, the mark is
                    // hidden at alpha 0, frameIndex is moved past the last step, and no further
                    // tick is posted.
                    if (STATE_NONE == BookmarkAnimationView.this.state) {
                        BookmarkAnimationView.this.paint.setAlpha(0);
                        BookmarkAnimationView.this.invalidate();
                        BookmarkAnimationView.this.frameIndex = ALPHA_STEPS.length;
                    } else {
                        // Alpha runs 225, 200 and so on down to 25 and 0, one step per tick.
                        BookmarkAnimationView.this.paint.setAlpha(ALPHA_STEPS[BookmarkAnimationView.this.frameIndex]);
                        BookmarkAnimationView.this.invalidate();

                        BookmarkAnimationView.this.frameIndex++;
                        BookmarkAnimationView.this.handler.postDelayed(
                                this, ALPHA_DELAY);
                    }
                }
            }
        };
    }

    /**
     * 表示したしおり画像をクリアする.
     */
    private void clearMarks() {
        // Only the list is emptied; the screen changes on the next redraw.
        this.marks.clear();
    }

    /**
     * 登録データを解放する.
     */
    public synchronized void release() {
        // Both runnables are removed while the handler is still referenced, so no queued tick runs
        // after the fields are nulled below.
        this.owner = null;
        if (this.handler != null) {
            this.handler.removeCallbacks(this.moveRunnable);
            this.handler.removeCallbacks(this.fadeRunnable);
            this.handler = null;
        }
        this.fadeRunnable = null;
        this.moveRunnable = null;
        if (this.marks != null) {
            this.marks.clear();
            this.marks = null;
        }
        if (this.bitmap != null) {
            // The bitmap is recycled here, so no mark may be drawn after release.
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.paint = null;

    }

    /**
     * 透過アニメーションを停止する.
     */
    public synchronized void stopFadeAnimation() {
        // This has effect only during a pattern fade. A plain slide keeps the state at none, so
        // its move runnable keeps running.
        if (STATE_FADE == this.state) {
            // Removing the pending fade tick and setting alpha to 0 hides the mark at once. The
            // mark itself stays in the list until the next start.
            this.handler.removeCallbacks(this.fadeRunnable);
            this.paint.setAlpha(0);
            this.state = STATE_NONE;
            this.invalidate();
        }
    }

    /**
     * アニメーション用パラメータ設定用メソッド.
     * @param usePattern 基準パターン指定の場合にtrue
     * @param useVisible パターンの下部にしおりを表示する場合にtrue
     * @param standardX しおりアニメーション基準となるX座標
     * @param useRTL 右枠利用建ての場合にtrue
     */
    public void setParams(final boolean usePattern,
            final boolean useVisible, final int standardX, final boolean useRTL) {
        // The values are only stored here, and the next start reads them; position becomes the
        // reference x for every mark.
        this.useBookmarkPattern = usePattern;
        this.usePatternBottom = useVisible;
        this.position = standardX;
        this.useRTL = useRTL;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Colour 0 is fully transparent, so this clears the canvas before the marks are drawn.
        canvas.drawColor(0);

        // しおり画像表示
        if (this.marks != null) {
            int size = this.marks.size();
            for (int i = 0; i < size; i++) {
                ((BookmarkMark) this.marks.get(i)).draw(canvas);
            }
        }

        super.onDraw(canvas);
    }

    /**
     * しおりアニメーションを開始する.
     * @param pattern しおりを出すパターン
     */
    public synchronized void startPatternAnimation(int[] pattern) {
        // The marks and both runnables are cleared before the empty check, so an empty pattern
        // still stops what was running.
        this.clearMarks();
        this.handler.removeCallbacks(this.moveRunnable);
        this.handler.removeCallbacks(this.fadeRunnable);

        // An empty array is logged and leaves the list without a mark.
        if (pattern.length == 0) {
            LogUtil2.e("BookmarkAnimation", "BookmarkPattern is null");
            return;
        }
        // Only pattern[0] is used. With both flags true, the mark sits at y = 0 and its x comes
        // from computeLeftX(0), which is position − bitmapWidth − 10; for position 720 and a 48 px
        // bitmap that gives 662.
        this.useBookmarkPattern = true;
        this.marks.add(new BookmarkMark(true, true, pattern[0]));
        // Full opacity is restored because an earlier fade may have left the shared paint at a
        // lower alpha.
        this.paint.setAlpha(255);
        // frameIndex restarts at 0 so the fade begins from ALPHA_STEPS[0].
        this.frameIndex = 0;
        this.invalidate();

        // 2秒後に透過アニメーションを開始する
        this.handler.postDelayed(this.fadeRunnable, 2000L);
        // The state is set to fading so stopFadeAnimation can cancel this run.
        this.state = STATE_FADE;
    }

    /**
     * しおり画像の移動アニメーションを開始する.
     */
    public synchronized void startPlainAnimation() {
        this.clearMarks();
        this.handler.removeCallbacks(this.moveRunnable);
        this.handler.removeCallbacks(this.fadeRunnable);
        // With the state at none, stopFadeAnimation does not touch a plain slide.
        this.state = STATE_NONE;
        int pattern;
        // In right-to-left mode the pattern depends on usePatternBottom, and the reverse x rule is
        // forced. Traced through BookmarkMark, every branch here ends at x = position −
        // bitmapWidth − 10, and the mark starts at y = −bitmapHeight.
        if (this.useRTL) {
            pattern = this.usePatternBottom ? 1 : 0;
            // This writes the field itself, so it stays true until the next setParams call.
            this.useBookmarkPattern = true;
        } else {
            pattern = 0;
        }
        this.marks.add(new BookmarkMark(false, this.useBookmarkPattern, pattern));
        this.paint.setAlpha(255);
        // frameIndex restarts at 0 so the slide begins with OFFSET_FACTORS[0].
        this.frameIndex = 0;
        this.invalidate();

        // The runnable is built only after the old moveRunnable was removed above. Building it
        // first would leave the old instance queued with no reference left to remove it.
        this.startMoveAnimation();
        // No fade is scheduled and the state is STATE_NONE, so the mark stays until the next start
        // or release clears it.
        this.handler.postDelayed(this.moveRunnable, FRAME_DELAY);
    }

    // しおり画像表示クラス
    private class BookmarkMark {
        /**
         * Top-left corner where the bitmap is drawn; translate moves it in place.
         */
        private PointF position = new PointF();

        /**
         * コンストラクタ.
         * @param usePatternBottom パターンの下部にしおりを表示する場合にtrue
         * @param reversePosition 逆方向にアニメーションする場合にtrue
         * @param pattern 表示するしおり画像パターン
         */
        public BookmarkMark(boolean usePatternBottom, boolean reversePosition, int pattern) {
            // The first flag picks y: true gives y = 0, fully visible, and false gives y =
            // −bitmapHeight, just above the top edge so the slide brings the mark in. The second
            // flag picks the x rule in computeX.
            PointF point = null;

            if (usePatternBottom) {
                point = this.computeTopPoint(reversePosition, pattern);

            } else {
                point = this.computeBottomPoint(reversePosition, pattern);

            }
            this.position.set(point);
        }


        /**
         * しおり表示位置の基準座標を取得する.
         * @param reversePosition 逆方向にアニメーションする場合にtrue
         * @return 基準点X座標
         */
        private int getBaseX(final boolean reversePosition) {
            // Always 0, so computeBottomPoint passes the same base as computeTopPoint.
            int result = 0;

            return result;
        }

        /**
         * アニメーションする座標を算出する（下部にしおりを表示する場合）.
         * @param reversePosition 逆方向にアニメーションする場合にtrue
         * @param pattern 表示するしおり画像パターン
         * @return アニメーションする座標
         */
        private PointF computeBottomPoint(final boolean reversePosition, final int pattern) {
            int posX = this.computeX(reversePosition, pattern, this.getBaseX(reversePosition));
            return new PointF(posX, -BookmarkAnimationView.this.bitmapHeight);
        }

        /**
         * アニメーションする座標を算出する.
         * @param reversePosition 逆方向にアニメーションする場合にtrue
         * @param pattern 表示しているしおり画像パターン
         * @return アニメーションする座標
         */
        private PointF computeTopPoint(final boolean reversePosition, final int pattern) {
            int posX = this.computeX(reversePosition, pattern, 0);

            return new PointF(posX, 0);
        }

        /**
         * X座標を算出する.
         * @param reverse 逆方向にアニメーションする場合にtrue
         * @param pattern 表示しているしおり画像パターン
         * @param baseX 基準座標
         * @return X座標
         */
        private int computeX(final boolean reverse, final int pattern, final int baseX) {
            int posX;
            // When reverse is set, baseX is handed on as the pattern argument of computeLeftX;
            // otherwise both values go to computeOffsetX.
            if (reverse) {
                posX = this.computeLeftX(baseX);
            } else {
                posX = this.computeOffsetX(baseX, pattern);
            }
            return posX;
        }

        /**
         * 移動先のX座標（右側）を算出する.
         * @param pattern 表示しているしおり画像パターン
         * @return 算出したX座標
         */
        private int computeRightX(final int pattern) {
            // Example for position 720 and a 48 px bitmap: patterns 1 and 3 give 10, patterns 0
            // and 2 give 360 − 48 − 20 = 292, and any other pattern gives 662.
            int posX = 0;

            // しおり画像の位置を決める
            if ((pattern == 1) || (pattern == 3)) {
                posX = 10;
            } else if ((pattern == 0) || (pattern == 2)) {
                posX = (BookmarkAnimationView.this.position / 2)
                        - BookmarkAnimationView.this.bitmapWidth - 20;
            } else {
                posX = BookmarkAnimationView.this.position - BookmarkAnimationView.this.bitmapWidth - 10;
            }
            return posX;
        }

        /**
         * 移動先のX座標（左側）を算出する.
         * @param pattern 表示しているしおり画像パターン
         * @return 算出したX座標
         */
        private int computeLeftX(final int pattern) {
            // The choice also depends on usePatternBottom. When it is false, pattern 3 goes to the
            // right side and pattern 2 to x = 10; when it is true the two swap. Pattern 0 is
            // always on the right, and pattern 1 is always at x = 10.
            int posX = 0;

            // しおり画像の位置を決める
            if ((pattern == 0)
                    || ((pattern == 3) && !BookmarkAnimationView.this.usePatternBottom)
                    || ((pattern == 2) && BookmarkAnimationView.this.usePatternBottom)) {
                posX = BookmarkAnimationView.this.position
                        - BookmarkAnimationView.this.bitmapWidth - 10;
            } else if ((pattern == 1)
                    || ((pattern == 2) && !BookmarkAnimationView.this.usePatternBottom)
                    || ((pattern == 3) && BookmarkAnimationView.this.usePatternBottom)) {
                posX = 10;
            } else {
                posX = BookmarkAnimationView.this.position - BookmarkAnimationView.this.bitmapWidth - 10;
            }
            return posX;
        }

        /**
         * 移動先のX座標（中央）を算出する.
         * @param pattern 表示しているしおり画像パターン
         * @return 算出したX座標
         */
        private int computeCenterX(final int pattern) {
            // Patterns 1 and 2 start 20 px right of the midpoint, which is 380 for position 720;
            // every other pattern uses position − bitmapWidth − 10.
            int posX = 0;

            // しおり画像の位置を決める
            if ((pattern == 1) || (pattern == 2)) {
                posX = (BookmarkAnimationView.this.position / 2) + 10 + 10;
            } else if ((pattern == 0) || (pattern == 3)) {
                posX = BookmarkAnimationView.this.position
                        - BookmarkAnimationView.this.bitmapWidth - 10;
            } else {
                posX = BookmarkAnimationView.this.position - BookmarkAnimationView.this.bitmapWidth - 10;
            }
            return posX;
        }

        /**
         * X座標を算出する（左側以外の場合）.
         * @param baseX 基準座標
         * @param pattern 表示しているしおり画像パターン
         * @return X座標
         */
        private int computeOffsetX(final int baseX, final int pattern) {
            int posX = 0;

            // baseX is passed as the pattern argument of computeRightX and computeCenterX.
            // Patterns other than 0 and 1 get position − bitmapWidth − 10 directly.
            if (pattern == 1) {
                posX = this.computeRightX(baseX);
            } else if (pattern == 0) {
                posX = this.computeCenterX(baseX);
            } else {
                posX = BookmarkAnimationView.this.position - BookmarkAnimationView.this.bitmapWidth - 10;
            }
            return posX;
        }

        /**
         * しおり画像を描画する.
         * @param canvas Canvas
         */
        public void draw(Canvas canvas) {
            // All marks share one Paint, so the fade alpha applies to every mark together.
            canvas.drawBitmap(BookmarkAnimationView.this.bitmap,
                    this.position.x, this.position.y, BookmarkAnimationView.this.paint);
        }

        /**
         * しおり画像をスライドさせる.
         * @param dx 移動量X成分
         * @param dy 移動量Y成分
         */
        public void translate(final float dx, final float dy) {
            // Adds to the current point; the move runnable passes a dx of 0, so marks move only
            // vertically.
            this.position.set(this.position.x + dx, this.position.y + dy);
        }

    }


    //----------------------------------------------------
    private static final int[] ALPHA_STEPS = {225, 200, 175, 150, 125, 100, 75, 50, 25, 0};
    /**
     * 500 / 10 gives 50 ms between alpha steps, so the fade itself lasts about half a second.
     */
    private static final int ALPHA_DELAY = 500 / ALPHA_STEPS.length;
    /**
     * Equals 9; the fade ends on the tick after frameIndex passes it.
     */
    private static final int ALPHA_LAST_INDEX = ALPHA_STEPS.length - 1;

    /**
     * The factors add up to 1.0, so a full slide covers slideDistance, and the smaller last
     * factors slow the mark as it arrives.
     */
    private static final float[] OFFSET_FACTORS = {0.2f, 0.2f, 0.2f, 0.2f, 0.12f, 0.06f, 0.02f};
    /**
     * Integer division: 300 / 7 gives 42 ms per frame.
     */
    private static final int FRAME_DELAY = 300 / OFFSET_FACTORS.length;
    /**
     * Equals 6; the slide ends on the tick after frameIndex passes it.
     */
    private static final int OFFSET_LAST_INDEX = OFFSET_FACTORS.length - 1;

    // 状態
    private static final int STATE_NONE = 0;
    /**
     * Set only by startPatternAnimation; stopFadeAnimation acts only in this state.
     */
    private static final int STATE_FADE = 1;

    /**
     * Reference x from setParams; every x rule measures from it.
     */
    private int position = 0;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    /**
     * Vertical distance of a full slide, equal to the bitmap height.
     */
    private int slideDistance = 0;

    /**
     * Created with the constructing thread's Looper, so every tick runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable fadeRunnable;
    private Runnable moveRunnable;
    /**
     * Shared by both runnables; each start resets it to 0.
     */
    private int frameIndex = 0;

    /**
     * Raw list of BookmarkMark; each start empties it and adds one mark.
     */
    private ArrayList marks = new ArrayList();
    private Bitmap bitmap = null;
    /**
     * The fade changes this paint's alpha.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set in the constructor and nulled by release.
     */
    private BookmarkAnimationTask owner = null;
    /**
     * Holds STATE_NONE or STATE_FADE.
     */
    private int state = 0;

    /**
     * Chooses the reverse x rule; startPatternAnimation sets it true, and only setParams changes
     * it back.
     */
    private boolean useBookmarkPattern = false;
    /**
     * Read by computeLeftX and by the right-to-left branch of startPlainAnimation.
     */
    private boolean usePatternBottom = false;
    /**
     * Read only by startPlainAnimation.
     */
    private boolean useRTL = false;

    //----------------------------------------------------

}
