package sgt.o8app.ui.game.fishLobby;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sgt.o8app.entity.MobileGamesDetail;
import sgt.o8app.main.GameIconMapping;
import sgt.utils.website.fdsapi.GameEnable;
import sgt.utils.website.model.GameInfo;

/**
 * The fish king lobby's data (entrance game 1272): the fish games of the website's game list, one
 * item per game and group (room), kept in list order. A fish game is a game in the entrance's
 * room (order) of the game icon list, other than an entrance (type 15) itself. Also holds each game and
 * group's running small game (activity id, -1 when none) and the jackpot last shown per game and
 * small-game group.
 */
public class FishLobbyDataManager {

    public static final int LOBBY_GAME_ID = 1272;

    private static FishLobbyDataManager instance;

    private final List<MobileGamesDetail> items = new ArrayList<>();
    private final Map<String, Integer> activityIds = new HashMap<>();
    private final Map<String, Integer> jpValues = new HashMap<>();

    public static synchronized FishLobbyDataManager getInstance() {
        if (instance == null) {
            instance = new FishLobbyDataManager();
        }
        return instance;
    }

    private static String key(int gameId, int groupId) {
        return gameId + "_" + groupId;
    }

    /** Drops the games before the game list is read again. */
    public synchronized void clear() {
        items.clear();
    }

    /** Takes a game of the game list if it is a fish game not held yet (the hot list repeats games). */
    public synchronized void add(GameInfo gameInfo) {
        if (!isLobbyRoom(gameInfo.gameId) || getGameDetail(gameInfo.gameId, gameInfo.groupId) != null) {
            return;
        }
        MobileGamesDetail item = new MobileGamesDetail();
        item.gameId = gameInfo.gameId;
        item.groupId = gameInfo.groupId;
        item.gameName = gameInfo.gameName;
        item.gameFlag = gameInfo.gameFlag;
        items.add(item);
    }

    private static boolean isLobbyRoom(int gameId) {
        if (GameIconMapping.gameList == null || GameIconMapping.findGame(LOBBY_GAME_ID) == null
                || GameIconMapping.findGame(gameId) == null) {
            return false;
        }
        return GameIconMapping.getType(gameId) != 15
                && GameIconMapping.getOrder(gameId) == GameIconMapping.getOrder(LOBBY_GAME_ID);
    }

    /** True for a game played through the fish lobby. */
    public synchronized boolean isFishGame(int gameId) {
        for (MobileGamesDetail item : items) {
            if (item.gameId == gameId) {
                return true;
            }
        }
        return false;
    }

    public synchronized MobileGamesDetail getGameDetail(int gameId, int groupId) {
        for (MobileGamesDetail item : items) {
            if (item.gameId == gameId && item.groupId == groupId) {
                return item;
            }
        }
        return null;
    }

    /** The games of one group, in list order. */
    public synchronized List<MobileGamesDetail> getGames(int groupId) {
        List<MobileGamesDetail> list = new ArrayList<>();
        for (MobileGamesDetail item : items) {
            if (item.groupId == groupId) {
                list.add(item);
            }
        }
        return list;
    }

    public synchronized List<Integer> getFishGameIds(int groupId) {
        List<Integer> ids = new ArrayList<>();
        for (MobileGamesDetail item : getGames(groupId)) {
            ids.add(item.gameId);
        }
        return ids;
    }

    /** Status 3 is open; any other status puts the game of that group under maintenance. */
    public synchronized void updateGameEnable(List<GameEnable.Data> list) {
        for (GameEnable.Data data : list) {
            MobileGamesDetail item = getGameDetail(data.GameID, data.GroupID);
            if (item != null) {
                item.gameEnableOriginStatus = data.StatusID;
                item.gameEnableStatus = data.StatusID == 3 ? 0 : 1;
            }
        }
    }

    public synchronized void setActivityId(int gameId, int groupId, int activityId) {
        activityIds.put(key(gameId, groupId), activityId);
    }

    public synchronized int getActivityId(int gameId, int groupId) {
        Integer id = activityIds.get(key(gameId, groupId));
        return id == null ? -1 : id;
    }

    /** True while a small game runs for the game in that group. */
    public synchronized boolean hasSmallGame(int gameId, int groupId) {
        return getActivityId(gameId, groupId) > 0;
    }

    public synchronized int getJpValue(int gameId, int groupId) {
        Integer value = jpValues.get(key(gameId, groupId));
        return value == null ? 0 : value;
    }

    public synchronized void saveJpValue(int gameId, int groupId, int value) {
        jpValues.put(key(gameId, groupId), value);
    }
}
