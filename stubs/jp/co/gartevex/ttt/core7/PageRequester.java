// Stand-in for the Phoenix engine's page requester (jp.co.gartevex.ttt.core7, the "Core7" engine,
// which can't be had): it takes the touches on the page area and asks the engine for page moves.
// With no engine it holds an empty view, starts no move and reports no request.
package jp.co.gartevex.ttt.core7;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.viewer.config.ViewerSettings;

public class PageRequester {
    /** The page slider of the page area. */
    public static class PageSlider {
        private final View view;

        PageSlider(View view) {
            this.view = view;
        }

        /** 1: horizontal, 2: vertical. */
        public int getDirectionType() {
            return 1;
        }

        public void setVisibility(int visibility) {
            view.setVisibility(visibility);
        }
    }

    /** Receives the engine's scroll events. */
    public interface ScrollListener {
    }

    private final View view;
    private final PageSlider slider;
    private boolean initialized;
    private PageChangeListener pageChangeListener;

    public PageRequester(Context context) {
        view = new View(context);
        slider = new PageSlider(new View(context));
    }

    public View getView() {
        return view;
    }

    public PageSlider getPageSlider() {
        return slider;
    }

    /** The page request in progress, or null. */
    public Object getCurrentRequest() {
        return null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isAnimating() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isDragging() {
        return false;
    }

    public void applyConfig(ViewerSettings config, boolean rightToLeft, int spreadMode) {
    }

    public void applyConfig(ViewerSettings config, boolean spread, boolean ruby) {
    }

    public void setViewSize(int width, int height, int pageWidth, int pageHeight) {
        initialized = true;
    }

    public void setPageChangeListener(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setScrollListener(ScrollListener listener) {
    }

    public void setDisplayState(int state) {
    }

    public void setZoomMode(int mode) {
    }

    public void setZoomState(int state) {
    }

    public void dispatchTouch(MotionEvent event) {
    }

    public void handleTouch(MotionEvent event) {
    }

    public void finishTouch(MotionEvent event) {
    }

    public boolean onTouch(MotionEvent event) {
        return false;
    }

    public boolean onSingleTap(MotionEvent event) {
        return false;
    }

    public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    }

    /** Asks for the page on the left or on the right; with no engine no page comes. */
    public void request(ViewerBaseActivity.PageRequest side) {
    }

    public void onPageMoved(int direction) {
    }

    public void notifyPageChanged() {
    }

    public void refresh() {
        view.invalidate();
    }

    public void release() {
        pageChangeListener = null;
    }
}
