/*
 * Asks the website for fortune money information with a parameterless POST and reports the parsed
 * FortuneMoneyInfo to a weakly held listener. send builds and queues the request. The response and
 * error callbacks store their outcome and call dispatchResult, and parserAndTellListener maps the
 * stored state to onResult, onError or no call. terminate cancels the request created by the last
 * send.
 */
package sgt.utils.website.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import api.FortuneMoneyInfoParser;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**Request to get the fortune money information.*/
public class GetFortuneMoneyInfoRequest extends NativeRequest {

    public interface FortuneMoneyInfoListener {
        void onResult(FortuneMoneyInfoParser.FortuneMoneyInfo info);
        void onError(String errorMessage);
    }

    /**
     * Held weakly; if the caller is collected before the reply, the result is dropped with a
     * warning.
     */
    private WeakReference<FortuneMoneyInfoListener> listenerRef = null;

    private FormPostRequest request = null;

    private JSONObject response = null;
    private String error = null;

    public GetFortuneMoneyInfoRequest(FortuneMoneyInfoListener listener) {
        super(false);
        this.listenerRef = new WeakReference<FortuneMoneyInfoListener>(listener);
    }

    @Override
    protected void parserAndTellListener() {
        final FortuneMoneyInfoListener listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("GetFortuneMoneyInfoRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // The error is checked first, then a stored reply is parsed. If both are null, which
        // happens when Volley gives neither a message nor an HTTP reply, no callback is made.
        if (this.error != null && this.error.length() > 0) {
            listener.onError(this.error);
        } else if (this.response != null) {
            try {
                FortuneMoneyInfoParser.FortuneMoneyInfo fortuneMoneyInfo = new FortuneMoneyInfoParser.FortuneMoneyInfo();
                // parse fills the supplied object in place. A JSONException from it is reported
                // with the raw response, and the response is then dropped.
                FortuneMoneyInfoParser.parse(this.response, fortuneMoneyInfo);
                listener.onResult(fortuneMoneyInfo);
            } catch (JSONException e) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response.toString());
                this.response = null;
            }
        }

    }

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        // callback when response comes back from web.
        public void onResponse(JSONObject response) {
            Logger.debug("GetFortuneMoneyInfoRequest response :\n" + response.toString());
            GetFortuneMoneyInfoRequest.this.response = response;
            GetFortuneMoneyInfoRequest.this.dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        // callback when an erorr occurs when calls http api.
        public void onErrorResponse(VolleyError error) {
            // Falls back from an empty Volley message to the HTTP status, for example "Http error
            // code: 502", when a reply exists.
            GetFortuneMoneyInfoRequest.this.error = error.getMessage();
            if ((GetFortuneMoneyInfoRequest.this.error == null || GetFortuneMoneyInfoRequest.this
                    .error.isEmpty()) && error.networkResponse != null) {
                GetFortuneMoneyInfoRequest.this.error = "Http error code: "
                        + error.networkResponse.statusCode;
            }
            // Drops any earlier response so only this error is reported.
            GetFortuneMoneyInfoRequest.this.response = null;
            GetFortuneMoneyInfoRequest.this.dispatchResult();
        }
    };

    public void send() {
        WebsiteFacade webFacade = WebsiteFacade.getInstance();
        // Without the facade nothing is sent, and the listener hears nothing.
        if(webFacade == null) {
            Logger.warn("website is not ready yet at GetFortuneMoneyV2Request.send().");
            return;
        }
        
        final String url = webFacade.getUrl(1) + "/MobileApp/GetFortuneMoneyInfo.ashx";
        // No params map is passed, unlike the form requests that send fields.
        this.request = new FormPostRequest(com.android.volley.Request.Method.POST, url,
                responseListener, errorListener);
        RequestQueueManager.getInstance().add(this.request);
    }

    /**
     * Does nothing before send; after send it cancels the queued request.
     */
    public void terminate() {
        if (this.request != null) {
            this.request.cancel();
        }
    }
}
