/*
 * Converts the reserved-seat reply into a new list of ReserveSeatItem, one per element, each
 * filled by read. The reply is a bare JSON array with no Code envelope.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetMemberReserveSeat.ashx: the seats the member has reserved (a JSON array). */
public final class ReserveSeatInfo {
    private ReserveSeatInfo() {
    }

    public static class ReserveSeatItem {
        public int gameId;
        public String gameName = "";
        public int groupId;
        public int seatNumber;
        public long remainTime;
    }

    static void read(JSONObject json, ReserveSeatItem r) throws JSONException {
        r.gameId = json.optInt("GameID");
        r.gameName = json.optString("GameName");
        r.groupId = json.optInt("GroupID");
        r.seatNumber = json.optInt("SeatNumber");
        // RemainTime is read as a long and is 0 when absent.
        r.remainTime = json.optLong("RemainTime");
    }

    /**
     * There is no null check, so the array must be non-null. An element that is not an object
     * throws, and an empty array yields an empty list.
     */
    public static List<ReserveSeatItem> parse(JSONArray array) throws JSONException {
        List<ReserveSeatItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ReserveSeatItem item = new ReserveSeatItem();
            read(array.getJSONObject(i), item);
            list.add(item);
        }
        return list;
    }
}
