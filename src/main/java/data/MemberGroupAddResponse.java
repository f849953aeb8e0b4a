package data;

import org.json.JSONException;
import org.json.JSONObject;

/** MemberMobileGroupAdd.ashx: adds an account to the member's phone group; code and message. */
public final class MemberGroupAddResponse {
    private MemberGroupAddResponse() {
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
}
