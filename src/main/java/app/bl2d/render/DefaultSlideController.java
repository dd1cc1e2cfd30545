/*
 * Links the gesture-listener callbacks to a SlideRenderer2. createRenderer builds the renderer and
 * keeps it, and every other callback forwards to it. createRenderer must run first, because only
 * onDetach checks for a missing renderer. onDetach releases the renderer and clears the reference,
 * so another createRenderer call is needed before further use.
 */
package app.bl2d.render;

import android.view.MotionEvent;
import android.view.View;

import app.bl2d.render.EffectView.TouchAction;
import app.bl2d.render.EffectView.TransitionMode;

public class DefaultSlideController implements GestureListener {
    private SlideRenderer2 renderer;

    public DefaultSlideController() {
        this.renderer = null;
    }

    @Override
    public void onGesture(TouchAction gesture) {
        this.renderer.handleTouchGesture(gesture);
    }

    @Override
    public void onEffectChanged(TransitionMode effect, int flags, int direction, int viewMode, int scaleType) {
        // viewMode and scaleType are dropped here, and setOrientation keeps only the direction.
        this.renderer.setOrientation(effect, flags, direction);
    }

    @Override
    public void setPageSource(PageBuffer pb) {
        // Locks the renderer's own monitor, which its synchronized drawFrame and touch methods
        // also hold, so the page source is never replaced in the middle of a frame or a touch
        // update.
        synchronized(this.renderer) {
            this.renderer.setPageSource(pb);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.renderer.setPaused(enabled);
    }

    @Override
    public void cancel() {
        this.renderer.cancelMove();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return this.renderer.handleTouch(v, event);
    }

    @Override
    public void onAttach() {
        this.renderer.updateBitmaps();
    }

    @Override
    public void onDetach() {
        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }

    }

    @Override
    public void onStop() {
        // Clears the front texture's loaded flag and asks for a frame, so the current page is
        // uploaded again when it is next drawn.
        this.renderer.setFrontReady(false);
        this.renderer.pageListener.render();
    }

    @Override
    public boolean isBusy() {
        return this.renderer.isBusy();
    }

    @Override
    public SlideRenderer2 createRenderer(PageController2 controller) {
        this.renderer = new SlideRenderer2(controller);
        return this.renderer;
    }
}
