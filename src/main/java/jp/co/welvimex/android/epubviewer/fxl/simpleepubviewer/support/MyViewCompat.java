/*
 * Static helpers forwarding a redraw or a runnable to the View methods that schedule it for the
 * next animation frame.
 */
package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.support;

import android.view.View;

/**
 * Animation-frame scheduling of views.
 */
public final class MyViewCompat {
	private MyViewCompat() {
	}

	public static void postInvalidateOnAnimation(View view) {
		view.postInvalidateOnAnimation();
	}

	public static void postOnAnimation(View view, Runnable action) {
		view.postOnAnimation(action);
	}
}
