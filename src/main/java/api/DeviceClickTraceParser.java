/*
 * Copies the DeviceClickTrace reply's Code and Message into an object the caller supplies.
 */
package api;

import org.json.JSONException;
import org.json.JSONObject;

/** DeviceClickTrace.ashx: the click trace recorded for the device; code and message. */
public final class DeviceClickTraceParser {
    private DeviceClickTraceParser() {
    }

    public static class DeviceClickTrace {
        public int code;
        public String message = "";
    }

    /**
     * Throws JSONException when Code is absent; Message defaults to an empty string.
     */
    static void read(JSONObject json, DeviceClickTrace r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
    }

    public static void parse(JSONObject json, DeviceClickTrace result) throws JSONException {
        read(json, result);
    }
}
