package sgt.utils.website.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One award got by claiming a gift: the item (its rule names it) and the values its formats take. */
public class GiftDetail {
    public int itemId = 0;
    public String value = "";
    public String titleValue = "";
    public String infoValue = "";
    public String info = "";

    /** Reads an array of ItemID, Value, TitleValue, InfoValue, Info objects. */
    public static List<GiftDetail> parseList(JSONArray array) {
        List<GiftDetail> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            GiftDetail detail = new GiftDetail();
            detail.itemId = json.optInt("ItemID");
            detail.value = json.optString("Value");
            detail.titleValue = json.optString("TitleValue");
            detail.infoValue = json.optString("InfoValue");
            detail.info = json.optString("Info");
            list.add(detail);
        }
        return list;
    }
}
