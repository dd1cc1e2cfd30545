/*
 * Unchecked exception, because it extends RuntimeException, so methods can throw it without
 * declaring it; the constructors forward the message and cause.
 */
package app.exception;

public class ContentsManagerException extends RuntimeException {

    public ContentsManagerException() {
        super();
    }

    public ContentsManagerException(String message) {
        super(message);
    }

    public ContentsManagerException(Throwable cause) {
        super(cause);
    }

    public ContentsManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
