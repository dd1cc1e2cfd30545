package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util;

/**
 * A page image could not be read or decoded.
 */
public class LoadImageException extends Exception {
	public LoadImageException(String message) {
		super(message);
	}
}
