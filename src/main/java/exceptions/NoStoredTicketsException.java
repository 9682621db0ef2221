/*
 * Unchecked error with a fixed message: no tickets are stored.
 */
package exceptions;

public class NoStoredTicketsException extends SerializableException {

    public NoStoredTicketsException() {
        super("No stored tickets");
    }
}
