/*
 * Holds one purchased ticket's details, filled through the protected setters, and turns them into
 * signed data through TicketSigner. Signing is refused for INACTIVE tickets. The metro and train
 * single-ride variants also require the matching ride flag and, on their first call, stamp the
 * ride's activation date with server time, store it through TicketDao and start an upload of
 * activated tickets. The Handler overloads wrap each signing call, report success or failure to
 * the callback as a message, and return the signed string or null. Equality and hashing use only
 * ticketId.
 */
package modules.ticketManagerModule.TicketData;

import resources.StringResources;

import android.os.Handler;

import app.db.DatabaseHelper;

import app.servertime.ServerTime;

import common.CommunicationResponse;

import exceptions.NoPrivateKeyException;
import exceptions.SDKNotInitializedException;
import exceptions.TicketCanNotBeSignedException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.APIProvider;
import sdk.APIResponse;
import sdk.MessageSender;

import ticketing.TicketDao;
import ticketing.TicketSigner;

/**
 * PurchasedTicket contains details about the ticket paid by the user
 * 
 */
public class PurchasedTicket implements Serializable {

	private String routeName;

	private String concessionName;

	private String zoneName;

	private String ticketToken;

	private Date startDate;

	private Date endDate;

	/**
	 * Explicit expiry. When null, getExpireDate derives one from expirationDays or endDate.
	 */
	private Date expireDate;

	private Date activationTime;

	private Date purchaseDate;

	/**
	 * Set on the first metro single-ride signing, or through the setter. Non-null means the metro
	 * single ride has been used.
	 */
	private Date singleRideActivationDate;

	/**
	 * Train counterpart of singleRideActivationDate, set on the first train single-ride signing.
	 */
	private Date trainSingleRideActivationDate;

	private int timeOfValidity;

	/**
	 * Stored in hundredths of the currency unit; see getTicketPriceDouble.
	 */
	private int price;

	private String currency;

	private String ticketTypeName;

	private int ticketTypeId;

	private int concessionId;

	/**
	 * Number of days after purchaseDate until expiry. 0 means getExpireDate does not derive an
	 * expiry from it.
	 */
	private int expirationDays;

	private int periodOfValidity;

	private long saleId;

	private long ticketId;

	/**
	 * JSON array of objects, each with an int "Id" and a "Value", read by parseFields.
	 */
	private String fieldsJson;

	private String ticketTemplate;

	private boolean personalized;

	private boolean singleMetroRide;

	private boolean singleTrainRide;

	private String ticketTypeDescription;

	/**
	 * INACTIVE unless the constructor is given another state. INACTIVE tickets cannot be signed.
	 */
	private TicketStateEnum ticketState;

	private TransferStateEnum transferState;

	/**
	 * Each constant carries an explicit int id, returned by getStateId.
	 */
	public static enum TransferStateEnum {

		ORIGINAL(0), CLONE(1);

		int stateId;

		private TransferStateEnum(int stateId) {
			this.stateId = stateId;
		}

		public int getStateId() {
			return stateId;
		}
	}

	public static enum TicketStateEnum {
		INACTIVE(0), ACTIVE(1), EXPIRED(2);

		int stateId;

		private TicketStateEnum(int stateId) {
			this.stateId = stateId;
		}

		public int getStateId() {
			return stateId;
		}
	}

	public PurchasedTicket() {
		this(TicketStateEnum.INACTIVE);
	}

	public PurchasedTicket(TicketStateEnum ticketState) {
		this.ticketState = ticketState;
	}

	public Date getActivationTime() {
		return activationTime;
	}

	/**
	 * Returns the same value as getActivationTime.
	 */
	public Date getActivationTimeForQR() {
		return activationTime;
	}

	/**
	 * Returns the route name first, then the zone name, else an empty string. Null and the text
	 * "null" both count as missing, so route "null" with zone "A" gives "A".
	 */
	public String getAreaName() {
		if (this.routeName == null || routeName.equals("null")) {
			if (this.zoneName == null || zoneName.equals("null")) {
				return "";
			} else {
				return this.zoneName;
			}
		} else {
			return this.routeName;
		}
	}

	public int getConcessionID() {
		return concessionId;
	}

	public String getConcessionName() {
		return concessionName;
	}

	public String getCurrency() {
		return currency;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getExpirationDays() {
		return expirationDays;
	}

	/**
	 * Falls back in order: the stored expireDate, then purchaseDate plus expirationDays, then
	 * endDate. Adding days through Calendar carries over month and year ends, so 5 days added late
	 * in a year can land in the next year.
	 */
	public Date getExpireDate() {
		if (expireDate != null) {
			return expireDate;
		}
		if (getExpirationDays() != 0) {
			Calendar c = Calendar.getInstance();
			// purchaseDate must be set whenever expireDate is null and expirationDays is non-zero.
			c.setTimeInMillis(getPurchaseDate().getTime());
			c.add(Calendar.DAY_OF_YEAR, getExpirationDays());
			return new Date(c.getTimeInMillis());
		}
		return getEndDate();
	}

	public int getPeriodOfValidity() {
		return periodOfValidity;
	}

	public double getPrice() {
		return price;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public String getRouteName() {
		return routeName;
	}

	public long getSaleId() {
		return saleId;
	}

	public Date getSingleRideActivationDate() {
		return singleRideActivationDate;
	}

	public Date getSingleRideActivationDateForQR() {
		return this.singleRideActivationDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Returns null when there is no fieldsJson. Each element becomes a numeric Field when "Value"
	 * reads as an int, otherwise a string Field through optString, so {"Id":3,"Value":"AB"} yields
	 * a STRING field. A JSON error elsewhere stops the loop, and the fields built so far are
	 * returned.
	 */
	protected List<Field> parseFields() {
		if (fieldsJson == null) {
			return null;
		}
		List<Field> result = new ArrayList<Field>();
		try {
			JSONArray ja = new JSONArray(fieldsJson);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject elem = ja.getJSONObject(i);
				int fid = elem.getInt("Id");
				try {
					int val = elem.getInt("Value");
					result.add(new Field(fid, val));
				} catch (JSONException ex) {
					String val = elem.optString("Value");
					result.add(new Field(fid, val));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	protected String getTicketTemplate() {
		return ticketTemplate;
	}

	public long getTicketId() {
		return ticketId;
	}

	public double getTicketPriceDouble() {
		// Dividing by 100.0 keeps the fraction, so a price of 1999 becomes 19.99.
		return getPrice() / 100.0;
	}

	public TicketStateEnum getTicketState() {
		return ticketState;
	}

	public String getTicketToken() {
		return ticketToken;
	}

	public String getTicketTypeDescription() {
		return ticketTypeDescription;
	}

	public int getTicketTypeId() {
		return ticketTypeId;
	}

	public String getTicketTypeName() {
		return ticketTypeName;
	}

	public int getTimeOfValidity() {
		return timeOfValidity;
	}

	public Date getTrainSingleRideActivationDate() {
		return this.trainSingleRideActivationDate;
	}

	public Date getTrainSingleRideActivationDateForQR() {
		return this.trainSingleRideActivationDate;
	}

	public TransferStateEnum getTransferState() {
		return transferState;
	}

	public String getZoneName() {
		return zoneName;
	}

	/**
	 * True for ACTIVE, and for any state other than EXPIRED or INACTIVE, including null.
	 */
	public boolean isActive() {
		return !(ticketState == TicketStateEnum.EXPIRED || ticketState == TicketStateEnum.INACTIVE);
	}

	public boolean isPersonalized() {
		return personalized;
	}

	public boolean isSingleMetroRide() {
		return this.singleMetroRide;
	}

	/**
	 * True once a metro single-ride date exists, whether it was set through the setter or by
	 * signing.
	 */
	public boolean isSingleRideActive() {
		return getSingleRideActivationDate() != null;
	}

	public boolean isSingleTrainRide() {
		return this.singleTrainRide;
	}

	public boolean isTrainSingleRideActive() {
		return getTrainSingleRideActivationDate() != null;
	}

	protected void setActivationTime(Date activationTime) {
		this.activationTime = activationTime;
	}

	protected void setConcessionId(int concessionId) {
		this.concessionId = concessionId;
	}

	protected void setConcessionName(String concessionName) {
		this.concessionName = concessionName;
	}

	protected void setCurrency(String currency) {
		this.currency = currency;
	}

	protected void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	protected void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	protected void setExpirationDays(int expirationDays) {
		this.expirationDays = expirationDays;
	}

	protected void setFieldsJson(String fieldsJson) {
		this.fieldsJson = fieldsJson;
	}

	protected void setPeriodOfValidity(int periodOfValidity) {
		this.periodOfValidity = periodOfValidity;
	}

	protected void setPrice(int price) {
		this.price = price;
	}

	protected void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	protected void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	protected void setSaleId(long saleId) {
		this.saleId = saleId;
	}

	protected void setSingleRideActivationDate(Date singleRideActivationDate) {
		this.singleRideActivationDate = singleRideActivationDate;
	}

	protected void setSingleTrainRide(boolean singleTrainRide) {
		this.singleTrainRide = singleTrainRide;
	}

	protected void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	protected void setTicketId(long ticketId) {
		this.ticketId = ticketId;
	}

	protected void setTicketState(TicketStateEnum ticketState) {
		this.ticketState = ticketState;
	}

	protected void setTicketTemplate(String ticketTemplate) {
		this.ticketTemplate = ticketTemplate;
	}

	protected void setTicketToken(String ticketToken) {
		this.ticketToken = ticketToken;
	}

	protected void setTicketTypeDescription(String description) {
		this.ticketTypeDescription = description;
	}

	protected void setTicketTypeId(int ticketTypeId) {
		this.ticketTypeId = ticketTypeId;
	}

	protected void setTicketTypeName(String ticketTypeName) {
		this.ticketTypeName = ticketTypeName;
	}

	protected void setTimeOfValidity(int timeOfValidity) {
		this.timeOfValidity = timeOfValidity;
	}

	protected void setTrainSingleRideActivationDate(Date trainSingleRideActivationDate) {
		this.trainSingleRideActivationDate = trainSingleRideActivationDate;
	}

	protected void setTransferState(TransferStateEnum state) {
		this.transferState = state;
	}

	protected void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	/**
	 * Stores the server time in the database first, then in memory, and then starts an upload of
	 * activated tickets with no callback. Later signings find the date set and skip this step.
	 */
	private void activateSingleRide() {
		long serverTime = ServerTime.getServerTime(0);
		TicketDao.setSingleRideActivationDate(DatabaseHelper.getInstance(APIProvider.getContext()), serverTime, ticketId);
		this.singleRideActivationDate = new Date(serverTime);
		APIProvider.uploadActivatedTickets(null);

	}

	private void activateTrainSingleRide() {
		long serverTime = ServerTime.getServerTime(0);
		TicketDao.setTrainSingleRideActivationDate(DatabaseHelper.getInstance(APIProvider.getContext()), serverTime, ticketId);
		this.trainSingleRideActivationDate = new Date(serverTime);
		APIProvider.uploadActivatedTickets(null);
	}

	/**
	 * Signs the parsed fields with the ticket template. INACTIVE tickets fail with
	 * TicketCanNotBeSignedException, while ACTIVE and EXPIRED tickets are both signed.
	 */
	public String getSignedTicketData()
			throws SDKNotInitializedException, NoPrivateKeyException, TicketCanNotBeSignedException, IOException {
		if (getTicketState() == TicketStateEnum.INACTIVE) {
			throw new TicketCanNotBeSignedException(getTicketState());
		}
		return TicketSigner.sign(parseFields(), getTicketTemplate(), this, APIProvider.getContext());
	}

	/**
	 * Checks the state first and the metro flag second. The ride is activated only after both
	 * pass, so a rejected call never stamps an activation date.
	 */
	public String getSignedTicketDataForSingleRide()
			throws SDKNotInitializedException, NoPrivateKeyException, TicketCanNotBeSignedException, IOException {
		if (getTicketState() == TicketStateEnum.INACTIVE) {
			throw new TicketCanNotBeSignedException(getTicketState());
		}
		if (!isSingleMetroRide()) {
			throw new TicketCanNotBeSignedException("not for metro");
		}

		if (getSingleRideActivationDate() == null) {
			activateSingleRide();
		}

		return TicketSigner.sign(parseFields(), getTicketTemplate(), this, APIProvider.getContext());
	}

	/**
	 * Train counterpart of getSignedTicketDataForSingleRide, using the train flag and the train
	 * activation date.
	 */
	public String getSignedTicketDataForTrainSingleRide()
			throws SDKNotInitializedException, NoPrivateKeyException, TicketCanNotBeSignedException, IOException {
		if (getTicketState() == TicketStateEnum.INACTIVE) {
			throw new TicketCanNotBeSignedException(getTicketState());
		}
		if (!isSingleTrainRide()) {
			throw new TicketCanNotBeSignedException("not for train");
		}

		if (getTrainSingleRideActivationDate() == null) {
			activateTrainSingleRide();
		}

		return TicketSigner.sign(parseFields(), getTicketTemplate(), this, APIProvider.getContext());
	}

	/**
	 * Never throws. SDK, key and state errors go to the callback as error messages and IO errors
	 * as IO error messages; in those cases the return is null.
	 */
	public String getSignedTicketData(Handler callback) {
		MessageSender ms = new MessageSender(callback);
		String toReturn = null;
		try {
			toReturn = getSignedTicketData();
			ms.send(CommunicationResponse.buildSuccessMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA, APIProvider.getContext(), StringResources.ticketSignedMessage));
		} catch (SDKNotInitializedException | NoPrivateKeyException | TicketCanNotBeSignedException ex) {
			ms.send(CommunicationResponse.buildErrorMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA, ex));
		} catch (IOException ex) {
			ms.send(CommunicationResponse.buildIoErrorMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA, ex));
		}
		return toReturn;
	}

	/**
	 * Same reporting as the plain Handler overload, tagged with the single-ride request code. A
	 * first successful call still activates the ride before signing.
	 */
	public String getSignedTicketDataForSingleRide(Handler callback) {
		MessageSender ms = new MessageSender(callback);
		String toReturn = null;
		try {
			toReturn = getSignedTicketDataForSingleRide();
			ms.send(CommunicationResponse.buildSuccessMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE, APIProvider.getContext(), StringResources.ticketSignedMessage));
		} catch (SDKNotInitializedException | NoPrivateKeyException | TicketCanNotBeSignedException ex) {
			ms.send(CommunicationResponse.buildErrorMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE, ex));
		} catch (IOException ex) {
			ms.send(CommunicationResponse.buildIoErrorMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE, ex));
		}
		return toReturn;
	}

	/**
	 * Same reporting, tagged with the train single-ride request code.
	 */
	public String getSignedTicketDataForTrainSingleRide(Handler callback) {
		MessageSender ms = new MessageSender(callback);
		String toReturn = null;
		try {
			toReturn = getSignedTicketDataForTrainSingleRide();
			ms.send(CommunicationResponse.buildSuccessMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_TRAIN_SINGLE_RIDE, APIProvider.getContext(), StringResources.ticketSignedMessage));
		} catch (SDKNotInitializedException | NoPrivateKeyException | TicketCanNotBeSignedException ex) {
			ms.send(CommunicationResponse.buildErrorMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_TRAIN_SINGLE_RIDE, ex));
		} catch (IOException ex) {
			ms.send(CommunicationResponse.buildIoErrorMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_TRAIN_SINGLE_RIDE, ex));
		}
		return toReturn;
	}

	protected void setSingleMetroRide(boolean singleRide) {
		this.singleMetroRide = singleRide;
	}

	protected void setPersonalized(boolean personalized) {
		this.personalized = personalized;
	}
	
	/**
	 * Two tickets are equal when their ticketIds match, whatever their other fields or states.
	 */
	@Override
	public boolean equals(Object o) {
		if(o!=null && o instanceof PurchasedTicket){
			PurchasedTicket other = (PurchasedTicket) o;
			return other.getTicketId() == ticketId;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its halves, the same result as Long.hashCode,
		// so it stays consistent with equals.
		return (int) (ticketId ^ (ticketId >>> 32));
	}
	
}
