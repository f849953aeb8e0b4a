/*
 * Dispatches command 1007 pushes by their numeric Type to one of three listener methods. NOTIFY
 * passes a picture URL and text, while BAG_ITEM and SETTINGS carry no data. Every other outcome is
 * reported through onError and returns false.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the game event push (command 1007): a JSON object ({"Type": NOTIFY with "PictureUrl" and "Text" for the notify box, BAG_ITEM or SETTINGS}). */
public class GameEventObserver extends NativeObserver {
    public static final int COMMAND = 1007;

    public interface Listener {
        void onNotify(String pictureUrl, String text);

        void onBagItemChanged();

        void onSettingsChanged();
    }

    private final Listener listener;
    /**
     * These values are matched against the pushed Type field. Changing one changes which pushes
     * reach each listener method.
     */
    public static final int NOTIFY = 1;
    public static final int BAG_ITEM = 2;
    public static final int SETTINGS = 3;

    public GameEventObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // getInt throws JSONException when Type is missing or not numeric, and the catch below
            // handles that. The value is read again in the default branch only to build the
            // message.
            switch (json.getInt("Type")) {
                case NOTIFY:
                    // optString yields "" for a missing PictureUrl or Text, so a notify push
                    // without them still reaches onNotify.
                    listener.onNotify(json.optString("PictureUrl"), json.optString("Text"));
                    break;
                case BAG_ITEM:
                    listener.onBagItemChanged();
                    break;
                case SETTINGS:
                    listener.onSettingsChanged();
                    break;
                // Any other Type, for example 0 or 4, is reported as unknown and returns false
                // without calling the listener.
                default:
                    onError("unknown game event type " + json.getInt("Type"));
                    return false;
            }
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
