/*
 * Checked exception with the four usual constructors; any message and cause given reach Exception
 * unchanged, and nothing else is stored.
 */
package app.exception;

public class NotInitializedYetException extends Exception {

    public NotInitializedYetException() {
        super();
    }

    public NotInitializedYetException(String message) {
        super(message);
    }

    public NotInitializedYetException(Throwable cause) {
        super(cause);
    }

    public NotInitializedYetException(String message, Throwable cause) {
        super(message, cause);
    }
}
