/*
 * Calls the MemberMobileGroupAddCheck endpoint with no form fields and reports the parsed
 * RegisterCheckResponse.Result to a weakly held listener. send() builds a FormPostRequest with the
 * short constructor that takes only the URL and the two callbacks, and adds it to the queue only
 * when RequestQueueManager has an instance. The success callback stores the response and clears
 * error, and the error callback stores a message and clears result. Both then call the inherited
 * dispatchResult, after which parserAndTellListener reports an error or parses the response.
 * terminate() cancels the built request.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.RegisterCheckResponse;

import java.lang.ref.WeakReference;


import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

import app.util.Logger;

public class MemberMobileGroupAddCheckRequest extends NativeRequest
{
    public interface MemberMobileGroupAddCheckListener
    {
        public void onSuccess(RegisterCheckResponse.Result response);
        public void onError(String errMsg);
    }

    /**
     * Final and held weakly; if the listener is collected before the reply arrives, the outcome is
     * only logged.
     */
    private final WeakReference<MemberMobileGroupAddCheckListener> listener;

    private FormPostRequest request = null;

    private JSONObject result = null;
    private String error = null;

    public MemberMobileGroupAddCheckRequest(MemberMobileGroupAddCheckListener listener)
    {
        super(false);
        this.listener = new WeakReference<MemberMobileGroupAddCheckListener>(listener);
    }

    @Override
    protected void parserAndTellListener()
    {
        MemberMobileGroupAddCheckListener listener = this.listener.get();

        if (listener == null)
        {
            Logger.warn("MemberMobileGroupAddCheckRequest" + ":parserAndTellListener listener no longer existed.");
            return;
        }

        // An error takes precedence; with no error and a null result, the try block does nothing
        // and no callback is made.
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
                    // Every successful response is logged in full before it is parsed.
                    Logger.debug("Response : " + this.result.toString());

                    RegisterCheckResponse.Result response = new RegisterCheckResponse.Result();
                    // No status field is checked here; any object that RegisterCheckResponse.parse
                    // accepts reaches onSuccess, and a JSONException becomes onError.
                    RegisterCheckResponse.parse(this.result, response);
                    listener.onSuccess(response);
                }
            }
            catch (JSONException json)
            {
                listener.onError("got an exception during parsing json object in response:\n" + this.result.toString());
                this.result = null;
            }
        }
    }

    public void send()
    {
        WebsiteFacade website = WebsiteFacade.getInstance();
        // A missing facade is only logged; no error is stored and no dispatch happens, so the
        // listener is not told.
        if (website == null)
        {
            Logger.warn("website is not ready yet at MemberMobileGroupAddCheckRequest.send().");
            return;
        }

        // The endpoint path is added to the base URL that WebsiteFacade.getUrl returns.
        String url = website.getUrl(1) + "/MobileApp/MemberMobileGroupAddCheck.ashx";

        //
        // build the request
        //
        this.request = new FormPostRequest(Request.Method.POST,
                url,
                this.successListener, this.errorListener);

        //
        // post it to the queue
        //
        if (RequestQueueManager.getInstance() != null)
        {
            // Reached only when the queue manager exists; otherwise the request is built but never
            // queued, and no callback follows.
            RequestQueueManager.getInstance().add(this.request);
        }
    }

    /**
     * Cancels whatever request send() last built, even one that was never queued; it does nothing
     * if send() returned before building one.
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
            Logger.debug("MemberMobileGroupListRequest response :\n" + response);
            MemberMobileGroupAddCheckRequest.this.result = response;
            // Clearing error here stops a message left by an earlier failure from taking
            // precedence over this response in parserAndTellListener.
            MemberMobileGroupAddCheckRequest.this.error = null;

            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // If the message is null or empty and an HTTP response exists, the status code is
            // used; if neither, error stays null and no callback follows.
            MemberMobileGroupAddCheckRequest.this.error = error.getMessage();

            if ((MemberMobileGroupAddCheckRequest.this.error == null || MemberMobileGroupAddCheckRequest.this.error.isEmpty())
                    && error.networkResponse != null)
            {
                MemberMobileGroupAddCheckRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
            }

            MemberMobileGroupAddCheckRequest.this.result = null;

            dispatchResult();
        }
    };
}
