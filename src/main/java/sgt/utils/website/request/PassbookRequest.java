/*
 * Requests one page of passbook records from the site's Passbook endpoint and gives a weakly held
 * listener the total count and that page's records. setParameter stores the page index, page size
 * and type. send passes them to PassbookApi.fillParams to build the form fields and queues a
 * FormPostRequest. The Volley callbacks record the reply or the error and call dispatchResult,
 * which leads to parserAndTellListener, where PassbookApi.parse fills a PassbookResult.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import api.PassbookApi;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class PassbookRequest extends NativeRequest
{
	
	public interface PassbookListener
	{
		public abstract void onSuccess( int total, 
				List<PassbookApi.PassbookRecord> records );
		public abstract void onError( String errMsg );
	}
	
	private WeakReference<PassbookListener> listenerRef = null;
	
	public PassbookRequest( PassbookListener listener )
	{
		super( false );
		this.listenerRef = new WeakReference<PassbookListener>(listener);
	}
	
	@Override
	protected void parserAndTellListener() {
		PassbookListener listener = listenerRef.get();
        if( listener == null ) {
            Logger.warn( "PassbookRequest::parserAndTellListener listener no longer existed." );
            return;
        }
        if( error != null && error.length() > 0 ) {
            listener.onError( error );
        } else {
        	// A null reply with no error text ends here without calling the listener.
        	if( response == null ) {
        		return;
        	}
        	try {
        		PassbookApi.PassbookResult result = new PassbookApi.PassbookResult();
        		// parse fills result in place. A JSONException goes to onError with the raw reply
        		// text, so no partial records are delivered.
        		PassbookApi.parse( response, result );
        		listener.onSuccess(result.total, result.records);
        	} catch( JSONException ex ) {
        		listener.onError("got an exception during parsing json object in response:\n" + response.toString());
        		response = null;
        	}
        }
	}
	
	private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    /**
     * Without setParameter, send posts page 0, size 0 and type 2.
     */
    private int pageIndex = 0;
    private int pageSize = 0;
    private int type = 2;
	
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		
		@Override
		public void onResponse( JSONObject response ) {
			
			Logger.debug("PassbookRequest response :\n" + response);
			PassbookRequest.this.response = response;
			PassbookRequest.this.dispatchResult();
		}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse( VolleyError error ) {
			
			// A null or empty Volley message falls back to the HTTP status code when a network
			// reply exists.
			PassbookRequest.this.error = error.getMessage();
			if( PassbookRequest.this.error == null || PassbookRequest.this.error.isEmpty() ) {
				if( error.networkResponse != null ) {
					PassbookRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
                }
			}
			PassbookRequest.this.response = null;
			PassbookRequest.this.dispatchResult();
		}
	};
	
	public void send() {
		WebsiteFacade instance = WebsiteFacade.getInstance();
		// A missing facade is only logged, so the listener never hears back and terminate has
		// nothing to cancel.
		if( instance == null ) {
			Logger.warn( "website is not ready yet at PassbookRequest.send()." );
			return;
		}
		HashMap<String, Object> param = new HashMap<String, Object>();
		PassbookApi.fillParams( param, pageIndex, pageSize, type);
		request = new FormPostRequest( Request.Method.POST, 
				WebsiteFacade.getInstance().getUrl( 1 ) + "/MobileApp/Passbook.ashx",
				responseListener, errorListener, param, null);
		RequestQueueManager.getInstance().add(request);
	}
	
	public void setParameter( int pageIndex, int pageSize, int type)
	{
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		this.type = type;
	}
	
	public void terminate() {
		if( request != null ) {
			request.cancel();
		}
	}
}
