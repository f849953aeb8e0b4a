/*
 * Posts the phone login code and token to slot 1 Authenticate.ashx and parses the reply into an
 * AuthenticateResponse for a weakly held listener. setParameter fills the form, execute builds and
 * queues the request, and the two Volley callbacks store the reply or error before calling
 * dispatchResult. parserAndTellListener then turns those fields into one listener call while the
 * listener is still alive.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.AccountLoginResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Phone login, step 2: sends the texted code with the token of step 1; the reply lists the accounts bound to the phone. */
public class AuthenticateRequest extends NativeRequest {

    public interface AuthenticateListener {
        void onError(String error);

        void onResponse(AccountLoginResponse.AuthenticateResponse response);
    }

    /**
     * Held weakly, so the caller can be collected while the request is in flight; the result is
     * then only logged.
     */
    private final WeakReference<AuthenticateListener> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    /**
     * Handed to the request built in execute, so setParameter has to run first; otherwise the form
     * has no Token or Code.
     */
    private final Map<String, Object> params = new HashMap<>();

    public AuthenticateRequest(AuthenticateListener listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setParameter(String token, String code) {
        params.put("Token", token);
        params.put("Code", code);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("AuthenticateRequest response :\n" + response);
            AuthenticateRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            errorMessage = error.getMessage();
            // Falls back to the HTTP status, as in "Http error code: 500". With neither a message
            // nor a network response, errorMessage stays empty and parserAndTellListener treats
            // the call as having no error.
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        AuthenticateListener listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("AuthenticateRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // A non-empty error message wins over any stored reply. A reply that
        // AccountLoginResponse.parse rejects becomes an onError carrying the raw JSON, and having
        // no reply at all gives a fixed failure message.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                AccountLoginResponse.AuthenticateResponse result = new AccountLoginResponse.AuthenticateResponse();
                AccountLoginResponse.parse(this.response, result);
                listener.onResponse(result);
            } catch (JSONException ex) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        } else {
            listener.onError("request failed without a response.");
        }
    }

    public void execute() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at AuthenticateRequest.execute().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/Authenticate.ashx";
        // The listeners are instance fields, already initialised when execute runs, so every call
        // reuses the same callbacks and the same params map.
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
