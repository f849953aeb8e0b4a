/*
 * Fetches a player's friend list. setParameter stores the player id, and send posts it as form
 * parameters built by FriendListData to the base URL from getUrl(1). The Volley callbacks store
 * either the JSON array or an error text before calling dispatchResult. parserAndTellListener then
 * reports to a weakly held listener: first the raw array text, then the parsed ContactInfo list.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;
import parsers.FriendListData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.ContactInfo;

/** Get Friend List */
public final class GetFriendListRequest extends NativeRequest {
    
    /**
     * For a parsable reply, both onRawResponse and onResult are called, raw first.
     */
    public static interface FriendListListener
    {
        void onError(String errorMessage);
        void onRawResponse(String responseMessage);
        void onResult(List<ContactInfo> resultList);
    }
	
	/**
	 * Weak reference, so a listener that has been collected simply misses the reply and a warning
	 * is logged.
	 */
	private WeakReference<FriendListListener> listenerRef = null;
	
	private ArrayPostRequest volleyRequest = null;
	private JSONArray result = null;
	private String errorMessage = null;
	
	/**
	 * Player id sent to the server; stays 0 if setParameter is never called.
	 */
	private int parameter = 0;
	
	public GetFriendListRequest(FriendListListener iface)
	{
		super(false);
		listenerRef = new WeakReference<FriendListListener>(iface);
	}
	
	@Override
	protected void parserAndTellListener()
	{
        FriendListListener listener = listenerRef.get();		
		if ( listener == null )
		{
			Logger.warn("GetFriendListRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		// If neither an error text nor an array is stored, no listener method is called at all.
		if ( errorMessage!=null && errorMessage.length()>0 )
		{
			listener.onError(errorMessage);
		}
		else if ( result!=null )
		{
            try 
            {
                // Runs before parsing, so when parseList throws, a listener may see onRawResponse
                // followed by onError.
                listener.onRawResponse(result.toString());
                listener.onResult(FriendListData.parseList(result));
            } 
            catch (JSONException e) 
            {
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
            Logger.debug("GetFriendListRequest response :\n"+response.toString());
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() 
    {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Falls back to the HTTP status, for example "Http error code: 404", only when Volley
            // gave no message and a response exists.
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
        if ( website == null ) {
            Logger.warn("website is not ready yet at GetFriendListRequest.send().");
            return;
        }
        
        Map<String ,String> params = new HashMap<String ,String>();
        FriendListData.putParams(params , parameter);
        
        String url = website.getUrl(1) + "/MobileApp/GetFriendList.ashx";
        volleyRequest = new ArrayPostRequest(Request.Method.POST, url ,
                                           responseListener , errorListener , params , null);
        RequestQueueManager.getInstance().add(volleyRequest);
    }
    
    
    /**
     * Has an effect only after send has queued a request.
     */
    public void terminate() {
        if ( volleyRequest != null ) {
            volleyRequest.cancel();
        }    
    }
    
    public void setParameter(int playerId) {
        parameter = playerId;
    }
    
}
