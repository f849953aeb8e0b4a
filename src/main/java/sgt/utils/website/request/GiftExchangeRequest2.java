/*
 * Asks the website to ship a prize from the member's gift record to a given address. setParameter
 * stores the activity id, type, zone, address, recipient name, phone and memo, and send posts them
 * to slot 1. The Volley listeners keep the reply or error and call dispatchResult, which runs
 * parserAndTellListener on the main thread. That method checks the weakly held callback, then the
 * error text, then whether the reply is empty, and otherwise passes ExchangeResult's parsed item
 * to onSuccess. Every failure goes to onFail.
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

/** GiftExchangeByAddress.ashx: has a prize of the gift record shipped to the member's address. */
public class GiftExchangeRequest2 extends NativeRequest {
    public interface ExchangeCallback {
        void onSuccess(ExchangeResult.ExchangeResultItem result);
        void onFail(String message);
    }

    /**
     * Held weakly, so a pending shipment request does not keep its caller reachable; if the
     * callback is gone when the reply arrives, only a warning is logged.
     */
    private final WeakReference<ExchangeCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    private long actId = 0;
    private int type = 0;
    /**
     * The strings start empty, so even without setParameter each form key gets a non-null value.
     */
    private String zoneId = "";
    private String address = "";
    private String name = "";
    private String phone = "";
    private String memo = "";

    public GiftExchangeRequest2(ExchangeCallback listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("GiftExchangeRequest2 response :\n" + response);
            GiftExchangeRequest2.this.response = response;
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
        ExchangeCallback listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("GiftExchangeRequest2::parserAndTellListener listener no longer existed.");
            return;
        }
        // A recorded error wins over any reply, and an empty message counts as no error.
        if (error != null && error.length() > 0) {
            listener.onFail(error);
            return;
        }
        // A reply object with no keys is reported through onFail instead of being parsed.
        if (response == null || response.length() == 0) {
            listener.onFail("GiftExchangeRequest2 reqeust has received an empty response.");
            return;
        }
        try {
            listener.onSuccess(ExchangeResult.parse(response));
        } catch (JSONException e) {
            listener.onFail("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    /**
     * Only stores the values; nothing is sent until send, and a later call before send overwrites
     * all seven.
     */
    public void setParameter(long actId, int type, String zoneId, String address, String name, String phone, String memo) {
        this.actId = actId;
        this.type = type;
        this.zoneId = zoneId;
        this.address = address;
        this.name = name;
        this.phone = phone;
        this.memo = memo;
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at GiftExchangeRequest2.send().");
            return;
        }
        // The map mixes value types: a boxed long and int for the ids, and strings for the address
        // fields.
        HashMap<String, Object> params = new HashMap<>();
        params.put("ActID", actId);
        params.put("Type", type);
        params.put("ZoneID", zoneId);
        params.put("Address", address);
        params.put("Name", name);
        params.put("Phone", phone);
        params.put("Memo", memo);
        // Kept so terminate can cancel it; a second send replaces the reference.
        request = new FormPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/GiftExchangeByAddress.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Cancels only the most recent request; before any send it does nothing.
     */
    public void terminate() {
        if (request != null)
            request.cancel();
    }
}
