package data;

import org.json.JSONException;
import org.json.JSONObject;

/** The VIP notice (VipNotify.ashx): a page to show the member once, when Code is 1. */
public final class VipNotifyResponse {
    private VipNotifyResponse() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public String url = "";
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        result.code = json.getInt("Code");
        result.message = json.optString("Message");
        result.url = json.optString("Url");
    }
}
