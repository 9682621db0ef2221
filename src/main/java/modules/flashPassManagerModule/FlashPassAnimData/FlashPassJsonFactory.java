/*
 * Returns a new, empty JSONObject each time it is called.
 */
package modules.flashPassManagerModule.FlashPassAnimData;

import org.json.JSONObject;

public class FlashPassJsonFactory {
    public static JSONObject create(){
        return new JSONObject();
    }
}
