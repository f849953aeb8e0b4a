package protocol;

import org.json.JSONException;
import org.json.JSONObject;

/** GetPurchaseRestrictedAreaConfig.ashx: the limited shop's config, as the bank reads the three values (IsApply, IsShow, Url). */
public final class PurchaseRestrictedAreaParser {
    private PurchaseRestrictedAreaParser() {
    }

    public static class Result {
        /** 1: the config applies to the member's area. */
        public int code;
        /** 1: the limited shop's tab is shown. */
        public int limit;
        /** The limited shop's page. */
        public String text = "";
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("IsApply");
        r.limit = json.optInt("IsShow");
        r.text = json.optString("Url");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }
}
