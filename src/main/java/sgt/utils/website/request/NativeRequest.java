package sgt.utils.website.request;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the website requests: the Volley callbacks keep the reply and call
 * {@link #dispatchResult()}, which hands it to the main thread, where
 * {@link #parserAndTellListener()} parses it and tells the listener.
 */
public abstract class NativeRequest {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Whether the reply may come from a cache; RequestQueueManager's queue keeps none, so every
     * request reaches the website.
     */
    protected final boolean shouldCache;

    protected NativeRequest(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    /** Parses the reply kept by the Volley callbacks and tells the listener (main thread). */
    protected abstract void parserAndTellListener();

    protected void dispatchResult() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                parserAndTellListener();
            }
        });
    }
}
