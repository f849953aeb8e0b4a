/*
 * Asks GetTitleData.ashx for the titles tied to one game ID and hands the Titles array, or an
 * error text, to a callback. setParameter stores the ID, and send queues a form post to the
 * address from getUrl(1). The two Volley listeners below record either the JSON body or an error
 * string, then call dispatchResult. parserAndTellListener reads those two fields: a non-empty
 * error wins, a Code other than 1 reports Message, and anything else reports Titles.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * The titles the members playing a game carry, handed to the game as they come (slot 1
 * /MobileApp/GetTitleData.ashx).
 */
public class TitleDataRequest extends NativeRequest {

    public interface TitleCallback {
        void onSuccess(JSONArray resultArray);
        void onError(String errorString);
    }

    private final TitleCallback listener;
    /**
     * Stays 0 if setParameter is never called, and is then posted as "0".
     */
    private int gameId;
    private JSONObject response = null;
    private String error = null;

    public TitleDataRequest(TitleCallback listener) {
        super(false);
        this.listener = listener;
    }

    public void setParameter(int gameId) {
        this.gameId = gameId;
    }

    @Override
    protected void parserAndTellListener() {
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        // optInt yields 0 for a missing or non-numeric Code, so such a reply goes to onError with
        // Message.
        if (response.optInt("Code") != 1) {
            listener.onError(response.optString("Message"));
            return;
        }
        JSONArray titles = response.optJSONArray("Titles");
        // A missing Titles becomes an empty array, so onSuccess is never handed null.
        listener.onSuccess(titles == null ? new JSONArray() : titles);
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at TitleDataRequest.send().");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("GameID", String.valueOf(gameId));
        RequestQueueManager.getInstance().add(new FormPostRequest(Request.Method.POST,
                facade.getUrl(1) + "/MobileApp/GetTitleData.ashx", responseListener, errorListener, params, null));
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
            error = volleyError.getMessage();
            // With no message from Volley, the HTTP status fills in, e.g. a 503 reply gives "Http
            // error code: 503".
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            dispatchResult();
        }
    };
}
