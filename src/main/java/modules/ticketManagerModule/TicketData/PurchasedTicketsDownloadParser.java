/*
 * Parses a server response holding a PurchasedTickets array and replaces the locally stored
 * tickets with it inside one database transaction. processResponse creates the Purchased_Tickets
 * table when it is missing. Otherwise it snapshots each stored ticket's ID and activation dates
 * through loadExistingTickets before TicketDao.deletePurchasedTickets runs, then hands each
 * downloaded object to importTicket. importTicket maps JSON keys to columns in the shared values
 * map and derives the ticket state. It inserts the row unless isTicketUnchanged finds that a
 * stored activation is now missing, in which case it sets the shared changed flag that
 * processResponse reports back through the response Bundle.
 */
package modules.ticketManagerModule.TicketData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import core.communication.HttpRequestHelper.ResponseParser;
import app.db.DatabaseHelper;
import app.secure.DeviceIdManager;
import util.DateParser;
import util.Logger;

import exceptions.IncorrectDeviceIDException;
import exceptions.ParserException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ticketing.TicketDao;
import ticketing.TicketValidity;

public class PurchasedTicketsDownloadParser extends ResponseParser {
	/**
	 * Set at the start of each processResponse call and then used by importTicket and
	 * loadExistingTickets, so those methods only work during a processResponse run.
	 */
	protected DatabaseHelper database;
	/**
	 * One ContentValues reused for every imported ticket instead of a new map per row.
	 */
	protected ContentValues values;

	/**
	 * Field Ids searched for in a ticket's Fields array to fill the ticket type and concession
	 * columns; a subclass can change them because they are protected and not final.
	 */
	protected int ticketTypeIndex = 4;
	protected int concessionIndex = 7;

	/**
	 * Reset to false at the start of each processResponse call and set to true by importTicket
	 * when a ticket is held back.
	 */
	boolean changed;

	@Override
	public int processResponse(Context context, JSONObject json, Bundle response) {
		// 0 means success; 2 is returned after any exception, with a ParserException stored in the
		// response Bundle under exception.
		int result = 0;

		changed = false;

		try {
			Logger.debug("Purchased tickets response received.");

			database = DatabaseHelper.getInstance(context);

			Logger.debug("Replacing stored tickets with those recently downloaded.");

			values = new ContentValues();

			// markTransactionSuccessful is only reached when no exception was thrown, and
			// endTransaction in the finally block ends the transaction on both paths.
			database.beginTransaction();

			// create the table when it is missing, otherwise remember the tickets already stored
			ArrayList<ExistingTicket> ticketList = null;
			if (!database.tableExists("Purchased_Tickets")) {
				database.execute(
							"CREATE TABLE Purchased_Tickets (" +
								"Purchased_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, " +
								"Purchased_Tickets_TicketState INTEGER NOT NULL," +
								"Purchased_Tickets_TicketTypeId INTEGER, " +
								"Purchased_Tickets_ConcessionId INTEGER, " +
								"Purchased_Tickets_ActivatedDate INTEGER, " +
								"Purchased_Tickets_ConcessionName TEXT, " +
								"Purchased_Tickets_Fields TEXT, " +
								"Purchased_Tickets_ServerData TEXT, " +
								"Purchased_Tickets_IsActive BOOLEAN, " +
								"Purchased_Tickets_Price INTEGER, " +
								"Purchased_Tickets_PurchasedDate INTEGER, " +
								"Purchased_Tickets_RouteName TEXT, " +
								"Purchased_Tickets_TicketTypeDescription TEXT, " +
								"Purchased_Tickets_TicketTypeName TEXT, " +
								"Purchased_Tickets_ZoneName TEXT, " +
								"Purchased_Tickets_StartDateTime INTEGER, " +
								"Purchased_Tickets_EndDateTime INTEGER, " +
								"Purchased_Tickets_PeriodOfValidity INTEGER, " +
								"Purchased_Tickets_TimeOfValidity INTEGER, " +
								"Purchased_Tickets_ExpiredDate INTEGER, " +
								"Purchased_Tickets_Currency TEXT, " +
								"Purchased_Tickets_TicketToken TEXT, " +
								"Purchased_Tickets_ExpirationDays INTEGER," +
								"Purchased_Tickets_IsPersonalized INTEGER," +
								"Purchased_Tickets_IsSingleRide INTEGER," +
								"Purchased_Tickets_SingleRideActivationDate INTEGER," +
								"Purchased_Tickets_IsTrainSingleRide INTEGER," +
								"Purchased_Tickets_TrainSingleRideActivationDate INTEGER," +
								"Purchased_Tickets_SaleId INTEGER," +
								"Purchased_Tickets_TransferStatus INTEGER" +
								");"
						);
			} else {
				// Must run before the delete below, because the comparison needs the rows as they
				// were; ticketList stays null when the table was just created.
				ticketList = loadExistingTickets();
			}

			// emptied once the stored tickets have been read for the comparison
			TicketDao.deletePurchasedTickets(database);

			// getJSONArray throws when the key is missing, which leads to the catch block and
			// result 2.
			JSONArray tickets = json.getJSONArray("PurchasedTickets");
			for (int ii = 0; ii < tickets.length(); ii++) {
				// The returned ID is not used here; a held-back ticket shows only through the
				// changed flag.
				importTicket(context, tickets.getJSONObject(ii), ticketList);
			}

			// This is true when every downloaded ticket was stored, false when one was held back.
			response.putBoolean("response", !changed);

			database.markTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();

			Logger.error(ex.toString());

			response.putSerializable("exception", new ParserException(ex.getMessage()));
			result = 2;
		} finally {
			database.endTransaction();
		}

		return result;
	}

	/**
	 * Extract a field value from a JSONArray.
	 */
	private int findFieldValue(JSONArray fields, int id) throws JSONException {
		// Scans in order and returns the Value of the first entry whose Id matches, or -1 when
		// none does. For example, with [{Id:4,Value:12},{Id:7,Value:3}], Id 4 gives 12 and Id 7
		// gives 3, and a Fields array without Id 7 stores -1 as the concession ID.
		for (int ii = 0; ii < fields.length(); ii++) {
			JSONObject field = fields.getJSONObject(ii);

			if (field.getInt("Id") == id) {
				return field.getInt("Value");
			}
		}

		return -1;
	}

	/**
	 * Stores one downloaded ticket and returns its ID, or 0 when it belongs to another device.
	 */
	protected long importTicket(Context context, JSONObject ticket, ArrayList<ExistingTicket> ticketList) throws IncorrectDeviceIDException, JSONException {
		// test that the device ID for the ticket is the same as the current device,
		// otherwise return without adding the ticket
		if (ticket.has("DeviceNumber")) {
			String deviceId = ticket.getString("DeviceNumber");

			// The check only applies when DeviceNumber is present; a mismatch returns 0 before
			// anything goes into values and leaves changed untouched.
			if (!deviceId.equals(DeviceIdManager.getDeviceId(context))) {
				return 0;
			}
		}

		// Required because values is shared: without clearing it, optional keys such as
		// IsPersonalized from the previous ticket would be inserted with this ticket's row.
		values.clear();

		// Tickets arrive in two shapes. With a Fields array, the type and concession IDs are
		// looked up in it and the array is stored as text; without one, ServerData, TicketTypeCode
		// and ConcessionCode are required keys.
		if (ticket.has("Fields")) {
			JSONArray fields = ticket.getJSONArray("Fields");

			values.put("Purchased_Tickets_Fields", fields.toString());
			values.put("Purchased_Tickets_TicketTypeId", findFieldValue(fields, ticketTypeIndex));
			values.put("Purchased_Tickets_ConcessionId", findFieldValue(fields, concessionIndex));
		} else {
			values.put("Purchased_Tickets_ServerData", ticket.getString("ServerData"));
			values.put("Purchased_Tickets_TicketTypeId", ticket.getInt("TicketTypeCode"));
			values.put("Purchased_Tickets_ConcessionId", ticket.getInt("ConcessionCode"));
		}

		// TicketToken is optional, but the getString and getInt calls below throw JSONException
		// when their key is missing, which aborts the whole download.
		values.put("Purchased_Tickets_TicketToken", ticket.has("TicketToken") ? ticket.getString("TicketToken") : null);
		values.put("Purchased_Tickets_ConcessionName", ticket.getString("ConcessionName"));
		boolean isActive = ticket.getBoolean("IsActive");
		values.put("Purchased_Tickets_IsActive", isActive);
		values.put("Purchased_Tickets_Price", ticket.getInt("Price"));
		long purchasedTicketId = ticket.getLong("PurchasedTicketId");
		values.put("Purchased_Tickets_PurchasedTicketId", purchasedTicketId);
		values.put("Purchased_Tickets_RouteName", ticket.getString("RouteName"));
		// Optional flags follow one pattern: a missing key leaves the column out of the insert,
		// while an explicit JSON null is stored as false, or as 0 for SalesId and TransferStatus
		// below.
		if (ticket.has("IsPersonalized")) {
			values.put("Purchased_Tickets_IsPersonalized", ticket.isNull("IsPersonalized") ? false : ticket.getBoolean("IsPersonalized"));
		}
		values.put("Purchased_Tickets_TicketTypeDescription", ticket.getString("TicketTypeDescription"));
		values.put("Purchased_Tickets_TicketTypeName", ticket.getString("TicketTypeName"));
		values.put("Purchased_Tickets_ZoneName", ticket.getString("ZoneName"));
		values.put("Purchased_Tickets_Currency", ticket.getString("Currency"));
		long purchasedDate = DateParser.parseDate(ticket.getString("PurchasedDate"));
		values.put("Purchased_Tickets_PurchasedDate", purchasedDate);
		values.put("Purchased_Tickets_StartDateTime", DateParser.parseDate(ticket.getString("StartDateTime")));
		values.put("Purchased_Tickets_EndDateTime", DateParser.parseDate(ticket.getString("EndDateTime")));
		Long activatedDate = DateParser.parseDate(ticket.getString("ActivatedDate"));
		values.put("Purchased_Tickets_ActivatedDate", activatedDate);
		long expiredDate = 0;
		// The assignment inside the ternary both stores the parsed value and keeps it for the
		// state calculation; when ExpiredDate is null, the column gets null and expiredDate stays
		// 0.
		values.put("Purchased_Tickets_ExpiredDate", ticket.isNull("ExpiredDate") ? null : (expiredDate = DateParser.parseDate(ticket.getString("ExpiredDate"))));
		values.put("Purchased_Tickets_PeriodOfValidity", ticket.isNull("PeriodOfValidity") ? null : ticket.getInt("PeriodOfValidity"));
		values.put("Purchased_Tickets_TimeOfValidity", ticket.isNull("TimeOfValidity") ? null : ticket.getInt("TimeOfValidity"));
		int expirationDays = 0;
		// When ExpirationDays is null, the column gets null and expirationDays stays 0 for the
		// state calculation below.
		values.put("Purchased_Tickets_ExpirationDays", ticket.isNull("ExpirationDays") ? null : (expirationDays = ticket.getInt("ExpirationDays")));

		// Active tickets take their state from the expiry time, and inactive ones from the
		// purchase date plus ExpirationDays. For example, an inactive ticket with a null
		// ExpirationDays is evaluated with purchasedDate and 0 days. Only the state's ID is
		// stored.
		values.put("Purchased_Tickets_TicketState", (isActive ? TicketValidity.ticketStateAt(expiredDate) : TicketValidity.ticketStateAfterDays(purchasedDate, expirationDays)).getStateId());

		if (ticket.has("IsSingleRide")) {
			values.put("Purchased_Tickets_IsSingleRide", ticket.isNull("IsSingleRide") ? false : ticket.getBoolean("IsSingleRide"));
		}

		// Stays null when the key is absent or null, which isTicketUnchanged reads as the server
		// not reporting this activation.
		Long singleRideActivationDate = null;
		if (ticket.has("SingleRideActivationDate")) {
			values.put("Purchased_Tickets_SingleRideActivationDate", ticket.isNull("SingleRideActivationDate") ? null : (singleRideActivationDate = DateParser.parseDate(ticket.getString("SingleRideActivationDate"))));
		}

		if (ticket.has("IsTrainSingleRide")) {
			values.put("Purchased_Tickets_IsTrainSingleRide", ticket.isNull("IsTrainSingleRide") ? false : ticket.getBoolean("IsTrainSingleRide"));
		}

		Long trainSingleRideActivationDate = null;
		if (ticket.has("TrainSingleRideActivationDate")) {
			values.put("Purchased_Tickets_TrainSingleRideActivationDate", ticket.isNull("TrainSingleRideActivationDate") ? null : (trainSingleRideActivationDate = DateParser.parseDate(ticket.getString("TrainSingleRideActivationDate"))));
		}

		if (ticket.has("SalesId")) {
			values.put("Purchased_Tickets_SaleId", ticket.isNull("SalesId") ? 0L : ticket.getLong("SalesId"));
		}

		if (ticket.has("TransferStatus")) {
			values.put("Purchased_Tickets_TransferStatus", ticket.isNull("TransferStatus") ? 0L : ticket.getLong("TransferStatus"));
		}

		// a ticket whose stored activation the server no longer reports is not stored
		if (isTicketUnchanged(purchasedTicketId, activatedDate, singleRideActivationDate, trainSingleRideActivationDate, ticketList)) {
			database.insert("Purchased_Tickets", values);

			return purchasedTicketId;
		}

		// The row is not inserted; changed makes processResponse report false, yet the same ID is
		// still returned.
		changed = true;

		return purchasedTicketId;
	}

	private ArrayList<ExistingTicket> loadExistingTickets() {
		Cursor cursor = database.queryTable("Purchased_Tickets");
		ArrayList<ExistingTicket> list = null;

		// Returns null rather than an empty list when the table has no rows, which
		// isTicketUnchanged treats as having nothing to compare against.
		if ((cursor != null) && cursor.moveToFirst()) {
			list = new ArrayList<ExistingTicket>();

			do {
				ExistingTicket ticket = new ExistingTicket();

				ticket.purchasedTicketId = cursor.getLong(cursor.getColumnIndex("Purchased_Tickets_PurchasedTicketId"));
				// Later code only checks whether these values are null, so they are read as
				// strings even though the columns are INTEGER.
				ticket.activatedDate = cursor.getString(cursor.getColumnIndex("Purchased_Tickets_ActivatedDate"));
				ticket.singleRideActivationDate = cursor.getString(cursor.getColumnIndex("Purchased_Tickets_SingleRideActivationDate"));
				ticket.trainSingleRideActivationDate = cursor.getString(cursor.getColumnIndex("Purchased_Tickets_TrainSingleRideActivationDate"));

				list.add(ticket);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return list;
	}

	/**
	 * Returns false only when a stored ticket with the same ID had one of its three activation
	 * dates set and the downloaded ticket has that date null. For example, a stored non-null
	 * activatedDate with a downloaded null ActivatedDate gives false. A stored null with a
	 * downloaded value, or an ID that was not stored before, gives true.
	 */
	private boolean isTicketUnchanged(long purchasedTicketId, Long actDate, Long sgActDate, Long trSgActDate, ArrayList<ExistingTicket> ticketList) {
		if (ticketList == null) {
			// if ticketList is null there could not have been a change
			return true;
		}

		for (ExistingTicket ticket : ticketList) {
			if (ticket.purchasedTicketId == purchasedTicketId) {
				if ((ticket.activatedDate != null) && (actDate == null)) {
					return false;
				} else if ((ticket.singleRideActivationDate != null) && (sgActDate == null)) {
					return false;
				} else if ((ticket.trainSingleRideActivationDate != null) && (trSgActDate == null)) {
					return false;
				}

				// The ID is the table's primary key, so at most one stored ticket can match and
				// the search ends here.
				break;
			}
		}

		return true;
	}

	/**
	 * Snapshot of one stored row, taken before the table is emptied.
	 */
	private class ExistingTicket {
		long purchasedTicketId;
		String activatedDate;
		String singleRideActivationDate;
		String trainSingleRideActivationDate;
	}
}
