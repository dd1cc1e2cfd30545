package jp.co.welvimex.android.epubviewer.libs.viewpager;

import android.view.View;

/**
 * The pages of an {@link AbsViewPager}.
 */
public interface ViewPagerAdapter {
	int getCount();

	/**
	 * @return a new view for the page
	 */
	View getItem(int position);

	/**
	 * @return the page's length along the scroll axis in a pager of the given size
	 */
	int getViewSize(int position, int width, int height);

	/**
	 * The page left the pager's window; view is null when none was made for it.
	 */
	void destroyItem(int position, View view);
}
