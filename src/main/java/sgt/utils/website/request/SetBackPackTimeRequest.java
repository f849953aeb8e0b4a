/*
 * Calls the SetBackPackTime endpoint with no form fields and reports the parsed
 * SetBackPackTimeResponse.Result to a weakly held listener. send() builds a FormPostRequest with
 * the short constructor that takes only the URL and the two callbacks, and adds it to the shared
 * RequestQueueManager queue. Volley's success or error callback stores the JSON object or a
 * message in the result and error fields and calls the inherited dispatchResult.
 * parserAndTellListener then reports the error, or parses the response for onSuccess. terminate()
 * cancels the request if send() built one.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.SetBackPackTimeResponse;

import java.lang.ref.WeakReference;


import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

import app.util.Logger;

public class SetBackPackTimeRequest extends NativeRequest
{
    public interface SetBackPackTimeListener
    {
        public void onSuccess(SetBackPackTimeResponse.Result response);

        public void onError(String errMsg);
    }

    /**
     * Held weakly; once the listener has been collected, the outcome is only logged and dropped.
     */
    private WeakReference<SetBackPackTimeListener> listener = null;

    private FormPostRequest request = null;

    /**
     * Set only by successListener and cleared by the error path or a parse failure.
     */
    private JSONObject result = null;
    private String error = null;

    public SetBackPackTimeRequest(SetBackPackTimeListener listener)
    {
        super(false);
        this.listener = new WeakReference<SetBackPackTimeListener>(listener);
    }

    @Override
    protected void parserAndTellListener()
    {
        SetBackPackTimeListener listener = this.listener.get();

        if (listener == null)
        {
            Logger.warn("SetBackPackTimeRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // A non-empty error wins; an empty or null error with a null result produces no callback.
        if (this.error != null && this.error.length() > 0)
        {
            listener.onError(this.error);
        }
        else if (this.result != null)
        {
            try
            {
                // No status field is checked; any object that SetBackPackTimeResponse.parse
                // accepts is passed to onSuccess.
                SetBackPackTimeResponse.Result response = new SetBackPackTimeResponse.Result();
                SetBackPackTimeResponse.parse(this.result, response);
                listener.onSuccess(response);
            }
            catch (JSONException e)
            {
                // The onError message carries the raw response text but not the exception itself.
                listener.onError("got an exception during parsing json object in response:\n" + this.result.toString());
                this.result = null;
            }
        }
    }

    public void send()
    {
        WebsiteFacade website = WebsiteFacade.getInstance();
        // Without a facade the failure is dispatched as an error, so the listener is still told
        // through onError.
        if (website == null)
        {
            this.error = "website is not ready yet at SetBackPackTimeRequest.send().";
            dispatchResult();
            return;
        }

        //
        // build the request
        //
        this.request = new FormPostRequest(Request.Method.POST,
                website.getUrl(1) + "/MobileApp/SetBackPackTime.ashx",
                this.successListener, this.errorListener);
        
        //
        // post it to the queue
        //
        RequestQueueManager.getInstance().add(this.request);


    }

    /**
     * Does nothing if no request exists, which is the case before send() and after its early
     * return.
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
    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            // Every response is logged in full before it is stored and dispatched.
            Logger.debug("SetBackPackTimeRequest response :\n" + response);
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // A null or empty message is replaced by the HTTP status when a response arrived;
            // otherwise error remains null and result is cleared, so no callback follows.
            SetBackPackTimeRequest.this.error = error.getMessage();

            if ((SetBackPackTimeRequest.this.error == null || SetBackPackTimeRequest.this.error.isEmpty()) && error.networkResponse != null)
            {
                SetBackPackTimeRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
            }

            SetBackPackTimeRequest.this.result = null;

            dispatchResult();
        }
    };
}
