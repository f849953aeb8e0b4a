/*
 * Decodes command 1002 pushes into a list of MarqueeData items and hands the whole list to
 * Listener.onResponse. The constructor registers the command with the base observer.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import protocol.MarqueeData;

/** Observer of the Marquee push (command 1002): a JSON array of items. */
public class MarqueeListObserver extends NativeObserver {
    public static final int COMMAND = 1002;

    public interface Listener {
        void onResponse(List<MarqueeData.Item> response);
    }

    private final Listener listener;

    public MarqueeListObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // The array is parsed in full before the listener runs. A body that is not a JSON
            // array throws JSONException, is reported through onError and returns false.
            listener.onResponse(MarqueeData.parseList(new JSONArray(new String(data, StandardCharsets.UTF_8))));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
