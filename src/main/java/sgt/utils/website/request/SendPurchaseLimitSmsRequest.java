/*
 * Asks the site to send a purchase-limit SMS to one mobile number and reports a single integer
 * from the reply. setParameter stores the number. send turns it into form fields with
 * SendPurchaseLimitSmsParser and queues a FormPostRequest. The Volley callbacks keep the JSON
 * reply or an error text before calling dispatchResult. parserAndTellListener then parses the
 * stored reply into a Result and passes its value to onSuccess. The listener is held weakly and is
 * dropped with a warning once it has been collected.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.SendPurchaseLimitSmsParser;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

public class SendPurchaseLimitSmsRequest extends NativeRequest {

    public interface SendPurchaseLimitSmsListener {
        void onError(String message);
        void onSuccess(int value);
    }

    // constructor parameter
    private WeakReference<SendPurchaseLimitSmsListener> listenerRef = null;
    /**
     * Kept so that terminate can cancel it; it stays null until send builds it.
     */
    private FormPostRequest request = null;

    private JSONObject response = null;
    private String errorMessage = null;
    // public method setParameter(mobileNumber)
    private String mobileNumber = null;

    public SendPurchaseLimitSmsRequest(SendPurchaseLimitSmsListener listener) {
        super(false);
        listenerRef = new WeakReference<SendPurchaseLimitSmsListener>(listener);
    }

    @Override
    protected void parserAndTellListener() {

        SendPurchaseLimitSmsListener l = listenerRef.get();
        if(l == null) {
            Logger.warn("SendPurchaseLimitSMSRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // A non-empty error text ends the run before any parsing.
        if(errorMessage != null && errorMessage.length() > 0) {
            l.onError(errorMessage);
            return;
        }

        // With no error and no reply, the listener gets no call.
        if(response != null) {
            try {
                SendPurchaseLimitSmsParser.Result res = new SendPurchaseLimitSmsParser.Result();
                // The parser fills res in place, and only its value field reaches the listener.
                SendPurchaseLimitSmsParser.parse(response, res);
                l.onSuccess(res.value);
            }
            catch(JSONException e) {
                l.onError("got an exception during parsing json object in response:\n" + response.toString());
                // Cleared after a parse failure, so a repeated run reports nothing.
                response = null;
            }
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if(facade == null) {
            Logger.warn("website is not ready yet at SendPurchaseLimitSMSRequest.send().");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        SendPurchaseLimitSmsParser.fillParams(params, mobileNumber);

        String url = facade.getUrl(1) + "/MobileApp/SendPurchaseLimitSMS.ashx";
        // A form POST that carries only the mobile number fields built above.
        request = new FormPostRequest(Request.Method.POST, url, responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        if(request != null) {
            request.cancel();
        }
    }

    private com.android.volley.Response.Listener<JSONObject> responseListener = new com.android.volley.Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject jsonObject) {
            Logger.debug("SendPurchaseLimitSMSRequest response :\n" + jsonObject.toString());
            response = jsonObject;
            dispatchResult();
        }
    };

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            errorMessage = volleyError.getMessage();
            // If Volley gives no message but an HTTP reply exists, its status is used, for example
            // "Http error code: 500".
            if((errorMessage == null || errorMessage.isEmpty()) && volleyError.networkResponse != null) {
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;    // just a clean up
            dispatchResult();
        }
    };

    /**
     * Call this before send, because the number is read only when send builds the fields.
     */
    public void setParameter(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
}
