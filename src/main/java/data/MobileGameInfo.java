/*
 * Decodes the small-game reply into a caller-supplied Result. The summary fields Code, Message,
 * GamePoint and GameMask are read first, then one GameInfoData is built for each Items entry. Each
 * entry has its own Code and Message, separate from the reply's. Items are appended rather than
 * replaced, so a reused Result keeps its earlier entries.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A small game (activity) of a game: its rules, reward and standing (GetSmallGameInfo.ashx). */
public final class MobileGameInfo {
    private MobileGameInfo() {
    }

    public static class GameInfoData {
        public int code;
        public String title = "";
        public String message = "";
        public int joinCount;
        /** 0: a fixed requirement with a bet range; otherwise a named reward for a score range. */
        public int rewardType;
        public String requirement = "";
        public int minBet;
        public int maxBet;
        public String rewardName = "";
        public int minScore;
        public int maxScore;
        public int rewardPoint;
        public long bonusAmount;
        /** "yyyy/MM/dd HH:mm:ss" in the website's time zone. */
        public String endTime = "";
        public String resultUrl = "";
    }

    public static class Result {
        public int code;
        public String message = "";
        public List<GameInfoData> items = new ArrayList<>();
        public int gamePoint;
        public int gameMask;
    }

    /**
     * Only the top-level Code is required. Inside each item every key is optional, so an item
     * without Code reads as 0 instead of failing.
     */
    public static void parse(JSONObject json, Result result) throws JSONException {
        result.code = json.getInt("Code");
        result.message = json.optString("Message");
        result.gamePoint = json.optInt("GamePoint");
        result.gameMask = json.optInt("GameMask");
        JSONArray list = json.optJSONArray("Items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            GameInfoData data = new GameInfoData();
            data.code = entry.optInt("Code");
            data.title = entry.optString("Title");
            data.message = entry.optString("Message");
            data.joinCount = entry.optInt("JoinCount");
            // RewardType decides which fields apply: with 0, the requirement text and the
            // MinBet..MaxBet range; otherwise, rewardName and the MinScore..MaxScore range. Both
            // sets are read either way and hold whatever the reply sends, or the defaults.
            data.rewardType = entry.optInt("RewardType");
            data.requirement = entry.optString("Requirement");
            data.minBet = entry.optInt("MinBet");
            data.maxBet = entry.optInt("MaxBet");
            data.rewardName = entry.optString("RewardName");
            data.minScore = entry.optInt("MinScore");
            data.maxScore = entry.optInt("MaxScore");
            data.rewardPoint = entry.optInt("RewardPoint");
            // BonusAmount is read as a long, unlike the int fields around it, so values beyond the
            // int range are kept.
            data.bonusAmount = entry.optLong("BonusAmount");
            data.endTime = entry.optString("EndTime");
            data.resultUrl = entry.optString("ResultUrl");
            result.items.add(data);
        }
    }
}
