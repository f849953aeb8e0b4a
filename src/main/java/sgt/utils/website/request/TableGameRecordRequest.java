/*
 * Fetches one page of table-game records from GetTableGameRecord.ashx under
 * WebsiteFacade.getUrl(1). setParameter() fills the page, the date range, GameID and PointType
 * into a params map that lives as long as the object. send() posts that map, and the callbacks
 * keep the reply or an error message before calling dispatchResult(). parserAndTellListener()
 * parses the reply into a TableGameRecordResponse.Result. It gives the weakly held callback the
 * row count and records only when Code is 1.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.TableGameRecordResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks for a page of the member's point changes in one table game between two dates (PointType: which points). */
public class TableGameRecordRequest extends NativeRequest {

    public interface TableGameRecordRequestCallback {
        /** count: the rows of the page (fewer than asked for on the last page). */
        void onSuccess(int count, List<TableGameRecordResponse.TableGameRecord> records);

        void onError(String message);
    }

    /**
     * Held weakly, so a callback that nothing else references can be collected. The result is then
     * only logged.
     */
    private final WeakReference<TableGameRecordRequestCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    /**
     * The map is reused across sends. setParameter() overwrites all six keys on every call.
     */
    private final Map<String, Object> params = new HashMap<>();

    public TableGameRecordRequest(TableGameRecordRequestCallback listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setParameter(int pageIndex, int rowCount, String beginDate, String endDate, int gameId, int pointType) {
        // Integers are sent as decimal strings, for example rowCount 20 becomes "20". The dates
        // are passed through unchanged.
        params.put("PageIndex", String.valueOf(pageIndex));
        params.put("RowCount", String.valueOf(rowCount));
        params.put("BeginDate", beginDate);
        params.put("EndDate", endDate);
        params.put("GameID", String.valueOf(gameId));
        params.put("PointType", String.valueOf(pointType));
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("TableGameRecordRequest response :\n" + response);
            // The outer-class qualifier is needed because the callback parameter has the same name
            // as the field.
            TableGameRecordRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // If there is no message, the status code of the HTTP response is used when present.
            // The reply field is left as it was.
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        TableGameRecordRequestCallback listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("TableGameRecordRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // An error is reported first. If neither field is set, the callback is not called.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                TableGameRecordResponse.Result result = new TableGameRecordResponse.Result();
                TableGameRecordResponse.parse(this.response, result);
                // Only Code 1 gives onSuccess. For example, Code 0 sends result.message to
                // onError.
                if (result.code == 1) {
                    listener.onSuccess(result.count, result.records);
                } else {
                    listener.onError(result.message);
                }
            } catch (JSONException ex) {
                // A JSONException reports the raw reply text.
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at TableGameRecordRequest.send().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/GetTableGameRecord.ashx";
        // The params field itself is posted, so setParameter() must be called before send().
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
