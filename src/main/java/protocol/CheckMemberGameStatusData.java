/*
 * Reads the member game status reply into a CheckMemberGameStatusResult through parse, which
 * delegates to read. No request parameters are built here.
 */
package protocol;

import org.json.JSONException;
import org.json.JSONObject;

/** CheckMemberGameStatus.ashx: the member's coins in games and daily mark. */
public final class CheckMemberGameStatusData {
    private CheckMemberGameStatusData() {
    }

    public static class CheckMemberGameStatusResult {
        public int inCoin;
        public String markDaily = "";
    }

    /**
     * Both keys are optional: an absent InCoin reads as 0 and an absent MarkDaily as "", so this
     * never throws.
     */
    static void read(JSONObject json, CheckMemberGameStatusResult r) throws JSONException {
        r.inCoin = json.optInt("InCoin");
        r.markDaily = json.optString("MarkDaily");
    }

    public static void parse(JSONObject json, CheckMemberGameStatusResult result) throws JSONException {
        read(json, result);
    }
}
