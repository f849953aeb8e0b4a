/*
 * Fetches one page of the game list used for records. setParameter sets the page, and send posts
 * it as parameters built by GameItemData to a path under the getUrl(1) base. The Volley callbacks
 * store the JSON array or an error text before calling dispatchResult. parserAndTellListener turns
 * the array into GameItem objects for a weakly held listener, or reports the error.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;
import parsers.GameItemData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class GetGameListforRecordRequest extends NativeRequest {
    public static interface GameListForRecordListener
    {
        void onError(String errorMessage);
        void onResult(List<GameItemData.GameItem> resultList);
    }
	
    /**
     * Held weakly; a collected listener means the result is discarded with a warning.
     */
    private WeakReference<GameListForRecordListener> listenerRef = null;
    
	private ArrayPostRequest volleyRequest = null;
	private JSONArray result = null;
	private String errorMessage = null;
	
	/**
	 * Page sent to the server; 0 until setParameter is called.
	 */
	private int page = 0;
	
	public GetGameListforRecordRequest(GameListForRecordListener iface)
	{
		super(false);
		listenerRef = new WeakReference<GameListForRecordListener>(iface);
	}
	
    @Override
    protected void parserAndTellListener()
    {
        GameListForRecordListener listener = listenerRef.get();     
        if ( listener == null )
        {
            Logger.warn("GetGameListforRecordRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // An error text takes precedence; if neither an error nor an array is stored, nothing is
        // reported.
        if ( errorMessage!=null && errorMessage.length()>0 )
        {
            listener.onError(errorMessage);
        }
        else if ( result!=null )
        {
            try 
            {
                // A JSONException from parseList becomes onError carrying the raw array text, and
                // the stored array is dropped.
                listener.onResult(GameItemData.parseList(result));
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
            Logger.debug("GetGameListforRecordRequest response :\n"+response);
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
            // 500". Without a network response, the text may stay null.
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
            Logger.warn("website is not ready yet at GetGameListforRecordRequest.send().");
            return;
        }
        
        Map<String,String> para = new HashMap<String,String>();
        // Only the page number goes into the parameters; the request carries no other caller data.
        GameItemData.putParams(para, page);
        
        String url = website.getUrl(1) + "/MobileApp/GetGameListforRecord.ashx";
        volleyRequest = new ArrayPostRequest(Request.Method.POST, url ,
                                           responseListener , errorListener , para , null);
        RequestQueueManager.getInstance().add(volleyRequest);
    }
    
    
    /**
     * Does nothing if send returned early or was never called.
     */
    public void terminate() {
        if ( volleyRequest != null )
        {
            volleyRequest.cancel();
        }    
    }
    
    public void setParameter(int startPage)
    {
        page = startPage;
    }
}
