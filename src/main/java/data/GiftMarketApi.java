package data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetGiftMarketList.ashx: the gift market's items of a type. */
public final class GiftMarketApi {
    private GiftMarketApi() {
    }

    public static class GiftMarketItem {
        public int itemId;
        public String name = "";
        public long price;
        public String imageUrl = "";
    }

    static void read(JSONObject json, GiftMarketItem r) throws JSONException {
        r.itemId = json.optInt("ItemID");
        r.name = json.optString("Name");
        r.price = json.optLong("Price");
        r.imageUrl = json.optString("ImageUrl");
    }

    public static class GiftMarketListResult {
        public int code;
        public String message = "";
        public List<GiftMarketItem> items = new ArrayList<>();
    }

    static void read(JSONObject json, GiftMarketListResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        JSONArray itemsArray = json.optJSONArray("Items");
        r.items.clear();
        for (int i = 0; itemsArray != null && i < itemsArray.length(); i++) {
            GiftMarketItem item = new GiftMarketItem();
            read(itemsArray.getJSONObject(i), item);
            r.items.add(item);
        }
    }

    public static GiftMarketListResult parse(JSONObject json) throws JSONException {
        GiftMarketListResult result = new GiftMarketListResult();
        read(json, result);
        return result;
    }

    public static void putParameters(Map<String, ? super String> params, int type, int subType) {
        params.put("Type", String.valueOf(type));
        params.put("SubType", String.valueOf(subType));
    }
}
