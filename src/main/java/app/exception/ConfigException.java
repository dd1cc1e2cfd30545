/*
 * Checked exception built from a message, a cause, both or neither, all passed through to
 * Exception unchanged.
 */
package app.exception;

public class ConfigException extends Exception {

    public ConfigException() {
        super();
    }

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
