/*
 * Reads the ad-by-point reply into an ADByPointResult the caller owns, and builds the request's
 * four parameters. The result's read walks Items and hands each element to the item overload of
 * read, which in turn walks that item's AdItems. A missing array at either level just leaves its
 * list empty.
 */
package protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetADByPoint.ashx: the ad shown at a point of the lobby (position, ad URL, its items). */
public final class ADByPointData {
    private ADByPointData() {
    }

    public static class ADByPointItem {
        public int gameId;
        public int groupId;
        public String iconPath = "";
        /** The zone the ads show in, and its ads (image path under slot 2, link). */
        public int zoneId;
        public List<AdItem> adItems = new ArrayList<>();
    }

    public static class AdItem {
        public String path = "";
        public String link = "";
    }

    static void read(JSONObject json, ADByPointItem r) throws JSONException {
        r.gameId = json.optInt("GameID");
        r.groupId = json.optInt("GroupID");
        r.iconPath = json.optString("IconPath");
        r.zoneId = json.optInt("ZoneID");
        // The result reader creates each item fresh, so adItems starts empty and needs no clearing
        // here.
        JSONArray ads = json.optJSONArray("AdItems");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            AdItem ad = new AdItem();
            ad.path = ads.getJSONObject(i).optString("Path");
            ad.link = ads.getJSONObject(i).optString("Link");
            r.adItems.add(ad);
        }
    }

    public static class ADByPointResult {
        public int position;
        public String adUrl = "";
        public List<ADByPointItem> items = new ArrayList<>();
    }

    static void read(JSONObject json, ADByPointResult r) throws JSONException {
        r.position = json.optInt("Position");
        r.adUrl = json.optString("AdUrl");
        JSONArray itemsArray = json.optJSONArray("Items");
        // Clearing first lets a caller reuse one result object: a second parse replaces the items
        // instead of appending to them.
        r.items.clear();
        for (int i = 0; itemsArray != null && i < itemsArray.length(); i++) {
            ADByPointItem item = new ADByPointItem();
            // Java picks the ADByPointItem overload of read from the type of item.
            read(itemsArray.getJSONObject(i), item);
            r.items.add(item);
        }
    }

    public static void parse(JSONObject json, ADByPointResult result) throws JSONException {
        read(json, result);
    }

    public static void buildParams(Map<String, ? super String> params, int adType, int positionX, int positionY, int zoneId) {
        // Each int is sent as its decimal text, for example positionX 120 as "120".
        params.put("AdType", String.valueOf(adType));
        params.put("PositionX", String.valueOf(positionX));
        params.put("PositionY", String.valueOf(positionY));
        params.put("ZoneID", String.valueOf(zoneId));
    }
}
