/*
 * Fetches the zone list, which arrives as a JSON array, and hands ZoneListParser's list of
 * ZoneInfo to a weakly held listener. send posts through ArrayPostRequest, so the response
 * callback receives a JSONArray, stores it and calls dispatchResult. The error callback stores a
 * message instead. parserAndTellListener then reports the error, the parsed list or nothing.
 */
package sgt.utils.website.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import api.ZoneListParser;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Request to get zone list.*/
public class GetZoneListRequest extends NativeRequest {

    public interface ZoneListListener {
        void onResult(List<ZoneListParser.ZoneInfo> zoneList);
        void onError(String errorMessage);
    }
    
    /**
     * Held weakly; a collected listener means the result is only logged as a warning.
     */
    private WeakReference<ZoneListListener> listenerRef = null;

    /**
     * An ArrayPostRequest is used because the response listener here takes a JSONArray rather than
     * a JSONObject.
     */
    private ArrayPostRequest request = null;

    private JSONArray response = null;
    private String error = null;
    
    public GetZoneListRequest(ZoneListListener listener) {
        super(false);
        this.listenerRef = new WeakReference<ZoneListListener>(listener);
    }

    @Override
    protected void parserAndTellListener() {
        final ZoneListListener listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("GetZoneListRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // An error takes precedence. When both error and response are null, neither callback runs.
        if (this.error != null && this.error.length() > 0) {
             listener.onError(error);
        } else if (this.response != null) {
            try {
                // parse returns the list directly. A JSONException is reported with the raw array,
                // and the response is cleared.
                listener.onResult(ZoneListParser.parse(this.response));
            } catch (JSONException e) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response.toString());
                this.response = null;
            }
        }

    }

    private Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
        // callback when response comes back from web.
        public void onResponse(JSONArray response) {
            Logger.debug("GetZoneListRequest response :\n" + response);
            GetZoneListRequest.this.response = response;
            GetZoneListRequest.this.dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        // callback when an erorr occurs when calls http api.
        public void onErrorResponse(VolleyError error) {
            // An empty Volley message falls back to the HTTP status, for example "Http error code:
            // 404", when a reply exists.
            GetZoneListRequest.this.error = error.getMessage();
            if ((GetZoneListRequest.this.error == null || GetZoneListRequest.this
                    .error.isEmpty()) && error.networkResponse != null) {
                GetZoneListRequest.this.error = "Http error code: "
                        + error.networkResponse.statusCode;
            }
            GetZoneListRequest.this.response = null;
            GetZoneListRequest.this.dispatchResult();
        }
    };

    /**Send this request*/
    public void send() {
        WebsiteFacade webFacade = WebsiteFacade.getInstance();
        // Without the facade nothing is sent and no callback is made.
        if (webFacade == null) {
            Logger.warn("website is not ready yet at GetZoneListRequest.send().");
            return;
        }
        
        final String url = WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetZoneList.ashx";
        this.request = new ArrayPostRequest(com.android.volley.Request.Method.POST, url,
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
