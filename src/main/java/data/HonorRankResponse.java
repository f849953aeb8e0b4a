/*
 * Parses the honor reply into a caller-owned Result. Code is read first, then the WinList and
 * RateList arrays, and both arrays go through the same reader into HonorRecord lists. Because that
 * reader clears each list first, a Result can be reused across replies without keeping stale
 * records.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetMemberHonorList.ashx: the member's honor records, the best wins ("WinList") and the best
 * win-to-bet rates ("RateList").
 */
public final class HonorRankResponse {
    private HonorRankResponse() {
    }

    public static class HonorRecord {
        public int gameId;
        public String gameName = "";
        public long winAmount;
        public long betAmount;
        /** "yyyy-MM-ddTHH:mm:ss". */
        public String dateTime = "";
        /** The round's replay page, "" when it has none. */
        public String videoUrl = "";
    }

    public static class Result {
        public int code;
        public List<HonorRecord> winList = new ArrayList<>();
        public List<HonorRecord> rateList = new ArrayList<>();
    }

    /**
     * Only a missing Code throws. A missing or non-array list simply leaves that list empty.
     */
    public static void parse(JSONObject json, Result result) throws JSONException {
        result.code = json.getInt("Code");
        read(json.optJSONArray("WinList"), result.winList);
        read(json.optJSONArray("RateList"), result.rateList);
    }

    /**
     * The list is cleared before filling so that it mirrors the array exactly. A null array leaves
     * it empty, because the null check sits in the loop condition.
     */
    private static void read(JSONArray array, List<HonorRecord> list) throws JSONException {
        list.clear();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            HonorRecord r = new HonorRecord();
            r.gameId = json.optInt("GameID");
            r.gameName = json.optString("GameName");
            r.winAmount = json.optLong("WinAmount");
            r.betAmount = json.optLong("BetAmount");
            r.dateTime = json.optString("DateTime");
            r.videoUrl = json.optString("VideoUrl");
            list.add(r);
        }
    }
}
