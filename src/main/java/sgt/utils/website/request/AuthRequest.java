/*
 * Posts to the slot 1 auth key endpoint and reports the JSON reply or an error message to a weakly
 * held listener. The Volley callbacks store the outcome in fields and call dispatchResult, and
 * parserAndTellListener reads those fields, giving a non-empty error message priority over a
 * stored reply.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks the website for the member's game authentication (key and allowed address) for the game menu; the reply is a JSON object. */
public class AuthRequest extends NativeRequest {
    public interface Listener {
        void onSuccess(JSONObject data);

        void onError(String message);
    }

    /**
     * Held weakly so this request does not keep its caller alive; if the listener has been
     * collected, the result is only logged.
     */
    private final WeakReference<Listener> listenerRef;
    private FormPostRequest request = null;
    private final Map<String, String> params = new HashMap<>();
    private JSONObject response = null;
    private String errorMessage = null;

    public AuthRequest(Listener listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected void parserAndTellListener() {
        Listener listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("AuthRequest::parserAndTellListener listener no longer existed.");
        } else if (errorMessage != null && errorMessage.length() > 0) {
            listener.onError(errorMessage);
        } else if (response != null) {
            listener.onSuccess(response);
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        // Without a facade nothing is queued, so no callback ever runs for this send.
        if (website == null) {
            Logger.warn("website is not ready yet at AuthRequest.send().");
            return;
        }
        request = new FormPostRequest(Request.Method.POST, website.getUrl(1) + "/MobileApp/GetAuthKey.ashx",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        response = json;
                        dispatchResult();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The message falls back to the HTTP status, so a 404 reply with no
                        // message gives "Http error code: 404". The response is cleared so
                        // parserAndTellListener cannot report a stale success.
                        errorMessage = error.getMessage();
                        if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                            errorMessage = "Http error code: " + error.networkResponse.statusCode;
                        }
                        response = null;
                        dispatchResult();
                    }
                }, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        // Before send the request is null and this does nothing. A canceled Volley request
        // delivers neither its reply nor its error.
        if (request != null) {
            request.cancel();
        }
    }
}
