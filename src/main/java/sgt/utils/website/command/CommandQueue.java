package sgt.utils.website.command;

import sgt.utils.website.internal.RequestQueueManager;

/** The website commands and requests under way; stopAndClear().execute() drops them all (a logout). */
public final class CommandQueue {
    private boolean clear = false;

    public CommandQueue stopAndClear() {
        clear = true;
        return this;
    }

    public void execute() {
        if (clear) {
            RequestQueueManager.getInstance().cancelAll();
        }
    }
}
