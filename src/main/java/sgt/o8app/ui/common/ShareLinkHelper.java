package sgt.o8app.ui.common;

/**
 * The game a shared link (app link) asks to open: its game and group and the parameters the
 * link carried for the game page. Pending until the game menu starts it.
 */
public final class ShareLinkHelper {

    public static final ShareLinkHelper INSTANCE = new ShareLinkHelper();

    public static final class Data {
        private int gameId;
        private int groupId;
        private String params = "";
        private boolean pending;

        public int getGameId() {
            return gameId;
        }

        public int getGroupId() {
            return groupId;
        }

        public String getParams() {
            return params;
        }

        public boolean isPending() {
            return pending;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }
    }

    private Data data = new Data();

    private ShareLinkHelper() {
    }

    public void setPendingLink(int gameId, int groupId, String params, boolean pending) {
        data = new Data();
        data.gameId = gameId;
        data.groupId = groupId;
        data.params = params == null ? "" : params;
        data.pending = pending;
    }

    public Data getData() {
        return data;
    }

    public void clear() {
        data = new Data();
    }
}
