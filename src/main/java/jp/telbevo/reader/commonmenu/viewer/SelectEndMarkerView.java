/*
 * Shows the end handle of a text selection as a single ImageView child. setDirection loads the
 * handle image, rotates it by 270 degrees for the horizontal direction, and records that in
 * flipped. layoutMarker then places the image against a given point, on one side or the other
 * depending on flipped, or hides the view for -1. Touches inside the handle's area go to the
 * listener; markerView is created before setDirection, which sets its image and adds it as a
 * child.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.config.ViewerSettings.Direction;
import app.util.ViewerUtil;

/**
 * テキスト選択の終点マーカーを表示するビュークラス.
 *
 */
public class SelectEndMarkerView extends CommonMenuBase {

    // ----------------------------------------------------
    // コンストラクタ
    /**
     *
     * @param activity
     * @param listener
     * @param direction
     */
    public SelectEndMarkerView(Activity activity,
            OnSelectEndMarkerListener listener,
            Direction direction) {
        // The view starts hidden and becomes visible only when layoutMarker receives a real point.
        super(activity);
        this.listener = listener;
        this.markerView = new ImageView(activity);

        this.setDirection(direction);

        this.setVisibility(View.INVISIBLE);

    }


    // ----------------------------------------------------
    /**
     * マーカーのレイアウトを更新する.
     * @param markerX
     * @param markerY
     */
    public void layoutMarker(final int markerX, final int markerY) {
        // -1 in either coordinate means there is no point to show.
        if ((markerX == -1) || (markerY == -1)) {
            this.setVisibility(View.INVISIBLE);

        } else {
            // When flipped, the image's top-left corner is at the point. For (300, 500) and a
            // rotated 60 × 40 image the bounds are (300, 500, 360, 540).
            if (this.flipped) {
                this.markerView.layout(markerX,
                        markerY,
                        markerX + this.markerBitmap.getWidth(),
                        markerY + this.markerBitmap.getHeight());

            } else {
                // When not flipped, the image's top-right corner is at the point. For (300, 500)
                // and a 40 × 60 image the bounds are (260, 500, 300, 560).
                this.markerView.layout(markerX - this.markerBitmap.getWidth(),
                        markerY,
                        markerX,
                        markerY + this.markerBitmap.getHeight());

            }
            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ImageViewを返す.
     * @return ImageView
     */
    public View getImageView() {
        return this.markerView;
    }

    /**
     * 終点ハンドルのViewSizeを返す.
     * @return ViewRect
     */
    public Rect getSelectPointSize() {
        // Returns null when there is no bitmap or it has been recycled. Otherwise the rect has the
        // bitmap's size at origin 0, 0, with width and height swapped after rotation.
        Rect result = null;
        if ((this.markerBitmap != null) && (!this.markerBitmap.isRecycled())) {
            result = new Rect(0, 0, this.markerBitmap.getWidth(), this.markerBitmap.getHeight());
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // The touch counts only inside the handle area that ViewerUtil computes; returning false
        // otherwise leaves the event unconsumed for other views.
        if (ViewerUtil.isInsideTouchArea(!this.flipped, false, this.markerView,
                (int) event.getX(), (int) event.getY())) {
            // The listener must be non-null whenever a touch lands inside.
            this.listener.OnSelectEndMarkerTouch(event);
            result = true;
        }
        return result;
    }

    public void setDirection(Direction direction) {
        // The image view is removed first so it can be added again at the end, because adding a
        // view that already has a parent throws.
        if (this.markerView != null) {
            this.removeView(this.markerView);
        }
        if (this.markerBitmap != null) {
            // The previous handle bitmap is recycled before the replacement is decoded.
            this.markerBitmap.recycle();
        }
        this.markerBitmap = null;

        Bitmap viewBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_sheet_handler2);
        this.markerBitmap = viewBitmap;

        if (direction == Direction.HORIZON) {
            Matrix mat = new Matrix();
            // A 270-degree rotation swaps width and height. markerBitmap then points at the
            // rotated copy, so layoutMarker and getSelectPointSize use the rotated size.
            mat.postRotate(270);
            viewBitmap = Bitmap.createBitmap(this.markerBitmap,
                    0, 0,
                    this.markerBitmap.getWidth(),
                    this.markerBitmap.getHeight(),
                    mat,
                    false);

            this.markerView.setImageDrawable(new BitmapDrawable(this.getResources(), viewBitmap));
            this.markerBitmap = viewBitmap;
            // flipped records the rotation, and layoutMarker and onTouchEvent read it.
            this.flipped = true;

        } else {
            // The image is used as decoded, without rotation.
            this.markerView.setImageBitmap(viewBitmap);
            this.flipped = false;

        }

        // Wrap-content params let the image keep its bitmap size inside the parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        this.markerView.setLayoutParams(params);

        this.addView(this.markerView);
    }

    //----------------------------------------------------
    private OnSelectEndMarkerListener listener = null;
    private Bitmap markerBitmap = null;
    private ImageView markerView = null;
    /**
     * True only while the rotated horizontal image is in use.
     */
    private boolean flipped = false;

    //----------------------------------------------------
    /**
     * 終点ハンドルのタッチを通知するデリゲート.
     */
    public interface OnSelectEndMarkerListener {

        /**
         * 終点ハンドルタッチイベントを通知する.
         * @param event
         */
        public void OnSelectEndMarkerTouch(MotionEvent event);

    }

}
