/*
 * Checked exception with the three standard constructors, each passing straight to Exception.
 */
package app.util;

@SuppressWarnings("serial")
public class AppException extends Exception {
    public AppException() {
        super();
    }
    public AppException(String message) {
        super(message);
    }
    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
