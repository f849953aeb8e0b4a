/*
 * Turns the expired-items reply into a fresh list of items, one per entry of "Items", with absent
 * fields left at 0 or "".
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetExpiredItem.ashx: the member's items that expired since the last look. */
public final class ExpiredItemResponse {
    private ExpiredItemResponse() {
    }

    public static class ExpiredItem {
        public int itemId;
        public String name = "";
        public int count;
        public String iconUrl = "";
        public String date = "";

        @Override
        public String toString() {
            // For example, name Gem, count 3 and date text d give "Gem x3 (d)".
            return name + " x" + count + " (" + date + ")";
        }
    }

    /**
     * Returns a new list each call, which is empty when "Items" is missing or not an array. An
     * entry that isn't a JSON object throws JSONException and discards the partial list.
     */
    public static List<ExpiredItem> parse(JSONObject json) throws JSONException {
        List<ExpiredItem> list = new ArrayList<>();
        JSONArray items = json.optJSONArray("Items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject row = items.getJSONObject(i);
            ExpiredItem item = new ExpiredItem();
            item.itemId = row.optInt("ItemID");
            item.name = row.optString("Name");
            item.count = row.optInt("Count");
            item.iconUrl = row.optString("IconUrl");
            item.date = row.optString("Date");
            list.add(item);
        }
        return list;
    }
}
