// Stand-in for the Phoenix engine's page flipper (jp.co.gartevex.ttt.core7, the "Core7" engine,
// which can't be had): the view that holds the page views. Here a plain ViewFlipper.
package jp.co.gartevex.ttt.core7;

import android.content.Context;
import android.widget.ViewFlipper;

public class PageFlipper extends ViewFlipper {
    public PageFlipper(Context context) {
        super(context);
    }
}
