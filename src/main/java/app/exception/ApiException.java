/*
 * Checked exception whose four constructors pass the message and cause straight to Exception, so
 * callers must catch or declare it.
 */
package app.exception;

public class ApiException extends Exception {

    public ApiException() {
        super();
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
