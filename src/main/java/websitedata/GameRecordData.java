package websitedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetGameListforGameRecord.ashx: the table games the member has records of (a JSON array). */
public final class GameRecordData {
    private GameRecordData() {
    }

    public static class GameRecordItem {
        public int gameId;
        public String gameName = "";
    }

    static void read(JSONObject json, GameRecordItem r) throws JSONException {
        r.gameId = json.optInt("GameID");
        r.gameName = json.optString("GameName");
    }

    public static List<GameRecordItem> parse(JSONArray array) throws JSONException {
        List<GameRecordItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            GameRecordItem item = new GameRecordItem();
            read(array.getJSONObject(i), item);
            list.add(item);
        }
        return list;
    }

    public static void putParams(Map<String, ? super String> params, int recordType) {
        params.put("RecordType", String.valueOf(recordType));
    }
}
