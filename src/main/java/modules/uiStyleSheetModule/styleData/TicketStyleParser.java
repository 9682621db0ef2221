/*
 * Rebuilds two ticket style tables from one JSON response inside a single transaction.
 * processResponse ensures ticket_assignments and ticket_style_sheet exist and are empty, then
 * inserts each Assignments element through insertAssignment and each TicketStyleSheets entry
 * through insertStyleSheet. Both helpers use the database and values fields that processResponse
 * sets first. On any exception it puts a ParserException under "exception" in the bundle, ends the
 * transaction without the success mark and returns 2; otherwise it returns 0.
 */
package modules.uiStyleSheetModule.styleData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import app.db.DatabaseHelper;

import util.Logger;

import core.communication.HttpRequestHelper;

import exceptions.ParserException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketStyleParser extends HttpRequestHelper.ResponseParser {
	
	protected DatabaseHelper database;
	protected ContentValues values;
	
	/**
	 * Writes one row linking a ticket type code to a style sheet id; TicketStyleSheetId is
	 * required, since getInt throws when it is absent or null.
	 */
	private void insertAssignment(JSONObject jsonTicketAssignment)
			throws JSONException {
		values.clear();
		
		// isNull is true for a missing key as well as a JSON null, and both store code 0, so
		// {"TicketTypeCode": null, "TicketStyleSheetId": 7} becomes the row (0, 7).
		if(jsonTicketAssignment.isNull("TicketTypeCode"))
		{
			values.put("ticket_assignments_TicketTypeCode", 0);
		} else {
			values.put("ticket_assignments_TicketTypeCode", jsonTicketAssignment.getInt("TicketTypeCode"));
		}
		values.put("ticket_assignments_TicketStyleSheetId", jsonTicketAssignment.getInt("TicketStyleSheetId"));
		
		Logger.d("inserting ticket style assignment");
		database.insert("ticket_assignments", values);
		Logger.d("inserted");
	}
	
	/**
	 * Flattens one style sheet: each StyleElements entry becomes a row tagged with the sheet's
	 * StyleSheetId, so sheet 3 with two elements yields two rows carrying 3; Id, ElementType and
	 * Name are required per element.
	 */
	private void insertStyleSheet(JSONObject jsonStyleSheet) throws JSONException{
		int styleSheetId = jsonStyleSheet.getInt("StyleSheetId");
		JSONArray jsonStyleElements = jsonStyleSheet.getJSONArray("StyleElements");
		for(int j = 0; j < jsonStyleElements.length(); j++){
			JSONObject jsonOneStyleElement = jsonStyleElements.getJSONObject(j);
			// Clearing is needed because optional columns are put only when present; without it an
			// element lacking FontSize would inherit the previous element's size.
			values.clear();
			values.put("ticket_style_sheet_StyleSheetId", styleSheetId);
			values.put("ticket_style_sheet_Id", jsonOneStyleElement.getInt("Id"));
			values.put("ticket_style_sheet_ElementType", jsonOneStyleElement.getInt("ElementType"));
			values.put("ticket_style_sheet_Name", jsonOneStyleElement.getString("Name"));
			// A missing or null optional field is left out of values, so its column is stored as
			// NULL, as the table declares no default.
			if(jsonOneStyleElement.isNull("FontTypeId")){
				//Nothing yet
			} else {
				values.put("ticket_style_sheet_FontTypeId", jsonOneStyleElement.getInt("FontTypeId"));
			}
			if(jsonOneStyleElement.isNull("FontIsBold")){
				//Nothing yet
			} else {
				values.put("ticket_style_sheet_FontIsBold", jsonOneStyleElement.getBoolean("FontIsBold"));
			}
			if(jsonOneStyleElement.isNull("FontIsItalic")){
				//Nothing yet
			} else {
				values.put("ticket_style_sheet_FontIsItalic", jsonOneStyleElement.getBoolean("FontIsItalic"));
			}
			if(jsonOneStyleElement.isNull("FontSize")){
				//Nothing yet
			} else {
				values.put("ticket_style_sheet_FontSize", jsonOneStyleElement.getInt("FontSize"));
			}
			
			if(jsonOneStyleElement.isNull("FontColour")){
				//Nothing yet
			} else {
			values.put("ticket_style_sheet_FontColour", jsonOneStyleElement.getString("FontColour"));
			}
			
			if(jsonOneStyleElement.isNull("BackgroundColour")){
				//Nothing yet
			} else {
				values.put("ticket_style_sheet_BackgroundColour", jsonOneStyleElement.getString("BackgroundColour"));
			}
			if(jsonOneStyleElement.isNull("BackgroundAlpha")){
				//Nothing yet
			} else {
				values.put("ticket_style_sheet_BackgroundAlpha", jsonOneStyleElement.getInt("BackgroundAlpha"));
			}
			if(jsonOneStyleElement.isNull("ImageId")){
				//Nothing yet
			} else {
				values.put("ticket_style_sheet_ImageId", jsonOneStyleElement.getInt("ImageId"));
			}
			Logger.d("inserting ticket stylesheet with id " + styleSheetId);
			database.insert("ticket_style_sheet", values);
			Logger.d("inserted");
		}
	}
	
	@Override
	public int processResponse(Context context, JSONObject url,
			Bundle dataBundle) {
		boolean transactionStarted = false;
		try{
			Logger.d("ticket style sheet response: " + url.toString());
			
			database = DatabaseHelper.getInstance(context);
	        values = new ContentValues();
	        
	        database.beginTransaction();
	        transactionStarted = true;
	        // An existing table is emptied, not recreated, so it keeps the columns it was first
	        // created with; only a missing table gets the schema written here.
	        if(!database.tableExists("ticket_assignments")){
	        	database.execute("CREATE TABLE ticket_assignments (ticket_assignments_TicketTypeCode INTEGER PRIMARY KEY, ticket_assignments_TicketStyleSheetId INTEGER NOT NULL );");
	        } else {
	        	database.deleteAll("ticket_assignments");
	        }
	        if(!database.tableExists("ticket_style_sheet")){
	        	database.execute("CREATE TABLE ticket_style_sheet (ticket_style_sheet_StyleSheetId INTEGER NOT NULL, ticket_style_sheet_Id INTEGER NOT NULL, ticket_style_sheet_ElementType INTEGER NOT NULL, ticket_style_sheet_Name TEXT, ticket_style_sheet_FontTypeId INTEGER, ticket_style_sheet_FontIsBold BOOLEAN, ticket_style_sheet_FontIsItalic BOOLEAN, ticket_style_sheet_FontSize INTEGER, ticket_style_sheet_FontColour TEXT, ticket_style_sheet_BackgroundColour TEXT, ticket_style_sheet_BackgroundAlpha INTEGER, ticket_style_sheet_ImageId INTEGER );");
	        } else {
	        	database.deleteAll("ticket_style_sheet");
	        }
	        
	        // Assignments are inserted before style sheets; both arrays are required, and a
	        // missing one aborts the run.
	        JSONArray jsonStyleAssignments = url.getJSONArray("Assignments");
	        for(int i = 0; i < jsonStyleAssignments.length(); i++){
	        	insertAssignment(jsonStyleAssignments.getJSONObject(i));
	        }
	        
	        JSONArray jsonTicketStyleSheets = url.getJSONArray("TicketStyleSheets");
	        for(int i = 0; i < jsonTicketStyleSheets.length(); i++){
	        	insertStyleSheet(jsonTicketStyleSheets.getJSONObject(i));
	        }
	        
	        database.markTransactionSuccessful();
            database.endTransaction();
		} catch (Exception e){
			Logger.e("exception in ticket style parser " + e.getMessage());
			dataBundle.putSerializable("exception", new ParserException(e.getMessage()));
			// The flag stays false if getInstance fails, so endTransaction runs only for a
			// transaction that was begun.
			if(transactionStarted){
				database.endTransaction();
			}
			return 2;
		}
		return 0;
	}
	
}
