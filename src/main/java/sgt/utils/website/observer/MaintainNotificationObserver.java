package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.model.MaintainGame;

/**
 * Observer of the maintain notification push (command 1020): a JSON array of the games going into
 * maintenance (GameID and GroupID 0: the whole system), with the countdown in seconds from StartTime.
 */
public class MaintainNotificationObserver extends NativeObserver {
    public static final int COMMAND = 1020;

    public interface Listener {
        void onMaintainListUpdated(List<MaintainGame> maintainGameList);
    }

    private final Listener listener;

    public MaintainNotificationObserver(Listener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            List<MaintainGame> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                MaintainGame game = new MaintainGame();
                game.gameId = json.optInt("GameID");
                game.groupId = json.optInt("GroupID");
                game.gameCountDown = json.optInt("CountDown");
                game.gameStartTime = json.optLong("StartTime");
                list.add(game);
            }
            listener.onMaintainListUpdated(list);
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
