/*
 * Exchanges one gift from the member's gift record for points. setParameter stores the gift id and
 * amount, and send posts them to slot 1. The Volley listeners keep the reply or error in fields
 * before dispatchResult moves parsing to the main thread. parserAndTellListener checks, in order,
 * that the callback is still alive, that no error was recorded and that the reply is non-empty,
 * then passes ExchangeResult's parsed item to onSuccess. terminate cancels the queued request.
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
import data.ExchangeResult;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** GiftExchange.ashx: exchanges a gift of the gift record for points. */
public class GiftExchangeRequest extends NativeRequest {
    public interface GiftExchangeCallback {
        void onSuccess(ExchangeResult.ExchangeResultItem result);
        void onError(String message);
    }

    /**
     * Held weakly, so a pending exchange does not keep its caller reachable; if the callback has
     * been collected when the reply arrives, a warning is logged and no callback runs.
     */
    private final WeakReference<GiftExchangeCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    /**
     * Both stay zero until setParameter runs; send posts whatever values are stored at the moment
     * it is called.
     */
    private long giftId = 0;
    private int amount = 0;

    public GiftExchangeRequest(GiftExchangeCallback listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("GiftExchangeRequest response :\n" + response);
            GiftExchangeRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            // With no message, the HTTP status stands in; for example, a 404 reply becomes "Http
            // error code: 404".
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null)
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            response = null;
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        GiftExchangeCallback listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("GiftExchangeRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // A recorded error wins over any reply, and an empty message is treated as no error.
        if (error != null && error.length() > 0) {
            listener.onError(error);
            return;
        }
        // A JSON object with no keys is reported as an error rather than parsed.
        if (response == null || response.length() == 0) {
            listener.onError("GiftExchangeRequest reqeust has received an empty response.");
            return;
        }
        try {
            listener.onSuccess(ExchangeResult.parse(response));
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    public void setParameter(long giftId, int amount) {
        this.giftId = giftId;
        this.amount = amount;
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at GiftExchangeRequest.send().");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("GiftID", giftId);
        params.put("Amount", amount);
        // The request is kept so terminate can cancel it; a second send replaces it, so only the
        // latest one can be cancelled from here.
        request = new FormPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/GiftExchange.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Before any send this does nothing.
     */
    public void terminate() {
        if (request != null)
            request.cancel();
    }
}
