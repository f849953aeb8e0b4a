/*
 * Registers a device ID and push token pair through SetPushToken.ashx under
 * WebsiteFacade.getUrl(1). It reports only whether the website accepted them. setParameter()
 * stores both values, and send() puts them into a fresh form. The Volley callbacks keep the reply
 * or an error string before calling dispatchResult(). parserAndTellListener() maps an error to
 * onError and otherwise the reply's Code to a boolean.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Registers the device's push token for the member (slot 1 /MobileApp/SetPushToken.ashx). */
public class PushTokenRequest extends NativeRequest {

    public interface Listener {
        void onResponse(boolean success);
        void onError(String message);
    }

    private final Listener listener;
    /**
     * Both fields stay empty strings unless setParameter() runs before send().
     */
    private String deviceId = "";
    private String token = "";
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    public PushTokenRequest(Listener listener) {
        super(false);
        this.listener = listener;
    }

    /**
     * These values are read only when send() builds the form.
     */
    public void setParameter(String deviceId, String token) {
        this.deviceId = deviceId;
        this.token = token;
    }

    @Override
    protected void parserAndTellListener() {
        // Any non-empty error is reported instead of a result.
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        // success is true only when Code equals 1. optInt returns 0 for a missing Code, so that
        // case gives false.
        listener.onResponse(response.optInt("Code") == 1);
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at PushTokenRequest.send().");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("DeviceID", deviceId);
        // A null token is sent as an empty string.
        params.put("Token", token == null ? "" : token);
        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/SetPushToken.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * This cancels the latest queued request, if there is one.
     */
    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("PushTokenRequest response :\n" + json);
            response = json;
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // If the message is empty, the text falls back to the HTTP status, for example "Http
            // error code: 503".
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            dispatchResult();
        }
    };
}
