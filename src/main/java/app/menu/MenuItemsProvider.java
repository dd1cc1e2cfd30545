package app.menu;

import java.util.ArrayList;

/**
 * ボタン一覧取得.
 *
 */
public interface MenuItemsProvider {
	/**
	 * ボタン一覧取得.
	 * @return ボタン一覧
	 */
	public ArrayList getMenuItems();
}
