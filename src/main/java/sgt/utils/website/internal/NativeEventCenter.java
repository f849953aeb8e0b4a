package sgt.utils.website.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each push (from the website connection, or one the app raises itself) to the registered
 * callbacks that match it, on the main thread.
 */
public final class NativeEventCenter {
    private static final NativeEventCenter instance = new NativeEventCenter();

    private final List<PushCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NativeEventCenter() {
    }

    public static NativeEventCenter getInstance() {
        return instance;
    }

    public void register(PushCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregister(PushCallback callback) {
        callbacks.remove(callback);
    }

    /** Posts the push to the main thread, where each matching callback gets it. */
    public void dispatch(final int cmd, final byte[] data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PushCallback callback : new ArrayList<>(callbacks)) {
                    if (callback.matches(cmd, data)) {
                        callback.onPush(cmd, data);
                    }
                }
            }
        });
    }

    /** Tells the callbacks of this command, on the main thread, that its push could not be had. */
    public void dispatchError(final int cmd, final String reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PushCallback callback : new ArrayList<>(callbacks)) {
                    if (callback.matches(cmd, null)) {
                        callback.onError(reason);
                    }
                }
            }
        });
    }
}
