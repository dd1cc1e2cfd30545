/*
 * A checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package app.exception;

public class ExtractException extends Exception {

    public ExtractException() {
        super();
    }

    public ExtractException(String message) {
        super(message);
    }

    /**
     * The message becomes cause.toString(), or null when the cause is null.
     */
    public ExtractException(Throwable cause) {
        super(cause);
    }

    public ExtractException(String message, Throwable cause) {
        super(message, cause);
    }
}
