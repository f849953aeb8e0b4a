package sgt.utils.website.internal;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * The Volley queue every website request goes through (no cache: the website's posts are not
 * cacheable), and the service state: {@link #init()} runs once the DPS reply has filled the URL
 * slots.
 */
public final class RequestQueueManager {
    private static RequestQueueManager instance = null;

    private final RequestQueue queue;
    private volatile boolean initialized = false;
    private final FdsConnection fdsConnection = new FdsConnection();

    private RequestQueueManager() {
        queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.start();
    }

    public static synchronized RequestQueueManager getInstance() {
        if (instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    /** The member's push connection; it comes up with {@link #init()}. */
    public static IFdsConnection getFdsConnection() {
        return getInstance().fdsConnection;
    }

    public <T> Request<T> add(Request<T> request) {
        return queue.add(request);
    }

    /** The URL slots are set: the website service is ready for the app's requests. */
    public void init() {
        initialized = true;
        fdsConnection.start();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** A logout: the service is closed until the next login's start-up runs {@link #init()} again. */
    public void shutdown() {
        initialized = false;
    }

    /** Cancels every request still queued or running; their listeners are not told. */
    public void cancelAll() {
        queue.cancelAll(request -> true);
    }
}
