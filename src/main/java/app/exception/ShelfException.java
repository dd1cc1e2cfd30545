/*
 * Unchecked exception with no added state, so methods may throw it without declaring it; the
 * constructors forward message and cause to RuntimeException.
 */
package app.exception;

public class ShelfException extends RuntimeException {

    public ShelfException() {
        super();
    }

    public ShelfException(String message) {
        super(message);
    }

    public ShelfException(Throwable cause) {
        super(cause);
    }

    public ShelfException(String message, Throwable cause) {
        super(message, cause);
    }
}
