package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener;

/**
 * Which edge of a page image taller than the view is shown first.
 */
public enum VerticalAlign {
	TOP, MIDDLE, BOTTOM
}
