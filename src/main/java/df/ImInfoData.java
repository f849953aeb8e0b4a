/*
 * Copies the chat account reply into an ImInfoResult the caller owns. Code must be present, while
 * every account and server field is optional and becomes an empty string when absent.
 */
package df;

import org.json.JSONException;
import org.json.JSONObject;

/** GetIMInfo.ashx: the member's chat (IM) account and the chat server to log in to. */
public final class ImInfoData {
    private ImInfoData() {
    }

    public static class ImInfoResult {
        public int code;
        public String message = "";
        public String imUserId = "";
        public String imGroupId = "";
        public String imPassword = "";
        public String imToken = "";
        public String imSecret = "";
        public String imAppId = "";
        public String imChannel = "";
        public String imServer = "";
        /**
         * Kept as the reply's text, so a caller that needs a number must parse it.
         */
        public String imPort = "";
        public String imSignature = "";
    }

    /**
     * Each field is read on its own, so a reply holding only Code leaves every im field empty
     * instead of failing.
     */
    public static void parse(JSONObject json, ImInfoResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.imUserId = json.optString("ImUserID");
        r.imGroupId = json.optString("ImGroupID");
        r.imPassword = json.optString("ImPassword");
        r.imToken = json.optString("ImToken");
        r.imSecret = json.optString("ImSecret");
        r.imAppId = json.optString("ImAppID");
        r.imChannel = json.optString("ImChannel");
        r.imServer = json.optString("ImServer");
        r.imPort = json.optString("ImPort");
        r.imSignature = json.optString("ImSignature");
    }
}
