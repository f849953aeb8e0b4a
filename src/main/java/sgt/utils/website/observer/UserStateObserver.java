/*
 * Turns each room state push into one listener call with the activity, sub-game flag, game and
 * group, decoding the bytes as UTF-8 JSON.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer of the room state push (command 1029): a room's sub-game (bonus round) started or ended,
 * {"ActivityID", "SubGameFlag" (1: running), "GameID", "GroupID"}.
 */
public class UserStateObserver extends NativeObserver {
    public static final int COMMAND = 1029;

    public interface UserStateListener {
        void onUserStateChanged(int activityId, int subGameFlag, int gameId, int groupId);
    }

    private final UserStateListener listener;

    public UserStateObserver(UserStateListener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            JSONObject state = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // All four fields are read with getInt and have no defaults. One missing or
            // non-numeric field sends the push to onError, returns false and skips the listener
            // entirely.
            listener.onUserStateChanged(state.getInt("ActivityID"), state.getInt("SubGameFlag"),
                    state.getInt("GameID"), state.getInt("GroupID"));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
