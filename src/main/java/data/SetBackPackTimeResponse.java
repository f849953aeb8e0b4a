package data;

import org.json.JSONException;
import org.json.JSONObject;

/** SetBackPackTime.ashx: records when the member last looked at the bag; code and message. */
public final class SetBackPackTimeResponse {
    private SetBackPackTimeResponse() {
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
