/*
 * Asks the website for the game server of one group of a game and the keys the member needs to
 * join it, posting GameID and GroupID. setParameter must be called before send, because send reads
 * the two id fields when it builds the form. The Volley listeners store the reply or an error text
 * and call the inherited dispatchResult. parserAndTellListener then gives the callback one of
 * three outcomes: onError for transport or parse failures, onCancel for a refusal, or onResponse
 * with the server details.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** The game server of a game's group and the member's keys for it (slot 1 /MobileApp/GetGroup.ashx). */
public class GetGroupRequest extends NativeRequest {

    /** The game server of a group (room) and the keys to join it. */
    public interface GroupInfoCallback {
        void onResponse(String memberKey, int serverId, String serverAddress, String serverPath, String gameKey, int gamePort);
        /** The website refused the join (Code other than 1), with its message. */
        void onCancel(String message);
        void onError(String message);
    }

    private final GroupInfoCallback listener;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    /**
     * Both default to 0, so a send without setParameter posts "0" for each.
     */
    private int gameId;
    private int groupId;

    public GetGroupRequest(GroupInfoCallback listener) {
        super(false);
        this.listener = listener;
    }

    @Override
    protected void parserAndTellListener() {
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        try {
            // Code is read first, so a refusal that carries no server fields reaches onCancel
            // instead of failing to parse.
            int code = response.getInt("Code");
            if (code != 1) {
                listener.onCancel(response.optString("Message"));
                return;
            }
            // ServerPath is optional and becomes "" when absent; a missing MemberKey, ServerID,
            // ServerAddress, GameKey or Port throws and ends in onError.
            listener.onResponse(response.getString("MemberKey"), response.getInt("ServerID"),
                    response.getString("ServerAddress"), response.optString("ServerPath"),
                    response.getString("GameKey"), response.getInt("Port"));
        } catch (JSONException e) {
            // The raw reply is quoted in the message and then discarded.
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GetGroupRequest.send().");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("GameID", Integer.toString(gameId));
        params.put("GroupID", Integer.toString(groupId));
        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/GetGroup.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void setParameter(int gameId, int groupId) {
        this.gameId = gameId;
        this.groupId = groupId;
    }

    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("GetGroupRequest response :\n" + json);
            response = json;
            // Clearing error keeps an earlier failure on this object from hiding this reply.
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            // For example, a failure with no message and HTTP status 500 becomes "Http error code:
            // 500".
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            dispatchResult();
        }
    };
}
