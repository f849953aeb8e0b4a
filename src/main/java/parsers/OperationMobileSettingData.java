/*
 * Reads the operation setting reply into a Setting the caller owns.
 */
package parsers;

import org.json.JSONException;
import org.json.JSONObject;

/** GetOperationMobileSetting.ashx: the operation settings of the app. */
public final class OperationMobileSettingData {
    private OperationMobileSettingData() {
    }

    public static class Setting {
        public int code;
        public String message = "";
        public String settings = "";
    }

    static void read(JSONObject json, Setting r) throws JSONException {
        // Code must be present or read throws; Settings is kept as one raw string, empty when
        // absent.
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.settings = json.optString("Settings");
    }

    public static void parseInto(JSONObject json, Setting result) throws JSONException {
        read(json, result);
    }
}
