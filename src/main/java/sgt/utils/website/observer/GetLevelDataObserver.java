/*
 * Reads the Level number from command 1026 pushes and passes it to Listener.onLevelData. The
 * constructor registers the command with the base observer.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the member's level push (command 1026): {"Level": n}. */
public class GetLevelDataObserver extends NativeObserver {
    public static final int COMMAND = 1026;

    public interface Listener {
        void onLevelData(int level);
    }

    private final Listener listener;

    public GetLevelDataObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // getInt throws JSONException when Level is missing or not numeric, so the listener is
            // never called with a default level. Instead the error goes to onError and false is
            // returned.
            listener.onLevelData(new JSONObject(new String(data, StandardCharsets.UTF_8)).getInt("Level"));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
