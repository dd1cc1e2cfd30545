package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util;

/**
 * Where the image of one page side is found.
 */
public class ImageInfo {
	/** path of the image inside the book; null while not known */
	public String filepath;

	public ImageInfo() {
	}

	public ImageInfo(String filepath) {
		this.filepath = filepath;
	}

	@Override
	public String toString() {
		return String.valueOf(filepath);
	}
}
