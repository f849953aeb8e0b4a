/*
 * Fetches the extra-gift events for a game and group and reports the parsed list to a strongly
 * held callback. setParameter stores the two ids, and send posts them as a plain form to the slot
 * 1 address. The Volley listeners record the reply or the error text and call dispatchResult.
 * parserAndTellListener then treats only a result code of 1 as success.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.api.ExtraGift;
import sgt.utils.website.internal.RequestQueueManager;

/** The extra-gift events running in a game's group (slot 1 /MobileApp/GetExtraGiftByEvent.ashx). */
public class GetExtraGiftByEvent extends NativeRequest {

    public interface Callback {
        void onSuccess(ArrayList<ExtraGift.GetExtraGiftByEvent.Data> data);
        void onError(String message);
    }

    private final Callback listener;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    private int gameId;
    private int groupId;

    public GetExtraGiftByEvent(Callback listener) {
        super(false);
        this.listener = listener;
    }

    /**
     * Call this before send; otherwise both ids are posted as "0".
     */
    public void setParameter(int gameId, int groupId) {
        this.gameId = gameId;
        this.groupId = groupId;
    }

    @Override
    protected void parserAndTellListener() {
        // A non-empty error message is reported before the reply is looked at.
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        try {
            // Any code other than 1 is passed to onError with the website's "Message", or "" when
            // that is absent. A missing or non-numeric "Code" throws and lands in the catch below.
            if (response.getInt("Code") != 1) {
                listener.onError(response.optString("Message"));
                return;
            }
            // "Items" must be an array, and ExtraGift.GetExtraGiftByEvent.parse builds the list
            // from it.
            listener.onSuccess(ExtraGift.GetExtraGiftByEvent.parse(response.getJSONArray("Items")));
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            // The reply that failed to parse is discarded once it has been reported.
            response = null;
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GetExtraGiftByEvent.send().");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Ids are sent as decimal text, so gameId 7 becomes GameID=7.
        params.put("GameID", Integer.toString(gameId));
        params.put("GroupID", Integer.toString(groupId));
        // The request is kept in a field, but this class has no method that cancels it.
        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/GetExtraGiftByEvent.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("GetExtraGiftByEvent response :\n" + json);
            response = json;
            // Clearing error means a success on a reused object replaces an earlier failure.
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                // The HTTP status is used when Volley has no message, for example "Http error
                // code: 500".
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            // The old reply is cleared so that a failure is never followed by a stale success.
            response = null;
            dispatchResult();
        }
    };
}
