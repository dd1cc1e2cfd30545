/*
 * Checked exception that stores no state of its own; the message and cause, when given, go
 * straight to Exception.
 */
package app.exception;

public class DownloadException2 extends Exception {

    public DownloadException2() {
        super();
    }

    public DownloadException2(String message) {
        super(message);
    }

    public DownloadException2(Throwable cause) {
        super(cause);
    }

    public DownloadException2(String message, Throwable cause) {
        super(message, cause);
    }
}
