package protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The marquee push: a JSON array of items (a win, a jackpot, a scratch card prize, ...). */
public final class MarqueeData {
    private MarqueeData() {
    }

    public static class Item {
        public int id;
        public int type;
        public int gameId;
        public int subId;
        public String level = "0";
        public long amount;
        public long time;
        public String color = "#FFFFFF";
        /** The template's arguments, comma separated (the whole text when there's no template). */
        public String params = "";
    }

    public static List<Item> parseList(JSONArray array) throws JSONException {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Item item = new Item();
            item.id = o.optInt("ID");
            item.type = o.optInt("Type");
            item.gameId = o.optInt("GameID");
            item.subId = o.optInt("SubID");
            item.level = o.optString("Level", "0");
            item.amount = o.optLong("Amount");
            item.time = o.optLong("Time");
            item.color = o.optString("Color", "#FFFFFF");
            item.params = o.optString("Params");
            items.add(item);
        }
        return items;
    }
}
