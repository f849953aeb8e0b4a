package sgt.utils.website.observer;

/** Observer of the website's ping push (command 1021, no data): the timing signal of the lobby's timers. */
public class PingObserver extends NativeObserver {
    public static final int COMMAND = 1021;

    public interface PingListener {
        void onPing();
    }

    private final PingListener listener;

    public PingObserver(PingListener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        listener.onPing();
        return true;
    }
}
