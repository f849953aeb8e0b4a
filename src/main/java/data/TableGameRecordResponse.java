/*
 * Reads one page of table game records. Code is required, Count is copied as given, and each
 * Records object becomes a TableGameRecord appended in array order to the caller's Result.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetTableGameRecord.ashx: a page of the member's point changes in one table game. */
public final class TableGameRecordResponse {
    private TableGameRecordResponse() {
    }

    public static class TableGameRecord {
        public int number;
        public String time = "";
        public String type = "";
        public double point;
        public String memo = "";
    }

    public static class Result {
        public int code;
        public String message = "";
        /**
         * Taken from the reply's Count rather than from records.size(), so it is not tied to the
         * number of rows parsed on this page.
         */
        public int count;
        public List<TableGameRecord> records = new ArrayList<>();
    }

    public static void parse(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.count = json.optInt("Count");
        JSONArray rows = json.optJSONArray("Records");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            TableGameRecord record = new TableGameRecord();
            record.number = row.optInt("No");
            record.time = row.optString("Time");
            record.type = row.optString("Type");
            // The explicit default makes a missing or non-numeric Point give 0 instead of the NaN
            // that optDouble returns otherwise.
            record.point = row.optDouble("Point", 0);
            record.memo = row.optString("Memo");
            r.records.add(record);
        }
    }
}
