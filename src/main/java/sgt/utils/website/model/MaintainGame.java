package sgt.utils.website.model;

/** A game going into maintenance, from the website's maintain notification. */
public class MaintainGame {
    public int gameId;
    public int groupId;
    /** Seconds from gameStartTime until the maintenance starts. */
    public int gameCountDown;
    /** When the countdown started, in milliseconds since the epoch. */
    public long gameStartTime;
}
