/*
 * Checked exception holding only what Exception holds, a message and a cause, with each
 * constructor forwarding its arguments.
 */
package app.exception;

public class ContentException extends Exception {

    public ContentException() {
        super();
    }

    public ContentException(String message) {
        super(message);
    }

    public ContentException(Throwable cause) {
        super(cause);
    }

    public ContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
