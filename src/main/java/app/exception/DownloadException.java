/*
 * Checked exception with the standard message and cause constructors, all delegating to Exception
 * and storing nothing here.
 */
package app.exception;

public class DownloadException extends Exception {

    public DownloadException() {
        super();
    }

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(Throwable cause) {
        super(cause);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
