/*
 * Sends one plain form post to PhoneCheck.ashx at URL slot 1, with no GetKey exchange.
 * setParameter fills the params map and execute queues the request. Either listener stores its
 * outcome and calls dispatchResult, after which parserAndTellListener parses the reply into an
 * SmsCheckResult or reports an error.
 */
package sgt.utils.website.command;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.SmsCheckResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.request.FormPostRequest;

/** Phone login, step 1: asks the website to text a code to the phone number; the reply holds the token to authenticate it with. */
public class PhoneCheckCommand extends NativeCommand {

    public interface PhoneCheckListener {
        void onError(String error);

        void onResponse(SmsCheckResponse.SmsCheckResult result);
    }

    /**
     * Weak, so a pending request does not keep the caller alive. If the listener is collected
     * first, the result is dropped with only a warning.
     */
    private final WeakReference<PhoneCheckListener> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    /**
     * execute hands this map to the request, so setParameter must run before execute.
     */
    private final Map<String, Object> params = new HashMap<>();

    public PhoneCheckCommand(PhoneCheckListener listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setParameter(String countryCode, String phoneNumber) {
        params.put("CountryCode", countryCode);
        params.put("Phone", phoneNumber);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("PhoneCheckCommand response :\n" + response);
            PhoneCheckCommand.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The message falls back from the error's own text to the HTTP status, then to the
            // error's string form, so it is never empty and parserAndTellListener takes the error
            // branch.
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = error.toString();
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        PhoneCheckListener listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("PhoneCheckCommand::parserAndTellListener listener no longer existed.");
            return;
        }
        // An error wins over a reply. A reply that SmsCheckResponse cannot parse is reported
        // through onError together with the raw JSON.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                SmsCheckResponse.SmsCheckResult result = new SmsCheckResponse.SmsCheckResult();
                SmsCheckResponse.parse(this.response, result);
                listener.onResponse(result);
            } catch (JSONException ex) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void execute() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        // Without the facade nothing is queued, and the listener is never told.
        if (website == null) {
            Logger.warn("website is not ready yet at PhoneCheckCommand.execute().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/PhoneCheck.ashx";
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
