/*
 * Sends one serial string to PurchaseSerial.ashx under WebsiteFacade.getUrl(1) and reports the
 * parsed PurchaseResult. setParameter() stores the serial, and send() copies it into a fresh form
 * for each request. The Volley callbacks record the reply or an error string and call
 * dispatchResult(). parserAndTellListener() then reaches the weakly held callback, checking in
 * this order: listener present, no error, non-empty reply, successful parse.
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
import data.PurchaseResponse;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** PurchaseSerial.ashx: redeems a purchase serial (a card's code) for what it holds. */
public class PurchaseSerialRequest extends NativeRequest {
    public interface PurchaseSerialCallback {
        void onSuccess(PurchaseResponse.PurchaseResult result);
        void onFailure(String message);
    }

    /**
     * Weak reference, so if the caller has dropped the callback, the outcome is only logged.
     */
    private final WeakReference<PurchaseSerialCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    /**
     * This stays empty if setParameter() is never called, and send() then posts an empty Serial.
     */
    private String serial = "";

    public PurchaseSerialRequest(PurchaseSerialCallback listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("PurchaseSerialRequest response :\n" + response);
            // The outer-class qualifier is needed because the parameter shadows the field.
            PurchaseSerialRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // When the message is missing or empty, the HTTP status code is used instead, if the
            // server answered.
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null)
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            response = null;
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        PurchaseSerialCallback listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("PurchaseSerialRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // A transport error is reported before the reply is looked at.
        if (error != null && error.length() > 0) {
            listener.onFailure(error);
            return;
        }
        // A null reply and an object with no keys, such as {}, both count as failure and get a
        // fixed message.
        if (response == null || response.length() == 0) {
            listener.onFailure("PurchaseSerialRequest reqeust has received an empty response.");
            return;
        }
        try {
            // No Code check happens here. What PurchaseResponse.parse returns goes to onSuccess,
            // and a JSONException turns into onFailure with the raw reply.
            listener.onSuccess(PurchaseResponse.parse(response));
        } catch (JSONException e) {
            listener.onFailure("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    /**
     * The serial is only read when send() builds the form, so this must come first.
     */
    public void setParameter(String serial) {
        this.serial = serial;
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at PurchaseSerialRequest.send().");
            return;
        }
        // The form is rebuilt on every send(), so it always carries the current serial.
        HashMap<String, Object> params = new HashMap<>();
        params.put("Serial", serial);
        request = new FormPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/PurchaseSerial.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * This does nothing until send() has created a request.
     */
    public void terminate() {
        if (request != null)
            request.cancel();
    }
}
