/*
 * Asks the site for online player counts for a list of games and passes the parsed counts to a
 * listener. setParameter stores the game list. send converts it to form fields through
 * OnlineNumberResponse and queues a FormPostRequest. The Volley callbacks keep the JSON reply or
 * an error text before calling dispatchResult. parserAndTellListener then fills a fresh
 * OnlineNumberData from that reply. Unlike the weakly held listeners elsewhere, this one is held
 * strongly, so it stays alive as long as the request does.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import data.OnlineNumberResponse;
import data.OnlineNumberResponse.OnlineNumberData;
import data.OnlineNumberResponse.OnlineNumberItem;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

public class GetGameOnlineNumRequest extends NativeRequest {

    public interface GetGameOnlineNumListener {
        void onSuccess(OnlineNumberData data);

        void onError(String message);
    }

    // constructor parameter
    private GetGameOnlineNumListener listener = null;
    private FormPostRequest request = null;

    private JSONObject response = null;
    private String errorMessage = null;

    // public method setParameter();
    private List<OnlineNumberItem> gameIds;

    public GetGameOnlineNumRequest(GetGameOnlineNumListener listener) {
        super(false);
        this.listener = listener;
    }

    @Override
    protected void parserAndTellListener() {

        if (errorMessage != null && errorMessage.length() > 0) {
            listener.onError(errorMessage);
            return;
        }

        // A JSON object with no keys, that is with length 0, is treated the same as having no
        // reply.
        if (response == null || response.length() == 0) {
            listener.onError("GetGameOnlineNumRequest reqeust has received an empty response.");
            return;
        }

        try {
            OnlineNumberData onlineNumData = new OnlineNumberData();
            // The parser fills onlineNumData in place, and only a fully parsed object reaches
            // onSuccess.
            OnlineNumberResponse.parse(response, onlineNumData);
            listener.onSuccess(onlineNumData);
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response.toString());
            // Cleared after a parse failure, so a repeated run of parserAndTellListener reports an
            // empty response instead.
            response = null;
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GetGameOnlineNumRequest.send().");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        OnlineNumberResponse.fillParams(params, gameIds);

        String url = facade.getUrl(1) + "/MobileApp/GetGameOnlineNum.ashx";
        request = new FormPostRequest(Request.Method.POST, url, responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }

    private com.android.volley.Response.Listener<JSONObject> responseListener = new com.android.volley.Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject jsonObject) {
            Logger.debug("GetGameOnlineNumRequest response :\n" + jsonObject);
            response = jsonObject;
            dispatchResult();
        }
    };

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            errorMessage = volleyError.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && volleyError.networkResponse != null) {
                // If Volley supplies no message but there was an HTTP reply, its status is used,
                // for example "Http error code: 503".
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;    // just a clean up
            dispatchResult();
        }
    };

    /**
     * Keeps the caller's list itself, so changes made to it before send still reach the fields.
     */
    public void setParameter(List<OnlineNumberItem> gameIds) {
        this.gameIds = gameIds;
    }
}
