/*
 * Turns the chat channel reply into one Item per element of Items, keeping each Name. Without
 * Items the list is empty; an element that isn't an object gives null from optJSONObject, so the
 * loop throws.
 */
package response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reply of ChannelListRequest: the real-time chat channels ("Items": [{"Name"}]). */
public class ChannelData {
    public static class Item {
        public String name;
    }

    public static List<Item> parse(JSONObject json) {
        List<Item> list = new ArrayList<>();
        JSONArray items = json.optJSONArray("Items");
        for (int i = 0; items != null && i < items.length(); i++) {
            Item item = new Item();
            item.name = items.optJSONObject(i).optString("Name");
            list.add(item);
        }
        return list;
    }
}
