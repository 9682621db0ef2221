/*
 * Unchecked error with a fixed message saying a ticket was not found.
 */
package exceptions;

public class TicketNotFoundException extends SerializableException {

    public TicketNotFoundException() {
        super("Ticket not found");
    }
}
