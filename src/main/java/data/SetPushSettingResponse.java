/*
 * Builds the push-setting request parameter and reads its reply: fillParameters writes Enabled as
 * text, and parse copies Code and Message into a Result the caller owns.
 */
package data;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** SetAppPushSetting.ashx: turns the app's push notifications on or off; code and message. */
public final class SetPushSettingResponse {
    private SetPushSettingResponse() {
    }

    public static class Result {
        public int code;
        public String message = "";
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }

    public static void fillParameters(Map<String, ? super String> params, boolean enabled) {
        // String.valueOf sends the flag as "true" or "false".
        params.put("Enabled", String.valueOf(enabled));
    }
}
