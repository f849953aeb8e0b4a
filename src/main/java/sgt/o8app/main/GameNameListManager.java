/*
 * Holds three lookup lists in static fields: game items, scratch-name entries and game-record
 * items. Setters replace each list whole, and lookups search it linearly by name or id. Name
 * lookups return the first match, or -1 or null when none matches. The loaded flags only show
 * whether a setter has run. create keeps a single private instance, but every accessor is static
 * and works without it.
 */
package sgt.o8app.main;

import app.util.Logger;

import api.ScratchNameResponse;

import parsers.GameItemData;

import websitedata.GameRecordData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameNameListManager {
    private static List<GameItemData.GameItem> gameNameList = new ArrayList<>();
    private static List<ScratchNameResponse.ScratchName> gameInfoList = new ArrayList<>();
    private static List<GameRecordData.GameRecordItem> gameTypeList = new ArrayList<>();

    private static boolean nameListLoaded = false;
    private static boolean infoListLoaded = false;
    private static boolean typeListLoaded = false;

    private static GameNameListManager instance;

    public static void setGameNameList(List<GameItemData.GameItem> list) {
        // Keeps the caller's list itself, so later changes to it show up here; it must not be null
        // because the lookups iterate it.
        gameNameList = list;
        nameListLoaded = true;
    }

    public static void setGameInfoList(List<ScratchNameResponse.ScratchName> list) {
        gameInfoList = list;
        infoListLoaded = true;
    }

    public static void setGameTypeList(List<GameRecordData.GameRecordItem> list) {
        gameTypeList = list;
        typeListLoaded = true;
    }

    public static void create() {
        if (instance == null) {
            instance = new GameNameListManager();
        } else {
            Logger.warn("GameNameListManager has already been created.");
        }
    }

    private GameNameListManager() {
    }

    public static List<GameItemData.GameItem> getGameNameList() {
       // A read-only view of the list current at call time; a later setGameNameList swaps in a new
       // list that this view does not follow.
       return Collections.unmodifiableList(gameNameList);
    }

    public static int getGameIdByName(String name) {
        for (GameItemData.GameItem game : gameNameList) {
            // name is the receiver of equals, so a null name throws instead of returning -1.
            if (name.equals(game.name)) {
                return game.id;
            }
        }
        return -1;
    }

    public static List<String> getGameNames() {
        List<String> list = new ArrayList<>();
        for (GameItemData.GameItem game : gameNameList) {
            list.add(game.name);
        }
        return list;
    }

    public static List<GameItemData.GameItem> getGamesByType(int type) {
        List<GameItemData.GameItem> list = new ArrayList<>();
        for (GameItemData.GameItem game : gameNameList) {
            // Games of the requested type are kept, and an entry with id 0 is kept whatever its
            // type; with {id 0, type 1}, {id 5, type 2}, {id 7, type 1}, type 2 returns ids 0 and
            // 5.
            if (type == game.type) {
                list.add(game);
            } else {
                if (game.id == 0) {
                    list.add(game);
                }
            }
        }
        return list;
    }

    public static ScratchNameResponse.ScratchName getGameInfoByName(String name) {
        for (ScratchNameResponse.ScratchName game : gameInfoList) {
            if (name.equals(game.name)) {
                return game;
            }
        }
        return null;
    }

    public static int getGameInfoId(String name) {
        for (ScratchNameResponse.ScratchName game : gameInfoList) {
            if (name.equals(game.name)) {
                return game.id;
            }
        }
        return -1;
    }

    public static int getGameTypeId(String name) {
        // Searches the scratch-name entries, not the game items, and returns the typeId of the
        // first name match.
        for (ScratchNameResponse.ScratchName game : gameInfoList) {
            if (name.equals(game.name)) {
                return game.typeId;
            }
        }
        return -1;
    }

    /** Whether the game is in gameTypeList, the table games the records list (its "all" entry is id 0). */
    public static boolean isTableGame(int gameId) {
        for (GameRecordData.GameRecordItem game : gameTypeList) {
            // Because gameId 0 is rejected here, isTableGame(0) is false even when an entry with
            // id 0 exists.
            if (game.gameId == gameId && gameId != 0) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getGameInfoNames() {
        List<String> list = new ArrayList<>();
        for (ScratchNameResponse.ScratchName game : gameInfoList) {
            list.add(game.name);
        }
        return list;
    }

    public static boolean isGameNameListLoaded() {
        // true from the first setGameNameList call on, even if that list was empty.
        return nameListLoaded;
    }

    public static boolean isGameInfoListLoaded() {
        return infoListLoaded;
    }
}
