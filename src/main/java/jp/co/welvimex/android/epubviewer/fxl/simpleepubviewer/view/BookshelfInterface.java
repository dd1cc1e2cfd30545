package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view;

/**
 * What the pager asks of the viewer activity that hosts it.
 */
public interface BookshelfInterface {
	/**
	 * Stores the current page as the auto-bookmark.
	 *
	 * @param isSync true to also save the reading progress
	 */
	void setAutoBookmark(boolean isSync);

	boolean isViewerVisible();
}
