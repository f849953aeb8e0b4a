package parser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** LineIdSignIn.ashx: the member signed in with a LINE uid (decrypted reply). */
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

    public static void addParams(Map<String, ? super String> params, String lineUid, String accessToken) {
        params.put("LineUID", String.valueOf(lineUid));
        params.put("AccessToken", String.valueOf(accessToken));
    }
}
