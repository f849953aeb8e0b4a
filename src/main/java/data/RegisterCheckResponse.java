/*
 * Reads the group-join check reply into a caller-supplied Result through read, which parse wraps.
 */
package data;

import org.json.JSONException;
import org.json.JSONObject;

/** MemberMobileGroupAddCheck.ashx: whether an account may join the member's phone group. */
public final class RegisterCheckResponse {
    private RegisterCheckResponse() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public boolean registered;
    }

    /**
     * Only Code is required. A missing Registered reads as false, the same as an explicit false.
     */
    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.registered = json.optBoolean("Registered");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }
}
