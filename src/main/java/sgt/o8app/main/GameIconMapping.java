/*
 * Answers per-game questions such as layout, order, type, category, icon resources and launch URL
 * by a linear search of a static list of game entries. setGameList supplies that list, and every
 * lookup reads it directly, so it must be set before any lookup. Ids not in the list fall back to
 * fixed defaults such as layout 1, type 0, false flags or a null entry. The type predicates are
 * built on getType and group its numeric codes into overlapping sets, and the icon methods map an
 * id or its category to a drawable or raw resource.
 */
package sgt.o8app.main;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger;
import data.GameIconResponse;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.utils.website.WebsiteFacade;

public class GameIconMapping {

    /**
     * Created by init but holds no data; all lookups are static and work on gameList alone.
     */
    private static GameIconMapping instance;

    /**
     * Stays null until setGameList runs, and every lookup iterates it directly.
     */
    public static List<GameIconResponse.GameIconEntry> gameList = null;

    /**
     * True for every type outside 4, 11, 12, 13, 21, 22 and 23, including type 0 for an unknown
     * id. Each getType call is a fresh scan of the list.
     */
    public static boolean isStandardType(int gameId) {
        return !(
                getType(gameId) == 4 ||
                        getType(gameId) == 11 ||
                        getType(gameId) == 12 ||
                        getType(gameId) == 13 ||
                        getType(gameId) == 21 ||
                        getType(gameId) == 22 ||
                        getType(gameId) == 23);
    }

    /**
     * Copies into a new list, so later changes to the caller's list are not seen here.
     */
    public static void setGameList(List<GameIconResponse.GameIconEntry> list) {
        gameList = new ArrayList<GameIconResponse.GameIconEntry>();
        gameList.addAll(list);
    }

    static public void init() {
        if (instance == null)
            instance = new GameIconMapping();
        else
            Logger.warn("GameIconMapping has already been created.");
    }

    /**
     * Drops only the instance; gameList keeps its entries.
     */
    public static void reset() {
        if (instance != null) {
            instance = null;
        }
    }

    public static GameIconMapping getInstance() {
        return instance;
    }

    // ================================

    public static int normalizeGameId(int gameId) {
        // Folds several ids onto one: 1096 becomes 1177, and 1194, 1195, 1196, 1246 and 1247
        // become 1194. Other ids pass through, and only getIconSize uses the folded id.
        switch (gameId) {
            case 1096:
                return 1177;

            case 1194:
            case 1195:
            case 1196:
            case 1246:
            case 1247:
                return 1194;

            default:
                return gameId;
        }
    }

    public static int getLayout(int gameId) {
        // The first entry with a matching id wins; with no match, layout 1 is returned.
        for (GameIconResponse.GameIconEntry entry : gameList) {
            if (entry.id == gameId)
                return entry.layout;
        }

        return 1;
    }

    public static int getOrder(int gameId) {
        for (GameIconResponse.GameIconEntry entry : gameList) {
            if (entry.id == gameId)
                return entry.order;
        }

        return 0;
    }

    public static boolean isEnabled(int gameId) {
        for (GameIconResponse.GameIconEntry entry : gameList) {
            if (entry.id == gameId)
                return entry.enabled;
        }

        return false;
    }

    public static int getMode(int gameId) {
        for (GameIconResponse.GameIconEntry entry : gameList) {
            if (entry.id == gameId)
                return entry.mode;
        }

        return 0;
    }

    public static int getCategory(int gameId) {
        for (GameIconResponse.GameIconEntry entry : gameList) {
            if (entry.id == gameId)
                return entry.category;
        }

        return 0;
    }

    public static int getType(int gameId) {
        for (GameIconResponse.GameIconEntry entry : gameList) {
            if (entry.id == gameId)
                return entry.type;
        }

        return 0;
    }

    public static GameIconResponse.GameIconEntry findGame(int gameId) {
        for (GameIconResponse.GameIconEntry entry : gameList) {
            if (entry.id == gameId)
                return entry;
        }

        return null;
    }

    /**
     * Looks up the folded id, so 1195 reads entry 1194. "250,890" comes back when that id is not
     * listed.
     */
    public static String getIconSize(int gameId) {
        int gID = normalizeGameId(gameId);
        for (GameIconResponse.GameIconEntry entry : gameList) {
            if (entry.id == gID)
                return entry.iconSize;
        }

        return "250,890";
    }

    /**
     * Joins the base URL from WebsiteFacade slot 2, the entry's path and its version as a query.
     * For path "g/a.html" and version 7 the result is base + "g/a.html?Version=7", and an unknown
     * id gives "".
     */
    public static String getGameUrl(int gameId) {
        for (GameIconResponse.GameIconEntry entry : gameList) {
            if (entry.id == gameId)
                return WebsiteFacade.getInstance().getUrl(2) + entry.path + "?Version=" + entry.version;
        }

        return "";
    }

    /**
     * Collects the ids of type-18 menu items for which GameMenuManager.getItem(that id, gameId)
     * returns an item. The result is a raw List holding Integer values.
     */
    public static List getMenuGameIds(int gameId) {
        List list = new ArrayList<Integer>();
        List<GameMenuItem> gameMenuList = GameMenuManager.getInstance().getMenuItems();

        for (GameMenuItem gmi : gameMenuList) {
            if (getType(gmi.gameId) == 18) {
                GameMenuItem mItem = GameMenuManager.getInstance().getItem(gmi.gameId, gameId);
                if (mItem != null)
                    list.add(gmi.gameId);
            }
        }

        return list;
    }

    /**
     * True only for type codes 1, 2, 6 and 14, so an unknown id gives false.
     */
    public static boolean isRegularType(int gameId) {
        return getType(gameId) == 6 ||
                getType(gameId) == 1 ||
                getType(gameId) == 2 ||
                getType(gameId) == 14;
    }

    /**
     * False for type 15 and for every code isSpecialType accepts, so an unknown id with type 0
     * counts as normal.
     */
    public static boolean isNormalType(int gameId) {
        return !(isSpecialType(gameId) || getType(gameId) == 15);
    }

    /**
     * The same set as isSpecialType minus type 5.
     */
    public static boolean isExtendedType(int gameId) {
        return getType(gameId) == 9
                || getType(gameId) == 10
                || getType(gameId) == 11
                || getType(gameId) == 12
                || getType(gameId) == 13
                || getType(gameId) == 16
                || getType(gameId) == 17
                || getType(gameId) == 18
                || getType(gameId) == 19
                || getType(gameId) == 20
                || getType(gameId) == 21
                || getType(gameId) == 22
                || getType(gameId) == 23;
    }

    /**
     * Same set as isType8Or15.
     */
    public static boolean isFeaturedType(int gameId) {
        return getType(gameId) == 8 ||
                getType(gameId) == 15;
    }

    public static boolean isSpecialType(int gameId) {
        return getType(gameId) == 5
                || getType(gameId) == 9
                || getType(gameId) == 10
                || getType(gameId) == 11
                || getType(gameId) == 12
                || getType(gameId) == 13
                || getType(gameId) == 16
                || getType(gameId) == 17
                || getType(gameId) == 18
                || getType(gameId) == 19
                || getType(gameId) == 20
                || getType(gameId) == 21
                || getType(gameId) == 22
                || getType(gameId) == 23;
    }

    public static boolean isType7(int gameId) {
        return getType(gameId) == 7;
    }

    /**
     * Types 9, 10 and 18, all of which isExtendedType and isSpecialType also accept.
     */
    public static boolean isType9Group(int gameId) {
        return getType(gameId) == 9
                || getType(gameId) == 10
                || getType(gameId) == 18;
    }

    public static boolean isType17(int gameId) {
        return getType(gameId) == 17;
    }

    public static boolean isType18(int gameId) {
        return getType(gameId) == 18;
    }

    public static boolean isType8Or15(int gameId) {
        return getType(gameId) == 8
                || getType(gameId) == 15;
    }

    public static boolean isType19Only(int gameId) {
        return getType(gameId) == 19;
    }

    /** The game's players online are counted by the website. */
    public static boolean hasOnlineCount(int gameId) {
        GameIconResponse.GameIconEntry entry = findGame(gameId);
        return entry != null && entry.onlineType != 0;
    }

    /** The live (Evo) tables, types 22 and 23. */
    public static boolean isEvoGame(int gameId) {
        return getType(gameId) == 22 || getType(gameId) == 23;
    }

    /**
     * This and the flag checks below return false for an id not in the list.
     */
    public static boolean isFullScreen(int gameId) {
        GameIconResponse.GameIconEntry entry = findGame(gameId);
        return entry != null && entry.fullScreen;
    }

    public static boolean isKeyboardGame(int gameId) {
        GameIconResponse.GameIconEntry entry = findGame(gameId);
        return entry != null && entry.keyboard;
    }

    public static boolean isBankDisabled(int gameId) {
        GameIconResponse.GameIconEntry entry = findGame(gameId);
        return entry != null && entry.bankDisabled;
    }

    public static boolean isVipExempt(int gameId) {
        GameIconResponse.GameIconEntry entry = findGame(gameId);
        return entry != null && entry.vipExempt;
    }

    /**
     * Returns 0 when the id is not in the list.
     */
    public static int getPlatform(int gameId) {
        GameIconResponse.GameIconEntry entry = findGame(gameId);
        return entry == null ? 0 : entry.platform;
    }

    /**
     * Gives the same result as getMode(gameId) == 2, since an unknown id has mode 0.
     */
    public static boolean isModeTwo(int gameId) {
        for (GameIconResponse.GameIconEntry entry : gameList) {
            if (entry.id == gameId)
                return entry.mode == 2;
        }

        return false;
    }

    /**
     * Picks the loading image by category 0, 1 or 2; any other category gives 0, meaning no
     * resource. An unknown id has category 0 and so gets the first image.
     */
    public static int getLoadingIconRes(int gameId) {
        switch (getCategory(gameId)) {
            case 0:
                return R.drawable.menu_icon_img_loading_x;

            case 1:
                return R.drawable.menu_icon_img_loading_x_h2;

            case 2:
                return R.drawable.menu_icon_img_loading_x_v2;
        }

        return 0;
    }

    /**
     * The game's own picture in the menu cell: a Lottie raw resource for an enabled id (the fish
     * lobby's animated icon), a drawable otherwise; the open icon for a game with none.
     */
    public static int getIconRes(int gameId) {
        // Matches the raw id without normalizeGameId; only the listed ids have their own picture.
        switch (gameId) {
            case 1:
                return R.drawable.menu_icon_img_slot;
            case 2:
                return R.drawable.menu_icon_img_fishing;
            case 3:
                return R.drawable.menu_icon_img_mahjong;
            case 4:
                return R.drawable.menu_icon_img_scratch;
            case 5:
                return R.drawable.menu_icon_img_slot_hall;
            case 6:
                return R.drawable.menu_icon_img_poker;
            case 7:
                return R.drawable.menu_icon_img_bingo;
            case 9:
                return R.drawable.menu_icon_img_series_hall;
            case 1013:
                return R.drawable.menu_icon_img_mahjong_hall;
            case 1272:
                return R.raw.menu_icon_img_fish_king;
        }

        return getOpenIconRes(gameId);
    }

    public static int getOpenIconRes(int gameId) {
        // Same category rule as getLoadingIconRes, but choosing the "_o" images; categories
        // outside 0 to 2 give 0.
        switch (getCategory(gameId)) {
            case 0:
                return R.drawable.menu_icon_img_loading_o;

            case 1:
                return R.drawable.menu_icon_img_loading_o_h2;

            case 2:
                return R.drawable.menu_icon_img_loading_o_v2;
        }

        return 0;
    }
}
