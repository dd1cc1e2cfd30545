/*
 * Checked exception with no fields of its own; each constructor hands its message, cause or both
 * unchanged to Exception, which callers must catch or declare.
 */
package app.exception;

public class ServerMessageException extends Exception {

    public ServerMessageException() {
        super();
    }

    public ServerMessageException(String message) {
        super(message);
    }

    public ServerMessageException(Throwable cause) {
        super(cause);
    }

    public ServerMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
