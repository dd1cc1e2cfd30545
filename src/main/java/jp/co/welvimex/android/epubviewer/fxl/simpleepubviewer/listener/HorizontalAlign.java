package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener;

/**
 * Which edge of a page image wider than the view is shown first.
 */
public enum HorizontalAlign {
	LEFT, CENTER, RIGHT
}
