package jp.co.welvimex.android.epubviewer.libs.epubengine.epub;

/**
 * The EPUB's container or package document could not be parsed.
 */
public class ParserException extends Exception {
	public ParserException(String message) {
		super(message);
	}

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
