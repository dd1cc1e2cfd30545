/*
 * Checked exception whose constructors forward an optional message and cause directly to
 * Exception; it keeps no other state and must be caught or declared.
 */
package app.exception;

public class ZipUtilException extends Exception {

    public ZipUtilException() {
        super();
    }

    public ZipUtilException(String message) {
        super(message);
    }

    public ZipUtilException(Throwable cause) {
        super(cause);
    }

    public ZipUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
