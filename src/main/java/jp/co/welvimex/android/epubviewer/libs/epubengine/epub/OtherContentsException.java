package jp.co.welvimex.android.epubviewer.libs.epubengine.epub;

/**
 * The file is not EPUB content that this engine can show.
 */
public class OtherContentsException extends Exception {
	public OtherContentsException(String message) {
		super(message);
	}

	public OtherContentsException(String message, Throwable cause) {
		super(message, cause);
	}
}
