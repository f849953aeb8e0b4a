/*
 * Fetches subscription info from the site's GetRewardSubscribeInfo endpoint through an
 * EncryptedPostRequest that is built without a parameter map or cipher. The raw string reply goes
 * straight to SubscriptionApi.parse, and the parsed InfoResponse is passed to a weakly held
 * listener. The Volley callbacks store the reply or the error and call dispatchResult, which leads
 * to parserAndTellListener.
 */
package sgt.utils.website.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import api.SubscriptionApi;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class SubscriptionListRequest extends NativeRequest
{
	public interface SubscriptionListListener
	{		
		public abstract void onSuccess( SubscriptionApi.InfoResponse info );
		public abstract void onError( String errMsg );
	}
	
	private WeakReference<SubscriptionListListener> listenerRef = null;
	
	public SubscriptionListRequest( SubscriptionListListener listener )
	{
		super( false );
		this.listenerRef = new WeakReference<SubscriptionListListener>(listener);
	}
	
	@Override
	protected void parserAndTellListener()
    {
        SubscriptionListListener listener = listenerRef.get();
        if( listener == null ) {
            Logger.warn( "GetSubscriptionList::parserAndTellListener listener no longer existed." );
            return;
        }

        if( error!= null && error.length() > 0 ) {
            listener.onError(error);
        } else {
            // There is no null check before parsing, so a null reply also reaches
            // SubscriptionApi.parse. Any exception from parse, not only a JSONException, becomes
            // onError with the reply text.
            try {
                SubscriptionApi.InfoResponse info = SubscriptionApi.parse(response);
                listener.onSuccess(info);
            } catch ( Exception ex ) {
                listener.onError("got an exception during parsing json object in response:\n" + response);
                response = null;
            }
        }
    }
	
	private EncryptedPostRequest request = null;
    private String response = null;
    private String error = null;
    
    Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse( String response ) {
            Logger.debug( "GetSubscriptionListRequest response : \n" + response );
            SubscriptionListRequest.this.response = response;
            // Clears any earlier error so that this successful reply is what gets dispatched.
            SubscriptionListRequest.this.error = null;
            SubscriptionListRequest.this.dispatchResult();
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse( VolleyError error ) {
            
            // A null or empty Volley message falls back to the HTTP status code when a network
            // reply exists.
            SubscriptionListRequest.this.error = error.getMessage();
            if( SubscriptionListRequest.this.error == null || SubscriptionListRequest.this.error.isEmpty() ) {
                if( error.networkResponse != null ) {
                    SubscriptionListRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
                }
            }
            SubscriptionListRequest.this.response = null;
            SubscriptionListRequest.this.dispatchResult();
        }
    };
    
    public void send()
    {
        WebsiteFacade instance = WebsiteFacade.getInstance();
        if( instance == null ) {
        	// A missing facade is reported through dispatch, so the listener still receives
        	// onError.
        	error = "website is not ready yet at GetSubscriptionListRequest.send().";
        	dispatchResult();
        	return;
        }
            
        // 1 is the value of Volley's Request.Method.POST. This constructor overload takes no form
        // parameters and no cipher.
        request = new EncryptedPostRequest(1, WebsiteFacade.getInstance().getUrl(1) + 
        		"/MobileApp/GetRewardSubscribeInfo.ashx", responseListener, errorListener);
        RequestQueueManager.getInstance().add( request );
    }
    
	
	public void terminate()
    {
        if( request != null ) {
            request.cancel();
        }
    }
}
