/*
 * Posts an empty form to GetAppPushSetting.ashx and passes the parsed push setting to a weakly
 * held callback. send builds the request on WebsiteFacade.getUrl(1) and queues it. The Volley
 * success or error callback records the reply or an error text and calls dispatchResult.
 * parserAndTellListener then either reports the error or fills a GetPushSettingResponse.Result
 * from the reply and passes it on.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.GetPushSettingResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks whether the member's app push notifications are on. */
public class GetPushSettingRequest extends NativeRequest {

    public interface Callback {
        void onError(String msg);

        void onSuccess(GetPushSettingResponse.Result result);
    }

    /**
     * Weak, so the callback can be collected while the request is in flight; in that case the
     * result is dropped with a warning.
     */
    private final WeakReference<Callback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;

    public GetPushSettingRequest(Callback listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("GetPushSettingRequest response :\n" + response);
            GetPushSettingRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // When Volley gives no message but a network response exists, the text becomes the
            // status, e.g. "Http error code: 503".
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        Callback listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("GetPushSettingRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // Error text is checked before the reply; with neither set, nothing is called.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                // A new Result is filled in place by GetPushSettingResponse.parse. If parse throws
                // JSONException, onSuccess is skipped and onError receives the raw reply.
                GetPushSettingResponse.Result result = new GetPushSettingResponse.Result();
                GetPushSettingResponse.parse(this.response, result);
                listener.onSuccess(result);
            } catch (JSONException ex) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at GetPushSettingRequest.send().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/GetAppPushSetting.ashx";
        // A new empty map is built on each send because the endpoint takes no fields.
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, new HashMap<String, Object>(), null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
