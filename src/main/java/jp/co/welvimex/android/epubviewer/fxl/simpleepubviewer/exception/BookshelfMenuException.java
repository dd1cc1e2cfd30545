package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.exception;

/**
 * A viewer setting from the bookshelf menu has a value the viewer cannot apply.
 */
public class BookshelfMenuException extends Exception {
	public BookshelfMenuException() {
		super();
	}
}
