/*
 * Wraps a new User holding only the ClientId from a registration reply in an ApiResponse under
 * "response" in extras and returns 0. If ClientId is missing or not numeric, it returns 2 with a
 * ParserException under "exception".
 */
package modules.userAccountManagerModule.UserData;

import android.content.Context;
import android.os.Bundle;

import util.Logger;

import core.communication.ApiResponse;
import core.communication.HttpRequestHelper.ResponseParser;
import exceptions.ParserException;

import org.json.JSONObject;

public class UserRegistrationParser extends ResponseParser{

	/**
	 * Parser for user registration using Email & Client Password
	 */
	@Override
	public int processResponse(Context context, JSONObject response, Bundle extras) {
		try {
					
			Logger.debug(response.toString());
			
			ApiResponse data = new ApiResponse();

			// The name, email and password stay null here, so UserBuilder.validate would reject
			// this user until they are set.
			User user = new User();
			user.setId(response.getInt("ClientId"));

			data.setReceiver(user);
			extras.putSerializable("response", data);
			
			return 0;
		
		} catch (Exception e) {
			extras.putSerializable("exception", new ParserException(e.getMessage()));
		}
		return 2;
	}

}
