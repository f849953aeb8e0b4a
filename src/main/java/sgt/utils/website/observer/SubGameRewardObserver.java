/*
 * Turns each small-game reward push into one listener call with five integers, decoding the bytes
 * as UTF-8 JSON and sending parse failures to onError.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Observer of the small-game reward push (command 1031): a JSON object ({"GameID", "Rank", "Reward", "PointType", "ActivityID"}). */
public class SubGameRewardObserver extends NativeObserver {
    public static final int COMMAND = 1031;

    public interface Listener {
        void onReward(int gameId, int rank, int reward, int pointType, int activityId);
    }

    private final Listener listener;

    public SubGameRewardObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // GameID, Reward and ActivityID are required, while Rank defaults to 1 and PointType
            // to 2. So {"GameID": 3, "Reward": 50, "ActivityID": 7} gives onReward(3, 1, 50, 2,
            // 7).
            listener.onReward(json.getInt("GameID"), json.optInt("Rank", 1), json.getInt("Reward"),
                    json.optInt("PointType", 2), json.getInt("ActivityID"));
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
