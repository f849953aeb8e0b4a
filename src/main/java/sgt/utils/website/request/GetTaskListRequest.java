/*
 * Posts an EventKey to GetTaskList.ashx on the base URL from WebsiteFacade.getUrl(8) and delivers
 * the parsed task list to a listener. setParameter stores the key, and send reads it. The Volley
 * callbacks store either the reply or an error text, clearing the other, and call dispatchResult.
 * parserAndTellListener reports the error or parses the reply into GetTaskListData.TaskListResult.
 * terminate cancels the queued request.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import data.GetTaskListData;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** The top-up tasks of a serial-number event and the member's progress (slot 8 /Event/GetData/ChannelStoredGift/GetTaskList.ashx). */
public class GetTaskListRequest extends NativeRequest {

    public interface GetTaskListListener {
        void onGetTaskListSuccess(GetTaskListData.TaskListResult result);
        void onGetTaskListError(String error);
    }

    private final GetTaskListListener listener;
    /**
     * Starts as an empty string, so a send without setParameter posts an empty EventKey.
     */
    private String eventKey = "";
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    public GetTaskListRequest(GetTaskListListener listener) {
        super(false);
        this.listener = listener;
    }

    /** eventKey: the event the tasks belong to (the key GetEventDataRequest was asked with). */
    public void setParameter(String eventKey) {
        this.eventKey = eventKey;
    }

    @Override
    protected void parserAndTellListener() {
        // A non-empty error text is reported and parsing is skipped.
        if (error != null && !error.isEmpty()) {
            listener.onGetTaskListError(error);
            return;
        }
        try {
            // GetTaskListData.parse fills this fresh result in place; any JSONException it throws
            // becomes onGetTaskListError with the raw reply.
            GetTaskListData.TaskListResult result = new GetTaskListData.TaskListResult();
            GetTaskListData.parse(response, result);
            listener.onGetTaskListSuccess(result);
        } catch (JSONException e) {
            listener.onGetTaskListError("got an exception during parsing json object in response:\n" + response);
            // The reply that could not be parsed is dropped after it has been reported.
            response = null;
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at GetTaskListRequest.send().");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // eventKey is read at send time, so setParameter has to come before send to take effect.
        params.put("EventKey", eventKey);
        // This request uses base URL 8, unlike the getUrl(1) endpoints, with the event path
        // appended.
        request = new FormPostRequest(Request.Method.POST, facade.getUrl(8) + "/Event/GetData/ChannelStoredGift/GetTaskList.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            Logger.debug("GetTaskListRequest response :\n" + json);
            response = json;
            // Clearing error lets a success that follows an earlier failure be reported as a
            // success.
            error = null;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Falls back to the HTTP status, e.g. "Http error code: 500", when Volley supplies no
            // message.
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            dispatchResult();
        }
    };
}
