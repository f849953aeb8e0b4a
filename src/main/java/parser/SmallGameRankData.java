/*
 * Turns the array in the small game rank reply into SmallGameRankItem rows, kept in the array's
 * order.
 */
package parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetSmallGameRank.ashx: the standings of a small game (an activity inside a game), best first. */
public final class SmallGameRankData {
    private SmallGameRankData() {
    }

    public static class SmallGameRankItem {
        public int rank;
        public String playerName = "";
        public long score;
        public long reward;
        public String updateTime = "";
        public int memberKey;
    }

    public static List<SmallGameRankItem> parseList(JSONArray array) throws JSONException {
        List<SmallGameRankItem> list = new ArrayList<>();
        // A null array gives an empty list instead of failing.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            SmallGameRankItem item = new SmallGameRankItem();
            // Rank is mandatory: a row without it makes the whole parse throw, and the rows
            // already read are discarded.
            item.rank = json.getInt("Rank");
            item.playerName = json.optString("NickName");
            // Score and reward are longs and, like the name, time and member key, fall back to 0
            // or "" when absent.
            item.score = json.optLong("Score");
            item.reward = json.optLong("Reward");
            item.updateTime = json.optString("UpdateTime");
            item.memberKey = json.optInt("MemberKey");
            list.add(item);
        }
        return list;
    }
}
