package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.listener;

/**
 * Taps on the pager by screen area.
 */
public interface UIEventListener {
	void onLeftAreaTapped();

	void onCenterAreaTapped();

	void onRightAreaTapped();

	void onUpperAreaTapped();

	void onLowerAreaTapped();
}
