/*
 * Fetches the list of members currently online. send posts with no parameters to a fixed path
 * under the getUrl(1) base. The Volley callbacks store the JSON array or an error text and call
 * dispatchResult. parserAndTellListener converts the array into UserInfo objects for a weakly held
 * listener. Unlike the other requests here except the operation-setting one, it reports a missing
 * WebsiteFacade through the listener instead of only logging it.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;
import parsers.OnlineMemberData;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.UserInfo;

public final class GetOnlineMemberListRequest extends NativeRequest {
    public static interface OnlineMemberListListener
    {
        void onError(String errorMessage);
        void onResult(List<UserInfo> resultList);
    }

	/**
	 * Weak reference: if the listener has been collected, the reply is dropped with a warning.
	 */
	private WeakReference<OnlineMemberListListener> listenerRef = null;
	private ArrayPostRequest volleyRequest = null;
	private JSONArray result = null;
	private String errorMessage = null;
	
	public GetOnlineMemberListRequest(OnlineMemberListListener iface)
	{
		super(false);
		listenerRef = new WeakReference<OnlineMemberListListener>(iface);
	}
	
	@Override
	protected void parserAndTellListener()
	{
        OnlineMemberListListener listener = listenerRef.get();		
		if ( listener == null )
		{
			Logger.warn("GetOnlineMemberListRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		// An error text wins. With neither an error nor an array stored, no callback is made.
		if ( errorMessage!=null && errorMessage.length()>0 )
		{
			listener.onError(errorMessage);
		}
		else if ( result!=null )
		{
            try 
            {
                // On a parse failure, the whole array text goes into the error, so the message
                // grows with the member count.
                listener.onResult(OnlineMemberData.parseList(result));
            } 
            catch (JSONException e) 
            {
            	e.printStackTrace();
            	listener.onError("got an exception during parsing json object in response:\n"+result.toString());
            	result = null;
            }			
		}
	}
	
    private Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() 
    {
        @Override
        public void onResponse(JSONArray response) 
        {
            Logger.debug("GetOnlineMemberListRequest response :\n"+response.toString());
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() 
    {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Status-code fallback, for example "Http error code: 503", applies only when Volley
            // supplied no message.
            errorMessage = error.getMessage();
            if ( (errorMessage==null || errorMessage.isEmpty()) && (error.networkResponse!=null) )
            {
                errorMessage = "Http error code: "+ error.networkResponse.statusCode;
            }	
            result = null;
            dispatchResult();
        }
    };
	
    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if ( website == null )
        {
            // Sent down the normal dispatch path, so onError receives this text even though no
            // request went out.
            errorMessage = "website is not ready yet at GetOnlineMemberListRequest.send().";
            dispatchResult();
            return;
        }
        
        String url = website.getUrl(1) + "/MobileApp/GetOnlineMemberList.ashx";
        // The four-argument constructor sends no form parameters.
        volleyRequest = new ArrayPostRequest(Request.Method.POST, url ,
                                           responseListener , errorListener);
        RequestQueueManager.getInstance().add(volleyRequest);
    }
    
    
    /**
     * After the early return in send, no request exists and this does nothing.
     */
    public void terminate() {
        if ( volleyRequest != null )
        {
            volleyRequest.cancel();
        }    
    }
	
}
