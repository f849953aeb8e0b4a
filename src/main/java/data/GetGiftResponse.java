/*
 * Reads the gift reply into a caller-supplied result and builds the "Gifts" request parameter from
 * the gifts asked for. Each item is read by the GiftItem overload of read, and the bag items and
 * gift details are read by BagItem and GiftDetail. All item fields are optional, while the result
 * needs "Code".
 */
package data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import sgt.utils.website.model.BagItem;
import sgt.utils.website.model.Gift;
import sgt.utils.website.model.GiftDetail;

/** GetGifts.ashx / GetAllGifts.ashx: the gifts (bag items) of the member, filtered by the gifts asked for. */
public final class GetGiftResponse {
    private GetGiftResponse() {
    }

    public static class GiftItem {
        public int itemId;
        public int actId;
        public String code = "";
        public int subType;
        public String name = "";
        public int count;
    }

    /**
     * Every field is optional: absent numbers give 0 and absent text gives "".
     */
    static void read(JSONObject json, GiftItem r) throws JSONException {
        r.itemId = json.optInt("ItemID");
        r.actId = json.optInt("ActID");
        r.code = json.optString("Code");
        r.subType = json.optInt("SubType");
        r.name = json.optString("Name");
        r.count = json.optInt("Count");
    }

    public static class GetGiftResult {
        public int resultCode;
        public String resultMessage = "";
        public int total;
        public List<GiftItem> items = new ArrayList<>();
        /** The gifts claimed (they leave the box) and what they gave. */
        public List<BagItem> bagItems = new ArrayList<>();
        public List<GiftDetail> giftDetails = new ArrayList<>();
    }

    /**
     * Throws JSONException when "Code" is missing. The item list is cleared and then refilled, so
     * a reused result keeps only this reply's items. The bag items and gift details are replaced
     * outright by what the two parseList calls return.
     */
    static void read(JSONObject json, GetGiftResult r) throws JSONException {
        r.resultCode = json.getInt("Code");
        r.resultMessage = json.optString("Message");
        r.total = json.optInt("Total");
        JSONArray itemsArray = json.optJSONArray("Items");
        r.items.clear();
        for (int i = 0; itemsArray != null && i < itemsArray.length(); i++) {
            GiftItem item = new GiftItem();
            read(itemsArray.getJSONObject(i), item);
            r.items.add(item);
        }
        r.bagItems = BagItem.parseList(json.optJSONArray("BagItems"));
        r.giftDetails = GiftDetail.parseList(json.optJSONArray("GiftDetails"));
    }

    public static void parse(JSONObject json, GetGiftResult result) throws JSONException {
        read(json, result);
    }

    /**
     * Serialises the gifts, in list order, as one JSON array string under "Gifts". An empty list
     * gives "[]". For example, one gift with actId 5, code A and subType 2 gives an array holding
     * one object with ActID 5, Code "A" and SubType 2. A JSONException while building an entry is
     * rethrown unchecked as IllegalArgumentException.
     */
    public static void fillParameters(Map<String, ? super String> params, List<Gift> gifts) {
        org.json.JSONArray array = new org.json.JSONArray();
        for (Gift gift : gifts) {
            JSONObject o = new JSONObject();
            try {
                o.put("ActID", gift.actId).put("Code", gift.code).put("SubType", gift.subType);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            array.put(o);
        }
        params.put("Gifts", array.toString());
    }
}
