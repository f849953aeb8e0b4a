/*
 * Posts a "Type" field to the game-name page on slot 1 and delivers the reply as a list of
 * GameNameData.GameNameItem. The reply is a JSON array, so an ArrayPostRequest is used. Its
 * callbacks store the array or an error text and call dispatchResult. parserAndTellListener
 * reaches the weakly held callback, reports the error, or parses the array; if the callback has
 * been collected, the outcome is dropped with a warning.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.GameNameData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks for the names of the games of one area (0 electronic games, 1 table games), for the game pickers. */
public class ElectronicNameRequest extends NativeRequest {

    public interface ElectronicNameCallback {
        void onSuccess(List<GameNameData.GameNameItem> data);

        void onError(String message);
    }

    private final WeakReference<ElectronicNameCallback> listenerRef;
    /**
     * An ArrayPostRequest because the page replies with a JSON array rather than an object.
     */
    private ArrayPostRequest request = null;
    private JSONArray response = null;
    private String errorMessage = null;
    private final Map<String, Object> params = new HashMap<>();

    public ElectronicNameRequest(ElectronicNameCallback listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setParameter(int type) {
        // The area number is sent as decimal text, e.g. 1 becomes "1"; a later call replaces it,
        // and it must precede send, which hands this map to the post.
        params.put("Type", String.valueOf(type));
    }

    private final Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            Logger.debug("ElectronicNameRequest response :\n" + response);
            ElectronicNameRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley's message is preferred; when it is null or empty and an HTTP reply exists,
            // the status is used instead, e.g. "Http error code: 500".
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        // A collected callback means nobody is waiting for the result, so only a warning is
        // logged.
        ElectronicNameCallback listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("ElectronicNameRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // An error text takes precedence; with neither an error nor an array, neither callback
        // method runs.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                // GameNameData.parse turns the array into the item list; a JSONException from it
                // is reported with the raw array text.
                listener.onSuccess(GameNameData.parse(this.response));
            } catch (JSONException ex) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at ElectronicNameRequest.send().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/GetElectronicGameName.ashx";
        // Queued on the shared RequestQueueManager; no method here cancels it.
        this.request = new ArrayPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
