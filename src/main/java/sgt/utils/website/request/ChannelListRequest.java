/*
 * Fetches the chat channel list with a form post and reports either the reply's code with the
 * parsed channels or an error message. send builds and queues the request, the Volley callbacks
 * store the reply or error and call dispatchResult, and parserAndTellListener prefers the error
 * over the reply.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import java.util.List;

import response.ChannelData;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** The real-time chat channels (slot 1 /MobileApp/GetChannelList.ashx). */
public class ChannelListRequest extends NativeRequest {

    public interface Listener {
        void onResponse(int result, List<ChannelData.Item> list);
        void onError(String message);
    }

    private final Listener listener;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    public ChannelListRequest(Listener listener) {
        super(false);
        this.listener = listener;
    }

    @Override
    protected void parserAndTellListener() {
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        // A missing Code reads as 0. The channel list comes from ChannelData.parse over the whole
        // reply object.
        listener.onResponse(response.optInt("Code"), ChannelData.parse(response));
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at ChannelListRequest.send().");
            return;
        }
        // No fields are put into this map, so an empty form is posted.
        Map<String, String> params = new HashMap<>();

        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/GetChannelList.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        // Null before send. A canceled request delivers neither reply nor error, so no listener
        // call follows.
        if (request != null) {
            request.cancel();
        }
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("ChannelListRequest response :\n" + json);
            response = json;
            // Clearing the error lets a later reply win over an earlier failure.
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            // toString is the last fallback and is never empty for a Throwable, so every failure
            // reaches onError, even a timeout with no message or HTTP response. The response is
            // then cleared.
            if (error == null || error.isEmpty()) {
                error = volleyError.toString();
            }
            response = null;
            dispatchResult();
        }
    };
}
