package protocol;

import org.json.JSONException;
import org.json.JSONObject;

/** GetPurchaseRestrictedAreaConfig.ashx: the purchase limit of the member's area and its text. */
public final class PurchaseRestrictedAreaParser {
    private PurchaseRestrictedAreaParser() {
    }

    public static class Result {
        public int code;
        public int limit;
        public String text = "";
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.limit = json.optInt("Limit");
        r.text = json.optString("Text");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }
}
