package sgt.o8app.ui.game;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import data.GameMenuStatusResponse;
import sgt.o8app.main.FavoriteGameManager;
import sgt.utils.website.model.GameInfo;

/**
 * Keeps the favourite games (FavoriteGameManager's list) in step with the game menu: the group
 * and flags the menu lists a game with now, and the games the member's menu status closes, which
 * are no longer offered as favourites.
 */
public class FavoriteHelper {

    private final Set<Integer> closedGames = new HashSet<>();

    public FavoriteHelper(Context context) {
    }

    /** The game is among the favourites and open to the member. */
    public boolean contains(int gameId) {
        if (closedGames.contains(gameId)) {
            return false;
        }
        for (GameInfo info : FavoriteGameManager.getFavorites()) {
            if (info.gameId == gameId) {
                return true;
            }
        }
        return false;
    }

    public void updateGroup(int gameId, int groupId) {
        for (GameInfo info : FavoriteGameManager.getFavorites()) {
            if (info.gameId == gameId) {
                info.groupId = groupId;
            }
        }
    }

    public void updateFlag(int gameId, int groupId, int gameFlag) {
        for (GameInfo info : FavoriteGameManager.getFavorites()) {
            if (info.gameId == gameId && info.groupId == groupId) {
                info.gameFlag = gameFlag;
            }
        }
    }

    public void applyMenuStatus(GameMenuStatusResponse.Status status) {
        closedGames.clear();
        for (GameMenuStatusResponse.Item item : status.items) {
            if (item.status != 1) {
                closedGames.add(item.gameId);
            }
        }
    }
}
