package sgt.o8app.ui.game;

/** One group (room) of a game, as the menu's submenu lists it. */
public class GameGroup {
    public int gameId;
    public int groupId;
    public String groupName = "";

    public GameGroup(int gameId, int groupId, String groupName) {
        this.gameId = gameId;
        this.groupId = groupId;
        this.groupName = groupName;
    }
}
