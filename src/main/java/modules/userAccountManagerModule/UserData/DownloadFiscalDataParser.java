/*
 * Copies the patron fiscal fields from a server JSON reply into the stored logged-in user and
 * saves that user back to preferences. processResponse loads the current user through
 * getLoggedInUser and passes each field through a UserBuilder. The builder edits that same user in
 * place and keeps the old value whenever the new one is null or empty. It returns 0 after saving;
 * any failure, including having no stored user, puts a ParserException under "exception" in extras
 * and returns 2.
 */
package modules.userAccountManagerModule.UserData;

import android.content.Context;
import android.os.Bundle;

import util.Logger;

import core.communication.HttpRequestHelper.ResponseParser;
import exceptions.NoUserLoggedException;
import exceptions.ParserException;

import app.db.PreferenceStore;

import app.account.UserSession;

import org.json.JSONObject;

public class DownloadFiscalDataParser extends ResponseParser {

	/**
	 * Parser for Patron Fiscal Data.
	 */
	@Override
	public int processResponse(Context context, JSONObject response, Bundle extras) {
		try {

			Logger.debug(response.toString());

			// JSONObject.isNull is true for a missing key as well as a JSON null, so an absent
			// field becomes null and the builder keeps the stored value instead of throwing.
			UserBuilder userBuilder = new UserBuilder()
					.setUser(getLoggedInUser(context))
					.setPatronStateId(!response.isNull("StateId") ? response.getString("StateId") : null)
					.setFirstName(!response.isNull("FirstName") ? response.getString("FirstName") : null)
					.setLastName(!response.isNull("LastName") ? response.getString("LastName") : null)
					.setAddressLine1(!response.isNull("AddressLine1") ? response.getString("AddressLine1") : null)
					.setAddressLine2(!response.isNull("AddressLine2") ? response.getString("AddressLine2") : null)
					.setAddressLine3(!response.isNull("AddressLine3") ? response.getString("AddressLine3") : null)
					.setAddressLine4(!response.isNull("AddressLine4") ? response.getString("AddressLine4") : null);

			UserSession.savePatronData(PreferenceStore.getInstance(context),userBuilder.build());
			return 0;

		} catch (Exception e) {
			extras.putSerializable("exception", new ParserException(e.getMessage()));
		}
		return 2;
	}

	/**
	 * A NoUserLoggedException raised here is caught by processResponse's catch block and turns
	 * into result 2.
	 */
	private User getLoggedInUser(Context context) throws NoUserLoggedException {
		return UserSession.getUser(PreferenceStore.getInstance(context));
	}

}
