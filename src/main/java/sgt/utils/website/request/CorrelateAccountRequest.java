/*
 * Asks the correlate-account page on slot 1 whether and how the member may correlate accounts,
 * posting an empty form. The Volley callbacks store the reply or an error text and call
 * dispatchResult. parserAndTellListener turns the stored JSON into a
 * CorrelateAccountResponse.Result or reports the error. The request is kept in a field but nothing
 * here cancels it.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import api.CorrelateAccountResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks whether the member may correlate accounts, and at which level (the correlate tab of the member data page). */
public class CorrelateAccountRequest extends NativeRequest {

    public interface Callback {
        void onSuccess(CorrelateAccountResponse.Result result);

        void onError(String message);
    }

    /** Held strongly: the callers hand inline listeners that nothing else holds. */
    private final Callback listener;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    /**
     * Nothing in this class fills the map, so the form that is posted is empty.
     */
    private final Map<String, Object> params = new HashMap<>();

    public CorrelateAccountRequest(Callback listener) {
        super(false);
        this.listener = listener;
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("CorrelateAccountRequest response :\n" + response);
            CorrelateAccountRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The message is Volley's, or, when that is null or empty and an HTTP reply exists,
            // its status, e.g. "Http error code: 403".
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        // An error text takes precedence. A reply is parsed only when no error text is set, and
        // when both are unset neither callback method runs.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                CorrelateAccountResponse.Result result = new CorrelateAccountResponse.Result();
                // parse writes into the fresh Result; a JSONException from it reaches onError
                // together with the raw reply.
                CorrelateAccountResponse.parse(this.response, result);
                listener.onSuccess(result);
            } catch (JSONException ex) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at CorrelateAccountRequest.send().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/CorrelateAccount.ashx";
        // If the facade was missing, send returned above and no post is queued.
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
