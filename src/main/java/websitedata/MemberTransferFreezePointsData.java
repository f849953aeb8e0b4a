package websitedata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetMemberTransferFreezePoints.ashx: the member's points frozen by pending transfers. */
public final class MemberTransferFreezePointsData {
    private MemberTransferFreezePointsData() {
    }

    /** One pending transfer holding points: when it was made, to whom (laugbe: the receiver), how many, and when they are released. */
    public static class LockItem {
        public int number;
        public String reserveTime = "";
        public String laugbe = "";
        public double point;
        public String removeTime = "";
    }

    public static class Result {
        public int code;
        public String message = "";
        public long freezePoints;
        public List<LockItem> items = new ArrayList<>();
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.freezePoints = json.optLong("FreezePoints");
        JSONArray list = json.optJSONArray("Items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            LockItem item = new LockItem();
            item.number = o.optInt("No");
            item.reserveTime = o.optString("ReserveTime");
            item.laugbe = o.optString("Laugbe");
            item.point = o.optDouble("Point", 0);
            item.removeTime = o.optString("RemoveTime");
            r.items.add(item);
        }
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }
}
