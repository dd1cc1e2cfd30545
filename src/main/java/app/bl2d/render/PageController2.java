/*
 * Renderer callback: pageChange requests or commits a page move and returns whether it may go
 * ahead, and render requests a frame.
 */
package app.bl2d.render;

public interface PageController2 {
    enum PageMove {EBLPageMovedDown, EBLPageMovedUp, EBLPageMovedCancel, EBLPageMovedCommit}
    boolean pageChange(PageMove fromNavController);
    void render();
    void cancel();
}
