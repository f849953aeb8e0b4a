package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** UseSerialNumber.ashx: what a purchase serial gave, one record per reward (type 6: points). */
public final class PurchaseResponse {
    private PurchaseResponse() {
    }

    public static class PurchaseRecord {
        public int code;
        public String message = "";
        public int type;
        public int points;
    }

    public static class PurchaseResult {
        public int code;
        public String message = "";
        public List<PurchaseRecord> records = new ArrayList<>();
    }

    public static void parse(JSONObject json, PurchaseResult r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        JSONArray list = json.optJSONArray("Records");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            PurchaseRecord record = new PurchaseRecord();
            record.code = o.optInt("Code");
            record.message = o.optString("Message");
            record.type = o.optInt("Type");
            record.points = o.optInt("Points");
            r.records.add(record);
        }
    }
}
