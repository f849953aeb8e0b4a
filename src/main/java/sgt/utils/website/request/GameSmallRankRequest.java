/*
 * Fetches the standings of one small game activity and reports the result code, message and
 * ranking rows to a strongly held callback. setParameter stores the activity id, and send posts it
 * as a plain form to the slot 1 address. The Volley listeners record the reply or the error and
 * call dispatchResult. parserAndTellListener reads those fields to choose between onSuccess and
 * onError.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import parser.SmallGameRankData;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** The standings of a small game inside a game (slot 1 /MobileApp/GetSmallGameRank.ashx). */
public class GameSmallRankRequest extends NativeRequest {

    public interface SmallRankCallback {
        void onSuccess(int gameResultCode, String alertString, List<SmallGameRankData.SmallGameRankItem> rankingDatalist);
        void onError(String errorString);
    }

    private final SmallRankCallback listener;
    private int activityId;
    private JSONObject response = null;
    private String error = null;

    public GameSmallRankRequest(SmallRankCallback listener) {
        super(false);
        this.listener = listener;
    }

    /**
     * Must be called before send; otherwise ActivityID is posted as "0".
     */
    public void setParameter(int activityId) {
        this.activityId = activityId;
    }

    @Override
    protected void parserAndTellListener() {
        // An error message, when non-empty, is reported instead of parsing the reply.
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        try {
            // "Code" is required: getInt throws when it is missing, and the catch then reports the
            // failure. "Ranks" is optional: optJSONArray yields null when it is absent, and that
            // null is what parseList receives. A missing "Message" becomes "".
            listener.onSuccess(response.getInt("Code"), response.optString("Message"),
                    SmallGameRankData.parseList(response.optJSONArray("Ranks")));
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GameSmallRankRequest.send().");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("ActivityID", String.valueOf(activityId));
        // The request is not kept in a field, so this class offers no way to cancel it.
        RequestQueueManager.getInstance().add(new FormPostRequest(Request.Method.POST,
                facade.getUrl(1) + "/MobileApp/GetSmallGameRank.ashx", responseListener, errorListener, params, null));
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            // Clearing error lets a success on a reused object replace an earlier failure.
            response = json;
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The HTTP status fills in when Volley has no message; a 503 reply gives "Http error
            // code: 503".
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            // The old reply is dropped so it cannot be reported again after a failure.
            response = null;
            dispatchResult();
        }
    };
}
