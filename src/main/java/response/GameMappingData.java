package response;

/** The website's id of a game behind an interface game (Evolution tables and lobby) and the lobby's game id. */
public final class GameMappingData {
    private GameMappingData() {
    }

    public static final class GameMappingItem {
        public String gameId;
        public String itGameId;
        public int gameType;
    }
}
