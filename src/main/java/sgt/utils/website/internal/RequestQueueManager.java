package sgt.utils.website.internal;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.request.FormPostRequest;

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

    /**
     * Sends one command over the member's push channel (slot 1 /MobileApp/PushCommand.ashx: Cmd, and
     * the body as Data). The reply comes back as {"Cmd", "Data"}; a reply of one of replyCommands that
     * the callback matches goes to it as a push.
     */
    public void request(final int cmd, byte[] data, final int[] replyCommands, final PushCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("Cmd", String.valueOf(cmd));
        params.put("Data", new String(data, StandardCharsets.UTF_8));
        add(new FormPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/PushCommand.ashx",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int replyCmd = response.optInt("Cmd");
                        JSONObject body = response.optJSONObject("Data");
                        byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
                        for (int command : replyCommands) {
                            if (command == replyCmd && callback.matches(replyCmd, bytes)) {
                                callback.onPush(replyCmd, bytes);
                                return;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error.getMessage() == null ? error.toString() : error.getMessage());
                    }
                }, params, null));
    }

    /** The URL slots are set: the website service is ready for the app's requests. */
    public void init() {
        initialized = true;
        fdsConnection.start();
    }

    /** An observer joined: while the service is up, it gets the member's current pushes at once. */
    public void refreshPushes() {
        if (initialized) {
            fdsConnection.refresh();
        }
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
