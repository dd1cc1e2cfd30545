/*
 * Reports a pager's current page and count, and moves it one page or to an index.
 */
package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.controller;

/**
 * Page moves of a pager.
 */
public interface PageController {
	int getCurrentPageIndex();

	int getPageCount();

	void jumpNextPage(boolean animate);

	void jumpPrevPage(boolean animate);

	void jumpToPage(int index, boolean animate);
}
