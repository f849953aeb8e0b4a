/*
 * Maps a bare JSON array of games to id and name items in array order.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetElectronicGameName.ashx: the games (id and name) of one area, as a JSON array. */
public final class GameNameData {
    private GameNameData() {
    }

    public static class GameNameItem {
        public int id;
        public String name = "";
    }

    /**
     * Takes the array itself, not an object holding it. Missing ids become 0 and missing names "".
     * A non-object entry throws JSONException.
     */
    public static List<GameNameItem> parse(JSONArray array) throws JSONException {
        List<GameNameItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            GameNameItem item = new GameNameItem();
            item.id = json.optInt("GameID");
            item.name = json.optString("GameName");
            list.add(item);
        }
        return list;
    }
}
