/*
 * Reads the server's UTC time from the "SystemTimeUtc" string of a JSON response and puts it in
 * the bundle under "response", returning 0. A missing key or unparsable text instead puts a
 * ParserException under "exception" and returns 2.
 */
package modules.serverTimeCorrectionModule.ServerTimeCorrectionData;

import android.content.Context;
import android.os.Bundle;

import util.DateParser;
import util.Logger;

import core.communication.HttpRequestHelper;

import exceptions.ParserException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServTimeParser extends HttpRequestHelper.ResponseParser {

	@Override
	public int processResponse(Context ctx, JSONObject parse, Bundle input) {
		Logger.debug("sys time parser" + parse.toString());
		try {
			Long serverTimeUTC = DateParser.parse(parse.getString("SystemTimeUtc"));
			// throws if no timestamp was parsed
			serverTimeUTC.longValue();
			input.putSerializable("response", serverTimeUTC);
			return 0;

		} catch (JSONException ex) {
			input.putSerializable("exception", new ParserException(ex.getMessage()));
			return 2;
		} catch (NullPointerException ex) {
			input.putSerializable("exception", new ParserException("SystemTimeUtc could not be parsed"));
			return 2;
		}
	}
}
