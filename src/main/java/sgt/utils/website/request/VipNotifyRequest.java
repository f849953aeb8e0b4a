/*
 * Fetches the VIP notice from VipNotify.ashx and hands a parsed VipNotifyResponse.Result, or an
 * error text, to a listener. send posts an empty form to the address from getUrl(1) and keeps the
 * request so terminate can cancel it. The Volley listeners store either the JSON body or an error
 * string, clearing the other, and call dispatchResult. parserAndTellListener reports the error if
 * there is one and otherwise parses the body.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import data.VipNotifyResponse;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** The VIP notice page waiting for the logged-in member, if any (slot 1 /MobileApp/VipNotify.ashx). */
public class VipNotifyRequest extends NativeRequest {

    public interface Listener {
        void onResponse(VipNotifyResponse.Result result);
        void onError(String message);
    }

    /**
     * A strong reference, so parserAndTellListener calls it without checking whether it still
     * exists.
     */
    private final Listener listener;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    public VipNotifyRequest(Listener listener) {
        super(false);
        this.listener = listener;
    }

    @Override
    protected void parserAndTellListener() {
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        try {
            VipNotifyResponse.Result result = new VipNotifyResponse.Result();
            // parse fills result in place; a JSONException from it sends the raw body to onError.
            VipNotifyResponse.parse(response, result);
            listener.onResponse(result);
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at VipNotifyRequest.send().");
            return;
        }
        Map<String, String> params = new HashMap<>();

        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/VipNotify.ashx",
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
            Logger.debug("VipNotifyRequest response :\n" + json);
            response = json;
            // Clearing error keeps a failure from an earlier send from masking this reply.
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            // With no Volley message, the HTTP status is used, e.g. "Http error code: 502".
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            dispatchResult();
        }
    };
}
