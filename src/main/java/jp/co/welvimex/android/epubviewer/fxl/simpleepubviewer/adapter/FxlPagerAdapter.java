package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.adapter;

import java.io.InputStream;
import java.util.List;

import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.ImageInfo;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.Page;

/**
 * The pages the pager shows and the image data behind them.
 */
public interface FxlPagerAdapter {
	/**
	 * @return the pages one by one
	 */
	List<Page> getSinglePageList();

	/**
	 * @return the pages paired into spreads
	 */
	List<Page> getSpreadPageList();

	/**
	 * @return the image data of the page image, or null when there is none
	 */
	InputStream getInputStream(ImageInfo info);

	void close();
}
