package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util;

import android.graphics.Color;

/**
 * Viewer constants.
 */
public final class Config {
	/** background of the fixed-layout viewer */
	public static final int BACK_COLOR = Color.DKGRAY;
	/** background of the OMF comic viewer */
	public static final int BACK_COLOR_OMF = Color.BLACK;

	/**
	 * How page bitmaps are loaded.
	 * NOMAL: only the current page, at original size.
	 * HIGHLOW: the current page at display size, the pages beside it at low quality.
	 * FIT: every shown page at display size, the zoomed page at original size.
	 * DOUBLE: as FIT, with the pages beside the current one at low quality.
	 */
	public enum BITMAP_LOAD_TYPE {
		NOMAL, HIGHLOW, FIT, DOUBLE
	}

	public static BITMAP_LOAD_TYPE CURRENT_BITMAP_LOAD_TYPE = BITMAP_LOAD_TYPE.FIT;

	private Config() {
	}
}
