package sgt.utils.website.observer;

import java.util.ArrayList;
import java.util.List;

import data.json.MaintainParser;
import sgt.utils.website.model.MaintainGame;

/**
 * Observer of the maintain notification push (command 1020): a JSON array of the games going into
 * maintenance (GameID and GroupID 0: the whole system), with the countdown in seconds (GameCountDown) from
 * GameStartTime, as the first commit's MaintainParser reads it.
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
        List<MaintainGame> list = new ArrayList<>();
        MaintainParser.parseMaintainGames(data, list);
        listener.onMaintainListUpdated(list);
        return true;
    }
}
