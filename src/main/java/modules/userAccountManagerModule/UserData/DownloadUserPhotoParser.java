/*
 * Saves the photo string from a photo download reply into the user session, then logs the reply.
 * It returns 0 on success, or 2 with a ParserException under "exception" in extras.
 */
package modules.userAccountManagerModule.UserData;

import android.content.Context;
import android.os.Bundle;

import util.Logger;

import core.communication.HttpRequestHelper.ResponseParser;
import exceptions.ParserException;

import app.db.PreferenceStore;

import app.account.UserSession;

import org.json.JSONObject;

public class DownloadUserPhotoParser extends ResponseParser {

	/**
	 * Parser Patron Client Photo.
	 */
	@Override
	public int processResponse(Context context, JSONObject response, Bundle extras) {
		try {

			// A missing or JSON-null "Data" passes null to setUserPhoto instead of failing.
			String data = response.isNull("Data") ? null : response.getString("Data");
			UserSession.setUserPhoto(PreferenceStore.getInstance(context),data);

			Logger.debug(response.toString());

			return 0;

		} catch (Exception e) {
			extras.putSerializable("exception", new ParserException(e.getMessage()));
		}
		return 2;
	}

}
