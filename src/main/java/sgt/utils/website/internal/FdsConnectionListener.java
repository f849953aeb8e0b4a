package sgt.utils.website.internal;

/** Told when the member's push connection to the website comes up or goes down. */
public interface FdsConnectionListener {
    void onConnected();

    void onDisconnected(String errorMessage);
}
