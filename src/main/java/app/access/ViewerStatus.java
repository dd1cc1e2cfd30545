package app.access;

import app.model.BookEntry;

/** The content a viewer shows, as ContentInfoAccess reports it. */
public class ViewerStatus {
    private BookEntry bookEntry = null;

    public BookEntry getBookEntry() {
        return bookEntry;
    }

    public void setContents(BookEntry contents) {
        this.bookEntry = contents;
    }
}
