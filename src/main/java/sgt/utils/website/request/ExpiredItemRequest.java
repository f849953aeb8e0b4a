/*
 * Fetches the member's expired items with an empty form post to the slot 1 website address and
 * reports them to a weakly held listener. send builds a FormPostRequest and queues it. Volley then
 * calls either responseListener or errorListener. Each stores its outcome in the response and
 * error fields and calls the inherited dispatchResult. parserAndTellListener, the NativeRequest
 * override, reads those two fields and decides between onSuccess and onError.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import data.ExpiredItemResponse;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** GetExpiredItem.ashx: the member's items that expired since the last look. */
public class ExpiredItemRequest extends NativeRequest {
    public interface ExpiredItemListener {
        void onSuccess(int resultCode, String resultMessage, List<ExpiredItemResponse.ExpiredItem> expiredItems);
        void onError(String message);
    }

    /**
     * A WeakReference does not keep the listener reachable, so a caller that has gone away is not
     * held in memory by a pending request; its result is then dropped with a warning.
     */
    private final WeakReference<ExpiredItemListener> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    public ExpiredItemRequest(ExpiredItemListener listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("ExpiredItemRequest response :\n" + response);
            ExpiredItemRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Volley's message is preferred; with none, the HTTP status is used, so a 404 reply
            // gives "Http error code: 404". With no message and no networkResponse, error stays
            // null or empty.
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null)
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            response = null;
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        ExpiredItemListener listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("ExpiredItemRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // Errors are checked before the response. An error left empty falls through to the
        // empty-response check below, because response was set to null.
        if (error != null && error.length() > 0) {
            listener.onError(error);
            return;
        }
        // An empty JSON object such as {} is treated as a failure, the same as a missing reply.
        if (response == null || response.length() == 0) {
            listener.onError("ExpiredItemRequest reqeust has received an empty response.");
            return;
        }
        try {
            // getInt throws when "Code" is absent or not a number, which sends the failure to
            // onError. A missing "Message" becomes an empty string instead.
            listener.onSuccess(response.getInt("Code"), response.optString("Message"), ExpiredItemResponse.parse(response));
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at ExpiredItemRequest.send().");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        // The empty parameter map and null cipher make this a plain, field-less form post.
        request = new FormPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/GetExpiredItem.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Before send has run, request is null and this does nothing.
     */
    public void terminate() {
        if (request != null)
            request.cancel();
    }
}
