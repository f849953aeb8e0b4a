package sgt.utils.website.internal;

/** Receives the website's pushes: a command number and its data (JSON text as bytes). */
public interface PushCallback {
    /** Whether this callback takes the push. */
    boolean matches(int cmd, byte[] data);

    /** Handles a push it matched; true when it was consumed. */
    boolean onPush(int cmd, byte[] data);

    void onError(String reason);
}
