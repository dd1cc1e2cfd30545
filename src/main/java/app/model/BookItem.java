package app.model;

/**
 * Marks the beans that stand for a book or a request about one (shelf rows, book states,
 * bookmarks, request states).
 */
public interface BookItem {
}
