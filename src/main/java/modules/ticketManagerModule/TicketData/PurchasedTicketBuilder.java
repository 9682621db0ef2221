/*
 * Wraps a PurchasedTicket passed in through setTicket and fills it through chained setters. Each
 * setter forwards one value to the matching setter on that ticket and returns this builder, so
 * calls can be chained, and getTicket then hands back the same instance. The builder never creates
 * a ticket itself, so setTicket must be called first. Until then the field is null and any chained
 * setter throws a NullPointerException. The builder keeps the reference it was given, so every
 * chained call changes the caller's ticket, and calling setTicket again points later calls at a
 * different ticket.
 */
package modules.ticketManagerModule.TicketData;

import java.util.Date;

/**
 * Class responsible for constructing purchased tickets
 * 
 */
public class PurchasedTicketBuilder {
	/**
	 * The ticket every setter writes to; it stays null until setTicket is called.
	 */
	private PurchasedTicket ticket;

	/**
	 * Returns the same object the setters modified, so setter calls made after this still change
	 * what the caller already holds.
	 */
	public PurchasedTicket getTicket() {
		return ticket;
	}

	public PurchasedTicketBuilder setExpirationDays(int expirationDays) {
		ticket.setExpirationDays(expirationDays);
		return this;
	}

	public PurchasedTicketBuilder setPeriodOfValidity(int periodOfValidity) {
		ticket.setPeriodOfValidity(periodOfValidity);
		return this;
	}

	public PurchasedTicketBuilder setPrice(int price) {
		ticket.setPrice(price);
		return this;
	}

	public PurchasedTicketBuilder setTicketTypeId(int ticketTypeId) {
		ticket.setTicketTypeId(ticketTypeId);
		return this;
	}

	public PurchasedTicketBuilder setTimeOfValidity(int timeOfValidity) {
		ticket.setTimeOfValidity(timeOfValidity);
		return this;
	}

	public PurchasedTicketBuilder setTicketTypeDescription(String ticketTypeDescription) {
		ticket.setTicketTypeDescription(ticketTypeDescription);
		return this;
	}

	public PurchasedTicketBuilder setConcessionId(int concessionId) {
		ticket.setConcessionId(concessionId);
		return this;
	}

	public PurchasedTicketBuilder setTicketId(long ticketId) {
		ticket.setTicketId(ticketId);
		return this;
	}

	public PurchasedTicketBuilder setFieldsJson(String fields) {
		ticket.setFieldsJson(fields);
		return this;
	}

	public PurchasedTicketBuilder setRouteName(String routeName) {
		ticket.setRouteName(routeName);
		return this;
	}

	public PurchasedTicketBuilder setTicketTemplate(String ticketString) {
		ticket.setTicketTemplate(ticketString);
		return this;
	}

	public PurchasedTicketBuilder setTicketToken(String ticketToken) {
		ticket.setTicketToken(ticketToken);
		return this;
	}

	public PurchasedTicketBuilder setTrainSingleRideActivationDate(Date date) {
		ticket.setTrainSingleRideActivationDate(date);
		return this;
	}

	public PurchasedTicketBuilder setSaleId(long saleId) {
		ticket.setSaleId(saleId);
		return this;
	}

	public PurchasedTicketBuilder setTicketTypeName(String ticketTypeName) {
		ticket.setTicketTypeName(ticketTypeName);

		return this;
	}

	public PurchasedTicketBuilder setExpireDate(Date date) {
		ticket.setExpireDate(date);

		return this;
	}

	public PurchasedTicketBuilder setPurchaseDate(Date date) {
		ticket.setPurchaseDate(date);

		return this;
	}

	public PurchasedTicketBuilder setSingleRideActivationDate(Date date) {
		ticket.setSingleRideActivationDate(date);

		return this;
	}

	public PurchasedTicketBuilder setStartDate(Date date) {
		ticket.setStartDate(date);

		return this;
	}

	public PurchasedTicketBuilder setConcessionName(String concessionName) {
		ticket.setConcessionName(concessionName);
		return this;
	}

	public PurchasedTicketBuilder setEndDate(Date date) {
		ticket.setEndDate(date);

		return this;
	}

	public PurchasedTicketBuilder setSingleTrainRide(boolean isSingleTrainRide) {
		ticket.setSingleTrainRide(isSingleTrainRide);

		return this;
	}

	public PurchasedTicketBuilder setActivationTime(Date date) {
		ticket.setActivationTime(date);

		return this;
	}

	public PurchasedTicketBuilder setSingleMetroRide(boolean isSingleMetroRide) {
		ticket.setSingleMetroRide(isSingleMetroRide);

		return this;
	}

	public PurchasedTicketBuilder setTicketState(PurchasedTicket.TicketStateEnum ticketState) {
		ticket.setTicketState(ticketState);

		return this;
	}

	public PurchasedTicketBuilder setTransferState(PurchasedTicket.TransferStateEnum transferState) {
		ticket.setTransferState(transferState);

		return this;
	}

	public PurchasedTicketBuilder setPersonalized(boolean isPersonalised) {
		ticket.setPersonalized(isPersonalised);

		return this;
	}

	/**
	 * @param ticket the ticket to set
	 */
	public void setTicket(PurchasedTicket ticket) {
		// Returns void, so it cannot begin a chain; call it as its own statement before the fluent
		// setters.
		this.ticket = ticket;
	}

	public PurchasedTicketBuilder setCurrency(String currency) {
		ticket.setCurrency(currency);

		return this;
	}

	public PurchasedTicketBuilder setZoneName(String zoneName) {
		ticket.setZoneName(zoneName);
		
		return this;
	}
}
