package sgt.utils.website.internal;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.observer.KeepOnlineObserver;
import sgt.utils.website.request.FormPostRequest;

/**
 * The member's push connection: up once the website connection is made (RequestQueueManager.init()),
 * it keeps the member online with a heartbeat (slot 1 /MobileApp/UserKeepOnline.ashx) whose replies and
 * failures go to the KeepOnlineObserver push, and the reply's "Pushes" ({Cmd, Data}) to their observers; it goes down when the member is no longer logged in.
 */
final class FdsConnection implements IFdsConnection {
    static final long HEARTBEAT_MS = 30000;

    private final List<FdsConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (!ModelHelper.isLoggedIn()) {
                for (FdsConnectionListener listener : listeners) {
                    listener.onDisconnected("logged out");
                }
                return;
            }
            RequestQueueManager.getInstance().add(new FormPostRequest(Request.Method.POST,
                    WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/UserKeepOnline.ashx",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            // the server's clock (epoch ms) and the device clock's lead on it, which the
                            // lobby's day checks and countdowns read
                            if (json.has("TimeStamp")) {
                                ModelHelper.setString(GlobalModel.Website.TIME_STAMP, json.optString("TimeStamp"));
                                ModelHelper.setString(GlobalModel.Website.SERVER_TIME_OFFSET,
                                        String.valueOf(System.currentTimeMillis() - json.optLong("TimeStamp")));
                            }
                            NativeEventCenter.getInstance().dispatch(KeepOnlineObserver.COMMAND,
                                    json.toString().getBytes(StandardCharsets.UTF_8));
                            // the pushes waiting for the member ride on the heartbeat's reply
                            JSONArray pushes = json.optJSONArray("Pushes");
                            for (int i = 0; pushes != null && i < pushes.length(); i++) {
                                JSONObject push = pushes.optJSONObject(i);
                                NativeEventCenter.getInstance().dispatch(push.optInt("Cmd"),
                                        String.valueOf(push.opt("Data")).getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String message = error.getMessage();
                            if ((message == null || message.isEmpty()) && error.networkResponse != null) {
                                message = "Http error code: " + error.networkResponse.statusCode;
                            }
                            NativeEventCenter.getInstance().dispatchError(KeepOnlineObserver.COMMAND,
                                    message == null ? error.toString() : message);
                        }
                    }));
            handler.postDelayed(this, HEARTBEAT_MS);
        }
    };

    /** The website connection is made: tells the listeners and starts the heartbeat. */
    void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(heartbeat);
                for (FdsConnectionListener listener : listeners) {
                    listener.onConnected();
                }
                heartbeat.run();
            }
        });
    }

    /** Runs the heartbeat now (once for observers that join together), so that they get the member's current pushes. */
    void refresh() {
        handler.removeCallbacks(heartbeat);
        handler.post(heartbeat);
    }

    @Override
    public void addListener(FdsConnectionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(FdsConnectionListener listener) {
        listeners.remove(listener);
    }
}
