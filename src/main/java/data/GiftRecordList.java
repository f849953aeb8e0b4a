package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GiftRecord.ashx: one page of the member's gift record. */
public final class GiftRecordList {
    private GiftRecordList() {
    }

    public static class GiftRecordItem {
        public long giftId;
        public String giftName = "";
        public String activityName = "";
        public String imagePath = "";
        public String date = "";
        public String deadline = "";
        public int status;
        /** The action the row's button offers, e.g. exchange for points, or once done what was done (Status 1). */
        public String statusText = "";
        /** Points the gift is worth when exchanged. */
        public double pointValue;
        public int changePointAmount;
        /** What shipping it to an address asks for: the gift's activity and type. */
        public long actId;
        public int type;
    }

    public static List<GiftRecordItem> parse(JSONObject json) throws JSONException {
        List<GiftRecordItem> list = new ArrayList<>();
        JSONArray records = json.getJSONArray("Records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject row = records.getJSONObject(i);
            GiftRecordItem item = new GiftRecordItem();
            item.giftId = row.optLong("GiftID");
            item.giftName = row.optString("GiftName");
            item.activityName = row.optString("ActivityName");
            item.imagePath = row.optString("ImagePath");
            item.date = row.optString("Date");
            item.deadline = row.optString("Deadline");
            item.status = row.optInt("Status");
            item.statusText = row.optString("StatusText");
            item.pointValue = row.optDouble("PointValue", 0);
            item.changePointAmount = row.optInt("ChangePointAmount");
            item.actId = row.optLong("ActID");
            item.type = row.optInt("Type");
            list.add(item);
        }
        return list;
    }
}
