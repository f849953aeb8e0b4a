/*
 * Turns command 1010 pushes, the system setting change, into a bare call of
 * Listener.onSysConfigChanged. The constructor registers the command with the base observer.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the system setting change push (command 1010): a JSON object ({"Name"}). */
public class MoneyObserver extends NativeObserver {
    public static final int COMMAND = 1010;

    public interface Listener {
        void onSysConfigChanged();
    }

    private final Listener listener;

    public MoneyObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // The listener is told only when the body parses as a UTF-8 JSON object, and Name is
            // not passed on. A body that fails to parse goes to onError and returns false.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            listener.onSysConfigChanged();
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
