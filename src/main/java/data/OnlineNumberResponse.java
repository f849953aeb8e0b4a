/*
 * Builds the request and decodes the reply for online counts. fillParams serialises the wanted
 * game, group and type triples into a single Games parameter. parse reads back one
 * OnlineNumberItem with a Count per Items entry. The same OnlineNumberItem class serves as both
 * the request key and the result row.
 */
package data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetGameOnlineNum.ashx: the number of players online in each game (group) asked for. */
public final class OnlineNumberResponse {
    private OnlineNumberResponse() {
    }

    public static class OnlineNumberItem {
        public int gameId;
        public int groupId;
        public int onlineType;
        public String count = "";
    }

    static void read(JSONObject json, OnlineNumberItem r) throws JSONException {
        r.gameId = json.optInt("GameID");
        r.groupId = json.optInt("GroupID");
        r.onlineType = json.optInt("OnlineType");
        // optString turns a numeric Count such as 12 into the text "12".
        r.count = json.optString("Count");
    }

    public static class OnlineNumberData {
        public int code;
        public String message = "";
        public List<OnlineNumberItem> items = new ArrayList<>();
    }

    /**
     * items is cleared before filling, so a reused OnlineNumberData holds only this reply's rows.
     * A missing Items leaves it empty.
     */
    static void read(JSONObject json, OnlineNumberData r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        JSONArray itemsArray = json.optJSONArray("Items");
        r.items.clear();
        for (int i = 0; itemsArray != null && i < itemsArray.length(); i++) {
            OnlineNumberItem item = new OnlineNumberItem();
            read(itemsArray.getJSONObject(i), item);
            r.items.add(item);
        }
    }

    public static void parse(JSONObject json, OnlineNumberData result) throws JSONException {
        read(json, result);
    }

    /**
     * Only gameId, groupId and onlineType are sent, and count is ignored. For example, items (1,
     * 2, 0) and (3, 0, 1) become a two-element JSON array whose objects carry those GameID,
     * GroupID and OnlineType values. An empty list sends "[]".
     */
    public static void fillParams(Map<String, ? super String> params, List<OnlineNumberItem> items) {
        org.json.JSONArray array = new org.json.JSONArray();
        for (OnlineNumberItem item : items) {
            JSONObject o = new JSONObject();
            try {
                o.put("GameID", item.gameId).put("GroupID", item.groupId).put("OnlineType", item.onlineType);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            array.put(o);
        }
        params.put("Games", array.toString());
    }
}
