/*
 * Checked exception that can also carry an int reason code.
 */
package app.exception;

public class OpenException extends Exception {

    public OpenException() {
        super();
    }

    public OpenException(String message) {
        super(message);
    }

    public OpenException(Throwable cause) {
        super(cause);
    }

    public OpenException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Only the int constructor sets this field, so reason 3 gives the message "cannot open
     * contents: 3"; with the other constructors it stays 0.
     */
    private int reason;

    public OpenException(int reason) {
        super("cannot open contents: " + reason);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
