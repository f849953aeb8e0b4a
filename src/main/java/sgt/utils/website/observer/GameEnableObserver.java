/*
 * Decodes command 1024 pushes into a list of GameEnable.Data with GameEnable.parse and passes the
 * list to Listener.onGameEnableChanged. The constructor registers the command with the base
 * observer.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.fdsapi.GameEnable;

/** Observer of the game-enable push (command 1024): a JSON array of rooms and their status. */
public class GameEnableObserver extends NativeObserver {
    public static final int COMMAND = 1024;

    public interface Listener {
        void onGameEnableChanged(List<GameEnable.Data> data);
    }

    private final Listener listener;

    public GameEnableObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // The list is built before the listener is called. A body that is not a JSON array
            // fails the JSONArray constructor, is reported through onError and returns false.
            listener.onGameEnableChanged(GameEnable.parse(new JSONArray(new String(data, StandardCharsets.UTF_8))));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
