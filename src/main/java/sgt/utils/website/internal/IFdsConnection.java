package sgt.utils.website.internal;

/** The member's push connection to the website (RequestQueueManager.getFdsConnection()). */
public interface IFdsConnection {
    void addListener(FdsConnectionListener listener);

    void removeListener(FdsConnectionListener listener);
}
