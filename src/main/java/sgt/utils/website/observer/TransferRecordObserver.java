/*
 * Turns each new transfer push into a bare listener call; TransferNo is not passed on.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the new transfer push (command 1028): a JSON object ({"TransferNo"}). */
public class TransferRecordObserver extends NativeObserver {
    public static final int COMMAND = 1028;

    public interface Listener {
        void onTransferRecord();
    }

    private final Listener listener;

    public TransferRecordObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // The object is built only to check the payload: malformed text goes to onError and
            // returns false, and onTransferRecord runs only when the text parses.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            listener.onTransferRecord();
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
