package jp.co.welvimex.android.epubviewer.libs.epubengine.epub;

/**
 * A manifest item of the package document.
 */
public class Item {
	private final String mId;
	private final String mHref;
	private final String mMediaType;
	private final String mProperties;
	private final String mFallbackId;
	private Item mFallback;

	/**
	 * @param href path of the file inside the container (already resolved against the package
	 *            document's folder)
	 */
	Item(String id, String href, String mediaType, String properties, String fallbackId) {
		mId = id;
		mHref = href;
		mMediaType = mediaType;
		mProperties = properties;
		mFallbackId = fallbackId;
	}

	public String getId() {
		return mId;
	}

	/**
	 * @return path of the file inside the container
	 */
	public String getHref() {
		return mHref;
	}

	public String getMediaType() {
		return mMediaType;
	}

	/**
	 * @return the manifest fallback item, or null
	 */
	public Item getFallback() {
		return mFallback;
	}

	public boolean isXhtml() {
		return "application/xhtml+xml".equalsIgnoreCase(mMediaType) || "text/html".equalsIgnoreCase(mMediaType);
	}

	public boolean isImage() {
		return mMediaType != null && mMediaType.toLowerCase().startsWith("image/");
	}

	boolean hasProperty(String property) {
		if (mProperties == null) {
			return false;
		}
		for (String p : mProperties.trim().split("\\s+")) {
			if (p.equals(property)) {
				return true;
			}
		}
		return false;
	}

	String getFallbackId() {
		return mFallbackId;
	}

	void setFallback(Item fallback) {
		mFallback = fallback;
	}

	@Override
	public String toString() {
		return "Item(" + mId + ", " + mHref + ", " + mMediaType + ")";
	}
}
