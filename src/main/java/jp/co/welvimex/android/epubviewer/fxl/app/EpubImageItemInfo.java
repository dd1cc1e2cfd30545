package jp.co.welvimex.android.epubviewer.fxl.app;

import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.ImageInfo;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.EpubFile;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.Item;

/**
 * The image of an EPUB page item. The image path is looked up in the item's XHTML on first use.
 */
public class EpubImageItemInfo extends ImageInfo {
	private final Item mItem;
	private boolean mParsed;

	public EpubImageItemInfo(Item item) {
		mItem = item;
	}

	public Item getItem() {
		return mItem;
	}

	/**
	 * Sets {@link #filepath} from the item, once.
	 */
	public synchronized void parseImagePathIfNeeded(EpubFile epub) {
		if (!mParsed) {
			filepath = FxlEpubImagePath.getImagePath(epub, mItem);
			mParsed = true;
		}
	}
}
