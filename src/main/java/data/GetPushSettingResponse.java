/*
 * Reads the push-setting reply into a caller-supplied Result and fills its three fields in place.
 */
package data;

import org.json.JSONException;
import org.json.JSONObject;

/** GetAppPushSetting.ashx: whether the app's push notifications are on; code and message. */
public final class GetPushSettingResponse {
    private GetPushSettingResponse() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public boolean enabled;
    }

    /**
     * Only Code is required, and a missing one throws JSONException. A missing Message becomes ""
     * and a missing Enabled becomes false, which are org.json's opt defaults.
     */
    public static void parse(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.enabled = json.optBoolean("Enabled");
    }
}
