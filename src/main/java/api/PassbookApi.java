/*
 * Parses a page of the member's point passbook into PassbookResult, reading each element of
 * Records into a new PassbookRecord. It also builds the Type, PageIndex and PageSize parameters
 * for that page. Unlike most replies here, no key is required, and a missing Total reads as 0.
 */
package api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Passbook.ashx: a page of the member's point passbook. */
public final class PassbookApi {
    private PassbookApi() {
    }

    public static class PassbookRecord {
        /** The row's number in the passbook. */
        public int number;
        public String date = "";
        public String name = "";
        /** The other member's nickname, for a transfer. */
        public String nickname = "";
        public double inPoint;
        public double outPoint;
        public double remainderPoint;
        /** Shown under the name (e.g. done, pending). */
        public String status = "";
    }

    static void read(JSONObject json, PassbookRecord r) throws JSONException {
        r.number = json.optInt("No");
        r.date = json.optString("Date");
        r.name = json.optString("Name");
        r.nickname = json.optString("NickName");
        // A missing or non-numeric point amount reads as 0 through the explicit fallback, not NaN.
        r.inPoint = json.optDouble("InPoint", 0);
        r.outPoint = json.optDouble("OutPoint", 0);
        r.remainderPoint = json.optDouble("RemainderPoint", 0);
        r.status = json.optString("Status");
    }

    public static class PassbookResult {
        public int total;
        public List<PassbookRecord> records = new ArrayList<>();
    }

    /**
     * No key is read with a get method, so a missing key never throws here; JSONException can
     * still come from an element of Records that is not an object.
     */
    static void read(JSONObject json, PassbookResult r) throws JSONException {
        r.total = json.optInt("Total");
        JSONArray recordsArray = json.optJSONArray("Records");
        // Clearing lets one result be refilled page after page without mixing rows; a missing
        // Records array leaves the list empty.
        r.records.clear();
        for (int i = 0; recordsArray != null && i < recordsArray.length(); i++) {
            PassbookRecord item = new PassbookRecord();
            read(recordsArray.getJSONObject(i), item);
            r.records.add(item);
        }
    }

    public static void parse(JSONObject json, PassbookResult result) throws JSONException {
        read(json, result);
    }

    /**
     * Parameters go in as decimal text, so page 3 of 20 rows gives a PageIndex of "3" and a
     * PageSize of "20".
     */
    public static void fillParams(Map<String, ? super String> params, int pageIndex, int pageSize, int type) {
        params.put("Type", String.valueOf(type));
        params.put("PageIndex", String.valueOf(pageIndex));
        params.put("PageSize", String.valueOf(pageSize));
    }
}
