package df;

import org.json.JSONObject;

/** Reply of BonusPointRequest: code 301 = the bonus of the asked BONUS_FLAGS bit was given. */
public class BalanceResponse {
    public static class BalanceResult {
        public int code;
        public String message = "";
    }

    public static BalanceResult parse(JSONObject json) {
        BalanceResult result = new BalanceResult();
        result.code = json.optInt("Code");
        result.message = json.optString("Message");
        return result;
    }
}
