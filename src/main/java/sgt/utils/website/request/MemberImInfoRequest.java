/*
 * Posts an empty form to the site's GetMemberTalkCount endpoint and turns the JSON reply into a
 * MemberImInfo object for a weakly held listener. send builds the FormPostRequest and queues it.
 * Volley then calls responseListener or errorListener, which record the reply or the error text
 * and call dispatchResult, leading to parserAndTellListener. A result whose listener has been
 * collected is dropped with a warning.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import api.MemberImInfoApi;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public final class MemberImInfoRequest extends NativeRequest
{
	
    public interface MemberImInfoListener {
    	
    	public abstract void onSuccess( MemberImInfoApi.MemberImInfo memberImInfo );
        public abstract void onError( String errMsg );
    }

    
    /**
     * Weak, so a listener that goes away is not kept alive by a request still in flight.
     */
    private WeakReference<MemberImInfoListener> listenerRef = null;
    
    public MemberImInfoRequest( MemberImInfoListener listener )
    {
    	super( false );
        listenerRef = new WeakReference<MemberImInfoListener>( listener );
    }
    
    @Override
    protected void parserAndTellListener()
    {
        MemberImInfoListener listener = listenerRef.get();
        if( listener == null ) {
            Logger.warn( "GetMemberIMInfoRequest::parserAndTellListener listener no longer existed." );
            return;
        }

        if( error!= null && error.length() > 0 ) { //有errors
            listener.onError(error);
        } else {        	 
            // A null reply with no error text calls neither onSuccess nor onError. This happens
            // when the error listener found neither a message nor an HTTP status.
            if( response == null ) {
                return;
            }
            
            try {
            	MemberImInfoApi.MemberImInfo info = new MemberImInfoApi.MemberImInfo();
            	// parse fills the new object in place. A JSONException from it goes to onError
            	// together with the raw reply text.
            	MemberImInfoApi.parse(response, info);
                listener.onSuccess(info);
            } catch ( JSONException ex ) {
                listener.onError("got an exception during parsing json object in response:\n" + response.toString());
                response = null;
            }
        }
    }
    
    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug("GetMemberIMInfoRequest response :\n" + response.toString() );
            MemberImInfoRequest.this.response = response;
            MemberImInfoRequest.this.dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse( VolleyError error ) {
            // A null or empty Volley message falls back to the HTTP status code when a network
            // reply exists.
            MemberImInfoRequest.this.error = error.getMessage();
            if( MemberImInfoRequest.this.error == null || MemberImInfoRequest.this.error.isEmpty() ) {
                if( error.networkResponse != null ) {
                    MemberImInfoRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
                }
            }
            MemberImInfoRequest.this.response = null;
            MemberImInfoRequest.this.dispatchResult();
        }
    };
    
    public void send()
    {	    	
    	WebsiteFacade instance = WebsiteFacade.getInstance();
        // A missing facade is reported to the listener through dispatch, without any network call.
        if( instance == null ) {
        	error = "website is not ready yet at GetMemberIMInfoRequest.send().";
        	dispatchResult();
        	return;
        }
    	request = new FormPostRequest( 
    			Request.Method.POST, 
    			WebsiteFacade.getInstance().getUrl( 1 ) + "/MobileApp/GetMemberTalkCount.ashx", 
    			responseListener, 
    			errorListener );
        
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate()
    {
        if( request != null ) {
            request.cancel();
        }
    }
}
