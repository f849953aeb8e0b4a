package websitedata;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** PaymentEnable.ashx: whether a payment type is open to the member. */
public final class PaymentEnableData {
    private PaymentEnableData() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public boolean enabled;
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.enabled = json.optBoolean("Enabled");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }

    public static void putParams(Map<String, ? super String> params, int paymentType) {
        params.put("PaymentType", String.valueOf(paymentType));
    }
}
