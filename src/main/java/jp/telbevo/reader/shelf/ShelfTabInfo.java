package jp.telbevo.reader.shelf;

import androidx.fragment.app.q_2;

// タブ設定情報保持クラス
public class ShelfTabInfo {

	private String title;
	private q_2 fragment;

	/**
	 * Stores the title and q_2 instance as given; neither is checked for null.
	 */
	public ShelfTabInfo(String title, q_2 fragment) {
		super();
		this.title = title;
		this.fragment = fragment;
	}

	public q_2 getFragment() {
		return fragment;
	}

	public String getTitle() {
		return title;
	}
}
