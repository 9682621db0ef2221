/*
 * Returns a new, empty JSONObject on every call.
 */
package modules.dataUpdateModule.PrivateKeysData;

import org.json.JSONObject;

public class JsonObjectFactory {
    public static JSONObject create() {
        return new JSONObject();
    }
}
