/*
 * Reports the Night08 event data to a Listener, after posting an empty form to the Night08.ashx
 * handler under the URL from WebsiteFacade.getUrl(1). send() builds a FormPostRequest and queues
 * it on the shared RequestQueueManager. The Volley callbacks store either the JSON reply or an
 * error string in fields, then call dispatchResult() from NativeRequest. parserAndTellListener()
 * turns those fields into a single listener call. terminate() cancels the request that send()
 * queued most recently.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import data.Night08Data;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** The 08-night event games and their status (slot 1 /MobileApp/Night08.ashx). */
public class Night08Request extends NativeRequest {

    /**
     * onError receives transport errors, any reply whose Code is not 1, and parse failures.
     */
    public interface Listener {
        void onResponse(Night08Data.Response response);
        void onError(String message);
    }

    private final Listener listener;
    /**
     * This is null until send() runs, so calling terminate() before send() does nothing.
     */
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    /**
     * shouldCache goes to NativeRequest unchanged. The listener is held strongly, so it stays
     * alive as long as this request does.
     */
    public Night08Request(boolean shouldCache, Listener listener) {
        super(shouldCache);
        this.listener = listener;
    }

    @Override
    protected void parserAndTellListener() {
        // A non-empty error takes precedence over any reply. A null or empty one falls through to
        // parsing.
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        try {
            Night08Data.Response result = new Night08Data.Response();
            Night08Data.parse(response, result);
            // Only Code 1 counts as success. For example, a reply with Code 0 sends result.message
            // to onError.
            if (result.code != 1) {
                listener.onError(result.message);
            } else {
                listener.onResponse(result);
            }
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            // Once the bad reply has been reported, it is dropped.
            response = null;
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at Night08Request.send().");
            return;
        }
        // The handler receives an empty form with no fields.
        Map<String, String> params = new HashMap<>();

        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/Night08.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("Night08Request response :\n" + json);
            response = json;
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // If getMessage() is null or empty and the server did answer, the HTTP status is used
            // instead, for example "Http error code: 500".
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            dispatchResult();
        }
    };
}
