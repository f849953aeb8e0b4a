/*
 * Turns the bulletin push's JSON array into a list of Item objects, one per element and in the
 * array's order. parseList keeps no state between calls.
 */
package protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The bulletin push: a JSON array of bulletins (type 4 = system bulletin, shown Duration s). */
public final class BulletinData {
    private BulletinData() {
    }

    public static class Item {
        public int id;
        public int type;
        public long time;
        public int duration;
        public String content = "";
    }

    /**
     * An element that is not a JSON object makes getJSONObject throw, so one bad entry aborts the
     * whole list. Missing keys fall back to 0 or "" through the opt readers.
     */
    public static List<Item> parseList(JSONArray array) throws JSONException {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Item item = new Item();
            item.id = o.optInt("ID");
            item.type = o.optInt("Type");
            item.time = o.optLong("Time");
            item.duration = o.optInt("Duration");
            item.content = o.optString("Content");
            items.add(item);
        }
        return items;
    }
}
