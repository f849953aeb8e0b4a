package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The item rules (ItemList.ashx): how each kind of item is named, described and explained. */
public final class ItemRule {
    private ItemRule() {
    }

    public static class ItemRuleEntry {
        public int id;
        public String itemName = "";
        public String description = "";
        /** Formats taking the item's value, e.g. its level ("" when the plain text serves). */
        public String nameFormat = "";
        public String descriptionFormat = "";
        public String titleFormat = "";
        public String infoFormat = "";
        public int subType;
        /** The item's kind (4: a gift market item). */
        public int type;
        /** The value the gift requests send for the item. */
        public String code = "";
        /** The item's explanation: its picture, text and the page it links to. */
        public String imageUrl = "";
        public String info = "";
        public String linkUrl = "";
    }

    public static List<ItemRuleEntry> parse(JSONArray array) throws JSONException {
        List<ItemRuleEntry> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            ItemRuleEntry rule = new ItemRuleEntry();
            rule.id = json.getInt("ItemID");
            rule.itemName = json.optString("ItemName");
            rule.description = json.optString("Description");
            rule.nameFormat = json.optString("NameFormat");
            rule.descriptionFormat = json.optString("DescriptionFormat");
            rule.titleFormat = json.optString("TitleFormat");
            rule.infoFormat = json.optString("InfoFormat");
            rule.subType = json.optInt("SubType");
        rule.type = json.optInt("Type");
            rule.code = json.optString("Code");
            rule.imageUrl = json.optString("ImageUrl");
            rule.info = json.optString("Info");
            rule.linkUrl = json.optString("LinkUrl");
            list.add(rule);
        }
        return list;
    }
}
