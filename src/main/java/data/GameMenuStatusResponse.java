/*
 * Parses the game menu status reply into a caller-supplied Status, one Item per entry of "Games".
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The member's game menu status (GetGameMenuStatus.ashx): which games are open to the member. */
public final class GameMenuStatusResponse {
    private GameMenuStatusResponse() {
    }

    public static class Item {
        public int gameId;
        /** 1: open to the member; anything else: closed. */
        public int status;
    }

    public static class Status {
        public int code;
        public String message = "";
        public List<Item> items = new ArrayList<>();
    }

    /**
     * "Code" is required. Items are appended, never cleared, so a reused Status accumulates games
     * across parses. Each entry needs an integer GameID and Status, or JSONException stops the
     * loop with the earlier items kept.
     */
    public static void parse(JSONObject json, Status result) throws JSONException {
        result.code = json.getInt("Code");
        result.message = json.optString("Message");
        JSONArray list = json.optJSONArray("Games");
        for (int i = 0; list != null && i < list.length(); i++) {
            Item item = new Item();
            item.gameId = list.getJSONObject(i).getInt("GameID");
            item.status = list.getJSONObject(i).getInt("Status");
            result.items.add(item);
        }
    }
}
