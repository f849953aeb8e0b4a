package game;

/**
 * The game (and group) the member has chosen from a link, a float button or a purchase, to be
 * joined when the current screen gives way; 0 means none.
 */
public enum GameSelection {
    INSTANCE;

    private volatile int gameId;
    private volatile int groupId;
    private volatile int subGameId;

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getSubGameId() {
        return subGameId;
    }

    public void setSubGameId(int subGameId) {
        this.subGameId = subGameId;
    }

    /** Drops the selection (the lobby is gone). */
    public void clear() {
        gameId = 0;
        groupId = 0;
        subGameId = 0;
    }
}
