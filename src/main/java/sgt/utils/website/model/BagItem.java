package sgt.utils.website.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An item of the bag as the bag's dialogs list it (a box opened, an item newly got). */
public class BagItem {
    public int itemId = 0;
    public String itemName = "";
    public String iconUrl = "";
    public String title = "";
    public String award = "";
    public String info = "";
    public int type = 0;
    /** "1": the item belongs to a campaign (the bag's campaign tab), else to the gifts. */
    public String flag = "";

    /** Reads an array of ItemID, ItemName, IconUrl, Title, Award, Info, Type, Flag objects. */
    public static List<BagItem> parseList(JSONArray array) {
        List<BagItem> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            BagItem item = new BagItem();
            item.itemId = json.optInt("ItemID");
            item.itemName = json.optString("ItemName");
            item.iconUrl = json.optString("IconUrl");
            item.title = json.optString("Title");
            item.award = json.optString("Award");
            item.info = json.optString("Info");
            item.type = json.optInt("Type");
            item.flag = json.optString("Flag");
            list.add(item);
        }
        return list;
    }
}
