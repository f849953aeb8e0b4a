/*
 * Turns the reply into one Item per element of Items: a jid made by joining Sid and the given
 * domain with @ (Sid abc and domain d give abc@d), and the waiting Count. A missing Count reads as
 * 0; without Items the list is empty.
 */
package response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reply of CheckUnconfirmedTransactionRequest: per sender, how many transfers still wait. */
public class UnconfirmedTransactionData {
    public static class Item {
        public String jid;
        public int count;
    }

    public static List<Item> parse(JSONObject json, String domain) {
        List<Item> list = new ArrayList<>();
        JSONArray items = json.optJSONArray("Items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject entry = items.optJSONObject(i);
            Item item = new Item();
            item.jid = entry.optString("Sid") + "@" + domain;
            item.count = entry.optInt("Count");
            list.add(item);
        }
        return list;
    }
}
