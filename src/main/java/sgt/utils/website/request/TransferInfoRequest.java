/*
 * Fetches the member's transfer figures from TransferInfo.ashx and hands a filled
 * TransferInfoResponse.TransferInfo, or an error text, to a listener. send posts an empty form to
 * the address from getUrl(1) and keeps the request so terminate can cancel it. The Volley
 * listeners store the JSON body or an error string and call dispatchResult. parserAndTellListener
 * then checks those fields in order: a gone listener, an error, an empty body, and finally
 * parsing.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.response.TransferInfoResponse;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** TransferInfo.ashx: the member's transfer figures (free, locked points, daily count, fee) and roster. */
public class TransferInfoRequest extends NativeRequest {
    public interface TransferInfoListener {
        void onSuccess(TransferInfoResponse.TransferInfo info);
        void onError(String message);
    }

    /**
     * Held weakly so a pending request does not keep the listener reachable; once it is collected,
     * the result is dropped with a warning.
     */
    private final WeakReference<TransferInfoListener> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    public TransferInfoRequest(TransferInfoListener listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("TransferInfoRequest response :\n" + response);
            TransferInfoRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            // A blank Volley message is replaced by the HTTP status when one exists, e.g. "Http
            // error code: 404".
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null)
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            response = null;
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        TransferInfoListener listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("TransferInfoRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        if (error != null && error.length() > 0) {
            listener.onError(error);
            return;
        }
        // A null body or a JSON object with no keys counts as an empty reply and never reaches the
        // parser.
        if (response == null || response.length() == 0) {
            listener.onError("TransferInfoRequest reqeust has received an empty response.");
            return;
        }
        try {
            TransferInfoResponse.TransferInfo info = new TransferInfoResponse.TransferInfo();
            // parse fills info in place; if it throws, the raw body goes to onError instead.
            TransferInfoResponse.parse(response, info);
            listener.onSuccess(info);
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at TransferInfoRequest.send().");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();

        request = new FormPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/TransferInfo.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Does nothing before send; afterwards it cancels the most recently queued request.
     */
    public void terminate() {
        if (request != null)
            request.cancel();
    }
}
