package exceptions;

import modules.ticketManagerModule.TicketData.PurchasedTicket.TicketStateEnum;

public class TicketCanNotBeActivatedException extends SerializableException {

    public TicketCanNotBeActivatedException(TicketStateEnum state) {
        super("A ticket in state " + state + " can not be activated");
    }

    /**
     * @param reason why the ticket can not be activated, e.g. the date its validity starts
     */
    public TicketCanNotBeActivatedException(String reason) {
        super("The ticket can not be activated: " + reason);
    }
}
