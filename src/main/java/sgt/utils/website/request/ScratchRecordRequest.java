/*
 * Fetches one page of scratch records from GetScratchRecord.ashx under WebsiteFacade.getUrl(1).
 * setParameter() writes the page, the date range and the game fields into a params map that lives
 * as long as the object. send() posts that map, and the Volley callbacks keep the reply or an
 * error message before calling dispatchResult(). parserAndTellListener() parses the reply into a
 * ScratchRecordResponse.Result. It passes the row count and records on only when Code is 1,
 * through a weakly held callback.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.ScratchRecordResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks for a page of the member's scratch cards of one scratch game between two dates. */
public class ScratchRecordRequest extends NativeRequest {

    public interface ScratchRecordRequestCallback {
        /** count: the rows of the page (fewer than asked for on the last page). */
        void onSuccess(int count, List<ScratchRecordResponse.ScratchRecord> records);

        void onError(String message);
    }

    /**
     * The callback is held weakly. If it has been collected by dispatch time, the outcome is only
     * logged.
     */
    private final WeakReference<ScratchRecordRequestCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    /**
     * The map is kept between sends. Each setParameter() overwrites all seven keys.
     */
    private final Map<String, Object> params = new HashMap<>();

    public ScratchRecordRequest(ScratchRecordRequestCallback listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    /** gameId, gameTypeId: the scratch game list's ID and GameTypeID, as GameRecordRequest sends them. */
    public void setParameter(int pageIndex, int rowCount, String beginDate, String endDate, int gameId, int gameTypeId, String gameName) {
        // Numbers are sent as decimal strings, for example pageIndex 2 becomes "2". The dates and
        // the game name go through as given.
        params.put("PageIndex", String.valueOf(pageIndex));
        params.put("RowCount", String.valueOf(rowCount));
        params.put("BeginDate", beginDate);
        params.put("EndDate", endDate);
        params.put("GameID", String.valueOf(gameId));
        params.put("GameTypeID", String.valueOf(gameTypeId));
        params.put("GameName", gameName);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("ScratchRecordRequest response :\n" + response);
            // The outer-class qualifier is needed because the parameter hides the field.
            ScratchRecordRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A null or empty message falls back to the HTTP status code when the server answered.
            // The previous reply field is not cleared.
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        ScratchRecordRequestCallback listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("ScratchRecordRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // An error takes precedence. With neither an error nor a reply, the callback is not
        // called.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                ScratchRecordResponse.Result result = new ScratchRecordResponse.Result();
                ScratchRecordResponse.parse(this.response, result);
                // Code 1 gives onSuccess with result.count and result.records. Any other code, for
                // example 0, gives onError with result.message.
                if (result.code == 1) {
                    listener.onSuccess(result.count, result.records);
                } else {
                    listener.onError(result.message);
                }
            } catch (JSONException ex) {
                // A reply that fails to parse is reported with its raw text.
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at ScratchRecordRequest.send().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/GetScratchRecord.ashx";
        // The field map itself is handed over, so setParameter() must come before send().
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
