package app.menu;

/**
 * ボタンの有効無効状態.
 *
 */
public class MenuItemState {
	/**
	 * ID.
	 */
	private int id;

	/**
	 * 状態.
	 */
	private boolean enabled;

	/**
	 * constructor.
	 * @param pId ID
	 * @param pEnabled 状態
	 */
	public MenuItemState(int pId, boolean pEnabled) {
		// The id is an index into ToolbarMenu's menuViews list, so it must be 0 to 25.
		id = pId;
		enabled = pEnabled;
	}

	/**
	 * @return id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
}
