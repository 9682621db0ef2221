/*
 * Replaces the style_sheet table with the StyleElements array of one JSON response inside one
 * transaction. processResponse sets the shared database and values fields, creates or empties the
 * table, then passes each element to insertStyleElement. Any exception puts a ParserException
 * under "exception" in the bundle, ends the transaction without the success mark and returns 2;
 * success returns 0.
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

public class UIStyleParser extends HttpRequestHelper.ResponseParser {
	
	protected DatabaseHelper database;
	protected ContentValues values;
	
	/**
	 * Builds one row per element: Id (read as a long), ElementType and Name are required, and
	 * values is cleared first because the optional columns below are put only when present.
	 */
	private void insertStyleElement(JSONObject jsonOneStyleElement) throws JSONException {
			values.clear();
			values.put("style_sheet_Id", jsonOneStyleElement.getLong("Id"));
			values.put("style_sheet_ElementType", jsonOneStyleElement.getInt("ElementType"));
			values.put("style_sheet_Name", jsonOneStyleElement.getString("Name"));
			// A missing or JSON null field is skipped, leaving its column NULL; a present field of
			// the wrong type still makes the get call throw and fails the whole response.
			if(jsonOneStyleElement.isNull("FontTypeId")){
				//Nothing yet
			} else {
				values.put("style_sheet_FontTypeId", jsonOneStyleElement.getInt("FontTypeId"));
			}
			if(jsonOneStyleElement.isNull("FontIsBold")){
				//Nothing yet
			} else {
				values.put("style_sheet_FontIsBold", jsonOneStyleElement.getBoolean("FontIsBold"));
			}
			if(jsonOneStyleElement.isNull("FontIsItalic")){
				//Nothing yet
			} else {
				values.put("style_sheet_FontIsItalic", jsonOneStyleElement.getBoolean("FontIsItalic"));
			}
			if(jsonOneStyleElement.isNull("FontSize")){
				//Nothing yet
			} else {
				values.put("style_sheet_FontSize", jsonOneStyleElement.getInt("FontSize"));
			}
			
			if(jsonOneStyleElement.isNull("FontColour")){
				//Nothing yet
			} else {
			values.put("style_sheet_FontColour", jsonOneStyleElement.getString("FontColour"));
			}
			
			if(jsonOneStyleElement.isNull("BackgroundColour")){
				//Nothing yet
			} else {
				values.put("style_sheet_BackgroundColour", jsonOneStyleElement.getString("BackgroundColour"));
			}
			if(jsonOneStyleElement.isNull("BackgroundAlpha")){
				//Nothing yet
			} else {
				values.put("style_sheet_BackgroundAlpha", jsonOneStyleElement.getInt("BackgroundAlpha"));
			}
			if(jsonOneStyleElement.isNull("ImageId")){
				//Nothing yet
			} else {
				values.put("style_sheet_ImageId", jsonOneStyleElement.getInt("ImageId"));
			}
			Logger.d("inserting");
			database.insert("style_sheet", values);
			Logger.d("inserted");
	}
	
	@Override
	public int processResponse(Context context, JSONObject url,
			Bundle dataBundle) {
		boolean transactionStarted = false;
		try{
			Logger.d("style sheet response: " + url.toString());
			
			database = DatabaseHelper.getInstance(context);
	        values = new ContentValues();
	        
	        database.beginTransaction();
	        transactionStarted = true;
	        // Creating the table only when absent and otherwise deleting its rows means that,
	        // after success, its rows come only from this response.
	        if(!database.tableExists("style_sheet")){
	        	database.execute("CREATE TABLE style_sheet (style_sheet_Id INTEGER PRIMARY KEY, style_sheet_ElementType INTEGER NOT NULL,style_sheet_Name TEXT, style_sheet_FontTypeId INTEGER, style_sheet_FontIsBold BOOLEAN, style_sheet_FontIsItalic BOOLEAN, style_sheet_FontSize INTEGER, style_sheet_FontColour TEXT, style_sheet_BackgroundColour TEXT, style_sheet_BackgroundAlpha INTEGER, style_sheet_ImageId INTEGER );");
	        } else {
	        	database.deleteAll("style_sheet");
	        }
            
	        // StyleElements is required; without it getJSONArray throws and the transaction ends
	        // without the success mark.
	        JSONArray jsonStyleElements = url.getJSONArray("StyleElements");
	        for(int i = 0; i < jsonStyleElements.length(); i++){
	        	insertStyleElement(jsonStyleElements.getJSONObject(i));
	        }
	        
            database.markTransactionSuccessful();
            database.endTransaction();
		} catch (Exception e){
			Logger.e("exception in style parser " + e.getMessage());
			dataBundle.putSerializable("exception", new ParserException(e.getMessage()));
			// The flag stays false when the failure happens before beginTransaction, for example
			// in getInstance, so endTransaction is skipped then.
			if(transactionStarted){
				database.endTransaction();
			}
			return 2;
		}
		return 0;
	}
	
}
