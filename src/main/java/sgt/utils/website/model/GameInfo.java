package sgt.utils.website.model;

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
}
