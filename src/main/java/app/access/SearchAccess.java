/*
 * Steps forward or backward through matches of a text between startSearch and endSearch.
 */
package app.access;

/** In-book text search. */
public interface SearchAccess extends ViewerAccess {
    void startSearch();

    boolean nextSearch(String text);

    boolean prevSearch(String text);

    void endSearch();
}
