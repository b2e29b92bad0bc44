/*
 * Checked exception that may carry a message and adds no state of its own.
 */
package su.zenlebex.client54_deliveio.service.connection;

public class SkatException extends Exception {
    public SkatException() {
    }

    public SkatException(String message) {
        super(message);
    }
}
