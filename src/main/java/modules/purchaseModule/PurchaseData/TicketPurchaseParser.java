/*
 * Stores the tickets returned by a purchase in the Purchased_Tickets table, reusing the ticket
 * import of PurchasedTicketsDownloadParser and its inherited database and values fields. The table
 * is created if missing, outside the transaction. Each element of PurchasedTickets is then
 * imported inside one transaction, and the bundle gets, under "response", the id importTicket
 * returned for the last element. Existing rows are not deleted first.
 */
package modules.purchaseModule.PurchaseData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import app.db.DatabaseHelper;

import util.Logger;

import exceptions.ParserException;

import java.util.ArrayList;

import modules.ticketManagerModule.TicketData.PurchasedTicketsDownloadParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketPurchaseParser extends PurchasedTicketsDownloadParser {

	@Override
	public int processResponse(Context context, JSONObject jObj, Bundle problem) {
		try {
			Logger.debug(jObj.toString());

			/* Store all of the saved tickets in SQLite */

			database = DatabaseHelper.getInstance(context);

			// Make sure our Purchased_Tickets table exists in the database
			if (!database.tableExists("Purchased_Tickets"))
				database
						.execute("CREATE TABLE Purchased_Tickets ("
								+ "Purchased_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, "
								+ "Purchased_Tickets_TicketState INTEGER NOT NULL,"
								+ "Purchased_Tickets_TicketTypeId INTEGER, "
								+ "Purchased_Tickets_ConcessionId INTEGER, "
								+ "Purchased_Tickets_ActivatedDate INTEGER, "
								+ "Purchased_Tickets_ConcessionName TEXT, "
								+ "Purchased_Tickets_Fields TEXT, "
								+ "Purchased_Tickets_ServerData TEXT, "
								+ "Purchased_Tickets_IsActive BOOLEAN, "
								+ "Purchased_Tickets_Price INTEGER, "
								+ "Purchased_Tickets_PurchasedDate INTEGER, "
								+ "Purchased_Tickets_RouteName TEXT, "
								+ "Purchased_Tickets_TicketTypeDescription TEXT, "
								+ "Purchased_Tickets_TicketTypeName TEXT, "
								+ "Purchased_Tickets_ZoneName TEXT, "
								+ "Purchased_Tickets_StartDateTime INTEGER, "
								+ "Purchased_Tickets_EndDateTime INTEGER, "
								+ "Purchased_Tickets_PeriodOfValidity INTEGER, "
								+ "Purchased_Tickets_TimeOfValidity INTEGER, "
								+ "Purchased_Tickets_ExpiredDate INTEGER, "
								+ "Purchased_Tickets_Currency TEXT, "
								+ "Purchased_Tickets_TicketToken TEXT, "
								+ "Purchased_Tickets_ExpirationDays INTEGER,"
								+ "Purchased_Tickets_IsPersonalized INTEGER,"
								+ "Purchased_Tickets_IsSingleRide INTEGER,"
								+ "Purchased_Tickets_SingleRideActivationDate INTEGER,"
								+ "Purchased_Tickets_IsTrainSingleRide INTEGER,"
								+ "Purchased_Tickets_TrainSingleRideActivationDate INTEGER,"
								+ "Purchased_Tickets_SaleId INTEGER,"
								+ "Purchased_Tickets_TransferStatus INTEGER"
								+ ");");

			values = new ContentValues();

			database.beginTransaction();

			JSONArray arr = jObj.getJSONArray("PurchasedTickets");
			
			// Stays 0 when PurchasedTickets is empty. With three tickets it holds the id returned
			// for the third, since each iteration overwrites it.
			long purchasedTicketId = 0;
			
			for (int i = 0; i < arr.length(); i++)
				purchasedTicketId = importTicket(context, arr.getJSONObject(i), (ArrayList) null);
			
			// Reached only when every import succeeded. The finally block ends the transaction on
			// both paths, so a failure ends it without this mark and returns 2 with a
			// ParserException under "exception".
			database.markTransactionSuccessful();
			
			/* Store the purchasedTicketId in the response */
			problem.putLong("response", purchasedTicketId);
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e.toString());
			problem.putSerializable("exception", new ParserException(e.getMessage()));
			return 2;
		} finally {
			database.endTransaction();
		}
		
		return 0;
	}
	

}
