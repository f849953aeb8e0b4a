/*
 * Reads the festival background list into a FestivalBgResult the caller owns. Code is required.
 * Each List object becomes one FestivalItem in array order, and a missing list gives no items.
 */
package df;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetFestivalBg.ashx: the festival backgrounds, each for some platforms and a time span. */
public final class FestivalBgData {
    private FestivalBgData() {
    }

    public static class FestivalItem {
        public String platform = "";
        public String url = "";
        public int type;
        public String startTime = "";
        public String endTime = "";
    }

    public static class FestivalBgResult {
        public int code;
        public List<FestivalItem> items = new ArrayList<>();
    }

    public static void parse(JSONObject json, FestivalBgResult r) throws JSONException {
        r.code = json.getInt("Code");
        JSONArray list = json.optJSONArray("List");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            FestivalItem item = new FestivalItem();
            // Lowercased so that "Android" and "ANDROID" both compare equal to "android".
            // toLowerCase uses the default locale.
            item.platform = o.optString("Platform").toLowerCase();
            item.url = o.optString("Url");
            item.type = o.optInt("Type");
            // Start and end times stay as the reply's strings; nothing here parses or checks them.
            item.startTime = o.optString("StartTime");
            item.endTime = o.optString("EndTime");
            r.items.add(item);
        }
    }
}
