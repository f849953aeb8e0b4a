/*
 * Turns each reserved seats push into a listener call with a parsed seat list, decoding the bytes
 * as UTF-8 JSON and handing the array to ReserveSeatInfo.parse.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import data.ReserveSeatInfo;

/** Observer of the member's reserved seats push (command 1027): a JSON array of seats. */
public class ReserveSeatObserver extends NativeObserver {
    public static final int COMMAND = 1027;

    public interface Listener {
        void onReserveSeats(List<ReserveSeatInfo.ReserveSeatItem> reserveSeats);
    }

    private final Listener listener;

    public ReserveSeatObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // The top-level text must be a JSON array, since a JSON object there throws. Any
            // JSONException, whether from building the array or raised inside
            // ReserveSeatInfo.parse, goes to onError with a false result and no listener call.
            listener.onReserveSeats(ReserveSeatInfo.parse(new JSONArray(new String(data, StandardCharsets.UTF_8))));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
