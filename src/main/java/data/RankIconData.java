/*
 * Decodes the rank-icon reply into a caller-supplied RankIconResult. parse delegates to the
 * envelope read. That read calls the item read once for each Items entry, pairing a game id with
 * its icon URL.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetRankActivityGameList.ashx: the games showing a rank activity icon. */
public final class RankIconData {
    private RankIconData() {
    }

    public static class RankIcon {
        public int gameId;
        public String url = "";
    }

    /**
     * Both keys are optional, so an entry without GameID gets 0 and one without Url gets "".
     */
    static void read(JSONObject json, RankIcon r) throws JSONException {
        r.gameId = json.optInt("GameID");
        r.url = json.optString("Url");
    }

    public static class RankIconResult {
        public int code;
        public String message = "";
        public List<RankIcon> items = new ArrayList<>();
    }

    static void read(JSONObject json, RankIconResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        JSONArray itemsArray = json.optJSONArray("Items");
        // Clearing first makes a reused result hold only this reply's icons. A missing Items
        // leaves it empty.
        r.items.clear();
        for (int i = 0; itemsArray != null && i < itemsArray.length(); i++) {
            RankIcon item = new RankIcon();
            read(itemsArray.getJSONObject(i), item);
            r.items.add(item);
        }
    }

    public static void parse(JSONObject json, RankIconResult result) throws JSONException {
        read(json, result);
    }
}
