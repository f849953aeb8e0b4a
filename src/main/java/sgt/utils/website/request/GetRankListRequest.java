/*
 * Fetches one page of the ranking list from the RankList endpoint and delivers it as a list of
 * RankData.RankEntry to a weakly held listener. setParameter records the start and count that
 * send() turns into form fields through RankData.fillParameters. This endpoint answers with a JSON
 * array, so send() uses an ArrayPostRequest and the callbacks receive a JSONArray. Each callback
 * stores its outcome in the shared result or error field and calls the inherited dispatchResult.
 * parserAndTellListener then reports the error or the parsed list, and terminate() cancels a
 * pending request.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.RankData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

import app.util.Logger;

public class GetRankListRequest extends NativeRequest
{
    public interface GetRankListListener
    {
        public void onSuccess(List<RankData.RankEntry> rankEntry);

        public void onError(String errMsg);
    }

    private WeakReference<GetRankListListener> listener = null;

    private ArrayPostRequest request = null;

    /**
     * A JSONArray, not an object, because the endpoint's reply is an array.
     */
    private JSONArray result = null;
    private String error = null;
    /**
     * start and count default to 0 and go unchanged to fillParameters unless setParameter runs
     * before send().
     */
    private int start = 0;
    private int count = 0;

    public GetRankListRequest(GetRankListListener listener)
    {
        super(false);
        this.listener = new WeakReference<GetRankListListener>(listener);
    }

    @Override
    protected void parserAndTellListener()
    {
        GetRankListListener listener = this.listener.get();

        if (listener == null)
        {
            Logger.warn("GetRankListRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // An error takes precedence; with no error and no array, no callback is made.
        if (this.error != null && this.error.length() > 0)
        {
            listener.onError(this.error);
        }
        else if (this.result != null)
        {
            try
            {
                // RankData.parse builds the entry list straight from the array; a JSONException
                // from it becomes onError with the raw array text.
                listener.onSuccess(RankData.parse(this.result));
            }
            catch (JSONException e)
            {
                listener.onError("got an exception during parsing json object in response:\n" + this.result.toString());
                this.result = null;
            }
        }
    }

    public void send()
    {
        WebsiteFacade website = WebsiteFacade.getInstance();
        // A missing facade only logs a warning and returns; no error is stored and dispatchResult
        // is not called, so the listener receives nothing from this call.
        if (website == null)
        {
            Logger.warn("website is not ready yet at GetRankListRequest.send().");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        RankData.fillParameters(params, this.start, this.count);

        //
        // build the request
        //
        this.request = new ArrayPostRequest(Request.Method.POST,
                website.getUrl(1) + "/MobileApp/RankList.ashx",
                this.successListener, this.errorListener, params,null);

        //
        // post it to the queue
        //
        RequestQueueManager.getInstance().add(this.request);
    }

    /**
     * Takes effect only if called before send(), which reads both values while it builds the
     * request.
     */
    public void setParameter(int start, int count)
    {
        this.start = start;
        this.count = count;
    }

    /**
     * Does nothing when send() returned early or was never called, because request is then still
     * null.
     */
    public void terminate()
    {
        if (this.request != null)
        {
            this.request.cancel();
        }
    }

    //
    // Internal callbacks
    //
    private Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>()
    {
        @Override
        public void onResponse(JSONArray response)
        {
            Logger.debug("GetRankListRequest response :\n" + response);
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // If Volley gives no message but has an HTTP response, the status code is used, for
            // example "Http error code: 404"; otherwise error stays null.
            GetRankListRequest.this.error = error.getMessage();

            if ((GetRankListRequest.this.error == null || GetRankListRequest.this.error.isEmpty()) && error.networkResponse != null)
            {
                GetRankListRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
            }

            GetRankListRequest.this.result = null;

            dispatchResult();
        }
    };
}
