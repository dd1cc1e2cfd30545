package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The decoded bitmaps of one page: the single image, or the left and right images of a spread.
 * Images are decoded at their original size or at the size that fits the display (a power-of-two
 * inSampleSize), and a new decode replaces the bitmaps only when the caller's handler agrees.
 */
public class PageBitmapHolder {

	/**
	 * Asked after decoding, just before the new bitmaps replace the held ones.
	 */
	public interface OnBeforeReplaceHandler {
		/**
		 * @return false to drop the new bitmaps and keep the held ones
		 */
		boolean onBeforeReplace();
	}

	private static final int FIRST = 0;
	private static final int SECOND = 1;

	private final boolean mSpread;
	private final int mDisplayWidth;
	private final int mDisplayHeight;
	private boolean mPictureMode;

	/** original sizes: [0] the single or left image, [1] the right image */
	private final int[] mOriginalWidth = new int[2];
	private final int[] mOriginalHeight = new int[2];
	private boolean mSizeDetected;

	private volatile Bitmap mFirstBitmap;
	private volatile Bitmap mSecondBitmap;
	private volatile boolean mOriginalSize;
	private int mInSampleSize = 1;

	/**
	 * @param spread true for a spread (left and right images)
	 * @param displayWidth width of the view the page is shown in
	 * @param displayHeight height of the view the page is shown in
	 */
	public PageBitmapHolder(boolean spread, int displayWidth, int displayHeight) {
		mSpread = spread;
		mDisplayWidth = displayWidth;
		mDisplayHeight = displayHeight;
	}

	/**
	 * Picture mode decodes in full colour (ARGB_8888); otherwise RGB_565 is used, at half the
	 * memory.
	 */
	public void setPictureMode(boolean pictureMode) {
		mPictureMode = pictureMode;
	}

	// ================================================================================
	// size detection
	// ================================================================================

	public boolean needDetectBitmapSize() {
		return !mSizeDetected;
	}

	/**
	 * Reads the single image's size without decoding it. The stream is consumed and closed.
	 */
	public void detectBitmapSize(InputStream in) throws LoadImageException {
		detectSize(in, FIRST);
		mSizeDetected = true;
	}

	/**
	 * Reads the sizes of a spread's images; a null stream is a missing side. The streams are
	 * consumed and closed.
	 */
	public void detectBitmapSize(InputStream left, InputStream right) throws LoadImageException {
		if (left != null) {
			detectSize(left, FIRST);
		}
		if (right != null) {
			detectSize(right, SECOND);
		}
		mSizeDetected = true;
	}

	private void detectSize(InputStream in, int side) throws LoadImageException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			closeQuietly(in);
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new LoadImageException("bitmap size could not be read");
		}
		mOriginalWidth[side] = options.outWidth;
		mOriginalHeight[side] = options.outHeight;
	}

	// ================================================================================
	// decoding
	// ================================================================================

	public void replaceToOriginalSize(InputStream in, OnBeforeReplaceHandler handler) throws LoadImageException {
		replaceToOriginalSize(in, handler, 1);
	}

	public void replaceToOriginalSize(InputStream in, OnBeforeReplaceHandler handler, int inSampleSize)
			throws LoadImageException {
		replace(in, null, handler, inSampleSize, true);
	}

	public void replaceToOriginalSize(InputStream left, InputStream right, OnBeforeReplaceHandler handler)
			throws LoadImageException {
		replaceToOriginalSize(left, right, handler, 1);
	}

	public void replaceToOriginalSize(InputStream left, InputStream right, OnBeforeReplaceHandler handler,
			int inSampleSize) throws LoadImageException {
		replace(left, right, handler, inSampleSize, true);
	}

	public void replaceToDisplayFitSize(InputStream in, OnBeforeReplaceHandler handler) throws LoadImageException {
		replaceToDisplayFitSize(in, handler, getDisplayFitInSampleSize());
	}

	public void replaceToDisplayFitSize(InputStream in, OnBeforeReplaceHandler handler, int inSampleSize)
			throws LoadImageException {
		replace(in, null, handler, inSampleSize, false);
	}

	public void replaceToDisplayFitSize(InputStream left, InputStream right, OnBeforeReplaceHandler handler)
			throws LoadImageException {
		replaceToDisplayFitSize(left, right, handler, getDisplayFitInSampleSize());
	}

	public void replaceToDisplayFitSize(InputStream left, InputStream right, OnBeforeReplaceHandler handler,
			int inSampleSize) throws LoadImageException {
		replace(left, right, handler, inSampleSize, false);
	}

	/**
	 * @param first the single image, or the left image of a spread
	 * @param second the right image of a spread
	 */
	private void replace(InputStream first, InputStream second, OnBeforeReplaceHandler handler, int inSampleSize,
			boolean originalSize) throws LoadImageException {
		mInSampleSize = Math.max(1, inSampleSize);
		if (first == null && second == null) {
			throw new LoadImageException("no image stream");
		}
		Bitmap firstBitmap = null;
		try {
			firstBitmap = decode(first, FIRST);
		} finally {
			if (firstBitmap == null && first != null && second != null) {
				closeQuietly(second);
			}
		}
		Bitmap secondBitmap = mSpread ? decode(second, SECOND) : null;
		if (handler != null && !handler.onBeforeReplace()) {
			return;
		}
		mFirstBitmap = firstBitmap;
		mSecondBitmap = secondBitmap;
		mOriginalSize = originalSize && mInSampleSize == 1;
	}

	private Bitmap decode(InputStream in, int side) throws LoadImageException {
		if (in == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = mInSampleSize;
		options.inPreferredConfig = mPictureMode ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			closeQuietly(in);
		}
		if (bitmap == null) {
			throw new LoadImageException("bitmap could not be decoded (inSampleSize=" + mInSampleSize + ")");
		}
		if (mOriginalWidth[side] <= 0 || mOriginalHeight[side] <= 0) {
			mOriginalWidth[side] = bitmap.getWidth() * mInSampleSize;
			mOriginalHeight[side] = bitmap.getHeight() * mInSampleSize;
		}
		return bitmap;
	}

	/**
	 * @return the inSampleSize of the latest decode
	 */
	public int getInSampleSize() {
		return mInSampleSize;
	}

	/**
	 * The largest power of two that still decodes every image at least as large as it is shown
	 * when fitted to the display (a spread side gets half the width).
	 */
	public int getDisplayFitInSampleSize() {
		int sample = Integer.MAX_VALUE;
		for (int side = FIRST; side <= SECOND; side++) {
			int width = mOriginalWidth[side];
			int height = mOriginalHeight[side];
			if (width <= 0 || height <= 0) {
				continue;
			}
			float targetWidth = mSpread ? mDisplayWidth / 2f : mDisplayWidth;
			float scale = Math.max(targetWidth / width, (float) mDisplayHeight / height);
			int s = 1;
			while (s * 2 * scale <= 1f) {
				s *= 2;
			}
			sample = Math.min(sample, s);
		}
		return sample == Integer.MAX_VALUE ? 1 : sample;
	}

	// ================================================================================
	// state
	// ================================================================================

	public boolean hasBitmap() {
		return mFirstBitmap != null || mSecondBitmap != null;
	}

	/**
	 * @return true when the held bitmaps are at their original size
	 */
	public boolean isOriginalSize() {
		return mOriginalSize;
	}

	/** the single image, or the left image of a spread */
	public Bitmap getFirstBitmap() {
		return mFirstBitmap;
	}

	/** the right image of a spread */
	public Bitmap getSecondBitmap() {
		return mSecondBitmap;
	}

	public int getOriginalWidth(boolean second) {
		return mOriginalWidth[second ? SECOND : FIRST];
	}

	public int getOriginalHeight(boolean second) {
		return mOriginalHeight[second ? SECOND : FIRST];
	}

	/**
	 * Drops the bitmaps; the image sizes are kept.
	 */
	public void release() {
		mFirstBitmap = null;
		mSecondBitmap = null;
		mOriginalSize = false;
	}

	public String getBitmapInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("spread=").append(mSpread);
		sb.append(",display=").append(mDisplayWidth).append('x').append(mDisplayHeight);
		sb.append(",original=").append(mOriginalWidth[FIRST]).append('x').append(mOriginalHeight[FIRST]);
		if (mSpread) {
			sb.append('/').append(mOriginalWidth[SECOND]).append('x').append(mOriginalHeight[SECOND]);
		}
		sb.append(",inSampleSize=").append(mInSampleSize);
		sb.append(",pictureMode=").append(mPictureMode);
		appendBitmap(sb, ",bitmap=", mFirstBitmap);
		if (mSpread) {
			appendBitmap(sb, ",bitmapRight=", mSecondBitmap);
		}
		return sb.toString();
	}

	private static void appendBitmap(StringBuilder sb, String label, Bitmap bitmap) {
		sb.append(label);
		if (bitmap == null) {
			sb.append("null");
		} else {
			sb.append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append(' ').append(bitmap.getConfig());
		}
	}

	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// nothing more to do with this stream
		}
	}
}
