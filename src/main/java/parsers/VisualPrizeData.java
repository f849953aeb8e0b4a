/*
 * Parses the visual prize list file into Prize objects, one per array element and in the same
 * order, each filled by read.
 */
package parsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** MiscData/VisualPrizeList.json (slot 2): the visual prizes (a JSON array). */
public final class VisualPrizeData {
    private VisualPrizeData() {
    }

    public static class Prize {
        public int id;
        public String name = "";
        public String iconUrl = "";
        public int itemType;
        public String title = "";
        public String description = "";
        public String code = "";
        public int category;
        public int subType;
        public int groupId;
        public String gameName = "";
    }

    /**
     * All eleven fields are optional: an absent number becomes 0 and an absent string becomes "",
     * so only a non-object element in the array can make parsing fail.
     */
    static void read(JSONObject json, Prize r) throws JSONException {
        r.id = json.optInt("ID");
        r.name = json.optString("Name");
        r.iconUrl = json.optString("IconUrl");
        r.itemType = json.optInt("ItemType");
        r.title = json.optString("Title");
        r.description = json.optString("Description");
        r.code = json.optString("Code");
        r.category = json.optInt("Category");
        r.subType = json.optInt("SubType");
        r.groupId = json.optInt("GroupID");
        r.gameName = json.optString("GameName");
    }

    /**
     * Each call returns a new list, and an empty array gives an empty list.
     */
    public static List<Prize> parseList(JSONArray array) throws JSONException {
        List<Prize> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Prize item = new Prize();
            read(array.getJSONObject(i), item);
            list.add(item);
        }
        return list;
    }
}
