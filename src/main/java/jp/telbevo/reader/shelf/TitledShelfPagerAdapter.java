/*
 * Shelf pager adapter whose error message for each page is the page's own title, as returned by
 * getPageTitle.
 */
package jp.telbevo.reader.shelf;

import androidx.fragment.app.FragmentManager;

public class TitledShelfPagerAdapter extends ShelfPagerAdapter 
	implements ErrorMessageResolver {

	public TitledShelfPagerAdapter(FragmentManager fm, BSFragmentActivity _activity) {
		
		super(fm, _activity);
	}

	@Override
	public String getErrorMessage(int position) {
		// 表示項目名 == 項目エラーメッセージとして取り扱う
		return getPageTitle(position);
	}

}
