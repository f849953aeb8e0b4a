package sgt.utils.website.model;

/** A member's points and the game banks, from the website's player-point notification. */
public class PlayerPoints {
    public double point;
    public double uPoint;
    public double mGameLm;
    public double eGameLm;
    public double rGameLm;
}
