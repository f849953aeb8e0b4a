/*
 * Turns each card upgrade push into a listener call carrying the card name, decoding the bytes as
 * UTF-8 JSON.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the card upgrade push (command 1012): a JSON object ({"CardName"}). */
public class RechargeObserver extends NativeObserver {
    public static final int COMMAND = 1012;

    public interface Listener {
        void onCardUpgrade(String cardName);
    }

    private final Listener listener;

    public RechargeObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // CardName is required: when it is missing, getString throws, onError logs the message
            // and onPush returns false without calling the listener.
            listener.onCardUpgrade(json.getString("CardName"));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
