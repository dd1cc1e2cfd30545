package jp.telbevo.reader.store;

/** How the bookshelf shows itself when the store sends the user back to it ("Store_State"). */
public enum DisplayMode {
    NORMAL
}
