/*
 * Posts an empty form to NotifyUpdatePointForInterfaceGame.ashx under WebsiteFacade.getUrl(1) and
 * passes the reply to a NotifyPointListener. The Volley callbacks fill response or error, then
 * call dispatchResult(). parserAndTellListener() reads those two fields to choose between onError
 * and onResponse. No handle to the queued request is kept, so it cannot be cancelled from here.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

import app.util.Logger;
import response.NotifyPointInfo;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * Tells the website that the member's points changed in the lobby, so an interface game (type 22)
 * takes the new balance (slot 1 /MobileApp/NotifyUpdatePointForInterfaceGame.ashx).
 */
public class NotifyPointRequest extends NativeRequest {

    public interface NotifyPointListener {
        void onResponse(NotifyPointInfo.NotifyPointResult result);
        void onError(String message);
    }

    private final NotifyPointListener listener;
    private JSONObject response = null;
    private String error = null;

    public NotifyPointRequest(NotifyPointListener listener) {
        // Passing false turns off caching, so every send() reaches the website.
        super(false);
        this.listener = listener;
    }

    @Override
    protected void parserAndTellListener() {
        // Any non-empty error is reported first, and nothing is parsed after it.
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        // No Code check happens here. Whatever NotifyPointResult.parse makes of the reply goes to
        // onResponse, success or not.
        listener.onResponse(NotifyPointInfo.NotifyPointResult.parse(response));
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at NotifyPointRequest.send().");
            return;
        }
        // Each call builds a new request with a fresh, empty form.
        RequestQueueManager.getInstance().add(new FormPostRequest(Request.Method.POST,
                facade.getUrl(1) + "/MobileApp/NotifyUpdatePointForInterfaceGame.ashx",
                responseListener, errorListener, new HashMap<String, String>(), null));
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            response = json;
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // If getMessage() gives nothing, the status code of the HTTP response is used instead,
            // for example "Http error code: 404".
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            dispatchResult();
        }
    };
}
