package api;

import org.json.JSONException;
import org.json.JSONObject;

/** GetRewardSubscribeInfo.ashx: the member's reward subscription (the reply as text). */
public final class SubscriptionApi {
    private SubscriptionApi() {
    }

    public static class InfoResponse {
        public int code;
        public String message = "";
        public int status;
        public String expiryTime = "";
    }

    static void read(JSONObject json, InfoResponse r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.status = json.optInt("Status");
        r.expiryTime = json.optString("ExpiryTime");
    }

    public static InfoResponse parse(String text) throws JSONException {
        InfoResponse info = new InfoResponse();
        read(new JSONObject(text), info);
        return info;
    }
}
