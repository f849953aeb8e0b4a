/*
 * Loads operation settings for the mobile app. send posts to a WebAPI path under the getUrl(1)
 * base through FormPostRequest, whose callbacks carry a JSON object, and stores that object or an
 * error text before calling dispatchResult. parserAndTellListener fills a fresh Setting from the
 * object and passes it to a weakly held listener, or reports an error. A missing WebsiteFacade is
 * reported through the listener rather than only logged.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;
import parsers.OperationMobileSettingData;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class GetOperationMobileSettingRequest extends  NativeRequest{
    
    public static interface OperationMobileSettingListener
    {
        void onError(String errorMessage);
        void onResult(OperationMobileSettingData.Setting setting);
    }
	
    /**
     * Weak reference, so a collected listener loses the result and a warning is logged.
     */
    private WeakReference<OperationMobileSettingListener> listenerRef = null;
    
	/**
	 * Carries a JSON object, unlike the array-based requests in this package.
	 */
	private FormPostRequest volleyRequest = null;
	private JSONObject result = null;
	private String errorMessage = null;
	
	public GetOperationMobileSettingRequest(OperationMobileSettingListener iface)
	{
		super(false);
		listenerRef = new WeakReference<OperationMobileSettingListener>(iface);
	}
	
    @Override
    protected void parserAndTellListener()
    {
        OperationMobileSettingListener listener = listenerRef.get();        
        if ( listener == null )
        {
            Logger.warn("GetOperationMobileSettingRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // There are three outcomes: an error text, a missing or key-less object, or a parsed
        // Setting. Each path calls exactly one listener method.
        if ( errorMessage!=null && errorMessage.length()>0 )
        {
            listener.onError(errorMessage);
        }
        else if ( result==null || result.length()==0 )
        {
            // An empty object "{}" has length 0 and counts as an empty response.
            listener.onError("GetOperationMobileSettingRequest request has received an empty response.");
        }
        else
        {
            try 
            {
                // A new Setting is made per reply, so a listener never receives an object filled
                // by an earlier call.
                OperationMobileSettingData.Setting setting = new OperationMobileSettingData.Setting();
                OperationMobileSettingData.parseInto(result, setting);
                listener.onResult(setting);
            } 
            catch (JSONException e) 
            {
                listener.onError("got an exception during parsing json object in response:\n"+result.toString());
                result = null;
            }
        }
    }
    
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() 
    {
        @Override
        public void onResponse(JSONObject response) 
        {
            Logger.debug("GetOperationMobileSettingRequest response :\n"+response);
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() 
    {
        @Override
        public void onErrorResponse(VolleyError error) 
        {
            // Uses the HTTP status, for example "Http error code: 404", only when Volley gave no
            // message and a response exists.
            errorMessage = error.getMessage();
            if ( (errorMessage==null || errorMessage.isEmpty()) && (error.networkResponse!=null) )
            {
                errorMessage = "Http error code: "+ error.networkResponse.statusCode;
            }   
            result = null;
            dispatchResult();
        }
    };
    
    public void send() 
    {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if ( website == null )
        {
            // This path has no early return, so the else branch below is what keeps the request
            // from being built when the facade is missing.
            errorMessage = "website is not ready yet at GetOperationMobileSettingRequest.send().";
            dispatchResult();
        }
        else
        {
            String url = website.getUrl(1) + "/WebAPI/GetOperationMobileSetting.ashx";
            volleyRequest = new FormPostRequest(Request.Method.POST, url, this.responseListener, 
                                           errorListener);
            RequestQueueManager.getInstance().add(volleyRequest);
        }
    }
    
    /**
     * Has an effect only once send has queued a request.
     */
    public void terminate() 
    {
        if ( volleyRequest != null )
        {
            volleyRequest.cancel();
        }    
    }
}
