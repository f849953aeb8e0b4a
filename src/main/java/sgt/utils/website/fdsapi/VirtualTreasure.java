/*
 * Turns three JSON arrays of a virtual-treasure push into lists of plain records: the pieces held
 * per item type with their expiry, the item type names, and the titles per item type. The three
 * readers share one loop shape, and each record carries an ItemType.
 */
package sgt.utils.website.fdsapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The member's virtual treasures as the website pushes them (VirtualTreasureObserver). */
public final class VirtualTreasure {
    private VirtualTreasure() {
    }

    /** Count pieces of one item type, expiring at ExpirationDate (epoch ms). */
    public static class ItemInfo {
        public int ItemType;
        public long ExpirationDate;
        public int Count;
    }

    public static class ItemTypeInfo {
        public int ItemType;
        public String Name = "";
    }

    public static class TitleInfo {
        public int ItemType;
        public String Title = "";
    }

    /**
     * A null array gives an empty list; a missing or non-numeric key reads as 0 through optInt and
     * optLong, so an item with no ExpirationDate gets 0.
     */
    public static ArrayList<ItemInfo> readItems(JSONArray array) {
        ArrayList<ItemInfo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            ItemInfo item = new ItemInfo();
            item.ItemType = json.optInt("ItemType");
            item.ExpirationDate = json.optLong("ExpirationDate");
            item.Count = json.optInt("Count");
            list.add(item);
        }
        return list;
    }

    /**
     * Same loop as readItems; a missing Name reads as the empty string, which is optString's
     * default.
     */
    public static ArrayList<ItemTypeInfo> readTypes(JSONArray array) {
        ArrayList<ItemTypeInfo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            ItemTypeInfo type = new ItemTypeInfo();
            type.ItemType = json.optInt("ItemType");
            type.Name = json.optString("Name");
            list.add(type);
        }
        return list;
    }

    /**
     * Same loop as readTypes, with Title in place of Name.
     */
    public static ArrayList<TitleInfo> readTitles(JSONArray array) {
        ArrayList<TitleInfo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            TitleInfo title = new TitleInfo();
            title.ItemType = json.optInt("ItemType");
            title.Title = json.optString("Title");
            list.add(title);
        }
        return list;
    }
}
