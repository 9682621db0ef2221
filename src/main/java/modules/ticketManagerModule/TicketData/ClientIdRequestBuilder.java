package modules.ticketManagerModule.TicketData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSONObject request that carries only the client ID.
 */
public class ClientIdRequestBuilder {
	public static JSONObject buildClientIdRequest(long clientId) throws JSONException {
		JSONObject json = new JSONObject();

		// For clientId 42 the result is {"ClientId":42}.
		json.put("ClientId", clientId);

		return json;
	}
}
