/*
 * Turns the SetBreakPointAPI reply into a Result and fills the request's GameID and GroupID
 * parameters as decimal strings.
 */
package api;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** SetBreakPointAPI.ashx: records where the member left a game (the reply: code, message, game and group). */
public final class BreakpointsResponse {
    private BreakpointsResponse() {
    }

    public static class Result {
        public int code;
        public String message = "";
        public int gameId;
        public int groupId;
    }

    /**
     * Only Code is required and getInt throws JSONException when it is missing; the other keys
     * fall back to an empty string or 0.
     */
    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.gameId = json.optInt("GameID");
        r.groupId = json.optInt("GroupID");
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }

    /**
     * Overwrites any GameID or GroupID already in the map.
     */
    public static void addParams(Map<String, ? super String> params, int gameId, int groupId) {
        params.put("GameID", String.valueOf(gameId));
        params.put("GroupID", String.valueOf(groupId));
    }
}
