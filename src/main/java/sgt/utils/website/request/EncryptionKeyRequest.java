/*
 * Fetches a key from the site's GetEncryptionKey endpoint with an encrypted POST, then decrypts
 * the reply and hands the parsed key to a weakly held listener. send takes the shared AES cipher
 * from WebsiteFacade, keeps it in the cipher field and gives it to EncryptedPostRequest along with
 * the type and subType fields. parserAndTellListener later uses that same stored cipher to
 * Base64-decode and decrypt the body. So setParameter must run before send to change the posted
 * values, and a reply can only be decoded after send has set the cipher. The Volley callbacks
 * store either response or error and then call dispatchResult.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import api.EncryptionKeyApi;
import app.util.Logger;
import codec.Base64Codec;
import crypto.AesCipher;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public final class EncryptionKeyRequest extends NativeRequest
{
    public interface EncryptionKeyListener {
    	public abstract void onResponse( String key );
        public abstract void onError( String errMsg );
    }
    
    private WeakReference<EncryptionKeyListener> listenerRef = null;
    /**
     * Set by send and read by parserAndTellListener, so the outgoing request and the reply
     * decryption share the facade's one cipher.
     */
    private AesCipher cipher = null;
    
    public EncryptionKeyRequest( EncryptionKeyListener listener )
    {
    	super( false );
        listenerRef = new WeakReference<EncryptionKeyListener>( listener );
    }
    
    @Override
    protected void parserAndTellListener()
    {
        EncryptionKeyListener listener = listenerRef.get();
        if( listener == null ) {
            Logger.warn( "GetEncryptionKeyRequest::parserAndTellListener listener no longer existed." );
            return;
        }

        if( error!= null && error.length() > 0 ) { //有errors
            listener.onError( error );
        } else {        	  	 
        	// The body is Base64 text: it is decoded to bytes first and then decrypted, and a null
        	// from decrypt counts as failure.
        	byte[] plain = cipher.decrypt( Base64Codec.decode( response ) );
        	if( plain == null ) {
        		listener.onError( "got an exception during doing decryption from response string -\n" + response );
        		return;
        	}
        	
        	// Converted with the platform's default charset before being parsed as a JSON object.
        	String plainStr = new String( plain );
        	// the decrypted body carries the key, so its content is not logged
        	Logger.debug("GetEncryptionKeyRequest response decrypted." );
        	
        	try {
        		JSONObject json = new JSONObject( plainStr );
        		String key = EncryptionKeyApi.parseKey( json );
        		listener.onResponse( key );
        	} catch( JSONException ex ) {
        		listener.onError( ex.getMessage() );
        	}
        }
    }
    
    
    private EncryptedPostRequest request = null;
    private String response = null;
    private String error = null;
    /**
     * These stay -1 until setParameter runs; fillParams receives whatever values are here when
     * send is called.
     */
    private int type = -1;
    private int subType = -1;
    
    Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse( String response ) {
        	
            Logger.debug( "GetEncryptionKeyRequest response : \n" + response );
            EncryptionKeyRequest.this.response = response;
            // Clears any earlier error so that a previous failure cannot override this successful
            // reply when the result is dispatched.
            EncryptionKeyRequest.this.error = null;
            EncryptionKeyRequest.this.dispatchResult();
        }
    };
    
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse( VolleyError error ) {
        	
        	EncryptionKeyRequest.this.error = error.getMessage();
            if( EncryptionKeyRequest.this.error == null || EncryptionKeyRequest.this.error.isEmpty() ) {
                if( error.networkResponse != null ) {
                	EncryptionKeyRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
                }
            }
            EncryptionKeyRequest.this.response = null;
            EncryptionKeyRequest.this.dispatchResult();
        }
    };
    
    
    public void send()
    {
    	
    	WebsiteFacade instance = WebsiteFacade.getInstance();
        if( instance == null ) {
        	error = "website is not ready yet at GetEncryptionKeyRequest.send().";
        	// Reported through dispatch, so the listener hears of it without a network call.
        	// cipher stays null here, but the non-empty error sends parserAndTellListener down the
        	// onError branch before cipher is used.
        	dispatchResult();
        	return;
        }
        cipher = instance.getCipher();
        
        HashMap<String, Object> param = new HashMap<String, Object>();
        EncryptionKeyApi.fillParams( type, subType, param );
        request = new EncryptedPostRequest( 
        		Request.Method.POST, 
        		WebsiteFacade.getInstance().getUrl( 1 ) + "/MobileApp/GetEncryptionKey.ashx", responseListener, 
        		errorListener, param, cipher );
         
        RequestQueueManager.getInstance().add(request);
    }
    
    public void setParameter( int type, int subType)
    {
    	this.type = type;
    	this.subType = subType;
    }
    
    public void terminate()
    {
        if( request != null ) {
            request.cancel();
        }
    }

}
