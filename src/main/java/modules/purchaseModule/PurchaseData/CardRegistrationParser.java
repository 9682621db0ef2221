/*
 * Passes the UriPathPurchase string from the response to the caller under "response" in the
 * bundle, and returns 0. A missing key or any other exception returns 2 with a ParserException
 * under "exception".
 */
package modules.purchaseModule.PurchaseData;

import android.content.Context;
import android.os.Bundle;

import app.db.DatabaseHelper;

import util.Logger;

import core.communication.HttpRequestHelper;

import exceptions.ParserException;
import exceptions.SDKNotInitializedException;

import org.json.JSONObject;

public class CardRegistrationParser extends HttpRequestHelper.ResponseParser {
	
	private DatabaseHelper database;
	
	@Override
	public int processResponse(Context context, JSONObject jObj, Bundle problem) {
		try {
			Logger.debug(jObj.toString());

			problem.putString("response", jObj.getString("UriPathPurchase"));
		
		} catch (Exception e) {
			// The database instance is fetched only on failure. If that fetch throws
			// SDKNotInitializedException, the method returns early with the original error's
			// message and skips logging.
			if (database == null) {
				try {
					database = DatabaseHelper.getInstance(context);
				} catch (SDKNotInitializedException e1) {
					problem.putSerializable("exception", new ParserException(e
							.getMessage()));
					return 2;
				}
			}

			e.printStackTrace();
			Logger.error(e.getMessage());
			problem.putSerializable("exception", new ParserException(e
					.getMessage()));
			return 2;
		}
		return 0;
	}

}
