/*
 * Adapts a curl view to the gesture-listener contract used for the 3D effect type. createRenderer
 * builds and keeps the view, and every other call except onDetach forwards to it, so
 * createRenderer has to run first. onDetach releases the view and drops the reference until the
 * next createRenderer.
 */
package app.bl2d.render;

import android.view.MotionEvent;
import android.view.View;

public class Effect3DAdapter implements GestureListener
{
    private CurlView effect;

    @Override
    public void cancel() {
        // Forwards to the view kept by createRenderer; like the other forwarding methods, it fails
        // if createRenderer has not run or onDetach has cleared the view.
        this.effect.cancel();
    }

    @Override
    public CurlView createRenderer(PageController2 pageController2) {
        this.effect = new CurlView(pageController2);
        return this.effect;
    }
    
    @Override
    public boolean isBusy() {
        return this.effect.isBusy();
    }
    
    @Override
    public void onAttach() {
        this.effect.updateBitmaps();
    }
    
    @Override
    public void onDetach() {
        // The null check means a second onDetach, or one before createRenderer, does nothing.
        if (this.effect != null) {
            this.effect.release();
            this.effect = null;
        }
    }
    
    @Override
    public void onEffectChanged(final EffectView.TransitionMode mode, final int pageIndex, final int directionType, final int width, final int height) {
        this.effect.setMode(mode, pageIndex, directionType, width, height);
    }
    
    @Override
    public void onGesture(final EffectView.TouchAction touchAction) {
        this.effect.onGesture(touchAction);
    }
    
    @Override
    public void onStop() {
        // Stopping is handled by asking the view's page listener to render, not by a call on the
        // view itself.
        this.effect.pageListener.render();
    }
    
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        return this.effect.onTouch(view, motionEvent);
    }
    
    @Override
    public void setEnabled(final boolean b) {
        this.effect.setSettingChanged(b);
    }
    
    @Override
    public void setPageSource(final PageBuffer pageBuffer) {
        // Locks on the view itself, so swapping the page source cannot overlap other blocks that
        // hold the same view's lock.
        synchronized (this.effect) {
            this.effect.setPageProvider(pageBuffer);
        }
    }
}
