/*
 * Hands each warning words push to the listener as the raw JSON array decoded from UTF-8 bytes;
 * the rules are not parsed into objects here.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Observer of the chat warning words push (command 1014): a JSON array of rules
 * {"WarningID", "CreateDate", "WarningWord"}.
 */
public class WarningWordObserver extends NativeObserver {
    public static final int COMMAND = 1014;

    public interface WarningWordListener {
        void onWarningWords(JSONArray windcontrol);
    }

    private final WarningWordListener listener;

    public WarningWordObserver(WarningWordListener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // A top-level JSON object or other malformed text throws, so the listener only
            // receives an array. A failure is reported through onError and returns false.
            listener.onWarningWords(new JSONArray(new String(data, StandardCharsets.UTF_8)));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
