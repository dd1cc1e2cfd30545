package jp.welvimex.android.telbevo.epubengine.zip;

/**
 * One entry of a {@link BookZipFile}, as listed in the archive's central directory.
 */
public class BookZipEntry {
	private final String mName;
	private final int mMethod;
	private final long mCompressedSize;
	private final long mSize;
	/** Offset of the entry's local file header from the start of the archive. */
	private final long mLocalHeaderOffset;

	BookZipEntry(String name, int method, long compressedSize, long size, long localHeaderOffset) {
		mName = name;
		mMethod = method;
		mCompressedSize = compressedSize;
		mSize = size;
		mLocalHeaderOffset = localHeaderOffset;
	}

	/**
	 * @return the entry's path inside the archive, e.g. "OEBPS/content.opf"
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return uncompressed size in bytes
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * @return size of the stored (compressed) data in bytes
	 */
	public long getCompressedSize() {
		return mCompressedSize;
	}

	int getMethod() {
		return mMethod;
	}

	long getLocalHeaderOffset() {
		return mLocalHeaderOffset;
	}

	@Override
	public String toString() {
		return mName;
	}
}
