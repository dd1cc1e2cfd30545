package jp.co.welvimex.android.epubviewer.libs.viewpager;

import android.view.View;

/**
 * Whether a page view scrolls its own content by a drag, before the pager moves.
 */
public interface CanScrollDecider {
	boolean canScrollVertically(View view, float delta);

	boolean canScrollHorizontally(View view, float delta);
}
