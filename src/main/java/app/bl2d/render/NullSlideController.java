/*
 * Has the same shape as DefaultSlideController but wraps a WipeRenderer2, which createRenderer
 * builds and every other callback forwards to. createRenderer must run before any call other than
 * onDetach. Touch events are never consumed here, and onStop only asks the listener for a new
 * frame.
 */
package app.bl2d.render;

import android.view.MotionEvent;
import android.view.View;

import app.bl2d.render.EffectView.TouchAction;
import app.bl2d.render.EffectView.TransitionMode;

public class NullSlideController implements GestureListener {
    private final boolean enabled;
    private WipeRenderer2 renderer;

    public NullSlideController() {
        this.renderer = null;
        this.enabled = false;
    }

    @Override
    public void onGesture(TouchAction gesture) {
        this.renderer.applyTouchGesture(gesture);
    }

    @Override
    public void onEffectChanged(TransitionMode effect, int flags, int direction, int viewMode, int scaleType) {
        this.renderer.configureEffect(effect, flags, direction);
    }

    @Override
    public void setPageSource(PageBuffer pb) {
        // Holds the renderer's monitor while swapping the page source, the same lock the default
        // controller takes around its renderer.
        synchronized(this.renderer) {
            this.renderer.setPageSource(pb);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.renderer.setBitmapWaiting(enabled);
    }

    @Override
    public void cancel() {
        this.renderer.cancelWipe();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves each touch to the view, and gestures reach the renderer only
        // through onGesture.
        return false;
    }

    @Override
    public void onAttach() {
        this.renderer.updateBitmaps();
    }

    @Override
    public void onDetach() {
        if (this.renderer != null) {
            // recycle frees the renderer, and clearing the reference makes a repeated onDetach
            // harmless.
            this.renderer.recycle();
            this.renderer = null;
        }

    }

    @Override
    public void onStop() {
        this.renderer.pageListener.render();
    }

    @Override
    public boolean isBusy() {
        return this.renderer.isAnimating();
    }

    @Override
    public WipeRenderer2 createRenderer(PageController2 controller) {
        this.renderer = new WipeRenderer2(controller);
        return this.renderer;
    }
}
