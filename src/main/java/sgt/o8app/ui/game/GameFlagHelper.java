package sgt.o8app.ui.game;

/**
 * Reads the game list's gameFlag: one bit per mark the website sets on a game (VIP room, test,
 * new, hot, event, jackpot...). The game menu, favourites and game screens read them here.
 */
public final class GameFlagHelper {

    public static final int VIP = 1;
    public static final int TEST = 1 << 1;
    public static final int NEW = 1 << 2;
    public static final int HOT = 1 << 3;
    public static final int ACTIVITY = 1 << 4;
    public static final int JP = 1 << 5;
    public static final int CURRENT_JP = 1 << 6;
    public static final int BF = 1 << 7;
    public static final int RANK = 1 << 8;
    public static final int REWARD_UP = 1 << 9;
    public static final int DIAMOND_LIMITED = 1 << 10;
    public static final int PINNED = 1 << 11;
    public static final int HIGHLIGHTED = 1 << 12;
    public static final int FEATURED = 1 << 13;
    public static final int NORMAL_EXTRA_GIFT = 1 << 14;
    public static final int COLLECT_SYSTEM = 1 << 15;
    public static final int MAINTENANCE_ENTRY = 1 << 16;

    private GameFlagHelper() {
    }

    private static boolean has(int gameFlag, int bit) {
        return (gameFlag & bit) != 0;
    }

    /** A VIP (black lobby) room. */
    public static boolean isVip(int gameFlag) {
        return has(gameFlag, VIP);
    }

    /** A game still under test: shown only while test mode is on. */
    public static boolean isTestGame(int gameFlag) {
        return has(gameFlag, TEST);
    }

    public static boolean isNewGame(int gameFlag) {
        return has(gameFlag, NEW);
    }

    public static boolean isHotGame(int gameFlag) {
        return has(gameFlag, HOT);
    }

    /** A game with an event running. */
    public static boolean isActivityGame(int gameFlag) {
        return has(gameFlag, ACTIVITY);
    }

    public static boolean hasJpFlag(int gameFlag) {
        return has(gameFlag, JP);
    }

    /** The cell shows the current jackpot value. */
    public static boolean hasCurrentJpFlag(int gameFlag) {
        return has(gameFlag, CURRENT_JP);
    }

    public static boolean hasBfFlag(int gameFlag) {
        return has(gameFlag, BF);
    }

    public static boolean hasRankFlag(int gameFlag) {
        return has(gameFlag, RANK);
    }

    public static boolean hasRewardUpFlag(int gameFlag) {
        return has(gameFlag, REWARD_UP);
    }

    /** Only members with the VIP experience (diamond) may enter. */
    public static boolean isDiamondLimited(int gameFlag) {
        return has(gameFlag, DIAMOND_LIMITED);
    }

    /** Stays first in the favourites. */
    public static boolean isPinned(int gameFlag) {
        return has(gameFlag, PINNED);
    }

    /** Recommended first in the recommend banner. */
    public static boolean isHighlighted(int gameFlag) {
        return has(gameFlag, HIGHLIGHTED);
    }

    /** Recommended in the recommend banner. */
    public static boolean isFeatured(int gameFlag) {
        return has(gameFlag, FEATURED);
    }

    public static boolean hasNormalExtraGift(int gameFlag) {
        return has(gameFlag, NORMAL_EXTRA_GIFT);
    }

    public static boolean hasCollectSystem(int gameFlag) {
        return has(gameFlag, COLLECT_SYSTEM);
    }

    /** The game may be entered while it is under maintenance. */
    public static boolean allowsMaintenanceEntry(int gameFlag) {
        return has(gameFlag, MAINTENANCE_ENTRY);
    }
}
