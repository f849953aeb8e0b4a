package sgt.utils.website.model;

import sgt.utils.website.api.GetGameList;

/** A game of the website's game list: the game in one group (room) and its flags. */
public class GameInfo {
    public int gameId;
    public int groupId;
    public String gameName = "";
    public String gameKey = "";
    public int gameFlag;

    public GameInfo() {
    }

    public GameInfo(int gameId, int groupId, String gameName, String gameKey, int gameFlag) {
        this.gameId = gameId;
        this.groupId = groupId;
        this.gameName = gameName;
        this.gameKey = gameKey;
        this.gameFlag = gameFlag;
    }

    /** An entry of GetGameList: its game kind is the group the game runs in. */
    public GameInfo(GetGameList.ResponseData data) {
        this(data.gameID, data.gameKind, data.gameName, "", 0);
    }
}
