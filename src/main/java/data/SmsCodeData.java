/*
 * Writes the SMS request's Type parameter and reads the reply's resend flag and phone number parts
 * into a caller-owned result. Every reply field is optional, so an empty object leaves 0 and empty
 * strings.
 */
package data;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** SendSMSCode.ashx: sends a verification code by SMS (decrypted reply). */
public final class SmsCodeData {
    private SmsCodeData() {
    }

    public static class SmsCodeResult {
        public int resend;
        public String prefixNumber = "";
        public String phoneNumber = "";
    }

    static void read(JSONObject json, SmsCodeResult r) throws JSONException {
        r.resend = json.optInt("Resend");
        r.prefixNumber = json.optString("PrefixNumber");
        r.phoneNumber = json.optString("PhoneNumber");
    }

    public static void parse(JSONObject json, SmsCodeResult result) throws JSONException {
        read(json, result);
    }

    /**
     * The type is sent as decimal text, so 2 becomes "2".
     */
    public static void putParameters(Map<String, ? super String> params, int type) {
        params.put("Type", String.valueOf(type));
    }
}
