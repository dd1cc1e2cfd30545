/*
 * Holds what one displayed page shows: either a single Item or a left/right spread pair. Callers
 * pick which Item to use first by side or by reading direction, and a page counts as a spread
 * exactly when it has no single Item.
 */
package jp.co.welvimex.android.epubviewer.libs.epubengine.epub;

/**
 * Pageの表示情報を保持する
 */
public class Page {
	private Item mSingleItem;
	private Item mLeftItem;
	private Item mRightItem;

	/**
	 * Single-page form; a null item is rejected, so isSingle() is true only when an item is
	 * actually present.
	 */
	Page(Item item) throws OtherContentsException {
		if (item == null) {
			throw new OtherContentsException("Single page item must not be null");
		}
		mSingleItem = item;
	}

	/**
	 * Spread form; one side may be null but not both, so the priority getters always find an Item
	 * through their fallbacks.
	 */
	Page(Item left, Item right) throws OtherContentsException {
		if (left == null && right == null) {
			throw new OtherContentsException("Both left and right is null");
		}
		mLeftItem = left;
		mRightItem = right;
	}

	/**
	 * 左側を優先してItemを取得する.
	 * @return Item 見開きの場合は左側のItemを返す
	 */
	public Item getItemPriorityToLeft() {
		if (mLeftItem != null) {
			return mLeftItem;
		} else if (mSingleItem != null) {
			return mSingleItem;
		} else if (mRightItem != null) {
			return mRightItem;
		}
		return null;
	}

	/**
	 * 右側を優先してItemを取得する.
	 * @return Item 見開きの場合は右側のItemを返す
	 */
	public Item getItemPriorityToRight() {
		if (mRightItem != null) {
			return mRightItem;
		} else if (mSingleItem != null) {
			return mSingleItem;
		} else if (mLeftItem != null) {
			return mLeftItem;
		}
		return null;
	}

	/**
	 * 左ページに割り当てられるItem
	 * @return 割り当てがない場合はnullを返す
	 */
	public Item getLeftItem() {
		return mLeftItem;
	}

	/**
	 * 先頭となるItemを取得する. 指定ページが見開きの場合は方向を指定する
	 * @param rightToLeft
	 *            trueの場合は右側のItemを優先する
	 */
	public Item getPriorItem(boolean rightToLeft) {
		// A single page ignores direction. For a spread holding only a left Item, rightToLeft=true
		// still falls back to that left Item.
		if (isSingle()) {
			return mSingleItem;
		}

		Item item = null;
		if (rightToLeft) {
			item = mRightItem != null ? mRightItem : mLeftItem;
		} else {
			item = mLeftItem != null ? mLeftItem : mRightItem;
		}
		return item;
	}

	/**
	 * 右ページに割り当てられるItem
	 * @return 割り当てがない場合はnullを返す
	 */
	public Item getRightItem() {
		return mRightItem;
	}

	/**
	 * 単ページのItemを取得する
	 * @return Item 見開きの場合はnullを返す
	 */
	public Item getSingleItem() {
		return mSingleItem;
	}

	public boolean isSingle() {
		return !isSpread();
	}

	public boolean isSpread() {
		return mSingleItem == null;
	}
}
