/*
 * Builds the shelf pager's tabs once, at construction. The first three pages are fixed: home,
 * bookshelf and default. Then comes one ShelfHintFragment per user shelf from ShelfInfo, and
 * finally an AddShelfFragment while the user-edit book list has fewer than 300 entries. Each
 * ShelfTabInfo pairs a title with a fragment built with its own page index. Lookups check bounds
 * and return null or "" out of range, and getCacheTargets collects up to two neighbouring
 * fragments on each side of a position.
 */
package jp.telbevo.reader.shelf;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.exception.DatabaseException;
import app.model.Shelf;
import app.shelf.BookShelfDao;
import app.util.LogUtil2;

import java.util.ArrayList;


public abstract class ShelfPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
	/**
	 * Chooses which neighbours getCacheTargets collects: both sides, only following pages or only
	 * preceding pages.
	 */
	public enum CacheMode{CACHE_ALL, CACHE_NEXT, CACHE_PREV};
	public ArrayList pages = null;
	private BSFragmentActivity activity;

	 public ShelfPagerAdapter(FragmentManager fm, BSFragmentActivity activity) {
		super(fm);
		this.activity = activity;
		initShelfFragments();
	}
	

	private void initShelfFragments() {
		int pageNum;
		pages = new ArrayList();
		// A DatabaseException leaves pages holding only the tabs added before the failure; if
		// getAllUserShelves throws, pages stays empty and getCount returns 0.
		try {
			ArrayList shelfPtrs = ShelfInfo.getInstance().getAllUserShelves();
			//ホーム
			pageNum = pages.size();
			pages.add(new ShelfTabInfo(activity.getString(2131886096), new ShelfHomeFragment(pageNum, activity)));
			
			//本棚
			pageNum = pages.size();
			pages.add(new ShelfTabInfo(activity.getString(2131886094), new BookshelfFragment(pageNum, activity)));
			
			//コレクション
			pageNum = pages.size();
			pages.add(new ShelfTabInfo(activity.getString(2131886095), new DefaultShelfFragment(pageNum, activity)));
			
			//ユーザー本棚の数だけ
			pageNum = pages.size();
			// pageNum is 3 here, so shelf i goes to slot 3 + i, which is always the current end.
			// With two user shelves, they land at slots 3 and 4.
			for (int i = 0; i < shelfPtrs.size(); i++) {
				Shelf shelfPtr = (Shelf)shelfPtrs.get(i);
				int shelfId = shelfPtr.getId();
				String shelfName = shelfPtr.getTitle();
				pages.add(pageNum + i, new ShelfTabInfo(shelfName,  new ShelfHintFragment(shelfName, shelfId, pageNum + i, activity)));
			}
			
			
			//コレクションを追加ができる上限は300
			int limitNumber = 300;
			ArrayList usrBooks = BookShelfDao.getInstance().listUserEditBooks();
			// The add-shelf tab is only offered while listUserEditBooks returns fewer than 300
			// entries.
			if(usrBooks.size() < limitNumber){
				
				String shelfName = activity.getString(2131886109);
				pageNum = pages.size();
				pages.add(new ShelfTabInfo(shelfName,  new AddShelfFragment(pageNum, activity)));

			}
			
			
		} catch (DatabaseException e) {
			LogUtil2.logExceptionDetail(e);
			LogUtil2.logTagged("BSFragmentPagerAdapter", "initShelfFragment()");
		}
	}
	
	@Override
	public int getCount() {
		if (pages == null) return 0;
		return pages.size();
	}

	@Override
	public Fragment getItem(int index) {
		if (pages == null || pages.size() < index+1) {
			return null;
		}
		ShelfTabInfo tabInfo = (ShelfTabInfo) pages.get(index);
		return tabInfo.getFragment();
	}

    public ArrayList getPages() {
		return this.pages;
	}

	public Fragment getNextFragment(int position) {
        // Returns the page after position only if one exists. With 5 pages, position 3 gives page
        // 4 and position 4 gives null.
        if (pages == null || position+2 > getCount()) {
            return null;
        }
        return ((ShelfTabInfo)pages.get(position+1)).getFragment();
    }
	
    public ArrayList getCacheTargets(int position, CacheMode mode) {
    	ArrayList cachedPages = new ArrayList();
    	
    	// With 5 pages, position 0 and CACHE_ALL, the next pass adds pages 1 and 2, and the
    	// previous pass adds nothing because position-1 is negative.
    	if (mode == CacheMode.CACHE_ALL || mode == CacheMode.CACHE_NEXT) {
    		for (int i = 0; i < 2; i++) {
    			Fragment fragment = getNextFragment(position + i);
    			if (fragment != null) {
    				cachedPages.add(fragment);
    			}
    		}
    	}

    	if (mode == CacheMode.CACHE_ALL || mode == CacheMode.CACHE_PREV) {
    		for (int i = 0; i < 2; i++) {
    			Fragment fragment = getPreviousFragment(position - i);
    			if (fragment != null) {
    				cachedPages.add(fragment);
    			}
    		}
    	}
    	
        // Returns null rather than an empty list when no neighbour was found.
        return cachedPages.size() > 0 ? cachedPages : null;
    }
	public String getPageTitle(int index) {
		if (this.pages == null || pages.size() < index+1) {
			return "";
		}
		ShelfTabInfo tabInfo = (ShelfTabInfo) this.pages.get(index);
		return tabInfo.getTitle();
	}

    public Fragment getPreviousFragment(int position) {
        // Returns page position-1, or null when position is 0 or less, past the list, or that slot
        // holds null.
        if (pages == null || position-1 < 0 || pages.size() < position || pages.get(position-1) == null) {
            return null;
        }
        return ((ShelfTabInfo)pages.get(position-1)).getFragment();
    }

	public int getUserShelfCount2() {
		// By default, four fixed tabs are subtracted: home, bookshelf, default and add-shelf. With
		// 310 pages whose last title is not the add-shelf title, only 3 are subtracted, giving
		// 307.
		int plus = 4;
		try {
			int cnt = pages.size();
			ShelfTabInfo tabInfo = (ShelfTabInfo) pages.get(cnt - 1);
			String title = tabInfo.getTitle();
			
			if(cnt >= 303 && !title.equals(activity.getString(2131886109))){
				plus = 3;
			}
		} catch (Exception e) {
			LogUtil2.logTagged("BSFragmentPagerAdapter", "getUserShelfCount()");
		}
		return (pages.size() - plus);
		
	}

	/**
	 * Replacing pages with null makes getCount() return 0.
	 */
	public void setPages(ArrayList pages) {
		this.pages = pages;
	}


}
