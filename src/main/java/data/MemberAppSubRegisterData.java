/*
 * Decodes the sub-account registration reply into a caller-supplied result. The public parse only
 * delegates to the package-private read.
 */
package data;

import org.json.JSONException;
import org.json.JSONObject;

/** AppSubRegister.ashx: registers a sub account; code, message and the new member. */
public final class MemberAppSubRegisterData {
    private MemberAppSubRegisterData() {
    }

    public static class MemberAppSubRegisterResult {
        public int code;
        public String message = "";
        public int memberId;
        public String account = "";
    }

    /**
     * Code must be present or a JSONException is thrown. Message, MemberID and Account fall back
     * to "", 0 and "" when absent.
     */
    static void read(JSONObject json, MemberAppSubRegisterResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.memberId = json.optInt("MemberID");
        r.account = json.optString("Account");
    }

    public static void parse(JSONObject json, MemberAppSubRegisterResult result) throws JSONException {
        read(json, result);
    }
}
