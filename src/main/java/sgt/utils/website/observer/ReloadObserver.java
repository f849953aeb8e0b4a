/*
 * Turns each room list reload push into a bare listener call; the payload is parsed, but none of
 * its fields are passed on.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the room list reload push (command 1009): a JSON object ({"GameID"}). */
public class ReloadObserver extends NativeObserver {
    public static final int COMMAND = 1009;

    public interface Listener {
        void onReload();
    }

    private final Listener listener;

    public ReloadObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // Parsing still decides the outcome: text that is not a JSON object makes onPush
            // report through onError and return false, and onReload runs only for a well-formed
            // object.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            listener.onReload();
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
