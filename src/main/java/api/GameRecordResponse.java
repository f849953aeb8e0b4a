/*
 * Parses a page of game records into Result, reading each element of Records into a new Record,
 * and builds the seven query parameters for that page. The caller's Result is refilled, with its
 * list cleared first.
 */
package api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GameRecord.ashx: a page of the member's game records. */
public final class GameRecordResponse {
    private GameRecordResponse() {
    }

    public static class Record {
        public String date = "";
        /** The row's number in the member's records and its round's time (the detail screen's columns). */
        public int number;
        public String time = "";
        public int gameId;
        public String gameName = "";
        public double bet;
        public double point;
    }

    static void read(JSONObject json, Record r) throws JSONException {
        r.date = json.optString("Date");
        r.number = json.optInt("No");
        r.time = json.optString("Time");
        r.gameId = json.optInt("GameID");
        r.gameName = json.optString("GameName");
        // optDouble with 0 as the fallback makes a missing or non-numeric bet or point read as 0
        // rather than NaN.
        r.bet = json.optDouble("Bet", 0);
        r.point = json.optDouble("Point", 0);
    }

    public static class Result {
        public int code;
        public List<Record> records = new ArrayList<>();
    }

    static void read(JSONObject json, Result r) throws JSONException {
        r.code = json.getInt("Code");
        JSONArray recordsArray = json.optJSONArray("Records");
        // Without the clear, a reused Result would keep the records of the previous page; a
        // missing Records array leaves the list empty.
        r.records.clear();
        for (int i = 0; recordsArray != null && i < recordsArray.length(); i++) {
            Record item = new Record();
            read(recordsArray.getJSONObject(i), item);
            r.records.add(item);
        }
    }

    public static void parse(JSONObject json, Result result) throws JSONException {
        read(json, result);
    }

    /**
     * Every argument goes in as text, so a pageIndex of 2 becomes "2" and a null date becomes
     * "null". Earlier values in the map for these keys are replaced.
     */
    public static void addParams(Map<String, ? super String> params, int gameId, int pageIndex, String beginDate, String endDate, int startRow, int rowCount, int sortType) {
        params.put("GameID", String.valueOf(gameId));
        params.put("PageIndex", String.valueOf(pageIndex));
        params.put("BeginDate", String.valueOf(beginDate));
        params.put("EndDate", String.valueOf(endDate));
        params.put("StartRow", String.valueOf(startRow));
        params.put("RowCount", String.valueOf(rowCount));
        params.put("SortType", String.valueOf(sortType));
    }
}
