/*
 * Sends the app's push notification on/off choice to the SetAppPushSetting endpoint and reports
 * the parsed SetPushSettingResponse.Result to a weakly held listener. setParameter records the
 * flag, and send() turns it into form fields through SetPushSettingResponse.fillParameters and
 * queues a FormPostRequest. Volley's callbacks store the JSON object or an error message in shared
 * fields and call the inherited dispatchResult. parserAndTellListener then reports a non-empty
 * error, or parses the response and calls onSuccess. terminate() cancels the queued request.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.SetPushSettingResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;


import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

import app.util.Logger;

public class SetAppPushSettingRequest extends NativeRequest
{
    public interface SetAppPushSettingListener
    {
        public void onSuccess(SetPushSettingResponse.Result response);

        public void onError(String errMsg);
    }

    /**
     * A weak reference, so a collected listener causes only a warning when the result arrives.
     */
    private WeakReference<SetAppPushSettingListener> listener = null;

    private FormPostRequest request = null;

    private JSONObject result = null;
    private String error = null;

    /**
     * Defaults to false, so a send() without a prior setParameter(true) submits the disabled
     * setting.
     */
    private boolean enabled = false;

    public SetAppPushSettingRequest(SetAppPushSettingListener listener)
    {
        super(false);
        this.listener = new WeakReference<SetAppPushSettingListener>(listener);
    }

    @Override
    protected void parserAndTellListener()
    {
        SetAppPushSettingListener listener = this.listener.get();

        if (listener == null)
        {
            Logger.warn("SetAppPushSettingRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // An error takes precedence; with neither an error nor a result, no callback is made.
        if (this.error != null && this.error.length() > 0)
        {
            listener.onError(this.error);
        }
        else if (this.result != null)
        {
            try
            {
                // No status field is checked; any object that SetPushSettingResponse.parse accepts
                // reaches onSuccess, while a JSONException becomes onError with the raw text.
                SetPushSettingResponse.Result response = new SetPushSettingResponse.Result();
                SetPushSettingResponse.parse(this.result, response);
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
            // A missing facade is stored as an error and dispatched, so the listener gets onError
            // instead of silence.
            this.error = "website is not ready yet at SetAppPushSettingRequest.send().";
            dispatchResult();
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The flag is read here, so setParameter must be called before send() to change what is
        // submitted.
        SetPushSettingResponse.fillParameters(params, this.enabled);

        //
        // build the request
        //
        this.request = new FormPostRequest(Request.Method.POST,
                website.getUrl(1) + "/MobileApp/SetAppPushSetting.ashx",
                this.successListener, this.errorListener, params, null);

        //
        // post it to the queue
        //
        RequestQueueManager.getInstance().add(this.request);


    }

    /**
     * Does nothing when no request was built, for example after the early return in send().
     */
    public void terminate()
    {
        if (this.request != null)
        {
            this.request.cancel();
        }
    }

    public void setParameter(boolean enabled)
    {
        this.enabled = enabled;
    }

    //
    // Internal callbacks
    //
    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            Logger.debug("SetAppPushSettingRequest response :\n" + response);
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // If the message is null or empty and an HTTP response arrived, the status code is
            // used; with neither, error stays null and no callback follows.
            SetAppPushSettingRequest.this.error = error.getMessage();

            if ((SetAppPushSettingRequest.this.error == null || SetAppPushSettingRequest.this.error.isEmpty()) && error.networkResponse != null)
            {
                SetAppPushSettingRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
            }

            // Clearing result makes parserAndTellListener take the error branch.
            SetAppPushSettingRequest.this.result = null;

            dispatchResult();
        }
    };
}
