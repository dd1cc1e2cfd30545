/*
 * Checked exception with no fields beyond Exception's; its constructors forward an optional
 * message and cause unchanged, and every method that throws it must declare it.
 */
package app.exception;

public class StorageUnavailableException extends Exception {

    public StorageUnavailableException() {
        super();
    }

    public StorageUnavailableException(String message) {
        super(message);
    }

    public StorageUnavailableException(Throwable cause) {
        super(cause);
    }

    public StorageUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
