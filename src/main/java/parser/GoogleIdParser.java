/*
 * Fills a GoogleIdInfo the caller owns from the decrypted Google sign-in reply, and supplies the
 * GoogleID request parameter.
 */
package parser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** GoogleIdSignIn.ashx: the member signed in with a Google id (decrypted reply). */
public final class GoogleIdParser {
    private GoogleIdParser() {
    }

    public static class GoogleIdInfo {
        public int code;
        public String message = "";
        public String memberId = "";
        public String account = "";
        public String token = "";
    }

    static void read(JSONObject json, GoogleIdInfo r) throws JSONException {
        // Only Code is required: if it is absent, read throws before any other field is written,
        // while a missing MemberID, Account or Token reads as "".
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.memberId = json.optString("MemberID");
        r.account = json.optString("Account");
        r.token = json.optString("Token");
    }

    public static void parse(JSONObject json, GoogleIdInfo result) throws JSONException {
        read(json, result);
    }

    public static void addParams(Map<String, ? super String> params, String googleId) {
        // A null googleId is sent as the text "null".
        params.put("GoogleID", String.valueOf(googleId));
    }
}
