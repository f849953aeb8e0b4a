package sgt.o8app.main;

import android.content.Context;

import app.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Records the games started from the loading screen in this login, by the account's kind (member
 * kind 4, account type 2 from the lobby, the rest normal), and logs the first start of each game.
 * NewMainActivity's logout clears it with reset().
 */
public final class GameLauncher {
    private static final Set<String> launched = new HashSet<>();

    private GameLauncher() {
    }

    public static void launchMemberGame(Context context, int gameId) {
        launch("member", gameId);
    }

    public static void launchFromLobby(Context context, int gameId) {
        launch("lobby", gameId);
    }

    public static void launchNormal(Context context, int gameId) {
        launch("normal", gameId);
    }

    private static synchronized void launch(String kind, int gameId) {
        if (launched.add(kind + ":" + gameId)) {
            Logger.debug("GameLauncher", "first " + kind + " launch of game " + gameId);
        }
    }

    public static synchronized void reset() {
        launched.clear();
    }
}
