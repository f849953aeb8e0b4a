package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.PurchaseResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Redeems a purchase serial (a top-up card or a gift code) for the member; the reply lists what it gave. */
public class PurchaseSerialRequest extends NativeRequest {

    public interface PurchaseSerialCallback {
        void onFailure(String errorMessage);

        void onSuccess(PurchaseResponse.PurchaseResult result);
    }

    private final WeakReference<PurchaseSerialCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    private final Map<String, Object> params = new HashMap<>();

    public PurchaseSerialRequest(PurchaseSerialCallback listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setParameter(String serial) {
        params.put("SerialNumber", serial);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("PurchaseSerialRequest response :\n" + response);
            PurchaseSerialRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        PurchaseSerialCallback listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("PurchaseSerialRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onFailure(this.errorMessage);
        } else if (this.response != null) {
            try {
                PurchaseResponse.PurchaseResult result = new PurchaseResponse.PurchaseResult();
                PurchaseResponse.parse(this.response, result);
                listener.onSuccess(result);
            } catch (JSONException ex) {
                listener.onFailure("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at PurchaseSerialRequest.send().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/UseSerialNumber.ashx";
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
