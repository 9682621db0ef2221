package exceptions;

import modules.ticketManagerModule.TicketData.PurchasedTicket.TicketStateEnum;

public class TicketCanNotBeSignedException extends SerializableException {

    public TicketCanNotBeSignedException(TicketStateEnum state) {
        super("A ticket in state " + state + " can not be signed");
    }

    /**
     * @param reason why the ticket can not be signed, e.g. the date its validity starts
     */
    public TicketCanNotBeSignedException(String reason) {
        super("The ticket can not be signed: " + reason);
    }
}
