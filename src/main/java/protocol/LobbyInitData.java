/*
 * Copies the lobby start-up reply into a LobbyInitResult through parse, which delegates to read.
 * Only Code is mandatory; every other field falls back to a default when its key is absent.
 */
package protocol;

import org.json.JSONException;
import org.json.JSONObject;

/** GetLobbyInitData.ashx: what the lobby needs at start (code, message, member level and points). */
public final class LobbyInitData {
    private LobbyInitData() {
    }

    public static class LobbyInitResult {
        public int code;
        public String message = "";
        public int vipLevel;
        public double points;
        public String nickname = "";
        public String avatarUrl = "";
        public int memberId;
        public int accountLevel;
        public int gameLevel;
        public String badgeUrl = "";
        public int appraisal;
        public int rank;
        public long webloginEventFlag;
        public int eventStatus;
    }

    /**
     * Code is read first, so a reply without it fails before any other field is overwritten.
     */
    static void read(JSONObject json, LobbyInitResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.vipLevel = json.optInt("VipLevel");
        // Passing an explicit 0 keeps points at 0 for a missing key, where optDouble's own default
        // would be NaN.
        r.points = json.optDouble("Points", 0);
        r.nickname = json.optString("NickName");
        r.avatarUrl = json.optString("AvatarUrl");
        r.memberId = json.optInt("MemberID");
        r.accountLevel = json.optInt("AccountLevel");
        r.gameLevel = json.optInt("GameLevel");
        r.badgeUrl = json.optString("BadgeUrl");
        r.appraisal = json.optInt("Appraisal");
        r.rank = json.optInt("Rank");
        // Read as a long so flag values beyond the int range are kept; a missing key reads as 0.
        r.webloginEventFlag = json.optLong("WebloginEventFlag");
        r.eventStatus = json.optInt("EventStatus");
    }

    public static void parse(JSONObject json, LobbyInitResult result) throws JSONException {
        read(json, result);
    }
}
