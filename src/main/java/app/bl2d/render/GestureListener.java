/*
 * Contract for a gesture handler: it creates a renderer for a PageController2, takes touches,
 * recognized gestures, a page source and effect settings, and reports whether it is busy.
 */
package app.bl2d.render;

import android.view.MotionEvent;
import android.view.View;

public interface GestureListener {
    void cancel();
    BaseRenderer createRenderer(PageController2 controller);
    void onGesture(EffectView.TouchAction gesture);
    void setPageSource(PageBuffer pageSource);
    void onStop();
    void onAttach();
    void onDetach();
    boolean isBusy();
    boolean onTouch(View v, MotionEvent ev);
    void onEffectChanged(EffectView.TransitionMode mode, int color, int speed, int time, int size);
    void setEnabled(boolean on);
}
