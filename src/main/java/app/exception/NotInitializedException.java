/*
 * Checked exception whose four constructors forward a message, a cause, both or neither to
 * Exception, keeping no other state.
 */
package app.exception;

public class NotInitializedException extends Exception {

    public NotInitializedException() {
        super();
    }

    public NotInitializedException(String message) {
        super(message);
    }

    public NotInitializedException(Throwable cause) {
        super(cause);
    }

    public NotInitializedException(String message, Throwable cause) {
        super(message, cause);
    }
}
