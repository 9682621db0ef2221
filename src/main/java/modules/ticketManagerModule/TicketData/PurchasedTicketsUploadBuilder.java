/*
 * Builds the JSON body for uploading tickets activated offline: a ClientId plus a PurchasedTickets
 * array holding one object per PurchasedTicketRecord returned by
 * TicketDao.getOfflineActivatedTickets. Each object always carries PurchasedTicketId. Coordinates
 * and dates are added only when set, and stored date strings are converted through
 * DateParser.formatDate.
 */
package modules.ticketManagerModule.TicketData;

import app.db.DatabaseHelper;

import util.DateParser;

import exceptions.NoTicketsToUploadException;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ticketing.TicketDao;

public class PurchasedTicketsUploadBuilder {
	private static JSONArray buildTicketsArray(DatabaseHelper database) throws NoTicketsToUploadException, JSONException {
		JSONArray array = new JSONArray();
		List<PurchasedTicketRecord> tickets = TicketDao.getOfflineActivatedTickets(database);
		PurchasedTicketRecord purchasedTicket;

		for (Iterator<PurchasedTicketRecord> it = tickets.iterator(); it.hasNext();) {
			purchasedTicket = it.next();

			JSONObject json = new JSONObject();
			
			// On a fresh JSONObject, accumulate acts like put, because each key is added only
			// once.
			json.accumulate("PurchasedTicketId", purchasedTicket.getPurchasedTicketId());

			// A coordinate of exactly 0 counts as unset and is left out, so a latitude of 0.0 is
			// never sent.
			if (purchasedTicket.getLatitude() != 0) {
				json.accumulate("Latitude", purchasedTicket.getLatitude());
			}

			if (purchasedTicket.getLongitude() != 0) {
				json.accumulate("Longitude", purchasedTicket.getLongitude());
			}

			if (purchasedTicket.getActivatedDate() != null) {
				json.accumulate("ActivatedDate", DateParser.formatDate(purchasedTicket.getActivatedDate()));
			}

			if (purchasedTicket.getExpiredDate() != null) {
				json.accumulate("ExpiredDate", DateParser.formatDate(purchasedTicket.getExpiredDate()));
			}

			if (purchasedTicket.getSingleRideActivationDate() != null) {
				json.accumulate("SingleRideActivationDate", DateParser.formatDate(purchasedTicket.getSingleRideActivationDate()));
			}

			if (purchasedTicket.getTrainSingleRideActivationDate() != null) {
				json.accumulate("TrainSingleRideActivationDate", DateParser.formatDate(purchasedTicket.getTrainSingleRideActivationDate()));
			}

			array.put(json);
		}

		return array;
	}

	public static JSONObject buildUploadObject(long clientId, DatabaseHelper database) throws NoTicketsToUploadException, JSONException {
		JSONObject json = new JSONObject();

		json.put("ClientId", clientId);
		// An empty record list still produces an empty PurchasedTickets array here.
		json.accumulate("PurchasedTickets", buildTicketsArray(database));

		return json;
	}
}
