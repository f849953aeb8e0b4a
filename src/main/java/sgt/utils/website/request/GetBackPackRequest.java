/*
 * Fetches the member's backpack with an empty form post and hands the parsed data to a weakly held
 * callback. send queues a FormPostRequest aimed at the slot 1 address. The Volley listeners store
 * either the reply or an error text and call dispatchResult. parserAndTellListener then checks, in
 * order, for a vanished listener, an error, an empty reply, and finally parses with
 * BackPackListResponse.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.response.BackPackListResponse;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** GetBackPack.ashx: the items got since the bag was last looked at. */
public class GetBackPackRequest extends NativeRequest {
    public interface GetBackPackCallback {
        void onSuccess(BackPackListResponse.Data data);
        void onError(String message);
    }

    /**
     * A WeakReference does not keep the callback reachable. If it has been collected by the time
     * the reply arrives, the result is dropped with a warning.
     */
    private final WeakReference<GetBackPackCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    public GetBackPackRequest(GetBackPackCallback listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("GetBackPackRequest response :\n" + response);
            GetBackPackRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Volley's message comes first; without one, the HTTP status is used, for example
            // "Http error code: 401".
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null)
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            response = null;
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        GetBackPackCallback listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("GetBackPackRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // When the error is null or empty, control passes on to the response check. After a
        // failure the response is null there, so the empty-reply message is reported instead.
        if (error != null && error.length() > 0) {
            listener.onError(error);
            return;
        }
        // Both a missing reply and an empty object {} count as failures.
        if (response == null || response.length() == 0) {
            listener.onError("GetBackPackRequest reqeust has received an empty response.");
            return;
        }
        try {
            // BackPackListResponse.parse does all field extraction. Any JSONException it throws
            // turns into onError.
            listener.onSuccess(BackPackListResponse.parse(response));
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at GetBackPackRequest.send().");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        // The empty map and null cipher produce a plain post with no fields.
        request = new FormPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/GetBackPack.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Does nothing until send has created the request.
     */
    public void terminate() {
        if (request != null)
            request.cancel();
    }
}
