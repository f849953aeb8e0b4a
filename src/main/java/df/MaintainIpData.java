/*
 * Reads the maintenance address check reply. Code must be present, and IsMaintainIP becomes
 * enabled, which is false when the flag is absent.
 */
package df;

import org.json.JSONException;
import org.json.JSONObject;

/** MaintainIPCheck.ashx: whether this member's address may enter during maintenance. */
public final class MaintainIpData {
    private MaintainIpData() {
    }

    public static class MaintainIpResult {
        public int code;
        public String message = "";
        public boolean enabled;
    }

    public static void parse(JSONObject json, MaintainIpResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.enabled = json.optBoolean("IsMaintainIP");
    }
}
