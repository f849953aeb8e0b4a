package parser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** LineIdSignIn.ashx: the member whose LINE account signed in (decrypted reply). */
public final class LineUidParser {
    private LineUidParser() {
    }

    public static class LineUidInfo {
        public int code;
        public String message = "";
        public String memberId = "";
        public String account = "";
        public String token = "";
    }

    static void read(JSONObject json, LineUidInfo r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.memberId = json.optString("MemberID");
        r.account = json.optString("Account");
        r.token = json.optString("Token");
    }

    public static void parse(JSONObject json, LineUidInfo result) throws JSONException {
        read(json, result);
    }

    /** LINE sign-in's authorization code and the redirect URI it was asked with. */
    public static void addParams(Map<String, ? super String> params, String code, String redirectUri) {
        params.put("Code", String.valueOf(code));
        params.put("RedirectUri", String.valueOf(redirectUri));
    }
}
