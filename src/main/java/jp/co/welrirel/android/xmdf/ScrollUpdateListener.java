package jp.co.welrirel.android.xmdf;

/**
 * Engine callback when the scroll position changes.
 */
public interface ScrollUpdateListener {
    void updateScroll(int positionX, int positionY, boolean isVertical, boolean isTop,
            boolean isBottom, int rangeX, int rangeY);
}
