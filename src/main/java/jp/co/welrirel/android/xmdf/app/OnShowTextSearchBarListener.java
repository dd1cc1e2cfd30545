package jp.co.welrirel.android.xmdf.app;

/**
 * Asks the viewer to open its in-book text search bar for a word.
 */
public interface OnShowTextSearchBarListener {
    void searchRequestListener(String word);
}
