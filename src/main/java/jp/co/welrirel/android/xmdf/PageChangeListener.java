/*
 * Implements PageController2 with fixed behaviour: pageChange returns true for every move, render
 * and cancel do nothing, and isLandscape returns false.
 */
package jp.co.welrirel.android.xmdf;

import app.bl2d.render.PageController2;

public class PageChangeListener implements PageController2{

	@Override
	public boolean pageChange(PageController2.PageMove pageMove) {
		return true;
	}

	@Override
	public void render() {
		return;
	}

	@Override
	public void cancel() {
	}

	public boolean isLandscape(){
		return false;
	}
}
