/*
 * Checked exception that adds no state: its four constructors pass an optional message and cause
 * straight to Exception, so callers must catch or declare it.
 */
package app.exception;

public class ReceiveDataParseException extends Exception {

    public ReceiveDataParseException() {
        super();
    }

    public ReceiveDataParseException(String message) {
        super(message);
    }

    public ReceiveDataParseException(Throwable cause) {
        super(cause);
    }

    public ReceiveDataParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
