package sgt.utils.website.observer;

import app.util.Logger;
import sgt.utils.website.internal.PushCallback;

/**
 * An observer of one kind of website push (WebsiteFacade.addObserver/removeObserver): it takes
 * the pushes of its command number, parses them and tells its listener.
 */
public abstract class NativeObserver implements PushCallback {
    private final int command;

    protected NativeObserver(int command) {
        this.command = command;
    }

    @Override
    public boolean matches(int cmd, byte[] data) {
        return cmd == command;
    }

    @Override
    public void onError(String reason) {
        Logger.warn(getClass().getSimpleName() + " : " + reason);
    }
}
