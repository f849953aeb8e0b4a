/*
 * Requests one page of the member's game records and reports the rows to a weakly held listener.
 * setParameter fills a form map kept on the object, and send posts that map as a plain form to the
 * slot 1 address. The Volley listeners record the reply or an error message and call
 * dispatchResult. parserAndTellListener then either reports the error or parses the reply through
 * GameRecordResponse.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import api.GameRecordResponse;

import java.util.List;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Asks for a page of the member's records of one game (0 for all) between two dates; passes the page's row count and rows. */
public class GameRecordRequest extends NativeRequest {

    public interface GameRecordListener {
        void onSuccess(int count, List<GameRecordResponse.Record> records);

        void onError(String message);
    }

    /**
     * Weakly held, so a listener that is no longer referenced elsewhere is not kept alive; its
     * result is then skipped with a warning.
     */
    private final WeakReference<GameRecordListener> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String errorMessage = null;
    /**
     * Built once and reused by every send. Calling setParameter again overwrites each of its seven
     * keys.
     */
    private final Map<String, Object> params = new HashMap<>();

    public GameRecordRequest(GameRecordListener listener) {
        super(false);
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Numbers are sent as decimal text. The dates and the game name are posted exactly as given,
     * so pageIndex 2 with rowCount 20 sends PageIndex=2 and RowCount=20.
     */
    public void setParameter(int pageIndex, int rowCount, String beginDate, String endDate, int gameId, int gameTypeId,
            String gameName) {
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
            Logger.debug("GameRecordRequest response :\n" + response);
            GameRecordRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Unlike the success path, this does not clear response. Nothing here resets
            // errorMessage either, so once it is set it decides every later report from this
            // object.
            errorMessage = error.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
                errorMessage = "Http error code: " + error.networkResponse.statusCode;
            }
            // Falls back to the HTTP status when Volley gives no message, for example "Http error
            // code: 500".
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        GameRecordListener listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("GameRecordRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // When there is no error and no reply, neither listener method is called.
        if (this.errorMessage != null && this.errorMessage.length() > 0) {
            listener.onError(this.errorMessage);
        } else if (this.response != null) {
            try {
                GameRecordResponse.Result result = new GameRecordResponse.Result();
                GameRecordResponse.parse(this.response, result);
                // The count passed is the number of rows parsed in this page, that is
                // records.size().
                listener.onSuccess(result.records.size(), result.records);
            } catch (JSONException ex) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response);
            }
        }
    }

    /**
     * Sends whatever setParameter last stored. Without a prior setParameter call the form is
     * empty.
     */
    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if (website == null) {
            Logger.warn("website is not ready yet at GameRecordRequest.send().");
            return;
        }
        String url = website.getUrl(1) + "/MobileApp/GameRecord.ashx";
        this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, this.params, null);
        RequestQueueManager.getInstance().add(this.request);
    }
}
