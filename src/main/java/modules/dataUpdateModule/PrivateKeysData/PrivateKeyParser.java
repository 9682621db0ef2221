/*
 * Stores the single client private key from a server response in the PrivateKey table, creating
 * the table on first use. processResponse returns 0 on success, and 2 on any exception, with a
 * ParserException under "exception" in the bundle.
 */
package modules.dataUpdateModule.PrivateKeysData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import app.db.DatabaseHelper;

import util.Logger;

import core.communication.HttpRequestHelper;

import exceptions.ParserException;

import org.json.JSONObject;

public class PrivateKeyParser extends HttpRequestHelper.ResponseParser {
    private ContentValues values;
    private DatabaseHelper database;

    @Override
    public int processResponse(Context context, JSONObject jsonObject, Bundle problem) {
        try {
            // The response carries the private key, so its content is not logged
            Logger.debug("PrivateKey Response received");

            database = DatabaseHelper.getInstance(context);

            if (!database.tableExists("PrivateKey")) {
                database.execute("CREATE TABLE PrivateKey (PrivateKey_ClientPrivateKey TEXT PRIMARY KEY, PrivateKey_KeyId INTEGER );");
            }
            values = new ContentValues();
            // Old rows are removed before the fields are read, and no transaction wraps these
            // steps, so a response missing ClientPrivateKey or KeyId leaves the table empty and
            // still returns 2.
            database.deleteAll("PrivateKey");

            values.put("PrivateKey_ClientPrivateKey", jsonObject.getString("ClientPrivateKey"));
            values.put("PrivateKey_KeyId", jsonObject.getInt("KeyId"));
            Logger.debugValue("PARSED KEY IDPrivateKey_KeyId", "" + jsonObject.getInt("KeyId"));
            database.insert("PrivateKey", values);
        }catch (Exception e){
            problem.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }

        return 0;
    }
}
