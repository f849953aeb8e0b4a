/*
 * Posts one "Type" field to the copy-writing page on slot 1 and delivers a parsed
 * CopyWritingResponse.Result. The callback is held weakly, so if it has been collected before the
 * reply arrives, the result is dropped with a warning. The Volley callbacks store the reply or an
 * error text and call dispatchResult, and parserAndTellListener reads those fields.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import response.CopyWritingResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks for one of the website's explanation texts (copy-writing) by its key, e.g. "Level" or "Bet". */
public class CopyWritingRequest extends NativeRequest {

    public interface Callback {
        void onSuccess(CopyWritingResponse.Result result);

        void onError(String message);
    }

    /**
     * Weak, so a pending post does not keep the callback's owner alive; whoever created the
     * callback must keep it referenced until a result arrives.
     */
    private final WeakReference<Callback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    private final Map<String, Object> params = new HashMap<>();

    public CopyWritingRequest(Callback listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    /** The text's key, e.g. "Level", "Bet", "Fortune". */
    public CopyWritingRequest setParameter(String type) {
        params.put("Type", type);
        return this;
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("CopyWritingRequest response :\n" + response);
            CopyWritingRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley's message comes first, then the HTTP status when a reply exists, e.g. "Http
            // error code: 500".
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        Callback listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("CopyWritingRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // An error text takes precedence over a reply. When neither is set, no callback method is
        // called.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                CopyWritingResponse.Result result = new CopyWritingResponse.Result();
                // parse fills the Result passed in; a JSONException from it is reported with the
                // raw reply text.
                CopyWritingResponse.parse(this.response, result);
                listener.onSuccess(result);
            } catch (JSONException ex) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at CopyWritingRequest.send().");
            return;
        }
        // The params map itself is handed to the post, so Type must be set before send.
        String url = website.getUrl(1) + "/MobileApp/GetCopyWriting.ashx";
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
