/*
 * Sends an encrypted transfer confirmation to the site's TransferConfirm endpoint, decrypts the
 * reply and reports the parsed result to a weakly held listener. setParameter stores the transfer
 * id, action, password and amount. send then takes the shared cipher from WebsiteFacade, builds
 * the form with TransferConfirmApi.fillParams and posts it through EncryptedPostRequest using that
 * cipher. parserAndTellListener reuses the stored cipher to Base64-decode and decrypt the reply
 * before parsing it as JSON, so decryption depends on send having run first. The Volley callbacks
 * store the reply or the error and call dispatchResult.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import api.TransferConfirmApi;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import codec.Base64Codec;
import crypto.AesCipher;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class TransferConfirmRequest extends NativeRequest
{
	public interface TransferConfirmListener
    {
        public abstract void onSuccess( int type, boolean status, String message );
        public abstract void onError( String errMsg );
    }

    /**
     * Weak, so a listener that has been collected causes the result to be dropped with a warning
     * instead of being delivered.
     */
    private WeakReference<TransferConfirmListener> listenerRef = null;

    public TransferConfirmRequest( TransferConfirmListener listener)
    {
        super ( false );
        listenerRef = new WeakReference<TransferConfirmListener>( listener );
    }

    @Override
    protected void parserAndTellListener()
    {
        TransferConfirmListener listener = listenerRef.get();
        if( listener == null ) {
            Logger.warn( "TransferConfirmRequest::parserAndTellListener listener no longer existed." );
            return;
        }

        if( error != null && error.length() > 0 ) {
            listener.onError( error );
        } else {
            // Here the reply is a String, so length 0 means an empty body; an empty body is
            // reported before any decoding is tried.
            if( response == null || response.length() == 0 ) {
                listener.onError( "TransferConfirmRequest reqeust has received an empty response." );
                return;
            }

            // Decodes from Base64, then decrypts with the cipher stored by send. A null result
            // means decryption failed and goes to onError.
            byte[] plainBytes = cipher.decrypt( Base64Codec.decode( response ) );
            if( plainBytes == null ) {
                listener.onError( "got an exception during doing decryption from TransferConfirmRequest " +
                                  "response string -\n" + response );
                return;
            }

            // Converted with the platform's default charset before being parsed as a JSON object.
            String plainStr = new String( plainBytes );
            Logger.debug( "TransferConfirmRequest response decryption:\n" + plainStr );

            try {
                JSONObject json = new JSONObject( plainStr );

                TransferConfirmApi.TransferConfirmResult result = new TransferConfirmApi.TransferConfirmResult();
                // parse fills result in place. On a JSONException the error message quotes the
                // still-encrypted reply, not the decrypted text.
                TransferConfirmApi.parse( json, result );
                listener.onSuccess( result.amount, result.confirmed, result.message );

            } catch ( JSONException ex ) {
                listener.onError( "got an exception during parsing json object in response:\n" + response.toString() );
                response = null;
            }
        }
    }

    private EncryptedPostRequest request = null;
    private String response = null;
    /**
     * Set only by send, from the facade, and then used for both the request body and the reply.
     */
    private AesCipher cipher = null;
    private String error = null;

    /**
     * Defaults are sent unless setParameter runs before send(); password stays null if it is
     * never set.
     */
    private int transferId = 0;
    private int action = 0;
    private String password = null;
    private double amount = 0.0;

    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse( String response ) {
            Logger.debug("TransferConfirmRequest response :\n" + response);
            TransferConfirmRequest.this.response = response;
            TransferConfirmRequest.this.dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse( VolleyError error ) {
            // A null or empty Volley message falls back to the HTTP status code when a network
            // reply exists.
            TransferConfirmRequest.this.error = error.getMessage();
            if( TransferConfirmRequest.this.error == null || TransferConfirmRequest.this.error.isEmpty() ) {
                if( error.networkResponse != null ) {
                    TransferConfirmRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
                }
            }
            TransferConfirmRequest.this.response = null;
            TransferConfirmRequest.this.dispatchResult();
        }
    };

    public void send()
    {
        WebsiteFacade instance = WebsiteFacade.getInstance();
        if( instance == null ) {
            // A missing facade is only logged and is not dispatched, so the listener gets no
            // callback.
            Logger.warn( "website is not ready yet at TransferConfirmRequest.send()." );
            return;
        }

        cipher = instance.getCipher();
        HashMap<String, Object> param = new HashMap<String, Object>();
        // fillParams reads the fields as they are at this moment, so a setParameter call made
        // after send has no effect on this request.
        TransferConfirmApi.fillParams( param, transferId, action, password, amount );
        request = new EncryptedPostRequest(
            Request.Method.POST, WebsiteFacade.getInstance().getUrl( 1 ) + "/MobileApp/TransferConfirm.ashx",
                responseListener, errorListener, param, cipher );

        RequestQueueManager.getInstance().add( request );
    }

    /**
     * Must run before send; the values are read only when send builds the form.
     */
    public void setParameter( int transferId, int action, String password, double amount)
    {
        this.transferId = transferId;
        this.action = action;
        this.password = password;
        this.amount = amount;
    }

    public void terminate()
    {
        if(request!=null)
            request.cancel();
    }
}
