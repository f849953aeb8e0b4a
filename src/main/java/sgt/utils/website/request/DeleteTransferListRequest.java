/*
 * Asks the transfer-roster deletion page on slot 1 to drop one member, and reports only failures.
 * setParameter stores the member id, and send builds the one-field form from it. The Volley
 * callbacks record the reply or an error text, then call dispatchResult. parserAndTellListener,
 * through a weakly held listener, calls onError for an error text, an empty reply or a Code other
 * than 1; a Code of 1 ends with no call at all.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** DeleteTransferList.ashx: takes a receiver off the member's transfer roster. */
public class DeleteTransferListRequest extends NativeRequest {
    public interface Listener {
        void onError(String message);
    }

    private final WeakReference<Listener> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    /**
     * Starts at 0, and send posts that value when setParameter was never called; it is read only
     * in send, so a later setParameter does not change a request already queued.
     */
    private int memberId = 0;

    public DeleteTransferListRequest(Listener listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("DeleteTransferListRequest response :\n" + response);
            DeleteTransferListRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null)
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            response = null;
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        // If the listener has been collected, the outcome is dropped with only a warning.
        Listener listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("DeleteTransferListRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        if (error != null && error.length() > 0) {
            listener.onError(error);
            return;
        }
        // length() counts the object's keys, so a reply of {} is treated as empty just like no
        // reply.
        if (response == null || response.length() == 0) {
            listener.onError("DeleteTransferListRequest reqeust has received an empty response.");
            return;
        }
        try {
            // Code 1 means success and produces no callback; any other code reports Message, or an
            // empty string when Message is missing. A missing Code throws and is reported with the
            // raw reply, after which the reply is cleared.
            if (response.getInt("Code") != 1)
                listener.onError(response.optString("Message"));
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    /** @param memberId the receiver taken off the transfer roster */
    public void setParameter(int memberId) {
        this.memberId = memberId;
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at DeleteTransferListRequest.send().");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        // The id is read here at send time, so setParameter has to come first.
        params.put("MemberID", memberId);
        request = new FormPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/DeleteTransferList.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        // Does nothing before send has queued a request.
        if (request != null)
            request.cancel();
    }
}
