/*
 * Replaces the FPAnimations table with the animations in a server response, inside one database
 * transaction. The table is created if missing, emptied, then filled with one row per element of
 * FlashPassAnimations. Color and shape codes are stored as zero-based indices matching
 * FlashPassAnimation's tables, and dates are stored as longs from DateParser. Returns 0 on
 * success, or 2 with a ParserException under "exception".
 */
package modules.flashPassManagerModule.FlashPassAnimData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import app.db.DatabaseHelper;

import util.DateParser;
import util.Logger;

import core.communication.ApiResponse;
import core.communication.HttpRequestHelper;

import exceptions.ParserException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashPassAnimationParser extends HttpRequestHelper.ResponseParser {
    private ContentValues values;
    private DatabaseHelper database;

    @Override
    public int processResponse(Context context, JSONObject jObj, Bundle problem) {
        // Tracks whether beginTransaction returned, so the catch ends a transaction only when one
        // was opened; a failure in getInstance leaves nothing to end.
        boolean transactionStarted = false;
        try {
            Logger.debug(jObj.toString());
            database = DatabaseHelper.getInstance(context);

            values = new ContentValues();
            database.beginTransaction();
            transactionStarted = true;

            if (!database.tableExists("FPAnimations")) {
                database.execute("CREATE TABLE FPAnimations ("
                        + "FPAnimations_Id INTEGER PRIMARY KEY, "
                        + "FPAnimations_ColorCode INTEGER, "
                        + "FPAnimations_ShapeCode INTEGER, "
                        + "FPAnimations_Date INTEGER UNIQUE "
                        + ");");
            }

            database.deleteAll("FPAnimations");

            JSONArray animations = jObj.getJSONArray("FlashPassAnimations");

            for (int i = 0; i < animations.length(); i++) {
                values.clear();
                JSONObject ani = animations.getJSONObject(i);

                // Server codes start at one: ColorCode 1 becomes index 0, the red row, and
                // ShapeCode 4 becomes index 3, the star row.
                int colorCode = ani.getInt("ColorCode") - 1;
                String date = ani.getString("Date");
                long convertedDate = DateParser.parse(date);
                int shapeCode = ani.getInt("ShapeCode") - 1;

                values.put("FPAnimations_ColorCode", colorCode);
                values.put("FPAnimations_ShapeCode", shapeCode);
                // FPAnimations_Id is left unset, so SQLite assigns it as the INTEGER PRIMARY KEY.
                // The Date column is UNIQUE, so two elements with the same date collide on insert.
                values.put("FPAnimations_Date", convertedDate);

                database.insert("FPAnimations", values);
            }

            // Reached only after every element was inserted; a failure skips it, so the catch ends
            // the transaction without marking it successful.
            database.markTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            if (transactionStarted) {
                database.endTransaction();
            }
            Logger.error(e.toString());
            problem.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }
        return 0;
    }

    @Override
    public int fillErrorBundle(Bundle bundle, ApiResponse response) {
        return super.fillErrorBundle(bundle, response);
    }

    @Override
    protected ApiResponse parseResponse(JSONObject jObj) throws JSONException {
        return super.parseResponse(jObj);
    }
}
