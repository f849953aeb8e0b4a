package protocol;

import org.json.JSONException;
import org.json.JSONObject;

/** CheckPhone.ashx reply: code 0 = SMS sent, -2 = the account can't bind, else the phone is taken. */
public final class SmsResponse {
    private SmsResponse() {
    }

    public static class SmsResult {
        public int resultCode;
        public String message = "";
        /** The number as the website keeps it (replaces the typed one when given). */
        public String phoneNumber = "";
        /** Given only where the website hands the code back itself. */
        public String authCode = "";
    }

    public static void parse(JSONObject json, SmsResult result) throws JSONException {
        result.resultCode = json.getInt("Code");
        result.message = json.optString("Message");
        result.phoneNumber = json.optString("PhoneNumber");
        result.authCode = json.optString("AuthCode");
    }
}
