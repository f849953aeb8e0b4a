/*
 * Sends a gift query to the GetGifts endpoint and gives the parsed result to a weakly held
 * listener. The caller may set a list of Gift filters with setParameter; send() turns them into
 * form fields through GetGiftResponse.fillParameters and queues a FormPostRequest. Volley's
 * callbacks store the JSON response or an error string in shared fields and call the inherited
 * dispatchResult. parserAndTellListener reads those fields: a non-empty error goes to onError, and
 * otherwise the response is parsed into a GetGiftResult for onSuccess. terminate() cancels a
 * request that send() built.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.GetGiftResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.Gift;

import app.util.Logger;

public class GetGiftsRequest extends NativeRequest
{
    public interface GetGiftsListener
    {
        public void onSuccess(GetGiftResponse.GetGiftResult response);

        public void onError(String errMsg);
    }

    private WeakReference<GetGiftsListener> listener = null;

    private FormPostRequest request = null;

    private JSONObject result = null;
    private String error = null;
    /**
     * Stays null unless setParameter is called before send(); that null value is then passed to
     * fillParameters as is.
     */
    private List<Gift> filters;

    public GetGiftsRequest(GetGiftsListener listener)
    {
        super(false);
        this.listener = new WeakReference<GetGiftsListener>(listener);
    }

    @Override
    protected void parserAndTellListener()
    {
        GetGiftsListener listener = this.listener.get();

        if (listener == null)
        {
            Logger.warn("GetGiftsRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // An error takes precedence; with no error and a null result, the listener hears nothing.
        if (this.error != null && this.error.length() > 0)
        {
            listener.onError(this.error);
        }
        else if (this.result != null)
        {
            try
            {
                // No status field is checked here, so any response that GetGiftResponse.parse
                // accepts reaches onSuccess; only a JSONException turns into onError, and that
                // message leaves out the exception text.
                GetGiftResponse.GetGiftResult response = new GetGiftResponse.GetGiftResult();
                GetGiftResponse.parse(this.result, response);
                listener.onSuccess(response);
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
        if (website == null)
        {
            // A missing facade is reported to the listener through dispatchResult rather than by
            // throwing.
            this.error = "website is not ready yet at GetGiftsRequest.send().";
            dispatchResult();
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The filters are read at this moment, so changes made through setParameter after send()
        // do not affect the request already built.
        GetGiftResponse.fillParameters(params, this.filters);

        //
        // build the request
        //
        this.request = new FormPostRequest(Request.Method.POST,
                website.getUrl(1) + "/MobileApp/GetGifts.ashx",
                this.successListener, this.errorListener, params, null);

        //
        // post it to the queue
        //
        RequestQueueManager.getInstance().add(this.request);


    }

    /**
     * Does nothing if no request was built, either before send() or after send() returned early.
     */
    public void terminate()
    {
        if (this.request != null)
        {
            this.request.cancel();
        }
    }

    public void setParameter(List<Gift> filters)
    {
        this.filters = filters;
    }

    //
    // Internal callbacks
    //
    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            Logger.debug("GetGiftsRequest response :\n" + response);
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // When the message is null or empty but an HTTP response exists, the status code
            // replaces it; with neither, error remains null and nothing is reported.
            GetGiftsRequest.this.error = error.getMessage();

            if ((GetGiftsRequest.this.error == null || GetGiftsRequest.this.error.isEmpty()) && error.networkResponse != null)
            {
                GetGiftsRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
            }

            // The response slot is cleared so that parserAndTellListener takes the error branch.
            GetGiftsRequest.this.result = null;

            dispatchResult();
        }
    };
}
