/*
 * Checked exception carrying only an optional message and cause; each constructor forwards its
 * arguments unchanged to Exception.
 */
package app.exception;

public class ApiException2 extends Exception {

    public ApiException2() {
        super();
    }

    public ApiException2(String message) {
        super(message);
    }

    public ApiException2(Throwable cause) {
        super(cause);
    }

    public ApiException2(String message, Throwable cause) {
        super(message, cause);
    }
}
