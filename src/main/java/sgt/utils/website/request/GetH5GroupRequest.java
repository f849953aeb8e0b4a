/*
 * Posts GameID and GroupID, then joins the reply's Host, Port, Path, MemberKey and GameKey into
 * one URL string for a strongly held callback. setParameter must come before send. The two ids
 * should stay unchanged until the reply is handled, because the URL is built from the fields at
 * that moment rather than from the values that were sent. Transport errors, a Code other than 1
 * and missing fields all reach onError.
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

/**
 * The address of a web (H5) game's group (slot 1 /MobileApp/GetH5Group.ashx): the game's host and
 * port with the member's keys for it, joined into the page the game screen loads.
 */
public class GetH5GroupRequest extends NativeRequest {

    public interface H5GroupInfoCallback {
        void onResponse(String url);
        void onError(String reason);
    }

    private final H5GroupInfoCallback listener;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    /**
     * Read twice: once when send builds the form, and again when the reply builds the URL.
     */
    private int gameId;
    private int groupId;

    public GetH5GroupRequest(H5GroupInfoCallback listener) {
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
            // A refusal's Message, or "" when absent, is reported as the error, and no URL is
            // built.
            if (response.getInt("Code") != 1) {
                listener.onError(response.optString("Message"));
                return;
            }
            String url = "http://" + response.getString("Host") + ":" + response.getInt("Port") + response.optString("Path", "/")
                    + "?MemberKey=" + response.getString("MemberKey") + "&GameKey=" + response.getString("GameKey")
                    + "&GameID=" + gameId + "&GroupID=" + groupId;
            listener.onResponse(url);
        } catch (JSONException e) {
            // Any missing required field lands here, and the stored reply is dropped.
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GetH5GroupRequest.send().");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("GameID", Integer.toString(gameId));
        params.put("GroupID", Integer.toString(groupId));
        request = new FormPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/GetH5Group.ashx",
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
            Logger.debug("GetH5GroupRequest response :\n" + json);
            response = json;
            // Clearing error lets a later successful reply be reported even after an earlier
            // failure on this object.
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
            response = null;
            dispatchResult();
        }
    };
}
