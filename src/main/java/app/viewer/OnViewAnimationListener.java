package app.viewer;

import android.view.View;

/** Told by ViewAnimationHelper when a view's animation of a group (0 open, 1 close) has ended. */
public interface OnViewAnimationListener {
    void onAnimation(View view, int group);
}
