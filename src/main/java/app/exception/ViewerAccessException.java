/*
 * Unchecked exception that adds nothing to RuntimeException: the four constructors pass message
 * and cause through, so throwing methods need not declare it.
 */
package app.exception;

public class ViewerAccessException extends RuntimeException {

    public ViewerAccessException() {
        super();
    }

    public ViewerAccessException(String message) {
        super(message);
    }

    public ViewerAccessException(Throwable cause) {
        super(cause);
    }

    public ViewerAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
