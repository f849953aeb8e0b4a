/*
 * Fetches the hall-of-fame ranking with a parameterless GET to a path under the getUrl(0) base.
 * The Volley callbacks store the JSON array or an error text, then call dispatchResult.
 * parserAndTellListener converts the array with RankData.parse and calls onSuccess on the weakly
 * held GetRankListRequest.GetRankListListener, or onError on failure.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;
import data.RankData;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * Fetches the hall-of-fame ranking and reports it through GetRankListRequest.GetRankListListener
 * instead of an interface of its own.
 */
public class HallOfFameRequest extends NativeRequest {

	/**
	 * Weak reference: the ranking is dropped with a warning if the listener has been collected.
	 */
	private WeakReference<GetRankListRequest.GetRankListListener> listenerRef = null;
    private ArrayPostRequest volleyRequest = null;
    private JSONArray result = null;
    private String errorMessage = null;
	
	public HallOfFameRequest( GetRankListRequest.GetRankListListener callback )
	{
		super(false);
		listenerRef = new WeakReference<GetRankListRequest.GetRankListListener>(callback);
	}
	
    @Override
    protected void parserAndTellListener()
    {   	
    	GetRankListRequest.GetRankListListener listener = listenerRef.get();
    	
        if ( listener == null )
        {
            Logger.warn("HallOfFameRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // An error text takes precedence; with no error and no array stored, no callback is made.
        if ( errorMessage!=null && errorMessage.length()>0 )
        {
            listener.onError(errorMessage);
        }
        else if ( result!=null )
        {
            try 
            {
                // RankData.parse can throw JSONException, which is turned into onError carrying
                // the array text.
                listener.onSuccess(RankData.parse(result));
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
            Logger.debug("HallOfFameRequest response :\n"+response);
            result = response;
            dispatchResult();
        }
    };
 
    private Response.ErrorListener errorListener = new Response.ErrorListener() 
    {
        @Override
        public void onErrorResponse(VolleyError error) 
        {
            // Without a Volley message, the status code is used, for example "Http error code:
            // 404". With no network response at all, the text can stay null.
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
            Logger.warn("website is not ready yet at HallOfFameRequest.send().");
            return;
        }
        
        // Uses index 0 of the facade URLs, unlike the MobileApp requests. It sends a GET with null
        // parameters.
        String url = website.getUrl(0) + "/Mvc/api/News/GetHallOfFameLogRank";
        volleyRequest = new ArrayPostRequest(Request.Method.GET, url, responseListener, errorListener , null , null);
        RequestQueueManager.getInstance().add(volleyRequest);
    }
    
    
    /**
     * Does nothing if send returned early or was never called.
     */
    public void terminate() 
    {
        if ( volleyRequest != null )
        {
            volleyRequest.cancel();
        }    
    }    
	
}
