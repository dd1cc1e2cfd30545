/*
 * Checked exception with no state beyond Exception; its constructors take an optional message and
 * cause and forward both unchanged.
 */
package app.exception;

public class InvalidValueException extends Exception {

    public InvalidValueException() {
        super();
    }

    public InvalidValueException(String message) {
        super(message);
    }

    public InvalidValueException(Throwable cause) {
        super(cause);
    }

    public InvalidValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
