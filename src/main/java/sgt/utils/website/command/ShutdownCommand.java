package sgt.utils.website.command;

import sgt.utils.website.internal.RequestQueueManager;

/** At logout: closes the website service; the next login's start-up opens it again. */
public final class ShutdownCommand {
    public void execute() {
        RequestQueueManager.getInstance().shutdown();
    }
}
