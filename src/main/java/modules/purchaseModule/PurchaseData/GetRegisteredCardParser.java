/*
 * Replaces the CreditCards table with the PaymentCards array of the response, inside one
 * transaction: the table is created if missing, emptied, then filled with one row per card.
 * Returns 0 on success, or 2 with a ParserException under "exception". The inTransaction flag lets
 * the catch end the transaction only when beginTransaction returned.
 */
package modules.purchaseModule.PurchaseData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import app.db.DatabaseHelper;

import util.Logger;

import core.communication.HttpRequestHelper;

import exceptions.ParserException;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRegisteredCardParser extends HttpRequestHelper.ResponseParser {
    private DatabaseHelper database;
    private ContentValues values;

    @Override
    public int processResponse(Context context, JSONObject jObj, Bundle problem) {
        boolean inTransaction = false;
        try {
            Logger.debug(jObj.toString());

            database = DatabaseHelper.getInstance(context);

            values = new ContentValues();

            database.beginTransaction();
            inTransaction = true;

            // Make sure our CreditCards table exists in the database
            if (!database.tableExists("CreditCards"))
                database
                        .execute("CREATE TABLE CreditCards ("
                                + "CreditCards_ClientPaymentId INTEGER PRIMARY KEY, "
                                + "CreditCards_CardName TEXT, "
                                + "CreditCards_Description TEXT "
                                + ");");

            database.deleteAll("CreditCards");

            JSONArray arr = jObj.getJSONArray("PaymentCards");

            for (int i = 0; i < arr.length(); i++) {
                JSONObject card = arr.getJSONObject(i);
                values.clear();
                values.put("CreditCards_CardName", card.getString("CardName"));
                // ClientPaymentId is read as a string but lands in an INTEGER PRIMARY KEY column,
                // where SQLite's integer affinity stores numeric text such as "42" as the integer
                // 42.
                values.put("CreditCards_ClientPaymentId", card
                        .getString("ClientPaymentId"));
                values.put("CreditCards_Description", card
                        .getString("Description"));
                database.insert("CreditCards", values);
            }

            // Reached only after every card was inserted; any failure skips it, so the transaction
            // ends in the catch without being marked successful.
            database.markTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            if (inTransaction)
                database.endTransaction();
            e.printStackTrace();
            Logger.error(e.getMessage());
            problem.putSerializable("exception",
                    new ParserException(e.getMessage()));
            return 2;
        }
        return 0;
    }

}
