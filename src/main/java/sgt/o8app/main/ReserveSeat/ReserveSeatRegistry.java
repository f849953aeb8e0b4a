/*
 * Keeps the reminder groups and their base time in memory and writes each change to private
 * preferences as well, so the constructor of a new process rebuilds the same state from them. init
 * must run before getInstance, which returns null until then; only the first init builds the
 * registry, and later calls are ignored. The groups are stored as a JSON array of objects holding
 * notifyDelay and a seats array; formatGroups writes that shape and parseGroups reads it back, so
 * a field added to one must be added to the other.
 */
package sgt.o8app.main.ReserveSeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reserved-seat groups waiting for their reminder and the elapsed-clock time they were read
 * at (their delays count from it). Kept in preferences as well, so an alarm that wakes the app
 * after its process ended still finds them.
 */
public final class ReserveSeatRegistry {
    private static ReserveSeatRegistry instance;

    private final SharedPreferences prefs;
    private List<SeatGroup> groups = new ArrayList<>();
    private long baseElapsed;

    private ReserveSeatRegistry(Context context) {
        prefs = context.getSharedPreferences("reserve_seat_registry", Context.MODE_PRIVATE);
        // With nothing stored yet, the base time is 0.
        baseElapsed = prefs.getLong("base_elapsed", 0);
        try {
            // Stored text that cannot be read back, such as a seat with a missing key, gives an
            // empty list instead of failing init.
            groups = parseGroups(new JSONArray(prefs.getString("groups", "[]")));
        } catch (JSONException e) {
            groups = new ArrayList<>();
        }
    }

    public static synchronized void init(Context context) {
        // The application context is kept, so the registry does not hold on to the activity or
        // service that first called init.
        if (instance == null) {
            instance = new ReserveSeatRegistry(context.getApplicationContext());
        }
    }

    public static ReserveSeatRegistry getInstance() {
        return instance;
    }

    public synchronized List<SeatGroup> getGroups() {
        // Only the list is copied: its groups are the same objects, and changing one of them is
        // not stored until setGroups runs.
        return new ArrayList<>(groups);
    }

    public synchronized ReserveSeatRegistry setGroups(List<SeatGroup> groups) {
        this.groups = new ArrayList<>(groups);
        // The memory copy changes at once, while apply writes the preferences in the background.
        prefs.edit().putString("groups", formatGroups(groups)).apply();
        return this;
    }

    /** The elapsed-clock time (SystemClock.elapsedRealtime) the groups' delays count from. */
    public synchronized ReserveSeatRegistry setLastUpdated(long elapsed) {
        baseElapsed = elapsed;
        prefs.edit().putLong("base_elapsed", elapsed).apply();
        return this;
    }

    public synchronized long getBaseElapsed() {
        return baseElapsed;
    }

    /** A new id for each reminder, so one doesn't replace the last. */
    public synchronized int getNotificationId() {
        // The counter itself lives in preferences, so ids keep rising across restarts: the first
        // call ever gives 1, the next 2, and so on.
        int id = prefs.getInt("notification_id", 0) + 1;
        prefs.edit().putInt("notification_id", id).apply();
        return id;
    }

    /** The groups as JSON text (kept, and logged for traced members). */
    public String formatGroups(List<SeatGroup> groups) {
        JSONArray array = new JSONArray();
        try {
            for (SeatGroup group : groups) {
                JSONArray seats = new JSONArray();
                for (SeatGroup.SeatReservation seat : group.getSeats()) {
                    // These keys must match what parseGroups reads; note that the seat number is
                    // stored under "seat".
                    seats.put(new JSONObject().put("gameId", seat.getGameId()).put("gameSubId", seat.getGameSubId())
                            .put("gameName", seat.getGameName()).put("seat", seat.getSeatNumber())
                            .put("remainingMs", seat.getRemainingMs()));
                }
                array.put(new JSONObject().put("notifyDelay", group.getNotifyDelay()).put("seats", seats));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    private static List<SeatGroup> parseGroups(JSONArray array) throws JSONException {
        List<SeatGroup> groups = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            SeatGroup group = new SeatGroup();
            group.setNotifyDelay(json.getLong("notifyDelay"));
            JSONArray seats = json.getJSONArray("seats");
            for (int j = 0; j < seats.length(); j++) {
                JSONObject s = seats.getJSONObject(j);
                SeatGroup.SeatReservation seat = new SeatGroup.SeatReservation();
                seat.setGameId(s.getInt("gameId"));
                seat.setGameSubId(s.getInt("gameSubId"));
                seat.setGameName(s.getString("gameName"));
                seat.setSeatNumber(s.getInt("seat"));
                seat.setRemainingMs(s.getLong("remainingMs"));
                // Each seat is added to the list the new group already owns.
                group.getSeats().add(seat);
            }
            groups.add(group);
        }
        return groups;
    }
}
