/*
 * Keeps reserve-seat data in the private preferences file reserve_seat_log: an int id, and push
 * entries under keys of push_ followed by a time. It also turns seat items into a JSON array
 * string. init must run before getInstance returns non-null. Writers use apply and return this, so
 * calls chain and later reads see the new values.
 */
package reserve;

import android.content.Context;
import android.content.SharedPreferences;

import data.ReserveSeatInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveSeatLog {

    private static ReserveSeatLog instance;
    private final SharedPreferences prefs;

    private ReserveSeatLog(Context ctx) {
        prefs = ctx.getSharedPreferences("reserve_seat_log", Context.MODE_PRIVATE);
    }

    public static void init(Context ctx) {
        if (instance == null) {
            instance = new ReserveSeatLog(ctx.getApplicationContext());
        }
    }

    public static ReserveSeatLog getInstance() {
        return instance;
    }

    public int getId() {
        // -1 when no id has been stored, or after clear.
        return prefs.getInt("id", -1);
    }

    public ReserveSeatLog setId(final int id) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("id", id);
        editor.apply();
        return this;
    }

    public List<String> getPushEntries() {
        final List<String> entries = new ArrayList<>();
        final Map<String, ?> keys = prefs.getAll();
        // Order follows the map's iteration, not time order; the id key never matches the prefix.
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().startsWith("push_")) {
                entries.add(prefs.getString(entry.getKey(), ""));
            }
        }
        return entries;
    }

    public ReserveSeatLog putPushEntry(final long time, final String json) {
        final SharedPreferences.Editor editor = prefs.edit();
        // Two entries with the same time share one key, so the later json overwrites the earlier.
        editor.putString("push_" + time, json);
        editor.apply();
        return this;
    }

    public String toJson(final List<ReserveSeatInfo.ReserveSeatItem> list) {
        String result = "";
        try {
            final JSONArray array = new JSONArray();
            // One item with gameId 5 gives [{"game_id":5,...}]; an empty list gives "[]", and a
            // JSONException leaves the empty string.
            for (ReserveSeatInfo.ReserveSeatItem item : list) {
                final JSONObject info = new JSONObject();
                info.put("game_id", item.gameId);
                info.put("group_id", item.groupId);
                info.put("seat_umber", item.seatNumber);
                info.put("remain_time", item.remainTime);
                array.put(info);
            }
            result = array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public ReserveSeatLog clear() {
        // Removes the id as well as every push entry.
        prefs.edit().clear().apply();
        return this;
    }
}
