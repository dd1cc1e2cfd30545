/*
 * Forwards GLSurfaceView's renderer callbacks to a replaceable BaseRenderer, casting the GL10
 * handle to GL11. It remembers the last surface size, so a renderer installed later through
 * setRenderer receives that size; the size stays 0 until the first onSurfaceChanged.
 */
package app.bl2d.render;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class SurfaceRenderer implements GLSurfaceView.Renderer {
    private int viewWidth;
    private int viewHeight;
    private BaseRenderer renderer = null;

    public void setRenderer(BaseRenderer renderer) {
        this.renderer = renderer;
        if (renderer != null) {
            renderer.setViewSize(this.viewWidth, this.viewHeight);
        }
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        // Reads the field once into a local, so a setRenderer(null) from another thread between
        // the null check and the call cannot cause a NullPointerException.
        BaseRenderer renderer = this.renderer;
        if (renderer != null) {
            renderer.drawFrame((GL11) glUnused);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        // The size is stored even when no renderer is set, so setRenderer can pass it on later.
        this.viewWidth = width;
        this.viewHeight = height;
        BaseRenderer renderer = this.renderer;
        if (renderer != null) {
            renderer.resize((GL11) glUnused, width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        BaseRenderer renderer = this.renderer;
        if (renderer != null) {
            renderer.initSurface((GL11) glUnused, config);
        }
    }
}
