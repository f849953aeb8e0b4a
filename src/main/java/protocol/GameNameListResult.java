/*
 * Reads one page of the game list, which arrives as a bare JSON array, into GameNameEntry objects,
 * and sends the requested page number as PageIndex.
 */
package protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** ElectronicGameListV2.ashx: a page of the electronic games (id and name), as a JSON array. */
public final class GameNameListResult {
    private GameNameListResult() {
    }

    public static class GameNameEntry {
        public int gameId;
        public String gameName = "";
    }

    static void read(JSONObject json, GameNameEntry r) throws JSONException {
        r.gameId = json.optInt("GameID");
        r.gameName = json.optString("GameName");
    }

    /**
     * Keeps the array's order, and an empty array gives an empty list. A non-object element makes
     * getJSONObject throw, which drops the whole page. A missing GameID or GameName reads as 0 or
     * "".
     */
    public static List<GameNameEntry> parse(JSONArray array) throws JSONException {
        List<GameNameEntry> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            GameNameEntry item = new GameNameEntry();
            read(array.getJSONObject(i), item);
            list.add(item);
        }
        return list;
    }

    public static void fillParams(Map<String, ? super String> params, int pageIndex) {
        params.put("PageIndex", String.valueOf(pageIndex));
    }
}
