/*
 * Runs the pre-check of a point transfer: posts the amount and receiver nickname to
 * TransferOut.ashx and hands the reply's Code and Message, or an error text, to a listener. Call
 * setParameter before send, because send reads the stored points and nickname when it builds the
 * form. send also keeps the request for terminate. The Volley listeners record the body or error
 * and call dispatchResult. parserAndTellListener turns those fields into exactly one listener
 * call, or none if the weakly held listener is gone.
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

/** TransferOut.ashx: the pre-check of a transfer (the receiver exists, the points are free). */
public class TransferOutRequest extends NativeRequest {
    public interface TransferOutListener {
        /** code 1: the transfer may go on; else message says why not. */
        void onResult(int code, String message);
        void onError(String message);
    }

    private final WeakReference<TransferOutListener> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    /**
     * points and nickname default to 0 and empty, which is what gets posted if setParameter is
     * skipped.
     */
    private double points = 0;
    private String nickname = "";

    public TransferOutRequest(TransferOutListener listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("TransferOutRequest response :\n" + response);
            TransferOutRequest.this.response = response;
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
        TransferOutListener listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("TransferOutRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        if (error != null && error.length() > 0) {
            listener.onError(error);
            return;
        }
        // An empty JSON object is rejected here rather than read for a Code.
        if (response == null || response.length() == 0) {
            listener.onError("TransferOutRequest reqeust has received an empty response.");
            return;
        }
        try {
            // getInt throws on a missing or non-numeric Code, which sends the reply to onError; a
            // missing Message becomes an empty string.
            listener.onResult(response.getInt("Code"), response.optString("Message"));
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    public void setParameter(double points, String nickname) {
        this.points = points;
        this.nickname = nickname;
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at TransferOutRequest.send().");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        // Points goes in as a double, e.g. 150.5, alongside the nickname string.
        params.put("Points", points);
        params.put("NickName", nickname);
        request = new FormPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/TransferOut.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Cancels only the request from the latest send; with no send yet, it is a no-op.
     */
    public void terminate() {
        if (request != null)
            request.cancel();
    }
}
