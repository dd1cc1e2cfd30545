/*
 * Checked exception that adds nothing to Exception; its four constructors mirror Exception's
 * message and cause forms one for one.
 */
package app.exception;

public class CipherException extends Exception {

    public CipherException() {
        super();
    }

    public CipherException(String message) {
        super(message);
    }

    public CipherException(Throwable cause) {
        super(cause);
    }

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
