package jp.co.welvimex.android.epubviewer.libs.zoomview;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Drag, fling and double-tap zoom of a {@link ZoomView}. Positions are in bitmap units, as the
 * view keeps them: a screen distance is divided by the scale.
 */
public class SimpleZoomViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
	private static final float DOUBLE_TAP_ZOOM = 2.0f;

	private final ZoomView mZoomView;

	public SimpleZoomViewOnGestureListener(ZoomView zoomView) {
		mZoomView = zoomView;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		PointF position = mZoomView.getPosition();
		float scale = mZoomView.getScale();
		mZoomView.moveTo(position.x - distanceX / scale, position.y - distanceY / scale);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		PointF position = mZoomView.getPosition();
		float scale = mZoomView.getScale();
		mZoomView.getScroller().fling((int) position.x, (int) position.y, (int) (velocityX / scale),
				(int) (velocityY / scale), (int) mZoomView.getMinX(), (int) mZoomView.getMaxX(),
				(int) mZoomView.getMinY(), (int) mZoomView.getMaxY());
		mZoomView.invalidate();
		return true;
	}

	/**
	 * A zoomed view goes back to its default scale and position; otherwise it zooms in with the
	 * tapped point kept in place.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (mZoomView.isZoomed()) {
			mZoomView.smoothMove(mZoomView.getDefaultPosition(), mZoomView.getMinimumScale());
		} else {
			PointF tap = new PointF(e.getX(), e.getY());
			float toScale = Math.min(mZoomView.getScale() * DOUBLE_TAP_ZOOM, mZoomView.getMaximumScale());
			PointF target = mZoomView.getImagePositionFromDisplayPosition(tap);
			mZoomView.smoothMove(new PointF(target.x + tap.x / toScale, target.y + tap.y / toScale), toScale);
		}
		return true;
	}
}
