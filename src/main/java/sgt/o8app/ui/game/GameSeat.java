package sgt.o8app.ui.game;

/** One seat (machine) of a game's group. */
public class GameSeat {
    public int gameId;
    public int groupId;
    public int seatNumber;

    public GameSeat(int gameId, int groupId, int seatNumber) {
        this.gameId = gameId;
        this.groupId = groupId;
        this.seatNumber = seatNumber;
    }
}
