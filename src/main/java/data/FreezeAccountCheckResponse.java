/*
 * Copies the freeze-check reply into a caller-supplied Result. "Code" is required and the rest
 * have defaults.
 */
package data;

import org.json.JSONException;
import org.json.JSONObject;

/** FreezeAccountCheck.ashx: whether the account is frozen. */
public final class FreezeAccountCheckResponse {
    private FreezeAccountCheckResponse() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public int status;
        /** Whether the member's transfers are open (the support fund is unlocked). */
        public boolean unlocked;
        public int supportPoint;
        public int supportLimit;
        /** -1: not a condition of the unlock. */
        public int storedAmount = -1;
        public int oldCoinCount = -1;
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.status = json.optInt("Status");
        // Status must be read first because it supplies the fallback when "Unlocked" is absent:
        // Status 0 gives true, Status 2 gives false.
        r.unlocked = json.optBoolean("Unlocked", r.status == 0);
        r.supportPoint = json.optInt("SupportPoint");
        r.supportLimit = json.optInt("SupportLimit");
        // An absent StoredAmount or OldCoinCount keeps -1, so these differ from a sent 0.
        r.storedAmount = json.optInt("StoredAmount", -1);
        r.oldCoinCount = json.optInt("OldCoinCount", -1);
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }
}
