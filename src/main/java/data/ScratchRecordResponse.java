/*
 * Fills a caller-supplied Result from the scratch-record reply. Code, Message and Count are read
 * first, then one ScratchRecord per Records entry is appended to records.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetScratchRecord.ashx: a page of the member's scratch cards in one scratch game. */
public final class ScratchRecordResponse {
    private ScratchRecordResponse() {
    }

    public static class ScratchRecord {
        public int number;
        public String time = "";
        public double bet;
        public double prize;
        public double point;
    }

    public static class Result {
        public int code;
        public String message = "";
        public int count;
        public List<ScratchRecord> records = new ArrayList<>();
    }

    public static void parse(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        // Count is read separately from the Records array, so it need not equal the number of
        // records parsed.
        r.count = json.optInt("Count");
        JSONArray rows = json.optJSONArray("Records");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ScratchRecord record = new ScratchRecord();
            // The record number comes from the No key and is 0 when absent.
            record.number = row.optInt("No");
            record.time = row.optString("Time");
            // Bet, Prize and Point pass 0 as a fallback, because optDouble without one returns NaN
            // for a missing key.
            record.bet = row.optDouble("Bet", 0);
            record.prize = row.optDouble("Prize", 0);
            record.point = row.optDouble("Point", 0);
            r.records.add(record);
        }
    }
}
