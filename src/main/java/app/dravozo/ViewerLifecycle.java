/*
 * Declares two methods a viewer implements: reset and hide.
 */
package app.dravozo;

public interface ViewerLifecycle {
    public void reset();
    public void hide();
}
