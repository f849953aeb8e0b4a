/*
 * Sends an account and a source string to SupportFund.ashx under WebsiteFacade.getUrl(1) and
 * reports only success or an error message. setParameter() stores both strings, and send() builds
 * a fresh form from them. The Volley callbacks keep the reply or an error string and call
 * dispatchResult(). parserAndTellListener() checks, in order, for an error, an empty reply, and
 * the reply's Code. terminate() cancels the latest request.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** SupportFund.ashx: tells the website that a member met the locked support fund. */
public class SupportFundRequest extends NativeRequest {
    public interface SupportFundListener {
        void onSuccess();
        void onError(String message);
    }

    /** Held strongly: the callers hand inline listeners that nothing else holds. */
    private final SupportFundListener listener;
    /**
     * This is set by send(). terminate() uses it to cancel.
     */
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    /**
     * account and source stay empty unless setParameter() runs first.
     */
    private String account = "";
    private String source = "";

    public SupportFundRequest(SupportFundListener listener) {
        super(false);
        this.listener = listener;
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("SupportFundRequest response :\n" + response);
            // The outer-class qualifier is needed because the parameter shadows the field.
            SupportFundRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // An empty message falls back to the HTTP status code when one exists, for example
            // "Http error code: 500".
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null)
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            response = null;
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        // A transport error is reported before the reply is examined.
        if (error != null && error.length() > 0) {
            listener.onError(error);
            return;
        }
        // A null reply and a reply with no keys, such as {}, both count as failure.
        if (response == null || response.length() == 0) {
            listener.onError("SupportFundRequest reqeust has received an empty response.");
            return;
        }
        try {
            // getInt throws when Code is missing or not a number, which leads to the catch below.
            // On a code other than 1, optString gives an empty string if Message is missing.
            if (response.getInt("Code") == 1)
                listener.onSuccess();
            else
                listener.onError(response.optString("Message"));
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            // Once the unparseable reply has been reported, it is dropped.
            response = null;
        }
    }

    /** @param source where the member met the locked support fund */
    public void setParameter(String account, String source) {
        this.account = account;
        this.source = source;
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at SupportFundRequest.send().");
            return;
        }
        // The form is rebuilt on each send(), so it reflects the latest setParameter() call.
        HashMap<String, Object> params = new HashMap<>();
        params.put("Account", account);
        params.put("Source", source);
        request = new FormPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/SupportFund.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        if (request != null)
            request.cancel();
    }
}
