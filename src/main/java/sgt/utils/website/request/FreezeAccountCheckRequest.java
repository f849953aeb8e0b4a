/*
 * Posts a form request with no fields to the FreezeAccountCheck endpoint and passes the outcome to
 * a weakly held listener. send() builds a FormPostRequest on the WebsiteFacade base URL and adds
 * it to the shared RequestQueueManager queue. Volley then calls successListener or errorListener,
 * which store the response or an error message in the result and error fields and call the
 * inherited dispatchResult. parserAndTellListener, overridden from NativeRequest, reads those two
 * fields: a non-empty error wins, and otherwise a response whose Result is 1 is parsed into a
 * FreezeAccountCheckResponse.Result. terminate() cancels the request if send() created one.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.FreezeAccountCheckResponse;

import java.lang.ref.WeakReference;
import java.util.Map;


import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

import app.util.Logger;

/**
 * FreezeAccountCheck.ashx
 */
public class FreezeAccountCheckRequest extends NativeRequest
{
    public interface FreezeAccountCheckListener
    {
        public void onSuccess(FreezeAccountCheckResponse.Result response);

        public void onError(String errMsg);
    }

    /**
     * Held weakly so a pending request does not keep the listener alive; once the listener has
     * been collected, outcomes are only logged and dropped.
     */
    private WeakReference<FreezeAccountCheckListener> listener = null;

    private FormPostRequest request = null;

    private JSONObject result = null;
    private String error = null;

    public FreezeAccountCheckRequest(FreezeAccountCheckListener listener)
    {
        super(false);
        this.listener = new WeakReference<FreezeAccountCheckListener>(listener);
    }

    @Override
    protected void parserAndTellListener()
    {
        FreezeAccountCheckListener listener = this.listener.get();

        if (listener == null)
        {
            Logger.warn("FreezeAccountCheckRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // An error set by send() or errorListener takes precedence over any response; an empty
        // string counts as no error, and when result is also null no callback is made at all.
        if (this.error != null && this.error.length() > 0)
        {
            listener.onError(this.error);
        }
        else if (this.result != null)
        {
            try
            {
                // getInt throws JSONException when Result is missing or not numeric, which the
                // catch below reports; for example {"Result":0,"ResultMsg":"x"} reaches onError as
                // "FreezeAccountCheckRequest error :x".
                if (this.result.getInt("Result") == 1)
                {
                    FreezeAccountCheckResponse.Result response = new FreezeAccountCheckResponse.Result();
                    FreezeAccountCheckResponse.parse(this.result, response);
                    listener.onSuccess(response);
                }
                else
                {
                    listener.onError("FreezeAccountCheckRequest error :" + this.result.getString("ResultMsg"));
                }
            }
            catch (JSONException e)
            {
                listener.onError("got an exception during parsing json object in response:\n" + this.result.toString() + "  e :" + e);
                // Clearing the stored response means a later pass here finds neither result nor
                // error and makes no callback.
                this.result = null;
            }
        }
    }

    public void send()
    {
        WebsiteFacade website = WebsiteFacade.getInstance();
        // Without a facade there is no base URL, so the failure goes through the normal dispatch
        // path instead of a network call.
        if (website == null)
        {
            this.error = "website is not ready yet at FreezeAccountCheckRequest.send().";
            dispatchResult();
            return;
        }

        // No form fields are sent; null fills the params slot of the constructor.
        Map<String, Object> params = null;

        //
        // build the request
        //
        this.request = new FormPostRequest(Request.Method.POST,
                website.getUrl(1) + "/MobileApp/FreezeAccountCheck.ashx",
                this.successListener, this.errorListener, params, null);

        //
        // post it to the queue
        //
        RequestQueueManager.getInstance().add(this.request);


    }

    /**
     * Does nothing when send() never built a request, either because it was not called or because
     * it returned early.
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
        // This anonymous listener is an instance-field initializer, so it already exists when the
        // constructor finishes and before send() passes it to the request.
        @Override
        public void onResponse(JSONObject response)
        {
            Logger.debug("FreezeAccountCheckRequest response :\n" + response);
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // getMessage() can be null or empty, so the HTTP status is used when a response
            // arrived; a bare 500 becomes "Http error code: 500". If neither is available, error
            // stays null, result is cleared and parserAndTellListener makes no callback.
            FreezeAccountCheckRequest.this.error = error.getMessage();

            if ((FreezeAccountCheckRequest.this.error == null || FreezeAccountCheckRequest.this.error.isEmpty()) && error.networkResponse != null)
            {
                FreezeAccountCheckRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
            }

            FreezeAccountCheckRequest.this.result = null;

            dispatchResult();
        }
    };
}
