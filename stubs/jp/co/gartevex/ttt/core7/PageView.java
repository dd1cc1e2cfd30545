// Stand-in for the Phoenix engine's page view (jp.co.gartevex.ttt.core7, the "Core7" engine, which
// can't be had): the view that draws the engine's pages, pans and zooms them. With no engine it
// draws nothing and keeps only its offset and zoom.
package jp.co.gartevex.ttt.core7;

import android.content.Context;
import android.view.View;

public class PageView extends View {
    public int areaIndex = -1;
    private float ox;
    private float oy;
    private float zoom = 1.0f;
    private float curSize;
    private boolean finishViewer;

    public PageView(Context context, PageRequester requester) {
        super(context);
    }

    public int getOX() {
        return (int) ox;
    }

    public int getOY() {
        return (int) oy;
    }

    public int getOx() {
        return (int) ox;
    }

    public float getCurSize() {
        return curSize;
    }

    public float getCurSizeOrg() {
        return curSize;
    }

    /** True once the page has been drawn. */
    public boolean getDrawEnd() {
        return true;
    }

    public void moveTo(float x, float y, boolean redraw) {
        ox = x;
        oy = y;
    }

    public void moveBy(float dx, float dy) {
        ox += dx;
        oy += dy;
    }

    public void pan(float dx, float dy) {
        moveBy(dx, dy);
    }

    public void endDrag(float dx, float dy, boolean fling) {
    }

    public void setZoom(float x, float y, float scale) {
        zoom = scale;
    }

    public void zoomAt(float x, float y, float scale) {
        zoom = scale;
    }

    public void applyZoom(float x, float y, float scale) {
        zoom = scale;
    }

    public void previewZoom(float x, float y, float scale) {
    }

    public void resetZoom() {
        zoom = 1.0f;
    }

    public void resetPosition() {
        ox = 0;
        oy = 0;
    }

    public void reset() {
        resetZoom();
        resetPosition();
    }

    public void performTap(float x, float y, boolean single) {
    }

    public void showPage(int page, int offset) {
    }

    public void setViewPos(int position) {
    }

    public void setRedraw(int mode) {
    }

    public void setNotDraw(boolean notDraw) {
    }

    public void setIsFinishViewer(boolean finish) {
        finishViewer = finish;
    }

    public void clearCache() {
    }

    public void clearMarker() {
    }

    public void prepareRedraw() {
    }

    public void refresh() {
        invalidate();
    }

    public void refreshPage() {
        invalidate();
    }

    public void resetSelection() {
    }

    public void drag(float dx, float dy) {
        moveBy(dx, dy);
    }

    public void zoomToPoint(float scale, float baseScale, boolean redraw) {
        zoom = scale;
    }

    /** The search highlight mode (11: highlight, 12: none). */
    public void setSearchMode(int mode) {
    }
}
