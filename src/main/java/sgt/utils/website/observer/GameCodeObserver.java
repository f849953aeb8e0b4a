/*
 * Decodes command 1008 pushes with JpLevelPush.parse and hands the resulting Data to
 * Listener.onJpLevelChanged. The constructor registers the command with the base observer, and
 * onPush does the decoding.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import push.JpLevelPush;

/** Observer of the jackpot level push (command 1008): a JSON object (see JpLevelPush). */
public class GameCodeObserver extends NativeObserver {
    public static final int COMMAND = 1008;

    public interface Listener {
        void onJpLevelChanged(JpLevelPush.Data data);
    }

    private final Listener listener;

    public GameCodeObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // The body is decoded as UTF-8 and must be a JSON object. If it is not, or if the
            // parse throws JSONException, the listener is skipped, onError gets the message and
            // false is returned.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            listener.onJpLevelChanged(JpLevelPush.parse(json));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
