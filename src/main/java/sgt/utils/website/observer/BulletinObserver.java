/*
 * Decodes command 1022 pushes into a list of BulletinData items and hands the whole list to
 * Listener.onResponse. The constructor registers the command with the base observer.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import protocol.BulletinData;

/** Observer of the Bulletin push (command 1022): a JSON array of items. */
public class BulletinObserver extends NativeObserver {
    public static final int COMMAND = 1022;

    public interface Listener {
        void onResponse(List<BulletinData.Item> response);
    }

    private final Listener listener;

    public BulletinObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            // The array is parsed in full before the listener runs, so the listener never gets a
            // partial list. A body that is not a JSON array throws, goes to onError and returns
            // false.
            listener.onResponse(BulletinData.parseList(new JSONArray(new String(data, StandardCharsets.UTF_8))));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
