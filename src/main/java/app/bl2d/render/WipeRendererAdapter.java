/*
 * Forwards GestureListener callbacks to the one WipeRenderer built in createRenderer, which must
 * run before the methods that dereference it.
 */
package app.bl2d.render;

import android.view.MotionEvent;
import android.view.View;

import app.bl2d.render.EffectView.TouchAction;
import app.bl2d.render.EffectView.TransitionMode;

/**
 * ワイプ描画に関するクラス<br/>
 *
 */
public class WipeRendererAdapter implements GestureListener {
	private WipeRenderer renderer = null;
	private final boolean wipeEnabled = false;
	@Override
	public WipeRenderer createRenderer(PageController2 controller) {
		renderer = new WipeRenderer(controller);
		return renderer;
	}
	public void onDetach() {/* nothing */}
	@Override
	public boolean isBusy() {
		return renderer.isBusy();
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		// Touches are not consumed; wipes start only from onGesture.
		return false;
	}
	@Override
	public void onGesture(TouchAction ptrTouchGesture) {
		renderer.onGestureEffect(ptrTouchGesture);
	}

	@Override
	public void onAttach() {
		renderer.updateBitmaps();
	}

	@Override
	public void onStop() {
		renderer.pageListener.render();
	}

	@Override
	public void setPageSource(PageBuffer pagebuffer) {
		// Takes the monitor that the renderer's synchronized drawFrame holds.
		synchronized (renderer) {
			renderer.setProvider(pagebuffer);
		}
	}

	@Override
	public void onEffectChanged(TransitionMode transitionmode, int surfacewidth,
			int surfaceheight, int x, int y) {
		renderer.setSurfaceHeight(transitionmode, surfacewidth, surfaceheight);
	}

	@Override
	public void setEnabled(boolean resume) {
		// The enabled value goes to setAnimating, so drawFrame skips frames while it is true.
		renderer.setAnimating(resume);
	}

	@Override
	public void cancel() {
		renderer.cancel();
	}
}
