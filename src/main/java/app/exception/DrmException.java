/*
 * Unchecked exception that can carry an int error code.
 */
package app.exception;

public class DrmException extends RuntimeException {

    public DrmException() {
        super();
    }

    public DrmException(String message) {
        super(message);
    }

    public DrmException(Throwable cause) {
        super(cause);
    }

    public DrmException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Only the int constructor sets this field, and it builds a message such as "DRM error 5" for
     * code 5; the other four constructors leave it at 0.
     */
    private int errorCode;

    public DrmException(int errorCode) {
        super("DRM error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
