package jp.co.gartevex.ttt.phoenix;

import android.app.Activity;
import android.view.View;

/**
 * The size of a view of the Phoenix viewer's layout, as laid out: the page area that the engine
 * lays its pages into. A view that is missing or not laid out yet measures 0 x 0.
 */
final class ViewBounds {
    static final class Size {
        private int width;
        private int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        int getWidth() {
            return width;
        }

        int getHeight() {
            return height;
        }

        void setWidth(int width) {
            this.width = width;
        }

        void setHeight(int height) {
            this.height = height;
        }
    }

    private ViewBounds() {
    }

    static Size measure(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        return view == null ? new Size(0, 0) : new Size(view.getWidth(), view.getHeight());
    }
}
