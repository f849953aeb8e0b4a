/*
 * Asks slot 1 of the website for the logged-in member's treasure data and hands the parsed result
 * to a TreasureCallback. send posts an empty form. The Volley listeners store either the JSON
 * reply or an error text in the shared fields and call dispatchResult, which runs
 * parserAndTellListener on the main thread. There a non-empty error text wins over the reply;
 * otherwise TreasureData parses the reply.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import parser.TreasureData;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** The logged-in member's treasures, for a native game that asks (slot 1 /MobileApp/GetTreasureData.ashx). */
public class GetTreasureDataRequest extends NativeRequest {

    public interface TreasureCallback {
        void onSuccess(TreasureData.Result result);
        void onError(String errorString);
    }

    /**
     * A strong, final reference, so it must be non-null: parserAndTellListener calls it with no
     * check.
     */
    private final TreasureCallback listener;
    private JSONObject response = null;
    private String error = null;

    public GetTreasureDataRequest(TreasureCallback listener) {
        super(false);
        this.listener = listener;
    }

    @Override
    protected void parserAndTellListener() {
        // An empty message counts as no error and leads on to the parse step with whatever reply
        // is stored.
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        try {
            listener.onSuccess(TreasureData.parse(response));
        } catch (JSONException e) {
            // The raw reply is put into the message so the JSON that failed to parse can be read
            // in the error text.
            listener.onError("got an exception during parsing json object in response:\n" + response);
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GetTreasureDataRequest.send().");
            return;
        }
        // The request is only queued here and send returns at once; the result arrives later
        // through the two listeners below.
        RequestQueueManager.getInstance().add(new FormPostRequest(Request.Method.POST,
                facade.getUrl(1) + "/MobileApp/GetTreasureData.ashx", responseListener, errorListener,
                new HashMap<String, String>(), null));
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            response = json;
            // Clearing the error lets a reused request report this reply even after an earlier
            // failure.
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            // Falls back to the HTTP status when Volley gives no message; for example, a 500 reply
            // with no message yields "Http error code: 500".
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            // Drops any earlier reply, so only this failure is left for the main thread.
            response = null;
            dispatchResult();
        }
    };
}
