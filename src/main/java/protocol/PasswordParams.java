package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** ReSetPassword.ashx: retrieving a password by phone or e-mail; the reply has a code (0: sent) and message. */
public final class PasswordParams {
    private PasswordParams() {
    }

    public static class PasswordResult {
        public int code;
        public String message = "";
    }

    static void read(JSONObject json, PasswordResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
    }

    public static void parseResult(JSONObject json, PasswordResult result) throws JSONException {
        read(json, result);
    }

    /** RetrievePasswordActivity's form: the account, nickname or phone number (by searchMode: 0 phone, 1 account,
     *  2 nickname), the phone number and its country code, and the way the new password goes out (1 SMS, 2 e-mail). */
    public static void putPhoneParams(Map<String, ? super String> params, String account, String phoneNumber, String countryCode, int searchMode, int way) {
        params.put("Account", String.valueOf(account));
        params.put("Phone", String.valueOf(phoneNumber));
        params.put("CountryCode", String.valueOf(countryCode));
        params.put("SearchMode", String.valueOf(searchMode));
        params.put("Way", String.valueOf(way));
    }

    public static void putEmailParams(Map<String, ? super String> params, String account, String email, int type, int code) {
        params.put("Account", String.valueOf(account));
        params.put("Email", String.valueOf(email));
        params.put("Type", String.valueOf(type));
        params.put("VerifyCode", String.valueOf(code));
    }
}
