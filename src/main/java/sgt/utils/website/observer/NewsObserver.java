/*
 * Turns each news push into one listener call: the bytes are read as UTF-8 JSON, the three fields
 * are pulled out, and a parse failure goes to onError instead of the listener.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the news push (command 1011): a JSON object ({"Code", "MsgID", "Content"}). */
public class NewsObserver extends NativeObserver {
    public static final int COMMAND = 1011;

    public interface Listener {
        void onNews(String code, int msgId, String content);
    }

    private final Listener listener;

    public NewsObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // Code and MsgID are required, so a payload lacking either one reports the
            // JSONException through onError and returns false without calling onNews. A missing
            // Content arrives as an empty string.
            listener.onNews(json.getString("Code"), json.getInt("MsgID"), json.optString("Content"));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
