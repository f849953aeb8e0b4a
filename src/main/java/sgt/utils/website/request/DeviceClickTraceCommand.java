/*
 * Reports a click trace, made of a push id and a clicked flag, to the website, first obtaining an
 * AES session key if the facade has no cipher yet. execute checks getCipher. With no cipher, it
 * posts an RSA-based key request whose reply keyResponseListener decodes, stores on the facade and
 * then follows by calling execute again. With a cipher, it posts the PushID and IsClick form
 * fields. The callbacks store the trace reply or error message and call dispatchResult, and
 * parserAndTellListener reads that state to parse a DeviceClickTrace for the weakly held listener.
 * setPushIdAndClick should be called before execute, because execute reads those fields when it
 * builds the form.
 */
package sgt.utils.website.request;

import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.AesKeyParser;
import api.DeviceClickTraceParser;
import app.util.Logger;
import crypto.RsaEncryptor;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.command.NativeCommand;
import sgt.utils.website.internal.RequestQueueManager;

public class DeviceClickTraceCommand extends NativeCommand {

    public interface DeviceClickTraceListener {
        void onResult(DeviceClickTraceParser.DeviceClickTrace DeviceClickTrace);
        void onError(final String errorMessage);
    }
	
	/**
	 * Weak reference: if the caller is collected before a reply arrives, the result is only
	 * logged.
	 */
	private WeakReference<DeviceClickTraceListener> listenerRef = null;

    private FormPostRequest request = null;

    private JSONObject response = null;
    private String error = null;
	/**
	 * Defaults used when setPushIdAndClick isn't called: an empty PushID and an IsClick of 0.
	 */
	private String pushId = "";
	private String isClick = "0";

    /** Encryptor used to request and decode the AES key.*/
    private RsaEncryptor keyPair;

    public DeviceClickTraceCommand(DeviceClickTraceListener listener) {
        super(false);
        this.listenerRef = new WeakReference<DeviceClickTraceListener>(listener);
    }
    
    /**
     * Handles the GetKey reply. It is registered together with the shared errorListener, so a
     * failed key request reaches the caller as an ordinary error.
     */
    private final Response.Listener<JSONObject> keyResponseListener = new Response.Listener<JSONObject>() {
        @Override
        /*
         * Receive AES key pair from web response.
         * Force set Aes key for this session.
         */
        public void onResponse(JSONObject response) {
            Logger.debug("GetAESKey response : \n" + response.toString());

            AesKeyParser.AesKeyPair aesKeyPair = new AesKeyParser.AesKeyPair();
            String code = "";
            try {
                // A reply without a Data string is logged and dropped. Neither execute nor
                // dispatchResult runs, so the listener gets no callback on this path.
                code = response.getString("Data");
            } catch (final JSONException e) {
                Logger.debug("GetAESKey response JSONException: \n" + e.getMessage());
                return;
            }
            AesKeyParser.parseKey(keyPair, code, aesKeyPair);
            // Both key and IV must be at least 16 characters. A 12-character key, for example,
            // stops here with a log line and no callback.
            if(aesKeyPair.aesKey.isEmpty() || aesKeyPair.aesKey.length() < 16
                    || aesKeyPair.aesIv.isEmpty() || aesKeyPair.aesIv.length() < 16) {
                Logger.debug("Data Parser Error !!");
                return;
            }
            
            try {
                WebsiteFacade webFacade = WebsiteFacade.getInstance();
                // The key is set and committed before execute runs again. execute takes the trace
                // branch only if getCipher then returns non-null; otherwise it requests a key once
                // more.
                webFacade.setAesKey(aesKeyPair.aesKey, aesKeyPair.aesIv);
                webFacade.commit();
                execute();
            } catch (RemoteException e) {
                Logger.debug("GetAESKey response RemoteException:" + e.getMessage());
            }
        }  
     };
	
	private Response.Listener<JSONObject> traceResponseListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject response) {
    		Logger.debug("DeviceClickTraceCommand response :\n" + response.toString());
    		DeviceClickTraceCommand.this.response = response;
    		DeviceClickTraceCommand.this.dispatchResult();
        }
    };
    
    /**
     * Shared by the key request and the trace request. Uses Volley's message and falls back to the
     * HTTP status, such as "Http error code: 500", when the message is empty and a reply exists.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError error) {
        	DeviceClickTraceCommand.this.error = error.getMessage();
        	Logger.debug("DeviceClickTraceCommand onErrorResponse :\n" + DeviceClickTraceCommand.this.error);
            if ((DeviceClickTraceCommand.this.error == null || DeviceClickTraceCommand.this
                    .error.isEmpty()) && error.networkResponse != null) {
            	DeviceClickTraceCommand.this.error = "Http error code: "
                        + error.networkResponse.statusCode;
            }
            DeviceClickTraceCommand.this.response = null;
            DeviceClickTraceCommand.this.dispatchResult();
        }
    };
    
    public void execute() {
		WebsiteFacade webFacade = WebsiteFacade.getInstance();
    	// A missing facade is reported to the listener as an error through dispatchResult. A
    	// missing cipher instead triggers a key request.
    	if(webFacade == null) {
    	    Logger.debug("DeviceClickTraceCommand webFacade == null");
    	    error = "website is not ready yet at DeviceClickTraceCommand.execute().";
            dispatchResult();
    	} else {
    	    if(webFacade.getCipher() == null) { // for first use, request a new key pair
    	        Map<String,String> params = new HashMap<String,String>();
                // A new RSA encryptor is made for each key request, and AesKeyParser fills the
                // form fields from it.
                keyPair = new RsaEncryptor();
                AesKeyParser.putKeyRequestParams(keyPair, params);
                String url = WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetKey.ashx";
                FormPostRequest keyRequest = new FormPostRequest(
                        Request.Method.POST, url, keyResponseListener, errorListener, params, null);
                RequestQueueManager.getInstance().add(keyRequest);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("PushID", pushId);
                params.put("IsClick", isClick);
                Logger.debug("DeviceClickTraceCommand PushID :" + pushId + " mIsClick :" + isClick);

                // Send API.
                final String url = webFacade.getUrl(1) + "/MobileApp/DeviceClickTrace.ashx";
                request = new FormPostRequest(Request.Method.POST, url, traceResponseListener, errorListener, params, null);
                RequestQueueManager.getInstance().add(request);
            }
    	}
    }
    
    public DeviceClickTraceCommand setPushIdAndClick(final String pushId, final boolean isClick) {
    	this.pushId = pushId;
        // The flag is sent as the string "1" for true or "0" for false; returning this allows the
        // setter to be chained with execute.
        this.isClick = isClick ? "1" : "0";
        return this;
    }
    
	@Override
    protected void parserAndTellListener() {
		DeviceClickTraceListener listener = listenerRef.get(); 
		if (listener == null) {
            Logger.warn("DeviceClickTraceCommand::parserAndTellListener listener no longer existed.");
            return;
        }

        // An error takes precedence. When both error and response are null, neither listener
        // method is called.
        if (this.error != null && this.error.length() > 0) {
             listener.onError(this.error);
        } else if (this.response != null) {
            try {
                DeviceClickTraceParser.DeviceClickTrace data = new DeviceClickTraceParser.DeviceClickTrace();
                DeviceClickTraceParser.parse(this.response, data);
                listener.onResult(data);
            } catch (JSONException e) {
                listener.onError("got an exception during parsing json object in response:\n" + this.response.toString());
                // Cleared after a parse failure so the bad reply isn't parsed again.
                this.response = null;
            }
        }
    }
}
