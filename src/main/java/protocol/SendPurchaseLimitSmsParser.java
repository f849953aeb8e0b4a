/*
 * Builds the SendPurchaseLimitSMS request, a single Mobile field, and reads the reply's Value into
 * a Result; a missing or non-numeric Value reads as 0 through optInt.
 */
package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** SendPurchaseLimitSMS.ashx: sends the purchase-limit code to a phone; the reply's Value. */
public final class SendPurchaseLimitSmsParser {
    private SendPurchaseLimitSmsParser() {
    }

    public static class Result {
        public int value;
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.value = json.optInt("Value");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }

    /**
     * A null number goes out as the text "null", since String.valueOf is used.
     */
    public static void fillParams(Map<String, ? super String> params, String mobileNumber) {
        params.put("Mobile", String.valueOf(mobileNumber));
    }
}
