package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller that reports the end of each scroll once, and remembers whether it moves the page
 * inside the view (child) or the pager itself.
 */
public class FinishDetectableScroller extends Scroller {
	private boolean mScrollingTargetIsChild;
	private boolean mFinishEventProcessed = true;

	public FinishDetectableScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public boolean scrollingTargetIsChild() {
		return mScrollingTargetIsChild;
	}

	public void setScrollingTargetIsChild(boolean isChild) {
		mScrollingTargetIsChild = isChild;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		mFinishEventProcessed = false;
		super.startScroll(startX, startY, dx, dy, duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		mFinishEventProcessed = false;
		super.startScroll(startX, startY, dx, dy);
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
		mFinishEventProcessed = false;
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
	}

	/**
	 * An aborted move of the page inside the view needs no finish handling; an aborted move of
	 * the pager is still reported once by {@link #isFinishedNow()}.
	 */
	@Override
	public void abortAnimation() {
		super.abortAnimation();
		if (mScrollingTargetIsChild) {
			mFinishEventProcessed = true;
		}
	}

	/**
	 * @return true once, on the first call after the scroll has finished
	 */
	public boolean isFinishedNow() {
		if (isFinished() && !mFinishEventProcessed) {
			mFinishEventProcessed = true;
			return true;
		}
		return false;
	}

	/**
	 * @return true when the scroll has finished and its end has been reported
	 */
	public boolean isFinishedAndFinishEventProcessed() {
		return isFinished() && mFinishEventProcessed;
	}
}
