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

    /** True: the result is parsed at once on the thread that dispatches it. */
    private final boolean immediate;

    protected NativeRequest(boolean immediate) {
        this.immediate = immediate;
    }

    /** Parses the reply kept by the Volley callbacks and tells the listener (main thread). */
    protected abstract void parserAndTellListener();

    protected void dispatchResult() {
        if (immediate) {
            parserAndTellListener();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    parserAndTellListener();
                }
            });
        }
    }
}
