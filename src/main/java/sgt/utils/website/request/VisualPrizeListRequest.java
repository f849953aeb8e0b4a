/*
 * Downloads the visual prize list as a static JSON file with a GET under the getUrl(2) base. The
 * Volley callbacks store the array or an error text and call dispatchResult. parserAndTellListener
 * converts the array into Prize objects for a weakly held listener, and reports parse failures
 * with the raw array text.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import parsers.VisualPrizeData;

import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public final class VisualPrizeListRequest extends NativeRequest {

    public static interface VisualPrizeListListener
    {
        void onError(String errorMessage);
        void onResult(List<VisualPrizeData.Prize> resultList);
    }
	
	/**
	 * Weak reference: if the listener has been collected, the prize list is dropped with a
	 * warning.
	 */
	private WeakReference<VisualPrizeListListener> listenerRef = null;
	private ArrayPostRequest volleyRequest = null;
	private JSONArray result = null;
	private String errorMessage = null;
	
	public VisualPrizeListRequest(VisualPrizeListListener iface)
	{
		super(false);
		listenerRef = new WeakReference<VisualPrizeListListener>(iface);
	}
	
	@Override
	protected void parserAndTellListener()
	{
        VisualPrizeListListener listener = listenerRef.get();		
		if ( listener == null )
		{
			Logger.warn("VisualPrizeListRequest::parserAndTellListener listener no longer existed.");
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
                // parseList may throw JSONException, which becomes onError, and the stored array
                // is then cleared.
                listener.onResult(VisualPrizeData.parseList(result));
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
            Logger.debug("VisualPrizeListRequest response :\n"+response.toString());
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() 
    {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Without a Volley message, the status code is used, for example "Http error code:
            // 404"; with no network response, the text can stay null.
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
            Logger.warn("website is not ready yet at VisualPrizeListRequest.send().");
            return;
        }
        
        // Uses index 2 of the facade URLs. The file path is fixed, so no parameters are sent.
        String url = website.getUrl(2) + "/Html/UploadFiles/MiscData/VisualPrizeList.json";
        volleyRequest = new ArrayPostRequest(Request.Method.GET, url ,
                                           responseListener , errorListener);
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
	
}
