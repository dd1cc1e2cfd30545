/*
 * Base class for the GL page renderers: it keeps the page controller and, when that same object
 * also implements ScrollCallback, a typed reference to it in slideCallback (null otherwise).
 * Subclasses supply drawing, resizing and sizing, and initSurface does nothing unless overridden.
 */
package app.bl2d.render;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL11;

public abstract class BaseRenderer {
    protected ScrollCallback slideCallback;
    protected PageController2 pageListener;

    public BaseRenderer(PageController2 pageListener) {
        this.slideCallback = null;
        this.pageListener = pageListener;
        if (pageListener instanceof ScrollCallback) {
            this.slideCallback = (ScrollCallback) pageListener;
        }
    }

    public void initSurface(GL11 gl11, EGLConfig eglConfig) {
    }

    public abstract void resize(GL11 gl11, int i, int i2);

    public abstract void drawFrame(GL11 gl11);

    public abstract void setViewSize(int i, int i2);
}
