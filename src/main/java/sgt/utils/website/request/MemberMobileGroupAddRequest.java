/*
 * Submits an account name and password to the MemberMobileGroupAdd endpoint and reports the parsed
 * MemberGroupAddResponse.Result to a weakly held listener. setParameter fills the params map, and
 * send() passes that map to a FormPostRequest, which is queued only when RequestQueueManager has
 * an instance. The callbacks store either the response or an error message, clearing the other
 * field, and call the inherited dispatchResult. parserAndTellListener then reports a non-empty
 * error, or parses a non-null response for onSuccess. terminate() cancels the request that send()
 * built.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.MemberGroupAddResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;


import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

import app.util.Logger;

public class MemberMobileGroupAddRequest extends NativeRequest
{
    public interface MemberMobileGroupAddListener
    {
        public void onSuccess(MemberGroupAddResponse.Result response);
        public void onError(String errMsg);
    }

    /**
     * Final and held weakly, so a pending request does not keep the listener alive.
     */
    private final WeakReference<MemberMobileGroupAddListener> listener;

    private FormPostRequest request = null;

    private JSONObject result = null;
    private String error = null;

    /**
     * Package-private and null until setParameter runs; send() passes the map it holds at that
     * moment, so a null map is passed when setParameter was never called.
     */
    Map<String, Object> params = null;

    public MemberMobileGroupAddRequest(MemberMobileGroupAddListener listener)
    {
        super(false);
        this.listener = new WeakReference<MemberMobileGroupAddListener>(listener);
    }

    @Override
    protected void parserAndTellListener()
    {
        MemberMobileGroupAddListener listener = this.listener.get();

        if (listener == null)
        {
            Logger.warn("MemberMobileGroupAddRequest" + ":parserAndTellListener listener no longer existed.");
            return;
        }

        // An error takes precedence; if error is empty and result is null, the listener receives
        // nothing.
        if (this.error != null && this.error.length() > 0)
        {
            listener.onError(this.error);
        }
        else
        {
            try
            {
                if (this.result != null)
                {
                    Logger.debug("Response : " + this.result.toString());

                    MemberGroupAddResponse.Result response = new MemberGroupAddResponse.Result();
                    // No status field is checked before onSuccess; only a JSONException from
                    // MemberGroupAddResponse.parse is turned into onError.
                    MemberGroupAddResponse.parse(this.result, response);
                    listener.onSuccess(response);
                }
            }
            catch (JSONException json)
            {
                listener.onError("got an exception during parsing json object in response:\n" + this.result.toString());
                // Clearing result leaves neither field set, so another pass here makes no
                // callback.
                this.result = null;
            }
        }
    }

    public void send()
    {
        WebsiteFacade website = WebsiteFacade.getInstance();
        // A missing facade only logs a warning; the listener gets no callback from this call.
        if (website == null)
        {
            Logger.warn("website is not ready yet at MemberMobileGroupAddRequest.send().");
            return;
        }

        String url = website.getUrl(1) + "/MobileApp/MemberMobileGroupAdd.ashx";

        //
        // build the request
        //
        this.request = new FormPostRequest(Request.Method.POST,
                url,
                this.successListener, this.errorListener, params, null);

        //
        // post it to the queue
        //
        if (RequestQueueManager.getInstance() != null)
        {
            // Without a queue manager the built request is not queued and nothing is reported.
            RequestQueueManager.getInstance().add(this.request);
        }
    }

    /**
     * Each call replaces the map with a new one holding exactly these two keys, so calling it
     * again overwrites both values rather than adding to the old map.
     */
    public void setParameter(String username, String password)
    {
        params = new HashMap<String, Object>();
        params.put("MemberAccount", username);
        params.put("MemberPassword", password);
    }

    /**
     * Cancels the request from the latest send(); it does nothing if none was built.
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
    private final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            Logger.debug("MemberMobileGroupAddRequest response :\n" + response);

            MemberMobileGroupAddRequest.this.result = response;
            // Clearing error stops a message from an earlier failed attempt from hiding this
            // response.
            MemberMobileGroupAddRequest.this.error = null;

            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // A null or empty message falls back to the HTTP status code when a response exists,
            // for example "Http error code: 403".
            MemberMobileGroupAddRequest.this.error = error.getMessage();

            if ((MemberMobileGroupAddRequest.this.error == null || MemberMobileGroupAddRequest.this.error.isEmpty()) && error.networkResponse != null)
            {
                MemberMobileGroupAddRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
            }

            MemberMobileGroupAddRequest.this.result = null;

            dispatchResult();
        }
    };
}
