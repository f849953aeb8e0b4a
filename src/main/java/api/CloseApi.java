/*
 * Fills a CloseResult the caller supplies from the CloseAPI reply, overwriting both fields each
 * time.
 */
package api;

import org.json.JSONException;
import org.json.JSONObject;

/** CloseAPI.ashx: closes the member's game API session; code and message. */
public final class CloseApi {
    private CloseApi() {
    }

    public static class CloseResult {
        public int code;
        public String message = "";
    }

    /**
     * Code is required and throws JSONException when absent; Message falls back to an empty
     * string.
     */
    static void read(JSONObject json, CloseResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
    }

    public static void parse(JSONObject json, CloseResult result) throws JSONException {
        read(json, result);
    }
}
