/*
 * Builds the GetSeatStatus request and turns its reply, a bare JSON array, into Seat objects.
 * parse wraps the array under "Seats" in a new object so the object reader can fill seats, then
 * keeps the raw array as seatState. The Seat reader uses opt getters, so a missing field becomes 0
 * or the empty string.
 */
package protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetSeatStatus.ashx: the seats of a table (a JSON array of seats). */
public final class SeatStatusData {
    private SeatStatusData() {
    }

    public static class Seat {
        public int seatId;
        public int status;
        public int memberId;
        public String nickname = "";
    }

    static void read(JSONObject json, Seat r) throws JSONException {
        r.seatId = json.optInt("SeatID");
        r.status = json.optInt("Status");
        r.memberId = json.optInt("MemberID");
        r.nickname = json.optString("NickName");
    }

    public static class SeatStatusResult {
        public List<Seat> seats = new ArrayList<>();
        /** The seats as received, handed on to the game as its "SeatState". */
        public JSONArray seatState = new JSONArray();
    }

    /**
     * Clears seats first, so a reused result holds only this reply's seats. A missing Seats key
     * leaves the list empty, while an element that isn't an object makes getJSONObject throw.
     */
    static void read(JSONObject json, SeatStatusResult r) throws JSONException {
        JSONArray seatsArray = json.optJSONArray("Seats");
        r.seats.clear();
        for (int i = 0; seatsArray != null && i < seatsArray.length(); i++) {
            Seat item = new Seat();
            read(seatsArray.getJSONObject(i), item);
            r.seats.add(item);
        }
    }

    public static void buildParams(Map<String, ? super String> params, int tableId, int roomId, String filter) {
        params.put("TableID", String.valueOf(tableId));
        params.put("RoomID", String.valueOf(roomId));
        params.put("Filter", String.valueOf(filter));
    }

    public static void parse(JSONArray array, SeatStatusResult result) throws JSONException {
        read(new JSONObject().put("Seats", array), result);
        result.seatState = array;
    }
}
