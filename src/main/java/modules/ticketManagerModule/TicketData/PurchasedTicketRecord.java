package modules.ticketManagerModule.TicketData;

/**
 * Holds one offline-activated ticket for PurchasedTicketsUploadBuilder. Dates stay as strings
 * until DateParser.formatDate converts them at upload time.
 */
public class PurchasedTicketRecord {
	private long purchasedTicketId;
	/**
	 * The upload builder treats a latitude or longitude of exactly 0 as unset and leaves it out of
	 * the request.
	 */
	private double latitude;
	private double longitude;
	private String activatedDate;
	private String singleRideActivationDate;
	private String trainSingleRideActivationDate;
	private String expiredDate;

	/**
	 * @return the activatedDate
	 */
	public String getActivatedDate() {
		return activatedDate;
	}

	/**
	 * @return the expiredDate
	 */
	public String getExpiredDate() {
		return expiredDate;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @param singleRideActivationDate the singleRideActivationDate to set
	 */
	public void setSingleRideActivationDate(String singleRideActivationDate) {
		this.singleRideActivationDate = singleRideActivationDate;
	}

	/**
	 * @param trainSingleRideActivationDate the trainSingleRideActivationDate to set
	 */
	public void setTrainSingleRideActivationDate(String trainSingleRideActivationDate) {
		this.trainSingleRideActivationDate = trainSingleRideActivationDate;
	}

	/**
	 * @param purchasedTicketId the purchasedTicketId to set
	 */
	public void setPurchasedTicketId(long purchasedTicketId) {
		this.purchasedTicketId = purchasedTicketId;
	}

	/**
	 * @param expiredDate the expiredDate to set
	 */
	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	/**
	 * @param activatedDate the activatedDate to set
	 */
	public void setActivatedDate(String activatedDate) {
		this.activatedDate = activatedDate;
	}

	/**
	 * @return the singleRideActivationDate
	 */
	public String getSingleRideActivationDate() {
		return singleRideActivationDate;
	}

	/**
	 * @return the purchasedTicketId
	 */
	public long getPurchasedTicketId() {
		return purchasedTicketId;
	}

	/**
	 * @return the trainSingleRideActivationDate
	 */
	public String getTrainSingleRideActivationDate() {
		return trainSingleRideActivationDate;
	}
}
