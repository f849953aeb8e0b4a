/*
 * Reads the system settings reply into an object the caller supplies, keeping the settings as one
 * string.
 */
package api;

import org.json.JSONException;
import org.json.JSONObject;

/** GetSysConfigSetting.ashx: the system settings the app reads. */
public final class SysConfigSettingApi {
    private SysConfigSettingApi() {
    }

    public static class SysConfigSettingInfo {
        public int code;
        public String message = "";
        public String settings = "";
    }

    static void read(JSONObject json, SysConfigSettingInfo r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        // Settings is taken as text, so if the server sends an object or array it is stored
        // unparsed, in its JSON text form.
        r.settings = json.optString("Settings");
    }

    public static void parse(JSONObject json, SysConfigSettingInfo result) throws JSONException {
        read(json, result);
    }
}
