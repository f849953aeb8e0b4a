/*
 * Fills a GameListResult from a GetGameList.ashx reply. parse reads Code and Message, then read
 * copies each of the three arrays into its own list of game records.
 */
package sgt.utils.website.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetGameList.ashx: the games this member may play, and which of them are hot and new. */
public final class GetGameList {
    private GetGameList() {
    }

    public static class ResponseData {
        public int gameID;
        public int gameKind;
        public String gameName = "";
        public int onlineCount;
    }

    public static class GameListResult {
        public int code;
        public String message = "";
        public List<ResponseData> gameList = new ArrayList<>();
        public List<ResponseData> hotList = new ArrayList<>();
        public List<ResponseData> newList = new ArrayList<>();
    }

    /**
     * Only Code is required. A missing Message becomes "", and a missing list leaves its list
     * untouched. The lists are appended to, so a reused result keeps its old entries.
     */
    public static void parse(JSONObject json, GameListResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        read(json.optJSONArray("GameList"), r.gameList);
        read(json.optJSONArray("HotList"), r.hotList);
        read(json.optJSONArray("NewList"), r.newList);
    }

    private static void read(JSONArray array, List<ResponseData> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            ResponseData d = new ResponseData();
            d.gameID = o.getInt("GameID");
            // GameID is required for each item; kind and online count fall back to 0, and the name
            // falls back to "".
            d.gameKind = o.optInt("GameKind");
            d.gameName = o.optString("GameName");
            d.onlineCount = o.optInt("OnlineCount");
            into.add(d);
        }
    }
}
