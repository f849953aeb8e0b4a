/*
 * Fetches one page of the member's gift record and passes the parsed rows to a GiftRecordCallback.
 * setParameter chooses the page and page size, and send posts them to slot 1. The Volley listeners
 * store the reply or error text and call dispatchResult, so parserAndTellListener runs on the main
 * thread. It drops the result if the weakly held callback is gone, reports an error or an empty
 * reply through onError, and otherwise parses the list with GiftRecordList.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import data.GiftRecordList;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** GiftRecord.ashx: one page of the member's gift record (prizes won, to exchange for points or to ship). */
public class GiftRecordRequest extends NativeRequest {
    public interface GiftRecordCallback {
        /** total: the rows on this page. */
        void onSuccess(int total, List<GiftRecordList.GiftRecordItem> records);
        void onError(String message);
    }

    /**
     * Held weakly, so paging through the record does not keep the caller reachable; if it is
     * collected, the reply is only logged.
     */
    private final WeakReference<GiftRecordCallback> listenerRef;
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    /**
     * Defaults to page 1 of 30 rows, posted as PageIndex and PageSize unless setParameter changes
     * them.
     */
    private int page = 1;
    private int count = 30;

    public GiftRecordRequest(GiftRecordCallback listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("GiftRecordRequest response :\n" + response);
            GiftRecordRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null)
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            response = null;
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        GiftRecordCallback listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("GiftRecordRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        if (error != null && error.length() > 0) {
            listener.onError(error);
            return;
        }
        // A reply object with no keys is turned into an error rather than parsed as an empty page.
        if (response == null || response.length() == 0) {
            listener.onError("GiftRecordRequest reqeust has received an empty response.");
            return;
        }
        try {
            // total is just the size of the parsed list, so it counts rows on this page only; for
            // example, a page holding 7 rows reports 7 whatever the full record size.
            List<GiftRecordList.GiftRecordItem> records = GiftRecordList.parse(response);
            listener.onSuccess(records.size(), records);
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + response);
            response = null;
        }
    }

    /** @param page 1-based page of count rows */
    public void setParameter(int page, int count) {
        this.page = page;
        this.count = count;
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at GiftRecordRequest.send().");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        // The page number goes in as stored, 1-based, with no range check.
        params.put("PageIndex", page);
        params.put("PageSize", count);
        // Kept so terminate can cancel it; a new send replaces the reference.
        request = new FormPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/GiftRecord.ashx",
                responseListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Cancels only the most recent request; before any send it does nothing.
     */
    public void terminate() {
        if (request != null)
            request.cancel();
    }
}
