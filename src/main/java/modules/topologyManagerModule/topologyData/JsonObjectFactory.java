/*
 * Supplies a fresh, empty JSONObject through one static factory call.
 */
package modules.topologyManagerModule.topologyData;

import org.json.JSONObject;

public class JsonObjectFactory {

	public static JSONObject create() {
		return new JSONObject();
	}
	
}
