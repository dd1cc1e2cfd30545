/*
 * Receives a new scroll position, with flags for applying it immediately and for refreshing.
 */
package app.bl2d.render;

public interface ScrollCallback {
    void onScrollChanged(float x, float y, boolean immediate, boolean refresh);
}
