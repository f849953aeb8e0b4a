package data;

import org.json.JSONException;
import org.json.JSONObject;

/** FreezeAccountCheck.ashx: whether the account is frozen. */
public final class FreezeAccountCheckResponse {
    private FreezeAccountCheckResponse() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public int status;
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.status = json.optInt("Status");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }
}
