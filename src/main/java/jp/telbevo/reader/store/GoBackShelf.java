package jp.telbevo.reader.store;

/**
 * Which shelf the store or login screen sends the user back to ("Shelf_to_goBack"), and whether a
 * download starts there.
 */
public enum GoBackShelf {
    NONE,
    SAMPLE,
    FREE_READING,
    SAMPLE_WITH_DOWNLOAD,
    FREE_READING_WITH_DOWNLOAD
}
