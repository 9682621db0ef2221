/*
 * Replaces the stored topology tables with the contents of one JSON response. processResponse
 * opens a single transaction and hands each top-level array in turn to a loader, which creates its
 * table if absent, empties it and inserts one row per element. The loaders rely on the database
 * and values fields that processResponse sets first. Any error ends the transaction without the
 * success mark, puts a ParserException under "exception" in the bundle and returns 2; a complete
 * run returns 0.
 */
package modules.topologyManagerModule.topologyData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import app.db.DatabaseHelper;

import util.DateParser;
import util.Logger;

import core.communication.HttpRequestHelper;

import exceptions.ParserException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopologyParser extends HttpRequestHelper.ResponseParser{

	/**
	 * Both fields are assigned at the start of each processResponse call and shared by every
	 * loader, so no loader may run before that.
	 */
	private DatabaseHelper database;
	ContentValues values;


    @Override
    public int processResponse(Context context, JSONObject jsonResponse,
            Bundle dataBundle) {
        boolean transactionStarted = false;
        try {
            
            database = DatabaseHelper.getInstance(context);

            values = new ContentValues();

            // Beginning the transaction before any table is emptied groups the deletes and inserts
            // of all five tables into one unit; the flag records that endTransaction is owed if a
            // later step throws.
            database.beginTransaction();
            transactionStarted = true;
            
            // getJSONArray throws if a key is missing or not an array, so all five arrays are
            // required; a missing later one aborts after earlier tables were already rewritten
            // inside the transaction.
            JSONArray categoriesJsonArray = jsonResponse.getJSONArray("Categories");
            
            loadCategories(categoriesJsonArray);
            
            JSONArray ticketTypes = jsonResponse.getJSONArray("TicketTypes");
            loadTickets(ticketTypes);
            
            JSONArray zones = jsonResponse.getJSONArray("Zones");
            loadZones(zones);
            
            JSONArray routes = jsonResponse.getJSONArray("Routes");
            loadRoutes(routes);
            
            JSONArray concessions = jsonResponse.getJSONArray("Concessions");
            loadConcessions(concessions);
            
            // Reached only after all five loaders finished, so a partial rewrite is never marked
            // successful.
            database.markTransactionSuccessful();
            database.endTransaction();

        } catch (Exception e) {
            // The flag stays false if getInstance or the values allocation fails, so
            // endTransaction is not called on a transaction that never began.
            if (transactionStarted) {
                database.endTransaction();
            }
            e.printStackTrace();
            Logger.e(e.getMessage());
            dataBundle.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }
        return 0;
    }

	
	/**
	 * All four fields use get accessors, so a category with a missing or non-matching field throws
	 * and aborts the whole response.
	 */
	private void loadCategories(JSONArray categoriesJsonArray)
			throws JSONException {
		if (!database.tableExists("Categories")) {
			database.execute("CREATE TABLE Categories (Categories_Id INTEGER PRIMARY KEY, Categories_Name TEXT, Categories_Code INTEGER, Categories_Description TEXT );");
		}
		// The table is always emptied, so after a successful run it holds exactly this response's
		// rows; an empty array leaves it empty.
		database.deleteAll("Categories");
		for (int i = 0; i < categoriesJsonArray.length(); i++) {

			JSONObject category = categoriesJsonArray.getJSONObject(i);

			// values is reused across rows and loaders, so it is cleared first to carry no column
			// over from the previous row.
			values.clear();
			values.put("Categories_Id", category.getInt("Id"));
			values.put("Categories_Name", category.getString("Name"));
			values.put("Categories_Code", category.getInt("Code"));
			values.put("Categories_Description", category.getString("Description"));
			database.insert("Categories", values);
		}
	}
	
	/**
	 * Unlike categories, Id and Code use optInt, which yields 0 when the field is missing or not
	 * numeric; Name and Description are still required.
	 */
	private void loadConcessions(JSONArray concessions)
			throws JSONException {
		if (!database.tableExists("Concessions")) {
			database.execute("CREATE TABLE Concessions (Concessions_Id INTEGER PRIMARY KEY, Concessions_Name TEXT, Concessions_Description TEXT, Concessions_Code INTEGER );");
		}
		database.deleteAll("Concessions");
		for (int i = 0; i < concessions.length(); i++) {

			JSONObject concession = concessions.getJSONObject(i);

			values.clear();
			values.put("Concessions_Id", concession.optInt("Id"));
			values.put("Concessions_Name", concession.getString("Name"));
			values.put("Concessions_Code", concession.optInt("Code"));
			values.put("Concessions_Description", concession.getString("Description"));
			database.insert("Concessions", values);
		}
	}
	
	/**
	 * Same rules as concessions: Id and Code default to 0, while Name and Description must be
	 * present.
	 */
	private void loadRoutes(JSONArray routes)
			throws JSONException {
		if (!database.tableExists("Routes")) {
			database.execute("CREATE TABLE Routes (Routes_Id INTEGER PRIMARY KEY, Routes_Name TEXT, Routes_Description TEXT, Routes_Code INTEGER );");
		}
		database.deleteAll("Routes");
		for (int i = 0; i < routes.length(); i++) {

			JSONObject route = routes.getJSONObject(i);

			values.clear();
			values.put("Routes_Id", route.optInt("Id"));
			values.put("Routes_Name", route.getString("Name"));
			values.put("Routes_Code", route.optInt("Code"));
			values.put("Routes_Description", route.getString("Description"));
			database.insert("Routes", values);
		}
	}
	
	/**
	 * Fills three tables per ticket: one Tickets row, one Ticket_Concession_Price row per Prices
	 * element and one TicketsCategories row per TicketCategories element, the last two keyed by
	 * the ticket's Id.
	 */
	private void loadTickets(JSONArray tickets)
			throws JSONException {
		// All three tables are created together, and only when Tickets is absent.
		if (!database.tableExists("Tickets")) {
			database.execute("CREATE TABLE Tickets (Tickets_Id INTEGER PRIMARY KEY, Tickets_Name TEXT, Tickets_Code INTEGER, Tickets_Currency TEXT, Tickets_Description TEXT, Tickets_IsActivatedOnPurchase INTEGER, Tickets_PeriodOfValidity INTEGER, Tickets_StartDateTime INTEGER, Tickets_EndDateTime INTEGER, Tickets_ZoneId INTEGER, Tickets_RouteId INTEGER, Tickets_TimeOfValidity INTEGER,Tickets_ExpirationDays INTEGER);");
			database.execute("CREATE TABLE TicketsCategories (TicketsCategories_Id INTEGER PRIMARY KEY, TicketsCategories_CategoryId INTEGER );");
			database.execute("CREATE TABLE Ticket_Concession_Price (Ticket_Concession_Price_Id INTEGER, Ticket_Concession_Price_Concessions INTEGER, Ticket_Concession_Price_Value TEXT );");
		}
		database.deleteAll("Tickets");
		database.deleteAll("TicketsCategories");
		database.deleteAll("Ticket_Concession_Price");
		for (int i = 0; i < tickets.length(); i++) {

			JSONObject ticket = tickets.getJSONObject(i);
			// Both nested arrays are read before any insert, so a ticket lacking either aborts
			// before its own row is written.
			JSONArray prices = ticket.getJSONArray("Prices");
			JSONArray ticketCategories = ticket.getJSONArray("TicketCategories");
			
			Logger.d("===== Ticket");
			Logger.d(ticket.toString());

			values.clear();
			values.put("Tickets_Id", ticket.optInt("Id"));
			values.put("Tickets_Name", ticket.getString("Name"));
			values.put("Tickets_Code", ticket.getString("Code"));
			values.put("Tickets_Currency", ticket.getString("Currency"));
			values.put("Tickets_Description", ticket.getString("Description"));
			values.put("Tickets_StartDateTime", DateParser.parse(ticket.getString("StartDateTime")));
			values.put("Tickets_EndDateTime", DateParser.parse(ticket.getString("EndDateTime")));
			
			// optBoolean yields false when the field is absent, so a missing flag is stored as 0
			// and true as 1.
			values.put("Tickets_IsActivatedOnPurchase", ticket.optBoolean("IsActivatedOnPurchase") ? 1 : 0);
			values.put("Tickets_PeriodOfValidity", ticket.optInt("PeriodOfValidity"));
			values.put("Tickets_ExpirationDays", ticket.optInt("ExpirationDays"));
			values.put("Tickets_TimeOfValidity", ticket.optInt("TimeOfValidity"));
			
			values.put("Tickets_RouteId", ticket.optInt("RouteId"));
			values.put("Tickets_ZoneId", ticket.optInt("ZoneId"));
			values.put("Tickets_ExpirationDays", ticket.optInt("ExpirationDays"));
			database.insert("Tickets", values);
			
			for (int j = 0; j < prices.length(); j++) {
				JSONObject price = prices.getJSONObject(j);
				values.clear();
				// Each price row repeats the parent ticket's Id; a ticket with Id 5 and two prices
				// gives two rows carrying 5, each with its own ConcessionId.
				values.put("Ticket_Concession_Price_Id", ticket.optInt("Id"));
				values.put("Ticket_Concession_Price_Concessions", price.optInt("ConcessionId"));
				values.put("Ticket_Concession_Price_Value", price.optInt("Value"));
				database.insert("Ticket_Concession_Price", values);
			}
			
			for (int j = 0; j < ticketCategories.length(); j++) {
				JSONObject ticketCategory = ticketCategories.getJSONObject(j);
				values.clear();
				values.put("TicketsCategories_Id", ticket.optInt("Id"));
				values.put("TicketsCategories_CategoryId", ticketCategory.optInt("CategoryId"));
				database.insert("TicketsCategories", values);
			}
		}
	}
	
	/**
	 * Zones differ in Name: optString yields an empty string when it is missing, so only
	 * Description is required.
	 */
	private void loadZones(JSONArray zones)
			throws JSONException {
		if (!database.tableExists("Zones")) {
			database.execute("CREATE TABLE Zones (Zones_Id INTEGER PRIMARY KEY, Zones_Name TEXT, Zones_Description TEXT, Zones_Code INTEGER );");
		}
		database.deleteAll("Zones");
		for (int i = 0; i < zones.length(); i++) {

			JSONObject zone = zones.getJSONObject(i);

			values.clear();
			values.put("Zones_Id", zone.optInt("Id"));
			values.put("Zones_Name", zone.optString("Name"));
			values.put("Zones_Code", zone.optInt("Code"));
			values.put("Zones_Description", zone.getString("Description"));
			database.insert("Zones", values);
		}
	}


}
