package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener.HorizontalAlign;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener.VerticalAlign;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.ContentMode;

/**
 * One page of the pager: a single image, or a spread of a left and a right image (one side may be
 * missing). It holds the bitmaps, the fit of the content into the page frame, the zoom and the
 * position of the content inside the frame.
 *
 * Sizes are in content units, the images' original pixels; a spread's sides are brought to the
 * same height. The content is shown at {@link #getScale()} = fit scale x zoom scale, and the
 * position is the top-left corner of the shown content relative to the page frame.
 */
public class Page {

	public enum QualityType {
		/** a quick look at a page that is not shown yet */
		LOW,
		/** the size that fits the display */
		NEUTRAL,
		/** the original size, for zooming */
		HIGH
	}

	private static final float EPSILON = 0.5f;
	private static final float ZOOM_EPSILON = 0.001f;

	private final ImageInfo mCenter;
	private final ImageInfo mLeft;
	private final ImageInfo mRight;

	private PageBitmapHolder mHolder;
	private int mPageWidth;
	private int mPageHeight;

	private ContentMode mContentMode = ContentMode.ASPECT_FIT;
	private HorizontalAlign mHorizontalAlign = HorizontalAlign.CENTER;
	private VerticalAlign mVerticalAlign = VerticalAlign.MIDDLE;

	private float mZoomScale = 1.0f;
	private final PointF mPosition = new PointF();
	private boolean mPositionInitialized;

	private Paint mPaint;
	private Paint mFastPaint;
	private Paint mBlankPaint;

	/**
	 * A single page.
	 */
	public Page(ImageInfo center) {
		mCenter = center;
		mLeft = null;
		mRight = null;
	}

	/**
	 * A spread; one side may be null.
	 */
	public Page(ImageInfo left, ImageInfo right) {
		mCenter = null;
		mLeft = left;
		mRight = right;
	}

	public ImageInfo getCenterFilePath() {
		return mCenter;
	}

	public ImageInfo getLeftFilePath() {
		return mLeft;
	}

	public ImageInfo getRightFilePath() {
		return mRight;
	}

	public boolean isSpread() {
		return mCenter == null;
	}

	// ================================================================================
	// bitmaps
	// ================================================================================

	/**
	 * @return the holder, or null until the page has been given its size
	 */
	public PageBitmapHolder getPageBitmapHolder() {
		return mHolder;
	}

	public boolean hasBitmap() {
		PageBitmapHolder holder = mHolder;
		return holder != null && holder.hasBitmap();
	}

	/**
	 * @return the left image of a spread, or null
	 */
	public Bitmap getLeftBitmap() {
		PageBitmapHolder holder = mHolder;
		return (holder == null || !isSpread()) ? null : holder.getFirstBitmap();
	}

	/**
	 * @return the right image of a spread, or null
	 */
	public Bitmap getRightBitmap() {
		PageBitmapHolder holder = mHolder;
		return (holder == null || !isSpread()) ? null : holder.getSecondBitmap();
	}

	public float getLeftBitmapWidth() {
		return originalWidth(false);
	}

	public float getLeftBitmapHeight() {
		return originalHeight(false);
	}

	public float getRightBitmapWidth() {
		return isSpread() ? originalWidth(true) : 0;
	}

	public float getRightBitmapHeight() {
		return isSpread() ? originalHeight(true) : 0;
	}

	private int originalWidth(boolean second) {
		PageBitmapHolder holder = mHolder;
		return holder == null ? 0 : holder.getOriginalWidth(second);
	}

	private int originalHeight(boolean second) {
		PageBitmapHolder holder = mHolder;
		return holder == null ? 0 : holder.getOriginalHeight(second);
	}

	/**
	 * Whether a load at the quality would change what is shown: a page without bitmaps takes any
	 * load, a loaded page is never lowered to LOW, and otherwise the quality must differ.
	 */
	public boolean canReplaceToQuality(QualityType quality) {
		if (!hasBitmap()) {
			return true;
		}
		if (quality == QualityType.LOW) {
			return false;
		}
		QualityType current = mHolder.isOriginalSize() ? QualityType.HIGH : QualityType.NEUTRAL;
		return quality != current;
	}

	/**
	 * @return true when the shown images are reduced for the display, so that zooming in gains
	 *         from loading them at original size
	 */
	public boolean shouldReplaceQualityOnZoom() {
		return hasBitmap() && mHolder.getDisplayFitInSampleSize() > 1;
	}

	/**
	 * Called after new bitmaps were loaded: a page that has not been placed yet is placed now.
	 */
	public void onChangeBitmap() {
		if (!mPositionInitialized) {
			initPosition();
		}
	}

	/**
	 * Drops the bitmaps; they are loaded again when the page is shown.
	 */
	public void clear() {
		PageBitmapHolder holder = mHolder;
		if (holder != null) {
			holder.release();
		}
		mPositionInitialized = false;
	}

	/**
	 * Drops the bitmaps, the holder, the page size and the zoom; {@link #setPageSize} must follow
	 * before the page can load again.
	 */
	public void reset() {
		clear();
		mHolder = null;
		mPageWidth = 0;
		mPageHeight = 0;
		mZoomScale = 1.0f;
	}

	// ================================================================================
	// layout
	// ================================================================================

	/**
	 * Sets the size of the page frame and makes a new holder for it.
	 */
	public void setPageSize(int width, int height) {
		mPageWidth = width;
		mPageHeight = height;
		mHolder = new PageBitmapHolder(isSpread(), width, height);
		mPositionInitialized = false;
	}

	public int getPageWidth() {
		return mPageWidth;
	}

	public int getPageHeight() {
		return mPageHeight;
	}

	public void setContentType(ContentMode contentMode, VerticalAlign verticalAlign) {
		mContentMode = contentMode;
		mVerticalAlign = verticalAlign;
	}

	public ContentMode getmContentMode() {
		return mContentMode;
	}

	public void setmHorizontalAlign(HorizontalAlign align) {
		mHorizontalAlign = align;
	}

	public void setmVerticalAlign(VerticalAlign align) {
		mVerticalAlign = align;
	}

	/** content height: the taller side of a spread */
	private float contentHeight() {
		if (!isSpread()) {
			return originalHeight(false);
		}
		return Math.max(originalHeight(false), originalHeight(true));
	}

	/** width of one spread side brought to the content height; 0 when the side has no size */
	private float sideWidth(boolean second) {
		float height = originalHeight(second);
		return height <= 0 ? 0 : originalWidth(second) * contentHeight() / height;
	}

	/** width of the left side; a missing side is as wide as the other */
	private float leftWidth() {
		float width = sideWidth(false);
		return width > 0 ? width : sideWidth(true);
	}

	private float rightWidth() {
		float width = sideWidth(true);
		return width > 0 ? width : sideWidth(false);
	}

	private float contentWidth() {
		if (!isSpread()) {
			return originalWidth(false);
		}
		return leftWidth() + rightWidth();
	}

	/**
	 * @return the scale that fits the content into the page frame by the content mode
	 */
	public float getFitScale() {
		float contentWidth = contentWidth();
		float contentHeight = contentHeight();
		if (contentWidth <= 0 || contentHeight <= 0 || mPageWidth <= 0 || mPageHeight <= 0) {
			return 1.0f;
		}
		float widthScale = mPageWidth / contentWidth;
		float heightScale = mPageHeight / contentHeight;
		switch (mContentMode) {
			case WIDTH_FIT:
				return widthScale;
			case HEIGHT_FIT:
				return heightScale;
			case ASPECT_FILL:
				return Math.max(widthScale, heightScale);
			case NONE:
				return 1.0f;
			case HEIGHT_SIDE_FIT: {
				float side = isSpread() ? Math.max(leftWidth(), rightWidth()) : contentWidth;
				return Math.min(heightScale, mPageWidth / side);
			}
			case ASPECT_FIT:
			default:
				return Math.min(widthScale, heightScale);
		}
	}

	/**
	 * @return content units to screen pixels: fit scale x zoom scale
	 */
	public float getScale() {
		return getFitScale() * mZoomScale;
	}

	/**
	 * @return left image pixels to screen pixels
	 */
	public float getLeftScale() {
		float height = originalHeight(false);
		return height <= 0 ? getScale() : getScale() * contentHeight() / height;
	}

	/**
	 * @return right image pixels to screen pixels
	 */
	public float getRightScale() {
		float height = isSpread() ? originalHeight(true) : 0;
		return height <= 0 ? getScale() : getScale() * contentHeight() / height;
	}

	public float getZoomScale() {
		return mZoomScale;
	}

	/**
	 * Sets the zoom; the position is left as it is (see {@link #getScaleXposition}).
	 */
	public void setZoomScale(float zoomScale) {
		mZoomScale = zoomScale;
	}

	public boolean isZoomed() {
		return mZoomScale > 1.0f + ZOOM_EPSILON;
	}

	// ================================================================================
	// position
	// ================================================================================

	public PointF getPosition() {
		return mPosition;
	}

	public void setPosition(float x, float y) {
		mPosition.set(x, y);
	}

	/**
	 * Places the content by the alignment at the current zoom. Content smaller than the frame is
	 * centred on that axis.
	 */
	public void initPosition() {
		float x;
		switch (mHorizontalAlign) {
			case LEFT:
				x = getCanScaleMaxX();
				break;
			case RIGHT:
				x = getCanScaleMinX();
				break;
			default:
				x = (getCanScaleMinX() + getCanScaleMaxX()) / 2;
				break;
		}
		float y;
		switch (mVerticalAlign) {
			case TOP:
				y = getCanScaleMaxY();
				break;
			case BOTTOM:
				y = getCanScaleMinY();
				break;
			default:
				y = (getCanScaleMinY() + getCanScaleMaxY()) / 2;
				break;
		}
		mPosition.set(x, y);
		mPositionInitialized = hasBitmap();
	}

	/** least x: the right edge of wider content at the frame's right edge */
	public float getCanScaleMinX() {
		float shown = contentWidth() * getScale();
		return shown > mPageWidth ? mPageWidth - shown : (mPageWidth - shown) / 2;
	}

	/** greatest x: the left edge of wider content at the frame's left edge */
	public float getCanScaleMaxX() {
		float shown = contentWidth() * getScale();
		return shown > mPageWidth ? 0 : (mPageWidth - shown) / 2;
	}

	public float getCanScaleMinY() {
		float shown = contentHeight() * getScale();
		return shown > mPageHeight ? mPageHeight - shown : (mPageHeight - shown) / 2;
	}

	public float getCanScaleMaxY() {
		float shown = contentHeight() * getScale();
		return shown > mPageHeight ? 0 : (mPageHeight - shown) / 2;
	}

	/**
	 * @return x brought into the range allowed at the current zoom
	 */
	public float getScaleXposition(float x) {
		return Math.max(getCanScaleMinX(), Math.min(getCanScaleMaxX(), x));
	}

	/**
	 * @return y brought into the range allowed at the current zoom
	 */
	public float getScaleYposition(float y) {
		return Math.max(getCanScaleMinY(), Math.min(getCanScaleMaxY(), y));
	}

	/**
	 * @param distanceX scroll distance as a GestureDetector gives it (positive moves the content
	 *            left)
	 * @return true when the content can still move that way from x
	 */
	public boolean canScrollToX(float x, float distanceX) {
		if (distanceX > 0) {
			return x > getCanScaleMinX() + EPSILON;
		} else if (distanceX < 0) {
			return x < getCanScaleMaxX() - EPSILON;
		}
		return false;
	}

	public boolean canScrollToY(float y, float distanceY) {
		if (distanceY > 0) {
			return y > getCanScaleMinY() + EPSILON;
		} else if (distanceY < 0) {
			return y < getCanScaleMaxY() - EPSILON;
		}
		return false;
	}

	/**
	 * Moves the content by a scroll distance (positive moves it left / up), within its range.
	 */
	public void scrollTo(float distanceX, float distanceY) {
		mPosition.set(getScaleXposition(mPosition.x - distanceX), getScaleYposition(mPosition.y - distanceY));
	}

	/**
	 * Whether a short drag of the pager should spring back to this page: always for OMF comics,
	 * and for other books while the page is not zoomed.
	 */
	public boolean shouldBoundPaging(boolean omf) {
		return omf || !isZoomed();
	}

	// ================================================================================
	// drawing
	// ================================================================================

	/**
	 * Draws the page with its frame at (x, y).
	 *
	 * @param clip true to keep the drawing inside the page frame
	 * @param lowQuality true while moving: bitmaps are drawn without filtering
	 * @param omf true for OMF comics: the missing side of a spread is drawn as a blank page
	 */
	public void drawToCanvas(Canvas canvas, float x, float y, boolean clip, boolean lowQuality, boolean omf) {
		PageBitmapHolder holder = mHolder;
		if (holder == null) {
			return;
		}
		Bitmap first = holder.getFirstBitmap();
		Bitmap second = holder.getSecondBitmap();
		if (first == null && second == null) {
			return;
		}
		Paint paint = paint(lowQuality);
		float scale = getScale();
		float left = x + mPosition.x;
		float top = y + mPosition.y;
		float height = contentHeight() * scale;

		canvas.save();
		if (clip) {
			canvas.clipRect(x, y, x + mPageWidth, y + mPageHeight);
		}
		if (!isSpread()) {
			canvas.drawBitmap(first, null, new RectF(left, top, left + contentWidth() * scale, top + height), paint);
		} else {
			float leftWidth = leftWidth() * scale;
			float rightWidth = rightWidth() * scale;
			drawSide(canvas, first, new RectF(left, top, left + leftWidth, top + height), paint, omf);
			drawSide(canvas, second, new RectF(left + leftWidth, top, left + leftWidth + rightWidth, top + height),
					paint, omf);
		}
		canvas.restore();
	}

	private void drawSide(Canvas canvas, Bitmap bitmap, RectF rect, Paint paint, boolean omf) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, rect, paint);
		} else if (omf) {
			if (mBlankPaint == null) {
				mBlankPaint = new Paint();
				mBlankPaint.setColor(Color.WHITE);
			}
			canvas.drawRect(rect, mBlankPaint);
		}
	}

	private Paint paint(boolean lowQuality) {
		if (lowQuality) {
			if (mFastPaint == null) {
				mFastPaint = new Paint();
			}
			return mFastPaint;
		}
		if (mPaint == null) {
			mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		}
		return mPaint;
	}

	@Override
	public String toString() {
		return isSpread() ? "Page(" + mLeft + "," + mRight + ")" : "Page(" + mCenter + ")";
	}
}
