/*
 * Reads the array of a room-status push into Data records, one per element, in array order.
 */
package sgt.utils.website.fdsapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The FDS push of game rooms opening and closing: each room's status (3: open). */
public final class GameEnable {
    private GameEnable() {
    }

    public static class Data {
        public int GameID;
        public int GroupID;
        public int StatusID;
    }

    /**
     * Strict: getJSONObject and getInt throw JSONException for a non-object element or a missing
     * or non-numeric key, so one bad entry fails the whole list; an empty array gives an empty
     * list.
     */
    public static List<Data> parse(JSONArray array) throws JSONException {
        List<Data> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            Data data = new Data();
            data.GameID = entry.getInt("GameID");
            data.GroupID = entry.getInt("GroupID");
            data.StatusID = entry.getInt("StatusID");
            list.add(data);
        }
        return list;
    }
}
