/*
 * Turns a GetJPInfo array into one record per game, in array order. GameID must be present in
 * every item, or JSONException ends the parse.
 */
package sgt.utils.website.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetJPInfo: each game's jackpot amount (as text), [{"GameID", "Data"}]. */
public final class GetJpInfo {
    private GetJpInfo() {
    }

    public static class ResponseData {
        public int gameID;
        public String data = "0";
    }

    public static List<ResponseData> parse(JSONArray array) throws JSONException {
        List<ResponseData> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            ResponseData d = new ResponseData();
            d.gameID = o.getInt("GameID");
            // A missing Data keeps the amount "0", the same as the field's default.
            d.data = o.optString("Data", "0");
            list.add(d);
        }
        return list;
    }
}
