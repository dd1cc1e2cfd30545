package app.model;

/**
 * Marker of the app's item records (download entries, request states, store details).
 */
public interface BookItem {
}
