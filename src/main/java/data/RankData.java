package data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** RankList.ashx and the hall of fame rank: a JSON array of ranked members. */
public final class RankData {
    private RankData() {
    }

    public static class RankEntry {
        public int rank;
        public int memberId;
        public String nickname = "";
        public String gameName = "";
        /** The ranked amount, as shown. */
        public String value = "";
        public int vipLevel;
        /** The member's appraisal level (the regal rank's column) and the seat of the winning round. */
        public int appraisal;
        public String seat = "";
    }

    static void read(JSONObject json, RankEntry r) throws JSONException {
        r.rank = json.optInt("Rank");
        r.memberId = json.optInt("MemberID");
        r.nickname = json.optString("NickName");
        r.gameName = json.optString("GameName");
        r.value = json.optString("Value");
        r.vipLevel = json.optInt("VipLevel");
        r.appraisal = json.optInt("Appraisal");
        r.seat = json.optString("Seat");
    }

    public static List<RankEntry> parse(JSONArray array) throws JSONException {
        List<RankEntry> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            RankEntry item = new RankEntry();
            read(array.getJSONObject(i), item);
            list.add(item);
        }
        return list;
    }

    /** The rank list asked for (its type code) and the game (0: all games), as the rank pages ask. */
    public static void fillParameters(Map<String, ? super String> params, int rankType, int gameId) {
        params.put("RankType", String.valueOf(rankType));
        params.put("GameID", String.valueOf(gameId));
    }
}
