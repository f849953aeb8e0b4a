/*
 * Puts the mode and type of a game-entry check into the request parameters and reads the reply's
 * code and message into a CheckGameAuthResult.
 */
package protocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** CheckGameAuth.ashx: whether the member may enter a game mode (code, message). */
public final class CheckGameAuthData {
    private CheckGameAuthData() {
    }

    public static class CheckGameAuthResult {
        public int code;
        public String message = "";
    }

    /**
     * A missing or non-numeric Code throws before message is assigned, which leaves message as it
     * was.
     */
    static void read(JSONObject json, CheckGameAuthResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
    }

    public static void parse(JSONObject json, CheckGameAuthResult result) throws JSONException {
        read(json, result);
    }

    public static void buildParams(Map<String, ? super String> params, int mode, int type) {
        params.put("Mode", String.valueOf(mode));
        params.put("Type", String.valueOf(type));
    }
}
