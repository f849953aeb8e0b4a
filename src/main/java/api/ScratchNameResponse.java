/*
 * Turns a top-level JSON array of scratch card games into a new list of ScratchName entries, each
 * with its ID, name and game type.
 */
package api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetScratchGameList.ashx: the scratch card games (a JSON array). */
public final class ScratchNameResponse {
    private ScratchNameResponse() {
    }

    public static class ScratchName {
        public int id;
        public String name = "";
        public int typeId;
    }

    static void read(JSONObject json, ScratchName r) throws JSONException {
        r.id = json.optInt("ID");
        r.name = json.optString("Name");
        r.typeId = json.optInt("GameTypeID");
    }

    /**
     * Returns a fresh list on each call, in array order. An empty array gives an empty list, and
     * an element that is not an object throws JSONException.
     */
    public static List<ScratchName> parse(JSONArray array) throws JSONException {
        List<ScratchName> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ScratchName item = new ScratchName();
            read(array.getJSONObject(i), item);
            list.add(item);
        }
        return list;
    }
}
