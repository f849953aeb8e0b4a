/*
 * Reads the ChangeVL1 reply's Code and Message into a Result the caller supplies.
 */
package api;

import org.json.JSONException;
import org.json.JSONObject;

/** ChangeVL1.ashx: the level-1 VIP change; code and message. */
public final class ChangeVL1Response {
    private ChangeVL1Response() {
    }

    public static class Result {
        public int code;
        public String message = "";
    }

    /**
     * A missing Code throws JSONException, while a missing Message leaves an empty string.
     */
    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }
}
