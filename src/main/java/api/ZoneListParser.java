/*
 * Turns the zone list response, a JSON array of objects, into ZoneInfo records: parse walks the
 * array in order and has read copy each object's fields into a fresh record.
 */
package api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetZoneList.ashx: the zones (areas) of the address form (a JSON array). */
public final class ZoneListParser {
    private ZoneListParser() {
    }

    public static class ZoneInfo {
        public String zoneId = "";
        public String zoneName = "";
        public String zoneCode = "";
        public String areaCode = "";
        /** The group (city) the zone is in, numbered from 1. */
        public int groupId;
        public String groupName = "";
    }

    /**
     * A missing or null key does not throw here: strings fall back to optString's empty string and
     * GroupID to optInt's 0.
     */
    static void read(JSONObject json, ZoneInfo r) throws JSONException {
        r.zoneId = json.optString("ZoneID");
        r.zoneName = json.optString("ZoneName");
        r.zoneCode = json.optString("ZoneCode");
        r.areaCode = json.optString("AreaCode");
        // A value of 0 means GroupID was absent or not a number, since real groups start at 1.
        r.groupId = json.optInt("GroupID");
        r.groupName = json.optString("GroupName");
    }

    /**
     * The list keeps the array's order, and an empty array gives an empty list. An element that
     * isn't an object makes getJSONObject throw, so the items read so far are dropped.
     */
    public static List<ZoneInfo> parse(JSONArray array) throws JSONException {
        List<ZoneInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ZoneInfo item = new ZoneInfo();
            read(array.getJSONObject(i), item);
            list.add(item);
        }
        return list;
    }
}
