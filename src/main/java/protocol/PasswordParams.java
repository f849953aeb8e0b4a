package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** ReSetPassword.ashx: retrieving a password by phone or e-mail; the reply has a code and message. */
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

    public static void putPhoneParams(Map<String, ? super String> params, String account, String email, String phone, int type, int code) {
        params.put("Account", String.valueOf(account));
        params.put("Email", String.valueOf(email));
        params.put("Phone", String.valueOf(phone));
        params.put("Type", String.valueOf(type));
        params.put("VerifyCode", String.valueOf(code));
    }

    public static void putEmailParams(Map<String, ? super String> params, String account, String email, int type, int code) {
        params.put("Account", String.valueOf(account));
        params.put("Email", String.valueOf(email));
        params.put("Type", String.valueOf(type));
        params.put("VerifyCode", String.valueOf(code));
    }
}
