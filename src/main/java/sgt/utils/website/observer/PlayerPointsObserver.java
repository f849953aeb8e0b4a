/*
 * Turns each points push into one listener call with five numbers. The bytes are decoded as UTF-8
 * JSON, and any parse failure goes to onError rather than the listener.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the member's points push (command 1003): the points and the four bank balances. */
public class PlayerPointsObserver extends NativeObserver {
    public static final int COMMAND = 1003;

    public interface Listener {
        void onPlayerPoints(double point, double levelUpBank, double sixBank, double developmentBank, double directorBank);
    }

    private final Listener listener;

    public PlayerPointsObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            JSONObject o = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // Only Point is required and each absent bank reads as 0, so {"Point": 120.5} becomes
            // onPlayerPoints(120.5, 0, 0, 0, 0). A payload without Point returns false after
            // onError.
            listener.onPlayerPoints(o.getDouble("Point"), o.optDouble("LevelUpBank", 0), o.optDouble("SixBank", 0),
                    o.optDouble("DevelopmentBank", 0), o.optDouble("DirectorBank", 0));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
