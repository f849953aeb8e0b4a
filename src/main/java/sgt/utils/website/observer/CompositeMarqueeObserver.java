package sgt.utils.website.observer;

import android.os.Handler;

import sgt.utils.website.model.MarqueeManager;

/**
 * Observer of the marquee and bulletin pushes (commands 1002 and 1022) for a game screen: once
 * MarqueeManager has queued what came, the next item to play is handed to the listener on the
 * given handler.
 */
public class CompositeMarqueeObserver extends NativeObserver {

    public interface MarqueeListener {
        void onMarquee(MarqueeManager.MarqueePlayData marqueePlayData);
    }

    private final MarqueeListener listener;
    private final Handler handler;

    public CompositeMarqueeObserver(MarqueeListener listener, Handler handler) {
        super(MarqueeListObserver.COMMAND);
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public boolean matches(int cmd, byte[] data) {
        return cmd == MarqueeListObserver.COMMAND || cmd == BulletinObserver.COMMAND;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MarqueeManager.MarqueePlayData playData = MarqueeManager.getCurrentMarquee();
                if (playData != null) {
                    listener.onMarquee(playData);
                }
            }
        });
        return true;
    }
}
