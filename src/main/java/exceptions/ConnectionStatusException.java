/*
 * Unchecked error whose whole message text the caller supplies unchanged.
 */
package exceptions;

public class ConnectionStatusException extends SerializableException {

    public ConnectionStatusException(String message) {
        super(message);
    }
}
