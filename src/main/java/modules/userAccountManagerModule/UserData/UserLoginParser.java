/*
 * Builds a new User from a login reply with its ClientId, UserName and optional lockout date. It
 * wraps the user in an ApiResponse stored under "response" in extras and returns 0. A missing or
 * malformed field returns 2 with a ParserException under "exception" instead.
 */
package modules.userAccountManagerModule.UserData;

import android.content.Context;
import android.os.Bundle;

import util.DateParser;
import util.Logger;

import core.communication.ApiResponse;
import core.communication.HttpRequestHelper.ResponseParser;
import exceptions.ParserException;

import org.json.JSONObject;

public class UserLoginParser extends ResponseParser {

	/**
	 * Parser for user login with email & password.
	 * Also reads the lockout date of a deferred account.
	 */
	@Override
	public int processResponse(Context context, JSONObject response, Bundle extras) {
		try {
					
			Logger.debug("login parser " + response.toString());
			
			ApiResponse data = new ApiResponse();
			User loginModel = new User();
			// getInt throws if ClientId is absent or not numeric, and getString throws if UserName
			// is absent; either ends in result 2.
			loginModel.setId(response.getInt("ClientId"));
			loginModel.setName(response.getString("UserName"));
            // The lockout date is set only when the key is present and not null. Otherwise the
            // user stays undeferred with deferredUntil 0 from the constructor.
            if (response.has("LockoutUntilDateUtc") && !response.isNull("LockoutUntilDateUtc")) {
                loginModel.setDeferredUntil(DateParser.parseDate(response.getString("LockoutUntilDateUtc")));
            }
            data.setReceiver(loginModel);
			extras.putSerializable("response", data);
			
			return 0;
		
		} catch (Exception e) {
			extras.putSerializable("exception", new ParserException(e.getMessage()));
		}
		return 2;
	}
	
}
