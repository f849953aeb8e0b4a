/*
 * Passes on the lobby duration from schedule pushes, but only from those whose member and token
 * match the pair given at construction.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the lobby schedule push (command 1013): a JSON object ({"MemberID", "Token", "LobbyDuration"}) for one member's reconnect token. */
public class ScheduledObserver extends NativeObserver {
    public static final int COMMAND = 1013;

    public interface Listener {
        void onScheduled(int lobbyDuration);
    }

    private final Listener listener;
    /**
     * The member and token fixed here decide which pushes reach the listener; a different member
     * or token needs a new observer.
     */
    private final int memberId;
    private final String token;

    public ScheduledObserver(Listener listener, int memberId, String token) {
        super(COMMAND);
        this.listener = listener;
        this.memberId = memberId;
        this.token = token;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // A push for anyone else returns false with no callback and no log. A missing MemberID
            // reads as 0, so it matches only a memberId of 0.
            if (json.optInt("MemberID") != memberId || !token.equals(json.optString("Token"))) {
                return false;
            }
            // A missing LobbyDuration is passed on as 0.
            listener.onScheduled(json.optInt("LobbyDuration"));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
