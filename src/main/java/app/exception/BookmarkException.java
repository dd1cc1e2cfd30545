/*
 * Checked exception with no fields of its own: the message and cause go to Exception as given, and
 * either one may be left out.
 */
package app.exception;

public class BookmarkException extends Exception {

    public BookmarkException() {
        super();
    }

    public BookmarkException(String message) {
        super(message);
    }

    public BookmarkException(Throwable cause) {
        super(cause);
    }

    public BookmarkException(String message, Throwable cause) {
        super(message, cause);
    }
}
