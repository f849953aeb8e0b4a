/*
 * Posts a video check described by an AgGameVideoUrlBuilder and hands the reply, parsed as a JSON
 * object, to a listener. The builder created in the constructor supplies the HTTP method, a server
 * index and a path. buildUrl joins the index and path onto the facade's base address during send.
 * The Volley callbacks store the body text or an error text and call dispatchResult, and
 * parserAndTellListener reads those fields. The caching flag is passed through from the caller to
 * NativeRequest.
 */
package sgt.utils.website.request;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.AgGameVideoUrlBuilder;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

public class AgGameVideoCheckRequest extends NativeRequest {

    public interface AgGameVideoCheckListener {
        void onError(String message);
        void onSuccess(JSONObject data);
    }

    /**
     * Held weakly; if the listener has been collected, parserAndTellListener only logs a warning.
     */
    private final WeakReference<AgGameVideoCheckListener> listenerRef;
    private AgGameVideoUrlBuilder urlParams = null;
    private EncryptedPostRequest request = null;
    private String responseText = null;
    private String errorMessage = null;

    public AgGameVideoCheckRequest(boolean shouldCache, AgGameVideoCheckListener listener) {
        super(shouldCache);
        listenerRef = new WeakReference<>(listener);
        urlParams = new AgGameVideoUrlBuilder();
    }

    @Override
    protected void parserAndTellListener() {

        AgGameVideoCheckListener l = listenerRef.get();
        if(l == null) {
            Logger.warn("AgGameVideoCheckRequest::parserAndTellListener listener no longer existed.");
        }
        else {
            if(errorMessage != null && errorMessage.length() > 0) {
                // Error texts reach the listener with a fixed prefix placed in front of them.
                l.onError("@.@ = " + errorMessage);
            }
            else if(responseText != null) {
                try {
                    JSONObject jsonObj = new JSONObject(responseText);
                    l.onSuccess(jsonObj);
                }
                catch(JSONException e) {
                    l.onError("got an exception during parsing json object in response:\n" + responseText.toString());
                }
            }
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if(facade == null) {
            Logger.warn("website is not ready yet at AgGameVideoCheckRequest.send().");
            return;
        }

        String url = buildUrl();
        // No form fields or cipher are passed here; only the method and the URL come from the
        // builder.
        request = new EncryptedPostRequest(urlParams.getMethod(), url, responseListener, errorListener);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        if(request != null) {
            request.cancel();
        }
    }

    /**
     * Reads the facade again without a null check, because send calls this only after its own
     * check has passed.
     */
    private String buildUrl() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        return facade.getUrl(urlParams.getServerIndex()) + urlParams.getPath();
    }

    private final com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>() {

        @Override
        public void onResponse(String s) {
            responseText = s;
            dispatchResult();
        }
    };

    private final com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            errorMessage = volleyError.getMessage();
            if((errorMessage == null || errorMessage.isEmpty()) && volleyError.networkResponse != null) {
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            // This is a last fallback so that an error with no message and no HTTP response still
            // reports something. In that case the VolleyError class name is used, for example
            // "TimeoutError".
            if(errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = volleyError.getClass().getSimpleName();
            }
            responseText = null;    // just a clean up
            dispatchResult();
        }
    };
}
