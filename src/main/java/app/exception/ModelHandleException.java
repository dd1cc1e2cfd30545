/*
 * Checked exception that only forwards an optional message and cause to Exception, so callers must
 * catch or declare it.
 */
package app.exception;

public class ModelHandleException extends Exception {

    public ModelHandleException() {
        super();
    }

    public ModelHandleException(String message) {
        super(message);
    }

    public ModelHandleException(Throwable cause) {
        super(cause);
    }

    public ModelHandleException(String message, Throwable cause) {
        super(message, cause);
    }
}
