package jp.telbevo.reader.shelf;

import androidx.fragment.app.Fragment;

// タブ設定情報保持クラス
public class ShelfTabInfo {

	private String title;
	private Fragment fragment;

	/**
	 * Stores the title and fragment as given; neither is checked for null.
	 */
	public ShelfTabInfo(String title, Fragment fragment) {
		super();
		this.title = title;
		this.fragment = fragment;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public String getTitle() {
		return title;
	}
}
