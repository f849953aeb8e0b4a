/*
 * Posts to the site's WebAPI GetSysConfigSetting endpoint and parses the JSON object reply into a
 * SysConfigSettingInfo for a listener. Unlike the weakly referenced listeners in the other
 * requests here, this listener is held strongly, so it stays reachable as long as the request is
 * and no collected-listener check is made. The Volley callbacks store the reply or the error and
 * call dispatchResult, which leads to parserAndTellListener. A private no-argument constructor
 * passes true to NativeRequest and installs a ForwardingListener instead of a caller's listener.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import api.SysConfigSettingApi;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class SysConfigSettingRequest extends NativeRequest
{
	
	public interface SysConfigSettingListener
	{
		public abstract void onSuccess( SysConfigSettingApi.SysConfigSettingInfo result );
		public abstract void onError( String errMsg );
	}

	/**
	 * A strong reference: whatever the constructor received is used directly at dispatch time.
	 */
	private SysConfigSettingListener listener = null;

	public SysConfigSettingRequest( SysConfigSettingListener listener )
	{
		super( false );
		this.listener = listener;
	}
	
	@Override
	protected void parserAndTellListener()
    {
		if( error != null && error.length() > 0 ) {
			listener.onError(error);
		} else {
			// JSONObject.length() counts keys, so "{}" is reported as an empty response.
			if( response == null || response.length() == 0 ) {
				listener.onError("GetSysConfigSettingRequest has received an empty response.");
				return;
			}
			
			try {
				SysConfigSettingApi.SysConfigSettingInfo info = new SysConfigSettingApi.SysConfigSettingInfo();
				// parse fills info in place. A JSONException goes to onError with the raw reply
				// text, so onSuccess never sees a partly filled object.
				SysConfigSettingApi.parse( response, info );
				listener.onSuccess(info );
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
			
			Logger.debug("GetSysConfigSettingRequest response :\n" + response );
			SysConfigSettingRequest.this.response = response;
			SysConfigSettingRequest.this.dispatchResult();
		}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse( VolleyError error ) {
			
			// A null or empty Volley message falls back to the HTTP status code when a network
			// reply exists.
			SysConfigSettingRequest.this.error = error.getMessage();
			if( SysConfigSettingRequest.this.error == null || SysConfigSettingRequest.this.error.isEmpty() ) {
				if( error.networkResponse != null ) {
					SysConfigSettingRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
				}
			}
			SysConfigSettingRequest.this.response = null;
			SysConfigSettingRequest.this.dispatchResult();
		}
	};
	
	public void send()
	{	    	
		WebsiteFacade instance = WebsiteFacade.getInstance();
		if( instance == null )
		{
			// A missing facade is only logged and is not dispatched, so the listener receives no
			// callback.
			Logger.warn( "website is not ready yet at GetSysConfigSettingRequest.send()." );
			return;
		}
		request = new FormPostRequest(  
				Request.Method.POST,  
				WebsiteFacade.getInstance().getUrl( 1 ) + "/WebAPI/GetSysConfigSetting.ashx", 
				responseListener, errorListener );
		RequestQueueManager.getInstance().add(request);
	}
	
	public void terminate()
	{
		if( request != null ) {
			request.cancel();
		}
	}
	
	/**
	 * Reachable only from inside this class. It passes true to NativeRequest where the public
	 * constructor passes false, and it supplies its own listener.
	 */
	private SysConfigSettingRequest()
	{
		super( true );
		listener = new ForwardingListener();
	}
	
	protected class ForwardingListener implements SysConfigSettingListener {
		
		@Override
        public void onError( String errMsg ) {
			onError( errMsg );
		}
		
		@Override
        public void onSuccess( SysConfigSettingApi.SysConfigSettingInfo result ) {
			onSuccess( result );
		}
	}
}
