/*
 * Applies a page color mode (original, inverted or sepia) to single colors, pixel arrays, bitmaps
 * and ImageViews. The mode is one static field, set by setColorMode and read by the other methods,
 * so all callers share it. The sepia tint is read once from a color resource at class load. It
 * serves both as a multiply filter and as per-channel scale factors.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.content.res.Resources;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.shelf.CommonEnvironment;
import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.config.ViewerSettings;

/**
 * ページ単位のカラーフィルタ処理を提供する。
 * 
 */
public abstract class PageColorFilter {

	/** 色モード */
	public static enum ColorMode { ORIGINAL, REVERSE, SEPIA };

	/** 現在の色モード */
	private static ColorMode colorMode = ColorMode.ORIGINAL;

	private static final Paint SEPIA_PAINT = new Paint();

	/** セピアで使用する色 */
	private static int SEPIA_COLOR;
	private static int SEPIA_R;
	private static int SEPIA_G;
	private static int SEPIA_B;

	/*
	 * クラスロード時の初期化
	 */
	static {
	    // If the color resource is missing, the exception is logged and the sepia values stay 0,
	    // so applySepia then turns every color black.
	    try {
    		SEPIA_COLOR = ContextCompat.getColor(CommonEnvironment.getCurrentContext(),R.color.tint);
    		SEPIA_R = Color.red(SEPIA_COLOR);
    		SEPIA_G = Color.green(SEPIA_COLOR);
    		SEPIA_B = Color.blue(SEPIA_COLOR);
    		SEPIA_PAINT.setFilterBitmap(true);
    		SEPIA_PAINT.setColorFilter(new PorterDuffColorFilter(SEPIA_COLOR,
    				PorterDuff.Mode.MULTIPLY));
	    }catch(Resources.NotFoundException e){
	    	LogUtil2.logExceptionDetail(e);
		}
	}

	/*
	 * アプリケーション設定値名「選択している色モード」からColorModeへ変換する。
	 */
	public static ColorMode fromViewerMode(ViewerSettings.ColorMode mode) {
		// Only SEPIA and REVERSE map across, and every other viewer mode becomes ORIGINAL.
		switch (mode) {
		case SEPIA:    return ColorMode.SEPIA;
		case REVERSE:  return ColorMode.REVERSE;
		}
		return ColorMode.ORIGINAL;
	}

	/** 色モードを適用する */
	public static int applyColorMode(int color) {
		switch (colorMode) {
		case REVERSE:
			return invertColor(color);
		case SEPIA:
			return applySepia(color);
		}
		return color;
	}

	/**
	 * 負色を適用する
	 * 
	 * @param pixels 対照ピクセル
	 * @param length ピクセルの長さ
	 */
	public static void invertPixels(int[] pixels, int length) {
		if (colorMode == ColorMode.REVERSE) {
			for (int i = 0; i < length; i++) {
				pixels[i] = invertColor(pixels[i]);
			}
		}
	}

	/**
	 * カラーフィルタ適用の準備を行う。<br>
	 * 反転モードの場合はビットマップを反転する。
	 * 
	 * @param bitmap ビットマップ
	 * @return 常に null
	 */
	public static Paint prepareBitmap(Bitmap bitmap) {
		if (colorMode == ColorMode.SEPIA) {
			return null;
		}else if (colorMode == ColorMode.REVERSE) {
			invertBitmap(bitmap);
			return null;
		}
		return null;
	}

	/**
	 * セピアのPaintを返す。<br>
	 * 現在のフィルターモードがセピア以外の場合は null を返す。
	 */
	public static Paint getSepiaPaint() {
		if (colorMode == ColorMode.SEPIA) {
			return SEPIA_PAINT;
		}
		return null;
	}

	/** 色モードを返す。 */
	public static PageColorFilter.ColorMode getColorMode() {
		return colorMode;
	}

	/** セピア色のRGB値を返す。 */
	private static int applySepia(int p) {
		// Scales each channel by the tint's matching channel over 255: red 200 with a tint red of
		// 240 gives 200 * 240 / 255 = 188. The result is opaque because Color.rgb sets alpha to
		// 255.
		return Color.rgb(
				Color.red(p) * SEPIA_R / 255,
				Color.green(p) * SEPIA_G / 255,
				Color.blue(p) * SEPIA_B / 255);
	}

	/** 画像を反転する */
	private static void invertBitmap(Bitmap bitmap) {
		boolean recyclable = false;
		Bitmap source = bitmap;
		// An immutable bitmap is copied into a mutable ARGB_8888 copy, which is read and then
		// recycled. The inverted pixels are written to the bitmap that was passed in.
		if (bitmap.isMutable() == false) {
			source = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			recyclable = true;
		}
		int w = source.getWidth();
		int h = source.getHeight();
		int[] buff = new int[w * h];
		source.getPixels(buff, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// XOR with 0xFFFFFF flips the red, green and blue bits and keeps alpha: 0xFF102030
				// becomes 0xFFEFDFCF.
				buff[y * w + x] ^= 0xFFFFFF;
			}
		}
		bitmap.setPixels(buff, 0, w, 0, 0, w, h);
		if (recyclable) {
			source.recycle();
		}
	}

	/** 負色で色を返す。 */
	private static int invertColor(int color) {
		// Each channel becomes 255 minus its value, so 48 becomes 207. Alpha is not kept, and the
		// result is opaque.
		return Color.rgb(~(byte) (Color.red(color) & 0xff) & 0xff,
				~(byte) (Color.green(color) & 0xff) & 0xff,
				~(byte) (Color.blue(color) & 0xff) & 0xff);
	}

	/**
	 * フィルタを適用する。<br>
	 * フィルタは現在の色モードから選択される。
	 * 
	 * @param imageView イメージビュー
	 */
	public static void applyViewFilter(ImageView imageView) {
		// REVERSE changes nothing here and leaves the view's current filter in place.
		if (colorMode == ColorMode.SEPIA) {
			imageView.setColorFilter(SEPIA_COLOR, PorterDuff.Mode.MULTIPLY);
		}else if (colorMode == ColorMode.ORIGINAL) {
			imageView.clearColorFilter();
		}
	}

	/**
	 * 色モードをセットする。
	 * 
	 * @param colorMode 色モード
	 */
	public static void setColorMode(PageColorFilter.ColorMode colorMode) {
		PageColorFilter.colorMode = colorMode;
	}
}
