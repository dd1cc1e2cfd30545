package jp.co.welrirel.android.xmdf;

/**
 * Engine interface implemented by ComicControllerImpl over the native engine.
 */
public interface ComicController {
    int getPageViewLevel();
    int getPageViewLevelNum();
    void openPageView();
    void setPageViewLevel(int level);
}
