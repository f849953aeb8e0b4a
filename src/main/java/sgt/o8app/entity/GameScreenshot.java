/*
 * Holds the seven integer facts of one winning round and turns them into upload form fields.
 * toParams maps each value to its decimal text under a fixed key, and toString reuses that map.
 */
package sgt.o8app.entity;

import java.util.HashMap;
import java.util.Map;

/** A winning round worth a hall-of-fame picture: who, where and how much (the upload's form fields). */
public class GameScreenshot {
    public final int memberId;
    public final int gameId;
    public final int groupId;
    public final int seatId;
    public final int bet;
    public final int winLose;
    public final int winRate;

    public GameScreenshot(int memberId, int gameId, int groupId, int seatId, int bet, int winLose, int winRate) {
        this.memberId = memberId;
        this.gameId = gameId;
        this.groupId = groupId;
        this.seatId = seatId;
        this.bet = bet;
        this.winLose = winLose;
        this.winRate = winRate;
    }

    /**
     * Builds a new HashMap on each call, so a caller may add to it without touching this object.
     * HashMap order is not fixed, so toString can list the fields in any order.
     */
    public Map<String, String> toParams() {
        Map<String, String> params = new HashMap<>();
        params.put("MemberID", String.valueOf(memberId));
        params.put("GameID", String.valueOf(gameId));
        params.put("GroupID", String.valueOf(groupId));
        params.put("SeatID", String.valueOf(seatId));
        params.put("Bet", String.valueOf(bet));
        params.put("WinLose", String.valueOf(winLose));
        params.put("WinRate", String.valueOf(winRate));
        return params;
    }

    @Override
    public String toString() {
        return "GameScreenshot" + toParams();
    }
}
