/*
 * Builds a new PurchaseResult from the serial-redemption reply. It reads the overall Code, then
 * one PurchaseRecord per Records entry, each with its own code, type, points and message.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** PurchaseSerial.ashx: what a redeemed serial gave, one record per part (type 6: bonus points). */
public final class PurchaseResponse {
    private PurchaseResponse() {
    }

    public static class PurchaseRecord {
        /** 1: done; else message says why not. */
        public int code;
        public int type;
        public int points;
        public String message = "";
    }

    public static class PurchaseResult {
        public int code;
        public List<PurchaseRecord> records = new ArrayList<>();
    }

    /**
     * Only the top-level Code is required. Per-record keys default to 0 or "", so a record with no
     * Code reads as 0, which means not done. A missing Records gives an empty list.
     */
    public static PurchaseResult parse(JSONObject json) throws JSONException {
        PurchaseResult result = new PurchaseResult();
        result.code = json.getInt("Code");
        JSONArray records = json.optJSONArray("Records");
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject row = records.getJSONObject(i);
            PurchaseRecord record = new PurchaseRecord();
            record.code = row.optInt("Code");
            record.type = row.optInt("Type");
            record.points = row.optInt("Points");
            record.message = row.optString("Message");
            result.records.add(record);
        }
        return result;
    }
}
