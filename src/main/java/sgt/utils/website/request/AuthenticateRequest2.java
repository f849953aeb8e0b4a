/*
 * Posts an SMS code check and reports either the reply's result code and message or a transport
 * error to a strongly held listener. setParameter fills the form, send queues the request, and the
 * Volley callbacks store the outcome before dispatchResult; parserAndTellListener checks the error
 * first.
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

/** Checks the SMS code of a register or phone binding (slot 1 /MobileApp/AuthenticateCode.ashx); result 0 means valid. */
public class AuthenticateRequest2 extends NativeRequest {

    public interface AuthenticateListener {
        void onResult(int resultCode, String errorMessage);

        void onError(String errorMessage);
    }

    /**
     * Held strongly, so the listener stays reachable for as long as this request object is.
     */
    private final AuthenticateListener listener;
    private final Map<String, String> params = new HashMap<>();
    private JSONObject response = null;
    private String error = null;

    public AuthenticateRequest2(AuthenticateListener listener) {
        super(false);
        this.listener = listener;
    }

    /** account: the account, or the device UUID of a register; deviceId: the device UUID of a register, else null. */
    public void setParameter(String code, String account, int sourceId, String deviceId) {
        params.put("Code", code);
        // Null account and deviceId become empty strings, and sourceId is sent in decimal. So
        // setParameter("123456", null, 3, null) gives Account "", SourceId "3" and DeviceId "".
        params.put("Account", account == null ? "" : account);
        params.put("SourceId", String.valueOf(sourceId));
        params.put("DeviceId", deviceId == null ? "" : deviceId);
    }

    @Override
    protected void parserAndTellListener() {
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        // A reply without Code reports -1, and one without Message reports an empty string.
        listener.onResult(response.optInt("Code", -1), response.optString("Message"));
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at AuthenticateRequest2.send().");
            return;
        }
        // The request is not kept in a field, so it cannot be canceled from here.
        RequestQueueManager.getInstance().add(new FormPostRequest(Request.Method.POST,
                facade.getUrl(1) + "/MobileApp/AuthenticateCode.ashx", responseListener, errorListener, params, null));
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("AuthenticateRequest2 response :\n" + json);
            response = json;
            // Clearing the error lets a reply that follows an earlier failure reach onResult
            // instead of the stale error.
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            // The last fallback is toString, which for a Throwable is never empty. So every
            // failure reaches onError with some text, for example a timeout with no message and no
            // response.
            if (error == null || error.isEmpty()) {
                error = volleyError.toString();
            }
            dispatchResult();
        }
    };
}
