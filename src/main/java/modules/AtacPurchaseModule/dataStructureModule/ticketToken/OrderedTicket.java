/*
 * A plain serializable holder filled through setters. Of its fields, only the type name and the
 * price have getters, so every other value is only stored and never read back within this class.
 * Every field starts at the Java default (null, 0 or false) until its setter is called, and no
 * setter checks or converts its argument.
 */
package modules.AtacPurchaseModule.dataStructureModule.ticketToken;

import java.io.Serializable;

/**
 * The ticket a ticket token was issued for, as TicketTokenParser reads it from the response.
 * Dates are milliseconds, 0 when absent; the price is in hundredths of the currency unit.
 */
public class OrderedTicket implements Serializable {
	private String ticketTypeName;
	private String ticketTypeDesc;
	private String categoryName;
	private String zoneName;
	/**
	 * An int count of hundredths, so 250 stands for 2.50 in the currency unit.
	 */
	private int price;
	private long startDateTime;
	private long endDateTime;
	private int periodOfValidity;
	private int timeOfValidity;
	private int expirationDays;
	private boolean personalized;

	public String getTicketTypeName() {
		return ticketTypeName;
	}

	public void setTicketTypeName(String ticketTypeName) {
		this.ticketTypeName = ticketTypeName;
	}

	public void setTicketTypeDesc(String ticketTypeDesc) {
		this.ticketTypeDesc = ticketTypeDesc;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setStartDateTime(long startDateTime) {
		this.startDateTime = startDateTime;
	}

	public void setEndDateTime(long endDateTime) {
		this.endDateTime = endDateTime;
	}

	public void setPeriodOfValidity(int periodOfValidity) {
		this.periodOfValidity = periodOfValidity;
	}

	public void setTimeOfValidity(int timeOfValidity) {
		this.timeOfValidity = timeOfValidity;
	}

	public void setExpirationDays(int expirationDays) {
		this.expirationDays = expirationDays;
	}

	public void setPersonalized(boolean personalized) {
		this.personalized = personalized;
	}
}
