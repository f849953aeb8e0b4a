/*
 * Reads the fortune money reply (status, amount and seconds remaining) into an object the caller
 * supplies.
 */
package api;

import org.json.JSONException;
import org.json.JSONObject;

/** GetFortuneMoneyInfo.ashx: the fortune money (red envelope) state of the member. */
public final class FortuneMoneyInfoParser {
    private FortuneMoneyInfoParser() {
    }

    public static class FortuneMoneyInfo {
        public int code;
        public String message = "";
        public int status;
        public long amount;
        public long remainingSeconds;
    }

    /**
     * Only Code is required. A missing Amount or RemainingSeconds reads as 0, and both are read as
     * longs so large values are kept whole.
     */
    static void read(JSONObject json, FortuneMoneyInfo r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.status = json.optInt("Status");
        r.amount = json.optLong("Amount");
        r.remainingSeconds = json.optLong("RemainingSeconds");
    }

    public static void parse(JSONObject json, FortuneMoneyInfo result) throws JSONException {
        read(json, result);
    }
}
