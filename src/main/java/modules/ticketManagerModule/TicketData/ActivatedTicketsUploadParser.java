/*
 * Treats any upload response as success after logging it, returning 0. Only an exception while
 * logging stores a ParserException under "exception" and returns 2.
 */
package modules.ticketManagerModule.TicketData;

import android.content.Context;
import android.os.Bundle;

import util.Logger;

import core.communication.HttpRequestHelper;

import exceptions.ParserException;

import org.json.JSONObject;

public class ActivatedTicketsUploadParser extends HttpRequestHelper.ResponseParser {

	@Override
	public int processResponse(Context ctx, JSONObject parse, Bundle input) {
		try {
			Logger.debug(parse.toString());
		} catch (Exception e) {
			input.putSerializable("exception", new ParserException(e.getMessage()));
			return 2;
		}

		return 0;
	}

}
