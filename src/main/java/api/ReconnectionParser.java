/*
 * Lists the game rooms the member can rejoin. ReconnectionResult holds the reply's code and sid,
 * and each element of GameRoomList is read into a new ReconnectionInfo with its game, group and
 * seat.
 */
package api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** ReconnectionAPI.ashx: the game rooms the member can reconnect to. */
public final class ReconnectionParser {
    private ReconnectionParser() {
    }

    public static class ReconnectionInfo {
        public int gameId;
        public String gameName = "";
        public int groupId;
        public int seatNumber;
    }

    /**
     * All keys here are optional, so a missing seat or group reads as 0.
     */
    static void read(JSONObject json, ReconnectionInfo r) throws JSONException {
        r.gameId = json.optInt("GameID");
        r.gameName = json.optString("GameName");
        r.groupId = json.optInt("GroupID");
        r.seatNumber = json.optInt("SeatNumber");
    }

    public static class ReconnectionResult {
        public int resultCode;
        public String sid = "";
        public List<ReconnectionInfo> gameRoomList = new ArrayList<>();
    }

    static void read(JSONObject json, ReconnectionResult r) throws JSONException {
        // Code is required and throws JSONException when absent; sid falls back to an empty
        // string.
        r.resultCode = json.getInt("Code");
        r.sid = json.optString("Sid");
        JSONArray gameRoomListArray = json.optJSONArray("GameRoomList");
        // The list is cleared so a reused result holds only this reply's rooms; a missing
        // GameRoomList leaves it empty.
        r.gameRoomList.clear();
        for (int i = 0; gameRoomListArray != null && i < gameRoomListArray.length(); i++) {
            ReconnectionInfo item = new ReconnectionInfo();
            read(gameRoomListArray.getJSONObject(i), item);
            r.gameRoomList.add(item);
        }
    }

    public static void parse(JSONObject json, ReconnectionResult result) throws JSONException {
        read(json, result);
    }
}
