/*
 * Returns the argument unchanged, or a new empty JSONObject when it is null.
 */
package modules.dataUpdateModule.VersionData;

import org.json.JSONObject;

public class JsonObjects {
	public static JSONObject orEmptyJson(JSONObject jsonObject) {
        if(jsonObject != null){
            return jsonObject;
        }
		return new JSONObject();
	}
}
