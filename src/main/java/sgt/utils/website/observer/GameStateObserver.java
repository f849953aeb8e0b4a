package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer of one room's game state push (command 1006): {"GameID", "GroupID", "State"}, the
 * state text the game server publishes for the room (its fields split by the hall). Takes only
 * the pushes of its own room.
 */
public class GameStateObserver extends NativeObserver {
    public static final int COMMAND = 1006;

    public interface GameStateListener {
        void onStateChanged(String state);
    }

    private final GameStateListener listener;
    private final int gameId;
    private final int groupId;

    public GameStateObserver(GameStateListener listener, int gameId, int groupId) {
        super(COMMAND);
        this.listener = listener;
        this.gameId = gameId;
        this.groupId = groupId;
    }

    @Override
    public boolean matches(int cmd, byte[] data) {
        if (!super.matches(cmd, data) || data == null) {
            return false;
        }
        JSONObject state = parse(data);
        return state != null && state.optInt("GameID") == gameId && state.optInt("GroupID") == groupId;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        JSONObject state = parse(data);
        if (state == null) {
            onError("unreadable game state");
            return false;
        }
        listener.onStateChanged(state.optString("State"));
        return true;
    }

    private static JSONObject parse(byte[] data) {
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }
}
