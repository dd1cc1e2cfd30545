/*
 * Unchecked exception that can name an ErrorType. Only the ErrorType constructor sets it, so with
 * the other four constructors getErrorType returns null.
 */
package app.exception;

public class HttpResponseException extends RuntimeException {

    public HttpResponseException() {
        super();
    }

    public HttpResponseException(String message) {
        super(message);
    }

    public HttpResponseException(Throwable cause) {
        super(cause);
    }

    public HttpResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    /** What went wrong with the response. */
    public enum ErrorType { PLIST_PARSE }

    private ErrorType errorType;

    public HttpResponseException(ErrorType errorType) {
        // The message is the constant's name, "PLIST_PARSE"; passing a null type throws
        // NullPointerException at this line.
        super(errorType.name());
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
