package parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetGameListforRecord.ashx: the games the member has records of (a JSON array). */
public final class GameItemData {
    private GameItemData() {
    }

    public static class GameItem {
        public int id;
        public String name = "";
        /** The game's kind (0 for the "all games" entry the screens add). */
        public int type;
    }

    static void read(JSONObject json, GameItem r) throws JSONException {
        r.id = json.optInt("GameID");
        r.name = json.optString("GameName");
        r.type = json.optInt("GameType");
    }

    public static List<GameItem> parseList(JSONArray array) throws JSONException {
        List<GameItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            GameItem item = new GameItem();
            read(array.getJSONObject(i), item);
            list.add(item);
        }
        return list;
    }

    public static void putParams(Map<String, ? super String> params, int page) {
        params.put("Page", String.valueOf(page));
    }
}
