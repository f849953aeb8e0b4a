/*
 * Parses the treasure reply into a Result holding its code, message and Items, and toJson turns
 * each Item back into JSON for the game. toJson writes the same keys that parse reads, so an item
 * round-trips unchanged.
 */
package parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetTreasureData.ashx: the member's treasures (game items), as a native game is handed them. */
public final class TreasureData {
    private TreasureData() {
    }

    public static class Item {
        public int itemId;
        public int gameId;
        /** 1: usable now. */
        public int state;
        public String name = "";
        public int count;

        /** The item as message 6 hands it to the game. */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("ItemID", itemId).put("GameID", gameId).put("State", state).put("Name", name).put("Count", count);
            } catch (JSONException e) {
                // A JSONException here is rethrown unchecked, so callers of toJson need no try
                // block.
                throw new IllegalStateException(e);
            }
            return json;
        }
    }

    public static class Result {
        public int resultCode;
        public String message = "";
        public List<Item> items = new ArrayList<>();
    }

    public static Result parse(JSONObject json) throws JSONException {
        Result result = new Result();
        // Code is mandatory; Message and Items are not.
        result.resultCode = json.getInt("Code");
        result.message = json.optString("Message");
        JSONArray array = json.optJSONArray("Items");
        // An absent Items key leaves the list empty, and item fields missing from an element read
        // as 0 or "".
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject one = array.getJSONObject(i);
            Item item = new Item();
            item.itemId = one.optInt("ItemID");
            item.gameId = one.optInt("GameID");
            item.state = one.optInt("State");
            item.name = one.optString("Name");
            item.count = one.optInt("Count");
            result.items.add(item);
        }
        return result;
    }
}
