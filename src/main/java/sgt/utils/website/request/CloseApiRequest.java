/*
 * Sends a form POST to the site's CloseAPI endpoint and reports the parsed code and message to a
 * listener supplied by the caller. The caller builds the request with a listener, may call
 * setParameter to add a GameID field, and then calls send. Volley later invokes responseListener
 * or errorListener. Each stores its outcome in the response or error field and calls
 * dispatchResult from NativeRequest, which leads to parserAndTellListener. The listener is held
 * only through a weak reference, so a result whose listener has been collected is dropped with a
 * warning. terminate cancels the queued request.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.CloseApi;
import app.util.Logger;
import crypto.AesCipher;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class CloseApiRequest extends NativeRequest
{
	public interface CloseApiListener {
		public abstract void onSuccess( int code, String message );
        public abstract void onError( String errMsg );
    }

    /**
     * Weak, so this request does not keep the listener alive; parserAndTellListener checks for
     * null before each delivery.
     */
    private WeakReference<CloseApiListener> listenerRef = null;

    public CloseApiRequest( CloseApiListener listener)
    {
        super ( false );
        listenerRef = new WeakReference<CloseApiListener>( listener );
    }
    
    @Override
    protected void parserAndTellListener() {
    	CloseApiListener listener = listenerRef.get();
        if( listener == null ) {
            Logger.warn( "CloseAPIRequest::parserAndTellListener listener no longer existed." );
            return;
        }
        // A non-empty error wins over any reply, which is why the error listener also clears
        // response before dispatching.
        if( error!= null && error.length() > 0 ) { //有errors
            listener.onError(error);
        } else {    	 
            // JSONObject.length() counts keys, so a reply of "{}" takes this error path rather
            // than producing a default result.
            if( response == null || response.length() == 0 ) {
                listener.onError( "CloseAPIRequest reqeust has received an empty response." );
                return;
            }               
            try {
            	CloseApi.CloseResult result = new CloseApi.CloseResult();
                CloseApi.parse(response, result);
                listener.onSuccess(result.code, result.message);            	
            } catch ( JSONException ex ) {
                listener.onError("got an exception during parsing json object in response:\n" + response.toString());
                response = null;
            }
        }
    }

    private FormPostRequest request = null;
    private JSONObject response = null;
    private String error = null;
    private AesCipher cipher = null;
    /**
     * -1 means no game was chosen: send adds the GameID form field only for other values, so
     * setParameter(7) posts GameID=7 and setParameter(-1) posts no field.
     */
    private int gameId = -1;
    
    private Response.Listener<JSONObject> responseListener = 
    		new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.debug( "CloseAPIRequest response :\n" + response);
            CloseApiRequest.this.response = response;
            CloseApiRequest.this.dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse( VolleyError error ) {
            // The Volley message is preferred. When it is null or empty and an HTTP reply exists,
            // the status code is used instead, e.g. "Http error code: 500". With neither, error
            // stays empty and parserAndTellListener reports the empty-response message.
            CloseApiRequest.this.error = error.getMessage();
            if( CloseApiRequest.this.error == null || CloseApiRequest.this.error.isEmpty() ) {
                if( error.networkResponse != null ) {
                	CloseApiRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
                }
            }
            CloseApiRequest.this.response = null;
            CloseApiRequest.this.dispatchResult();
        }
    };

    public void send()
    {
        WebsiteFacade instance = WebsiteFacade.getInstance();
        // A missing facade still reaches the listener through the normal dispatch path, without
        // any network call.
        if( instance == null ) {
        	error = "website is not ready yet at CloseAPIRequest.send().";
            dispatchResult();
            return;
        }
        if(gameId != -1) {
        	Map<String, Object> param = new HashMap<String, Object>();
        	param.put("GameID", gameId);
        	request = new FormPostRequest( Request.Method.POST, 
            		WebsiteFacade.getInstance().getUrl( 1 ) + "/MobileApp/CloseAPI.ashx", 
            		responseListener, errorListener, param, null );
        } else {
        	request = new FormPostRequest( Request.Method.POST, 
            		WebsiteFacade.getInstance().getUrl( 1 ) + "/MobileApp/CloseAPI.ashx", 
            		responseListener, errorListener );
        }
        RequestQueueManager.getInstance().add( request );
    }

    public void terminate()
    {
        if(request!=null)
            request.cancel();
    }
    
    public void setParameter(int gameId) {
    	this.gameId = gameId;
    }
}
