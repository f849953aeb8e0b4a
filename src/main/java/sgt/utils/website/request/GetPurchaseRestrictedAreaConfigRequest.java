/*
 * Fetches the purchase restricted-area settings and gives the listener a code, a limit and a text.
 * send posts a FormPostRequest with no form fields. When the facade is missing, send instead
 * records an error and calls dispatchResult straight away. The Volley callbacks store the JSON
 * reply or an error text. parserAndTellListener parses the reply with PurchaseRestrictedAreaParser
 * into a Result, and its three fields go to onSuccess. The listener is held weakly and is dropped
 * with a warning once it has been collected.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.PurchaseRestrictedAreaParser;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

public class GetPurchaseRestrictedAreaConfigRequest extends NativeRequest {

    public interface GetPurchaseRestrictedAreaConfigListener {
        void onError(String message);
        void onSuccess(int code, int limit, String text);
    }

    // constructor parameter
    private WeakReference<GetPurchaseRestrictedAreaConfigListener> listenerRef = null;

    /**
     * Kept so that terminate can cancel it; it stays null when the facade was missing at send.
     */
    private FormPostRequest request = null;

    private JSONObject response = null;
    private String errorMessage = null;

    public GetPurchaseRestrictedAreaConfigRequest(GetPurchaseRestrictedAreaConfigListener listener) {
        super(false);
        listenerRef = new WeakReference<GetPurchaseRestrictedAreaConfigListener>(listener);
    }

    @Override
    protected void parserAndTellListener() {
        GetPurchaseRestrictedAreaConfigListener l = listenerRef.get();
        if(l == null) {
            Logger.warn("GetPurchaseRestrictedAreaConfigRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // Any non-empty error text wins. Otherwise the stored reply is parsed.
        if(errorMessage != null && errorMessage.length() > 0) {
            l.onError(errorMessage);
        }
        else {
            try {
                // The parser fills a fresh Result in place, and its code, limit and text are
                // passed on in that order.
                PurchaseRestrictedAreaParser.Result result = new PurchaseRestrictedAreaParser.Result();
                PurchaseRestrictedAreaParser.parse(response, result);
                l.onSuccess(result.code, result.limit, result.text);
            }
            catch(JSONException e) {
                e.printStackTrace();
                // The stack trace and the raw reply go to the log, while the listener gets only
                // the exception message.
                Logger.error("got an exception during parsing json object in response:\n" + response.toString());
                l.onError(e.getMessage());
            }
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if(facade == null) {
            // The failure is stored and dispatched the same way as a network error, instead of
            // only being logged.
            errorMessage = "website is not ready yet at GetPurchaseRestrictedAreaConfigRequest.send().";
            dispatchResult();
        }
        else {
            String url = facade.getUrl(1) + "/MobileApp/GetPurchaseRestrictedAreaConfig.ashx";
            // This overload is given no parameter map, unlike the other form requests here.
            request = new FormPostRequest(Request.Method.POST, url, responseListener, errorListener);
            RequestQueueManager.getInstance().add(request);
        }
    }

    public void terminate() {
        if(request != null) {
            request.cancel();
        }
    }

    com.android.volley.Response.Listener<JSONObject> responseListener = new com.android.volley.Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject jsonObject) {
            Logger.debug("GetPurchaseRestrictedAreaConfigRequest response : \n" + jsonObject);
            response = jsonObject;
            // Clears any earlier error so that a success after a failed attempt is reported as a
            // success.
            errorMessage = null;
            dispatchResult();
        }
    };

    com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            errorMessage = volleyError.getMessage();
            // A message-less failure that has a response is reported by status, for example "Http
            // error code: 404".
            if((errorMessage == null || errorMessage.isEmpty()) && volleyError.networkResponse != null) {
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;    // just a clean up
            dispatchResult();
        }
    };
}
