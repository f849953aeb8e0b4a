/*
 * Decides whether a tapped game menu item may be joined and, if so, which kind of launch to
 * request, reporting each blocking reason to one JoinGameListener as a JoinGameEvent. join and
 * requestJoin run canJoin, which checks its gates in this order: download or update needed,
 * diamond limit, missing module files, then an optional route check through LaunchRouter. When a
 * TiroCheckCallback is passed, canJoin returns false at once and the outcome arrives later in
 * onResult, which either reports a block or goes on to launchGame. launchGame picks a
 * LaunchGameType from the game's icon mapping and a join type from the item's layout.
 */
package sgt.o8app.ui.game.gameMenu;

import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.debug.Diagnostics;

import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.LaunchRouter;
import sgt.o8app.main.ModuleManager;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameMenuFragment;

/**
 * Handles join-game logic including TIRO checks, module validation, and download requirements.
 * Does not know about Fragment navigation. Dispatches events/launch requests to listener.
 */
public class JoinGameHandler {

    // region interface
    public interface JoinGameListener {
        void onEvent(JoinGameEvent event, GameMenuItem item);
        void onLaunch(LaunchRequest request, LaunchGameType type);
    }

    public enum JoinGameEvent {
        NeedDownload,
        NeedDownloadLostFile,
        NeedReDownload,
        DiamondLimitGame,
        CheckTiroStart,
        CheckTiroFinish,
        BindMobile,
        OneToOneLimit
    }

    public static class LaunchRequest {
        public GameMenuItem item;
        public GameActivity.JoinType joinType;

        public LaunchRequest(GameMenuItem item, GameActivity.JoinType joinType) {
            this.item = item;
            this.joinType = joinType;
        }
    }

    /**
     * Set only by requestJoin; cleared by clearPending, or by clearPendingIfMatch when the ids
     * differ.
     */
    private GameMenuItem pendingItem = null;
    // endregion

    // region members
    private final java.util.Map<Integer, Integer> reDownloadCounts = new java.util.HashMap<>();
    /**
     * Holds the handler weakly, so a pending route check keeps no strong reference to it; once the
     * handler is collected, onResult drops the result.
     */
    public abstract static class TiroCheckCallback implements LaunchRouter.RouteCallback {
        private final java.lang.ref.WeakReference<JoinGameHandler> handlerRef;
        private final GameMenuItem item;

        public TiroCheckCallback(JoinGameHandler handler, GameMenuItem item) {
            this.handlerRef = new java.lang.ref.WeakReference<>(handler);
            this.item = item;
        }

        @Override
        public void onResult(int resultType) {
            JoinGameHandler handler = handlerRef.get();
            if (handler == null) return;
            // Sent before the result is examined, so CheckTiroStart is always paired with a finish
            // event, whatever the outcome.
            handler.dispatchEvent(JoinGameEvent.CheckTiroFinish, item);
            // 0 dispatches BindMobile, 1 dispatches OneToOneLimit and 2 calls onProceed; any other
            // value leaves only the CheckTiroFinish event.
            switch (resultType) {
                case 0:
                    handler.dispatchEvent(JoinGameEvent.BindMobile, item);
                    break;
                case 1:
                    handler.dispatchEvent(JoinGameEvent.OneToOneLimit, item);
                    break;
                case 2:
                    onProceed();
                    break;
            }
        }

        protected abstract void onProceed();
    }
    /** A seat reservation that waits for the route check; onReserved runs when it lets the member in. */
    public abstract static class ReserveCallback extends TiroCheckCallback {
        public ReserveCallback(JoinGameHandler handler, GameMenuItem item) {
            super(handler, item);
        }

        @Override
        protected void onProceed() {
            onReserved();
        }

        protected abstract void onReserved();
    }
    private JoinGameListener listener;

    public enum LaunchGameType {
        LaunchScratch,
        LaunchWebGame,
        LaunchEntranceGame,
        LaunchBattleHallGame,
        LaunchSeriesHallGame,
        JoinGame
    }
    // endregion

    // region add methods
    private void dispatchEvent(JoinGameEvent event, GameMenuItem item) {
        if (listener != null) {
            listener.onEvent(event, item);
        }
    }
    private void dispatchLaunch(LaunchRequest request, LaunchGameType type) {
        if (listener != null) {
            listener.onLaunch(request, type);
        }
    }
    /**
     * Only a reserve-seat cell that carries reserveSeatData goes back to its reserved seat; quick
     * play and every other layout take a random seat.
     */
    private GameActivity.JoinType getJoinType(GameMenuItem gameItem) {
        if (gameItem.layoutType == GameMenuFragment.MenuType.QUICK_PLAY) {
            return GameActivity.JoinType.RANDOM_SEAT;
        }
        if (gameItem.layoutType == GameMenuFragment.MenuType.RESERVE_SEAT && gameItem.reserveSeatData != null) {
            return GameActivity.JoinType.BAKC_TO_RESERVED;
        }
        return GameActivity.JoinType.RANDOM_SEAT;
    }
    private void launchGame(GameMenuItem gameMenuItem) {
        // A blocked launch returns silently, with no event to the listener.
        if (GameMenuManager.getInstance().isLaunchBlocked()) {
            return;
        }
        LaunchRequest request = new LaunchRequest(gameMenuItem, getJoinType(gameMenuItem));
        LaunchGameType type;
        // The order of checks decides the type when several mappings hold: a type 4 game is a
        // scratch game even if isSpecialType is true, and a featured game of type 15 or 18 gets
        // the entrance or series type, not battle hall.
        if (GameIconMapping.getType(gameMenuItem.gameId) == 4) {
            type = LaunchGameType.LaunchScratch;
        } else if (GameIconMapping.isSpecialType(gameMenuItem.gameId)) {
            type = LaunchGameType.LaunchWebGame;
        } else if (GameIconMapping.getType(gameMenuItem.gameId) == 15) {
            type = LaunchGameType.LaunchEntranceGame;
        } else if (GameIconMapping.getType(gameMenuItem.gameId) == 18) {
            type = LaunchGameType.LaunchSeriesHallGame;
        } else if (GameIconMapping.isFeaturedType(gameMenuItem.gameId)) {
            type = LaunchGameType.LaunchBattleHallGame;
        } else {
            type = LaunchGameType.JoinGame;
        }
        Logger.error("JoinGameHandler", "launchGame = " + request.item.gameId
                + " launchGameType = " + type
                + " joinType = " + request.joinType);
        dispatchLaunch(request, type);
    }
    /**
     * True when a normal-type game's module, looked up by its normalized id as a string, is not
     * enabled; a NullPointerException from the lookup goes to the caller, which maps it to
     * NeedReDownload.
     */
    private boolean hasMissingFiles(GameMenuItem gameItem) throws NullPointerException {
        return GameIconMapping.isNormalType(gameItem.gameId)
                && !ModuleManager.isModuleEnabled(
                Integer.toString(GameIconMapping.normalizeGameId(gameItem.gameId)));
    }
    private void startTiroCheck(GameMenuItem gameItem, TiroCheckCallback callback) {
        dispatchEvent(JoinGameEvent.CheckTiroStart, gameItem);
        // The callback goes to a new LaunchRouter; CheckTiroFinish and the outcome are sent from
        // its onResult.
        new LaunchRouter(callback);
    }
    private void recordDownloadError(int gameId, Exception e) {
        // The first failure for a game is only counted; each later one is reported with the
        // running count. Example: a third failure finds 2 stored, reports reDownloadLoop "3" and
        // stores 3.
        int times = reDownloadCounts.get(gameId) == null ? 0 : reDownloadCounts.get(gameId);
        if (times == 0) {
            reDownloadCounts.put(gameId, 1);
        } else {
            times++;
            Map<String, String> keys = new HashMap<>();
            keys.put("reDownloadLoop", times + "");
            Diagnostics.recordExceptionWithKeys(e, keys);
            reDownloadCounts.put(gameId, times);
        }
    }
    // endregion

    // region public methods
    public void joinNormally(final GameMenuItem gameMenuItem) {
        // Skips every gate in canJoin and the launch block, and always uses the NORMAL join type;
        // only special-type games get the web launch type.
        if (GameIconMapping.isSpecialType(gameMenuItem.gameId)) {
            dispatchLaunch(new LaunchRequest(gameMenuItem, GameActivity.JoinType.NORMAL), LaunchGameType.LaunchWebGame);
        } else {
            dispatchLaunch(new LaunchRequest(gameMenuItem, GameActivity.JoinType.NORMAL), LaunchGameType.JoinGame);
        }
    }
    public void requestJoin(final GameMenuItem gameMenuItem, boolean requiresTiroCheck) {
        // Recorded before joining, so it stays set even if a gate stops the join.
        pendingItem = gameMenuItem;
        join(gameMenuItem, requiresTiroCheck);
    }
    /**
     * Matches on game id and group id. A match leaves the item pending and a mismatch clears it.
     */
    public boolean clearPendingIfMatch(int gameId, int viewId) {
        boolean match = pendingItem != null
                && pendingItem.gameId == gameId
                && pendingItem.groupId == viewId;
        if (!match) {
            pendingItem = null;
        }
        return match;
    }
    /**
     * Returns true only when every gate passes and no callback is given. With a callback, passing
     * gates start the route check and return false, and the join goes on in the callback. Each
     * failing gate sends one event and skips the later gates.
     */
    public boolean canJoin(final GameMenuItem gameMenuItem, TiroCheckCallback callback) {
        if (isDownloadRequired(gameMenuItem)) {
            dispatchEvent(JoinGameEvent.NeedDownload, gameMenuItem);
            return false;
        }
        if (GameMenuManager.getInstance().isDiamondLimited(gameMenuItem)) {
            dispatchEvent(JoinGameEvent.DiamondLimitGame, gameMenuItem);
            return false;
        }
        // Checked after the download gate, so an item showing a download button reports
        // NeedDownload rather than a missing file.
        try {
            if (hasMissingFiles(gameMenuItem)) {
                dispatchEvent(JoinGameEvent.NeedDownloadLostFile, gameMenuItem);
                return false;
            }
        } catch (NullPointerException npe) {
            recordDownloadError(gameMenuItem.gameId, npe);
            dispatchEvent(JoinGameEvent.NeedReDownload, gameMenuItem);
            return false;
        }
        if (callback != null) {
            startTiroCheck(gameMenuItem, callback);
            return false;
        }
        return true;
    }
    public void join(final GameMenuItem gameMenuItem, boolean requiresTiroCheck) {
        // With the check, the launch happens later in onProceed; without it, the launch happens at
        // once when canJoin returns true.
        if (requiresTiroCheck) {
            canJoin(gameMenuItem, new TiroCheckCallback(this, gameMenuItem) {
                @Override
                protected void onProceed() {
                    launchGame(gameMenuItem);
                }
            });
        } else if (canJoin(gameMenuItem, null)) {
            launchGame(gameMenuItem);
        }
    }
    private boolean isDownloadRequired(GameMenuItem gameMenuItem) {
        // Only normal-type games whose cell shows a download or update button need a download;
        // other game types never do here.
        if (GameIconMapping.isNormalType(gameMenuItem.gameId)) {
            if (gameMenuItem.layoutType == GameMenuFragment.MenuType.DOWNLOAD_BUTTON ||
                    gameMenuItem.layoutType == GameMenuFragment.MenuType.UPDATE_BUTTON) {
                return true;
            }
        }
        return false;
    }
    /**
     * Closes the item's open seat view (false), or checks the join gates for opening it: true when
     * they pass and no callback waits for the route check.
     */
    public boolean toggleReserveSeat(GameMenuItem gameMenuItem, ReserveCallback callback) {
        if (gameMenuItem.isShowSeatView) {
            GameMenuManager.getInstance().resetSelection(gameMenuItem.gameId, gameMenuItem.groupId);
            return false;
        }
        return canJoin(gameMenuItem, callback);
    }
    /** A download or update cell's action: asks the listener to fetch the game's module. */
    public void handleDownload(GameMenuItem gameMenuItem) {
        if (isDownloadRequired(gameMenuItem)) {
            dispatchEvent(JoinGameEvent.NeedDownload, gameMenuItem);
        }
    }
    public void clearPending() {
        pendingItem = null;
    }
    public void setListener(JoinGameListener listener) {
        this.listener = listener;
    }
    // endregion
}
