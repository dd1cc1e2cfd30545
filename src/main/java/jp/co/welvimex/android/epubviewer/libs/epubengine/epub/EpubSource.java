package jp.co.welvimex.android.epubviewer.libs.epubengine.epub;

import java.io.InputStream;

/**
 * The files of an EPUB container, addressed by their path inside it (e.g. "OEBPS/content.opf").
 */
public interface EpubSource {
	/**
	 * @return the whole file, or null when it cannot be read
	 */
	byte[] getFileContents(String filePath);

	/**
	 * @return the uncompressed size of the file
	 */
	long getFileSize(String filePath);

	/**
	 * @return a stream over the file, or null when it cannot be opened
	 */
	InputStream getInputStream(String filePath);

	boolean hasFile(String filePath);
}
