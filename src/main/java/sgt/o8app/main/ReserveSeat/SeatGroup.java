/*
 * Plain data for one reminder group: a delay and the seats it covers, each seat with its game ids,
 * name, seat number and remaining time. The registry fills these objects from stored JSON and
 * writes them back with the same field names.
 */
package sgt.o8app.main.ReserveSeat;

import java.util.ArrayList;
import java.util.List;

/** Reserved seats notified together, 5 minutes before the earliest of them (notifyDelay from the registry's base time). */
public class SeatGroup {

    /** One reserved seat: its game, one-based seat number and the time left when it was read. */
    public static class SeatReservation {
        private int gameId;
        private int gameSubId;
        /**
         * Starts empty rather than null, so a seat whose name was never set still writes a
         * gameName key that parseGroups can read back.
         */
        private String gameName = "";
        private int seatNumber;
        private long remainingMs;

        public int getGameId() {
            return gameId;
        }

        public void setGameId(int gameId) {
            this.gameId = gameId;
        }

        public int getGameSubId() {
            return gameSubId;
        }

        public void setGameSubId(int gameSubId) {
            this.gameSubId = gameSubId;
        }

        public String getGameName() {
            return gameName;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public int getSeatNumber() {
            return seatNumber;
        }

        public void setSeatNumber(int seatNumber) {
            this.seatNumber = seatNumber;
        }

        public long getRemainingMs() {
            return remainingMs;
        }

        public void setRemainingMs(long remainingMs) {
            this.remainingMs = remainingMs;
        }
    }

    /**
     * Counted from the registry's base time and stored as given, with no check on its range.
     */
    private long notifyDelay;
    /**
     * Starts as an empty list so parseGroups can add seats straight through getSeats; getSeats
     * returns this same list, and setSeats keeps the list it is given instead of a copy.
     */
    private List<SeatReservation> seats = new ArrayList<>();

    public long getNotifyDelay() {
        return notifyDelay;
    }

    public void setNotifyDelay(long notifyDelay) {
        this.notifyDelay = notifyDelay;
    }

    public List<SeatReservation> getSeats() {
        return seats;
    }

    public void setSeats(List<SeatReservation> seats) {
        this.seats = seats;
    }
}
