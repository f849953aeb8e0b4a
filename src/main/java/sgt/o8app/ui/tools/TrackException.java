package sgt.o8app.ui.tools;

/**
 * Recorded, never thrown: marks a tracked event in the crash reports (Diagnostics), e.g. a game or
 * web dialog that did not load in time.
 */
public class TrackException extends Exception {
    public TrackException(String message) {
        super(message);
    }
}
