/*
 * Builds the JSON body of a ticket-token request from the user and session IDs.
 */
package modules.AtacPurchaseModule.dataStructureModule.ticketToken;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketTokenRequests {

    /**
     * A null sessionID makes put remove that key, so the body then holds only ClientId.
     */
    public static JSONObject buildRequestJson(long userID, String sessionID) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("ClientId", userID);
        result.put("SessionIdentifier", sessionID);

        return result;
    }

}
