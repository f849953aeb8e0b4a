/*
 * Parses the event reply into a caller-owned Response, one Night08Item per Items entry. Every item
 * is stamped with the reply's single ServerTime. That lets each endTime be compared against the
 * website's clock rather than the device's.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The 08-night event games (Night08.ashx): each game's event status and when it ends. */
public final class Night08Data {
    private Night08Data() {
    }

    public static class Night08Item {
        public int gameId;
        public String gameName = "";
        /** 1: announced, 2: running (the game opens), 3: over. */
        public int status;
        /** Unix seconds, in the website's clock. */
        public long endTime;
        public long serverTime;
    }

    public static class Response {
        public int code;
        public String message = "";
        public List<Night08Item> items = new ArrayList<>();
    }

    public static void parse(JSONObject json, Response result) throws JSONException {
        result.code = json.getInt("Code");
        result.message = json.optString("Message");
        // ServerTime is read once before the loop and copied into every item. If it is absent,
        // every item gets 0.
        long serverTime = json.optLong("ServerTime");
        JSONArray list = json.optJSONArray("Items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            Night08Item item = new Night08Item();
            // GameID and Status are required in each item. If either is missing, parsing throws
            // and stops, with the earlier items already added.
            item.gameId = entry.getInt("GameID");
            item.gameName = entry.optString("GameName");
            item.status = entry.getInt("Status");
            item.endTime = entry.optLong("EndTime");
            item.serverTime = serverTime;
            result.items.add(item);
        }
    }
}
