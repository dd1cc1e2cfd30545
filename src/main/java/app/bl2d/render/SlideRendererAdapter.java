/*
 * Forwards GestureListener callbacks to the one SlideRenderer built in createRenderer, which must
 * run first because every method but onDetach dereferences it. onAttach drives updateBitmaps and
 * onStop only requests a frame.
 */
package app.bl2d.render;

import android.view.MotionEvent;
import android.view.View;

import app.bl2d.render.EffectView.TouchAction;
import app.bl2d.render.EffectView.TransitionMode;

/**
 * スライド描画用のアダプタ
 *
 */
public class SlideRendererAdapter implements GestureListener {
	private SlideRenderer slideRenderer = null;
	public BaseRenderer createRenderer(PageController2 controller) {
		slideRenderer = (new SlideRenderer(controller));
		return slideRenderer;
	}
	public void onDetach() {
		// nop
	}
	public boolean isBusy() {
		return slideRenderer.isBusy();
	}
	public void onEffectChanged(TransitionMode transitionmode, int surfacewidth,
			int surfaceheight, int x, int y) {
		slideRenderer.setSurfaceHeight(transitionmode, surfacewidth, surfaceheight);
	}
	public void setEnabled(boolean resume) {
		// While true, drawFrame skips every frame.
		slideRenderer.setResumeSettingChanged(resume);
	}
	public void setPageSource(PageBuffer pagebuffer) {
		// Holding the renderer's monitor keeps the provider from changing during drawFrame or
		// updateView.
		synchronized (slideRenderer) {
			slideRenderer.setProvider(pagebuffer);
		}
	}
	public boolean onTouch(View view, MotionEvent motionevent) {
		return slideRenderer.onTouchEvent(view, motionevent);
	}
	public void onGesture(TouchAction touchaction) {
		slideRenderer.onGestureEffect(touchaction);
	}
	public void onAttach() {
		slideRenderer.updateBitmaps();
	}
	public void onStop() {
		slideRenderer.pageListener.render();
	}
	public void cancel() {
		slideRenderer.cancel();
	}
}
