package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view;

/**
 * How a page image is fitted into the view before zooming.
 */
public enum ContentMode {
	/** the whole image fits in the view */
	ASPECT_FIT,
	/** the image fills the height, or the width of one side of a spread when that is narrower */
	HEIGHT_SIDE_FIT,
	/** the image fills the width */
	WIDTH_FIT,
	/** the image fills the height */
	HEIGHT_FIT,
	/** the image covers the whole view */
	ASPECT_FILL,
	/** the image at its own size */
	NONE
}
