/*
 * Asks the website for the small games of an activity, game and group, and passes the parsed
 * result to a strongly held callback. setParameter stores the three ids and send posts them to the
 * slot 1 address as a plain form. The two Volley listeners record either the JSON reply or an
 * error message and call dispatchResult. parserAndTellListener then reports from those stored
 * fields.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import data.MobileGameInfo;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** A small game (activity) of a game and group: its rules, reward and standing (slot 1 /MobileApp/GetSmallGameInfo.ashx). */
public class GameInfoRequest extends NativeRequest {

    public interface GameInfoCallback {
        /** code: the website's result code; the list holds the small games asked for. */
        void onSuccess(int code, String message, List<MobileGameInfo.GameInfoData> gameInfoList, int gamePoint, int gameMask);
        void onError(String message);
    }

    /**
     * Held strongly, unlike the weakly held listeners of some sibling requests, so it stays
     * reachable while a request is pending.
     */
    private final GameInfoCallback listener;
    private int activityId;
    private int gameId;
    private int groupId;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    /**
     * setParameter should run before send; otherwise all three ids are posted as "0".
     */
    public GameInfoRequest(GameInfoCallback listener) {
        super(false);
        this.listener = listener;
    }

    @Override
    protected void parserAndTellListener() {
        // A recorded error message always wins; only when it is null or empty is the reply parsed.
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        try {
            // MobileGameInfo.parse fills this Result in place. Its code, message, items, gamePoint
            // and gameMask are forwarded unchanged.
            MobileGameInfo.Result result = new MobileGameInfo.Result();
            MobileGameInfo.parse(response, result);
            listener.onSuccess(result.code, result.message, result.items, result.gamePoint, result.gameMask);
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            // The unparseable reply is dropped after it has been reported.
            response = null;
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GameInfoRequest.send().");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The ids travel as decimal text, so an activityId of 12 is posted as ActivityID=12.
        params.put("ActivityID", Integer.toString(activityId));
        params.put("GameID", Integer.toString(gameId));
        params.put("GroupID", Integer.toString(groupId));

        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/GetSmallGameInfo.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void setParameter(int activityId, int gameId, int groupId) {
        this.activityId = activityId;
        this.gameId = gameId;
        this.groupId = groupId;
    }

    /**
     * Cancelling only works after send has stored the request; otherwise this does nothing.
     */
    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("GameInfoRequest response :\n" + json);
            // Clearing error means that, on a reused object, an earlier failure cannot mask this
            // success.
            response = json;
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            // Dropping the old reply keeps a stale response from being parsed after a failure.
            response = null;
            dispatchResult();
        }
    };
}
