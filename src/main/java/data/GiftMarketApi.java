package data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.model.Gift;

/** GetGiftMarketList.ashx: the gift market's items, a page at a time. */
public final class GiftMarketApi {
    private GiftMarketApi() {
    }

    public static class GiftMarketItem {
        public int itemId;
        public String name = "";
        public long price;
        public String imageUrl = "";
        /** What the gift requests ask for to get it. */
        public Gift gift = new Gift();
        /** Levels needed to get it: the member's and the VIP level. */
        public int openLevel;
        public int requiredLevel;
        public String expireTime = "";
    }

    static void read(JSONObject json, GiftMarketItem r) throws JSONException {
        r.itemId = json.optInt("ItemID");
        r.name = json.optString("Name");
        r.price = json.optLong("Price");
        r.imageUrl = json.optString("ImageUrl");
        r.gift.actId = json.optInt("ActID", r.itemId);
        r.gift.code = json.optString("Code");
        r.gift.subType = json.optInt("SubType");
        r.openLevel = json.optInt("OpenLevel");
        r.requiredLevel = json.optInt("RequiredLevel");
        r.expireTime = json.optString("ExpireTime");
    }

    public static class GiftMarketListResult {
        public int code;
        public String message = "";
        /** All the market's items, on every page. */
        public int total;
        public List<GiftMarketItem> items = new ArrayList<>();
    }

    static void read(JSONObject json, GiftMarketListResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.total = json.optInt("Total");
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

    /** The page asked for (from 1) and its size, as the bag and the treasure page ask. */
    public static void putParameters(Map<String, ? super String> params, int pageIndex, int pageSize) {
        params.put("PageIndex", String.valueOf(pageIndex));
        params.put("PageSize", String.valueOf(pageSize));
    }
}
