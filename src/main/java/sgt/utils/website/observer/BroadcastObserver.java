/*
 * Turns command 1004 pushes into a bare call of Listener.onAvatarChanged. The constructor
 * registers the command with the base observer, and onPush handles each body.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the avatar change push (command 1004): a JSON object ({"MemberID"}). */
public class BroadcastObserver extends NativeObserver {
    public static final int COMMAND = 1004;

    public interface Listener {
        void onAvatarChanged();
    }

    private final Listener listener;

    public BroadcastObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // The listener is told only when the body parses as a UTF-8 JSON object, and MemberID
            // is not read. A body that fails to parse goes to onError and returns false.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            listener.onAvatarChanged();
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
