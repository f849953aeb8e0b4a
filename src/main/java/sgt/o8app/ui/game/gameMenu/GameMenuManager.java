package sgt.o8app.ui.game.gameMenu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import data.GameMenuStatusResponse;
import data.Night08Data;
import data.OnlineNumberResponse;
import data.RankIconData;
import data.ReserveSeatInfo;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.game.FavoriteHelper;
import sgt.o8app.ui.game.GameFlagHelper;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.UpdateHelper;
import sgt.utils.website.fdsapi.GameEnable;
import sgt.utils.website.model.GameInfo;
import sgt.utils.website.updator.ModuleVersionState;

/**
 * The game menu's model: one item per game and group (room) built from the website's game lists,
 * and the lists the lobby's tabs show (group 22 is the 1:100 room; VIP games form the black lobby;
 * the rest are 1:1). The tab lists are the adapter's own lists, so a change here shows on the next
 * redraw.
 */
public class GameMenuManager {

    /** Hands each reserved seat of the member to the menu. */
    public interface Callback {
        void onReserveSeat(ReserveSeatInfo.ReserveSeatItem item);
    }

    /** Redraws one part of an item's cell (the view holder's payload names: "ButtonType", "DownloadProgress", "JPValue"). */
    public interface CellRedraw {
        void redraw(GameMenuItem item, String part);
    }

    /** The group of the 1:100 rooms. */
    public static final int ONE_TO_HUNDRED_GROUP = 22;
    /** Night08 event games are listed in this group. */
    public static final int NIGHT08_GROUP = 4;
    /** Game type of the baccarat tables. */
    private static final int BACCARAT_TYPE = 23;

    private static final GameMenuManager instance = new GameMenuManager();

    private final List<GameMenuItem> menuItems = new ArrayList<>();
    private final List<GameMenuItem> one2HundredItems = new ArrayList<>();
    private final List<GameMenuItem> one2OneItems = new ArrayList<>();
    private final List<GameMenuItem> vipBlackItems = new ArrayList<>();
    private final List<GameMenuItem> night08Items = new ArrayList<>();
    private final List<GameInfo> mainGames = new ArrayList<>();
    private final List<GameInfo> subGames = new ArrayList<>();
    private final List<GameInfo> newGames = new ArrayList<>();
    private RankIconData.RankIconResult rankIcons;
    private FavoriteHelper favoriteHelper;
    private UpdateHelper updateHelper;
    /** The item whose seat view is open, null when none. */
    private GameMenuItem selectedItem;
    /** Games the website reports closed for the member by the menu status. */
    private final Set<Integer> lockedGames = new HashSet<>();
    /** The grid showing the items now; none draws before the menu makes its grid. */
    private CellRedraw cellRedraw = (item, part) -> { };

    public static GameMenuManager getInstance() {
        return instance;
    }

    // region lists from the website

    /** The game list (main), its hot list (sub) and new list; the menu items are rebuilt from them. */
    public void setGameLists(List<GameInfo> gameList, List<GameInfo> hotList, List<GameInfo> newList) {
        mainGames.clear();
        mainGames.addAll(gameList);
        subGames.clear();
        subGames.addAll(hotList);
        newGames.clear();
        newGames.addAll(newList);
        menuItems.clear();
        one2HundredItems.clear();
        one2OneItems.clear();
        vipBlackItems.clear();
        for (GameInfo info : gameList) {
            GameMenuItem item = createMenuItem(info.gameId, info.gameKey);
            item.groupId = info.groupId;
            item.gameName = info.gameName;
            item.gameFlag = info.gameFlag;
            item.gameInfo = info;
            addMenuItem(item);
        }
        menuItems.addAll(night08Items);
        applyRankIcons();
    }

    private void addMenuItem(GameMenuItem item) {
        menuItems.add(item);
        if (item.groupId == ONE_TO_HUNDRED_GROUP) {
            one2HundredItems.add(item);
        } else if (GameFlagHelper.isVip(item.gameFlag)) {
            vipBlackItems.add(item);
        } else {
            one2OneItems.add(item);
        }
    }

    /** A menu item for a game with no entry in the lists (settings pages list every module). */
    public GameMenuItem createMenuItem(int gameId, String gameKey) {
        GameMenuItem item = new GameMenuItem();
        item.gameId = gameId;
        item.gameKey = gameKey;
        item.url = GameIconMapping.getGameUrl(gameId);
        item.iconResourceId = GameIconMapping.getIconRes(gameId);
        // a game played from a web page has no module to check: its cell can play at once
        if (!GameIconMapping.isNormalType(gameId)) {
            item.layoutType = GameMenuFragment.MenuType.SINGLE_BUTTON;
        }
        item.gameInfo = new GameInfo(gameId, 0, "", gameKey, 0);
        return item;
    }

    /** A night08 event game: listed in the night08 group, replacing an older entry of the game. */
    public void addItem(Night08Data.Night08Item night08Item, boolean notify) {
        GameMenuItem item = getItem(night08Item.gameId, NIGHT08_GROUP);
        if (item == null) {
            item = createMenuItem(night08Item.gameId, "");
            item.groupId = NIGHT08_GROUP;
            item.gameName = night08Item.gameName;
            night08Items.add(item);
            menuItems.add(item);
        }
        item.night08Item = night08Item;
    }

    public void updateNight08Item(Night08Data.Night08Item night08Item, boolean notify) {
        addItem(night08Item, notify);
    }

    public void clear() {
        menuItems.clear();
        one2HundredItems.clear();
        one2OneItems.clear();
        vipBlackItems.clear();
        night08Items.clear();
        mainGames.clear();
        subGames.clear();
        newGames.clear();
        lockedGames.clear();
        rankIcons = null;
        selectedItem = null;
    }

    public void setRankIcons(RankIconData.RankIconResult result) {
        rankIcons = result;
        applyRankIcons();
    }

    private void applyRankIcons() {
        for (GameMenuItem item : menuItems) {
            item.gameRankFlag = 0;
            if (rankIcons == null) {
                continue;
            }
            for (int i = 0; i < rankIcons.items.size(); i++) {
                if (rankIcons.items.get(i).gameId == item.gameId) {
                    // Each game listed has a rank activity (its rank icon); the list's first two also their hint.
                    item.gameRankFlag = i + 1;
                }
            }
        }
    }

    public void updateOnlineNumbers(OnlineNumberResponse.OnlineNumberData data) {
        long now = System.currentTimeMillis();
        for (OnlineNumberResponse.OnlineNumberItem online : data.items) {
            GameMenuItem item = getItem(online.gameId, online.groupId);
            if (item != null) {
                item.playerCount = online.count;
                item.refreshPlayerCountTime = now;
            }
        }
    }

    /** A game's jackpot, from the lobby's jackpot thread: a cell it changed is redrawn ("JPValue") on the main thread. */
    public void updateJpValue(int gameId, int value) {
        String jp = Integer.toString(value);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (GameMenuItem item : getItemsByGame(gameId)) {
                if (!item.jpCurrent.equals(jp)) {
                    item.jpCurrent = jp;
                    cellRedraw.redraw(item, "JPValue");
                }
            }
        });
    }

    /** Items of games the menu status closes get 0 (closed); the others are open again (3). */
    public void updateMenuStatus(GameMenuStatusResponse.Status status) {
        lockedGames.clear();
        for (GameMenuStatusResponse.Item entry : status.items) {
            if (entry.status != 1) {
                lockedGames.add(entry.gameId);
            }
        }
        for (GameMenuItem item : menuItems) {
            item.gameEnableStatus = lockedGames.contains(item.gameId) ? 0 : 3;
        }
    }

    /** The FDS enable state of each game's group (3: open) goes to its item. */
    public void updateGameEnable(List<GameEnable.Data> enableList) {
        for (GameEnable.Data data : enableList) {
            GameMenuItem item = getItem(data.GameID, data.GroupID);
            if (item != null) {
                item.gameEnableStatus = data.StatusID;
            }
        }
    }

    /** Each reserved seat goes to its item (the others lose theirs) and then to the callback. */
    public void updateReserveSeats(List<ReserveSeatInfo.ReserveSeatItem> seats, Callback callback) {
        for (GameMenuItem item : menuItems) {
            item.reserveSeatData = null;
            if (item.layoutType == GameMenuFragment.MenuType.RESERVE_SEAT) {
                item.layoutType = GameMenuFragment.MenuType.SINGLE_BUTTON;
            }
        }
        for (ReserveSeatInfo.ReserveSeatItem seat : seats) {
            GameMenuItem item = getItem(seat.gameId, seat.groupId);
            if (item != null) {
                item.reserveSeatData = seat;
                item.layoutType = GameMenuFragment.MenuType.RESERVE_SEAT;
            }
            callback.onReserveSeat(seat);
        }
    }

    public boolean hasReserveSeat(int gameId, int groupId) {
        GameMenuItem item = getItem(gameId, groupId);
        return item != null && item.reserveSeatData != null;
    }

    /** The module version each game's items show: download, update or play. */
    public void updateVersionStates(Map<Integer, ModuleVersionState> states, boolean notify) {
        for (Map.Entry<Integer, ModuleVersionState> entry : states.entrySet()) {
            GameMenuFragment.MenuType type;
            switch (entry.getValue()) {
                case verifying:
                    type = GameMenuFragment.MenuType.LOADING;
                    break;
                case unavailable:
                    type = GameMenuFragment.MenuType.UNAVAILABLE;
                    break;
                case noDownloads:
                    type = GameMenuFragment.MenuType.DOWNLOAD_BUTTON;
                    break;
                case needUpdate:
                    type = GameMenuFragment.MenuType.UPDATE_BUTTON;
                    break;
                case updating:
                    type = GameMenuFragment.MenuType.DOWNLOAD_PROGRESS;
                    break;
                default:
                    type = GameMenuFragment.MenuType.SINGLE_BUTTON;
                    break;
            }
            for (int gameId : getGameIdsByModule(entry.getKey())) {
                setMenuType(gameId, type, notify);
            }
        }
    }

    public void setMenuType(int gameId, GameMenuFragment.MenuType type, boolean notify) {
        for (GameMenuItem item : getItemsByGame(gameId)) {
            item.layoutType = type;
            if (type != GameMenuFragment.MenuType.DOWNLOAD_PROGRESS) {
                item.downloadProgress = 0;
            }
            if (notify) {
                cellRedraw.redraw(item, "ButtonType");
            }
        }
    }

    public void updateDownloadProgress(String moduleInfo, int progress) {
        for (int gameId : getGameIdsByModule(Integer.parseInt(moduleInfo))) {
            for (GameMenuItem item : getItemsByGame(gameId)) {
                // a report that arrives after the module is in (posted before the completion ran) changes nothing
                if (item.layoutType == GameMenuFragment.MenuType.SINGLE_BUTTON) {
                    continue;
                }
                item.layoutType = GameMenuFragment.MenuType.DOWNLOAD_PROGRESS;
                item.downloadProgress = progress;
                cellRedraw.redraw(item, "ButtonType");
                cellRedraw.redraw(item, "DownloadProgress");
            }
        }
    }

    public void onModuleDownloaded(String moduleInfo) {
        for (int gameId : getGameIdsByModule(Integer.parseInt(moduleInfo))) {
            setMenuType(gameId, GameMenuFragment.MenuType.SINGLE_BUTTON, true);
        }
    }

    /** The games played from one downloaded module. */
    public List<Integer> getGameIdsByModule(int moduleId) {
        List<Integer> ids = new ArrayList<>();
        for (GameMenuItem item : menuItems) {
            if (GameIconMapping.normalizeGameId(item.gameId) == moduleId && !ids.contains(item.gameId)) {
                ids.add(item.gameId);
            }
        }
        return ids;
    }

    // endregion

    // region selection and gates

    public void showSeatView(GameMenuItem item) {
        resetSelection(-1, -1);
        item.isShowSeatView = true;
        selectedItem = item;
    }

    /** Closes the open seat or play view; gameId/groupId name the pending item, which closes too. */
    public void resetSelection(int gameId, int groupId) {
        for (GameMenuItem item : menuItems) {
            item.isShowSeatView = false;
            item.isShowPlayView = false;
        }
        selectedItem = null;
    }

    /** A game's seat view is open: the menu waits for that game before it changes its cells. */
    public boolean isGamePlaying() {
        return selectedItem != null;
    }

    /** Launches wait while the menu holds no game list (logged out or not loaded yet). */
    public boolean isLaunchBlocked() {
        return mainGames.isEmpty() && night08Items.isEmpty();
    }

    /** A diamond-limited game, or one the menu status closed for the member. */
    public boolean isDiamondLimited(GameMenuItem item) {
        return GameFlagHelper.isDiamondLimited(item.gameFlag) || lockedGames.contains(item.gameId);
    }

    public void setFavoriteHelper(FavoriteHelper helper) {
        favoriteHelper = helper;
    }

    public void setUpdateHelper(UpdateHelper helper) {
        updateHelper = helper;
    }

    public void setCellRedraw(CellRedraw redraw) {
        cellRedraw = redraw;
    }

    // endregion

    // region lookups

    /** The one lookup: the item of this game in this group, null when the menu has none. */
    public GameMenuItem getItem(int gameId, int groupId) {
        for (GameMenuItem item : menuItems) {
            if (item.gameId == gameId && item.groupId == groupId) {
                return item;
            }
        }
        return null;
    }

    public List<GameMenuItem> getItemsByGame(int gameId) {
        List<GameMenuItem> list = new ArrayList<>();
        for (GameMenuItem item : menuItems) {
            if (item.gameId == gameId) {
                list.add(item);
            }
        }
        return list;
    }

    public List<GameMenuItem> getMenuItems() {
        return menuItems;
    }

    public int indexOfGame(int gameId) {
        return indexIn(menuItems, gameId);
    }

    /**
     * The index of the game's item among the night08 event items (listed apart from the rooms, so not
     * recorded as played); -1 when it is a room's item.
     */
    public int indexOfItem(int gameId, int groupId) {
        for (int i = 0; i < night08Items.size(); i++) {
            if (night08Items.get(i).gameId == gameId && night08Items.get(i).groupId == groupId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index in the VIP (black lobby) list of a game of the same module (any variant), which the
     * favourites leave out (they list the 1:1 and 1:100 rooms' games); -1 when there is none.
     */
    public int indexOfVariant(int gameId) {
        for (int i = 0; i < vipBlackItems.size(); i++) {
            if (GameIconMapping.normalizeGameId(vipBlackItems.get(i).gameId) == GameIconMapping.normalizeGameId(gameId)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the game in the VIP (black lobby) list, which members below VIP 5 may not enter. */
    public int indexOfRestrictedGame(int gameId) {
        return findVipBlackIndex(gameId);
    }

    public int findOne2HundredIndex(int gameId) {
        return indexIn(one2HundredItems, gameId);
    }

    public int findOne2OneIndex(int gameId) {
        return indexIn(one2OneItems, gameId);
    }

    public int findVipBlackIndex(int gameId) {
        return indexIn(vipBlackItems, gameId);
    }

    /** Baccarat tables share one cell in the 1:1 list: the first baccarat game's. */
    public int findBaccaratIndex(int gameId) {
        for (int i = 0; i < one2OneItems.size(); i++) {
            if (GameIconMapping.getType(one2OneItems.get(i).gameId) == BACCARAT_TYPE) {
                return i;
            }
        }
        return -1;
    }

    private static int indexIn(List<GameMenuItem> list, int gameId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).gameId == gameId) {
                return i;
            }
        }
        return -1;
    }

    public List<GameMenuItem> getOne2HundredItems() {
        return one2HundredItems;
    }

    public List<GameMenuItem> getOne2OneItems() {
        return one2OneItems;
    }

    public List<GameMenuItem> getVipBlackItems() {
        return vipBlackItems;
    }

    public List<GameMenuItem> getNight08Items() {
        return night08Items;
    }

    /** The items of the favourite games (FavoriteGameManager's list), in its order. */
    public List<GameMenuItem> getFavoriteItems(List<GameInfo> favorites) {
        List<GameMenuItem> list = new ArrayList<>();
        for (GameInfo info : favorites) {
            GameMenuItem item = getItem(info.gameId, info.groupId);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /** Items that may be added to the favourites: the games of the 1:1 and 1:100 rooms. */
    public List<GameMenuItem> getFavoriteCandidates() {
        List<GameMenuItem> list = new ArrayList<>(one2OneItems);
        list.addAll(one2HundredItems);
        return list;
    }

    public List<GameInfo> getMainGames() {
        return mainGames;
    }

    public List<GameInfo> getSubGames() {
        return subGames;
    }

    public boolean hasSubGames() {
        return !subGames.isEmpty();
    }

    public List<GameInfo> getGameInfos() {
        return mainGames;
    }

    /** Games of the hot and new lists that the game list lacks. */
    public List<GameInfo> getExtraGameInfos() {
        List<GameInfo> list = new ArrayList<>();
        for (List<GameInfo> source : java.util.Arrays.asList(subGames, newGames)) {
            for (GameInfo info : source) {
                if (indexOfGame(info.gameId) == -1) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    /** One game per downloadable module: the games whose files the settings page lists. */
    public List<GameInfo> getResourceGameInfos() {
        List<GameInfo> list = new ArrayList<>();
        Set<Integer> modules = new HashSet<>();
        for (GameInfo info : mainGames) {
            if (GameIconMapping.isNormalType(info.gameId) && modules.add(GameIconMapping.normalizeGameId(info.gameId))) {
                list.add(info);
            }
        }
        return list;
    }

    public List<GameInfo> getOneToOneGames() {
        return byGroup(mainGames, false);
    }

    public List<GameInfo> getOneToHundredGames() {
        return byGroup(mainGames, true);
    }

    /** 1:100 rooms of the hot list. */
    public List<GameInfo> getExtraOneToHundredGames() {
        return byGroup(subGames, true);
    }

    private static List<GameInfo> byGroup(List<GameInfo> source, boolean oneToHundred) {
        List<GameInfo> list = new ArrayList<>();
        for (GameInfo info : source) {
            if ((info.groupId == ONE_TO_HUNDRED_GROUP) == oneToHundred) {
                list.add(info);
            }
        }
        return list;
    }

    // endregion
}
