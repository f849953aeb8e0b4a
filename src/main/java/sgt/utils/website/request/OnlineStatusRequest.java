/*
 * Asks GetOnlineStatus.ashx under WebsiteFacade.getUrl(1) about a list of member IDs and returns
 * the parsed status items. Call setParameter() first to store the IDs in a params map that lives
 * as long as the object. send() posts that map, and the Volley callbacks store the reply or an
 * error message before calling dispatchResult(). parserAndTellListener() then reads the fields and
 * reaches the listener through a weak reference.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.OnlineStatusResponse;

import java.util.List;

import org.json.JSONArray;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks which of the given members are online. */
public class OnlineStatusRequest extends NativeRequest {

    public interface OnlineStatusListener {
        void onSuccess(List<OnlineStatusResponse.OnlineStatusItem> items);

        void onError(String message);
    }

    /**
     * The listener is held weakly. If the caller keeps no other reference, it can be collected,
     * and the result is then only logged.
     */
    private final WeakReference<OnlineStatusListener> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    /**
     * The map is kept across calls. Each setParameter() overwrites its single MemberIDs key.
     */
    private final Map<String, Object> params = new HashMap<>();

    public OnlineStatusRequest(OnlineStatusListener listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setParameter(List<Integer> memberIds) {
        // The IDs go as JSON array text. For example, the list 3, 7 becomes "[3,7]".
        params.put("MemberIDs", new JSONArray(memberIds).toString());
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("OnlineStatusRequest response :\n" + response);
            // The field needs the outer-class qualifier because the callback's parameter has the
            // same name.
            OnlineStatusRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A null or empty message falls back to the HTTP status code when one exists. The
            // earlier reply field is left as it is.
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        // The reference is read at dispatch time, not when send() is called.
        OnlineStatusListener listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("OnlineStatusRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // An error takes precedence. If there is neither an error nor a reply, the listener gets
        // no call at all.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                // OnlineStatusResponse.parse builds the item list. A JSONException instead sends
                // the raw reply text to onError.
                listener.onSuccess(OnlineStatusResponse.parse(this.response));
            } catch (JSONException ex) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at OnlineStatusRequest.send().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/GetOnlineStatus.ashx";
        // The params field itself is passed, so setParameter() must be called before send().
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
