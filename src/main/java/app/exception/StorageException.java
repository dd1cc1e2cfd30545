/*
 * Checked exception carrying only what Exception holds: each of the four constructors passes
 * message and cause unchanged to the superclass constructor.
 */
package app.exception;

public class StorageException extends Exception {

    public StorageException() {
        super();
    }

    public StorageException(String message) {
        super(message);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
