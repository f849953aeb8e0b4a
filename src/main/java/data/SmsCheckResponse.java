package data;

import org.json.JSONException;
import org.json.JSONObject;

/** PhoneCheck.ashx: the SMS code was sent (1, -2 sent before), or not (-1/-4 maintenance, others); the token to authenticate with and when the code expires. */
public final class SmsCheckResponse {
    private SmsCheckResponse() {
    }

    public static class SmsCheckResult {
        public int code;
        public String message = "";
        public String token = "";
        /** Epoch milliseconds. */
        public long expiryTime;
    }

    public static void parse(JSONObject json, SmsCheckResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.token = json.optString("Token");
        r.expiryTime = json.optLong("Time");
    }
}
