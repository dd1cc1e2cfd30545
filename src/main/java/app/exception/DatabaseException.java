/*
 * Unchecked exception: throwing it needs no throws clause, and each constructor hands its message
 * and cause to RuntimeException.
 */
package app.exception;

public class DatabaseException extends RuntimeException {

    public DatabaseException() {
        super();
    }

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
