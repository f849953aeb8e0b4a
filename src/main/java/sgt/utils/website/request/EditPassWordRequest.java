/*
 * Submits an old and a new password to EditPassWord.ashx as an encrypted POST and passes the
 * server's result code and message to a callback. setParameter stores the two passwords. send
 * takes the AES cipher from WebsiteFacade, fills the parameters through PassWordModel and queues
 * an EncryptedPostRequest. The Volley listeners record either the raw reply or an error and call
 * dispatchResult. parserAndTellListener then decodes, decrypts and parses the reply with that same
 * cipher.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import codec.Base64Codec;
import crypto.AesCipher;
import protocol.PassWordModel;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

/**
 * EditPassWord.ashx by sgt.utils.website.request.EditPassWordRequest
 */
public class EditPassWordRequest extends NativeRequest {

	public interface EditPassWordCallback {
		void onSuccess(int resultCode, String resultMessage);
		void onError(String message);
	}
	
	/**
	 * Weak reference: if the callback's owner is collected before the reply arrives, the result is
	 * logged and dropped.
	 */
	private WeakReference<EditPassWordCallback> listener = null;
	private EncryptedPostRequest request = null;
	private String response = null;
	/**
	 * Assigned in send and reused for decryption, so parsing depends on send having run first.
	 */
	private AesCipher cipher = null;
	private String error = null;
	
	private String oldPassword = null;
	private String newPassword = null;
	  
	public EditPassWordRequest(EditPassWordCallback listener){
		super(false);
		this.listener = new WeakReference<EditPassWordCallback>(listener);
	}
	/**
	 * Reports at most one outcome, checking in order for a stored error, an empty reply, failed
	 * decryption and bad JSON; a stored error wins even if a response is present.
	 */
	@Override
	protected void parserAndTellListener() {
		EditPassWordCallback currentListener = this.listener.get();
		if(currentListener == null) {
			Logger.warn("EditPassWordRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		
		if(error != null && error.length()>0) {
			currentListener.onError(error);
		} else {
			if(response == null || response.length() == 0) {
				currentListener.onError("EditPassWordRequest reqeust has received an empty response.");
				return;
			}
			// Base64 decoding comes before AES decryption; a null byte array from decrypt is
			// reported as a decryption failure rather than parsed.
			byte[] decryptStringByteArray = this.cipher.decrypt(
							Base64Codec.decode(response));
			if(decryptStringByteArray == null) {
				currentListener.onError("got an exception during doing decryption from change password response string -\n" + response);
				return;
			}
			
			String decryptString = new String(decryptStringByteArray);
			try{
				Logger.debug("EditPassWordRequest decryption :\n" + decryptString);
				JSONObject decryptJson = new JSONObject(decryptString);
				PassWordModel.PassWordResult passwordResult =new PassWordModel.PassWordResult();
				PassWordModel.parseResponse(decryptJson, passwordResult);
				currentListener.onSuccess(passwordResult.resultCode, passwordResult.resultMessage);
			}catch (JSONException e) {
				// The message includes the still-encrypted reply text, and response is cleared
				// afterwards.
				currentListener.onError("got an exception during parsing json object in response:\n" + response.toString());
				response = null;
			}
		}
	}

	/**
	 * With no WebsiteFacade instance send only logs a warning and returns, so the callback is
	 * never told.
	 */
	public void send() {
		WebsiteFacade ref = WebsiteFacade.getInstance();
		if(ref == null) {
			Logger.warn("website is not ready yet at EditPassWordRequest.send().");
			return;
		}
		cipher = ref.getCipher();
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		// Both passwords are used as last stored by setParameter, and both are null if it was
		// never called.
		PassWordModel.fillParameters(params, oldPassword, newPassword);
		request = new EncryptedPostRequest(
    	  Request.Method.POST, 
    	  WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/EditPassWord.ashx", 
    		  this.responseListener,
    		  this.errorListener, 
    	  params, 
    	  this.cipher);
		RequestQueueManager.getInstance().add(this.request);
	}

	/**
	 * Call this before send; the values are read only when send builds the parameters.
	 */
	public void setParameter(String oldPassword, String newPassword){
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}
	
	public void terminate() {
		if(request != null)
			request.cancel();
	}
	
	private Response.Listener<String> responseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Logger.debug("EditPassWordRequest response :\n" + response);
			// Stores the raw text only; all decoding happens later in parserAndTellListener.
			EditPassWordRequest.this.response = response;
			EditPassWordRequest.this.dispatchResult();
		}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener(){
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			// When Volley has no message but a network response exists, the status becomes the
			// error, so 401 gives "Http error code: 401".
			error=volleyError.getMessage();
			if((error==null||error.isEmpty())&&volleyError.networkResponse!=null)
				error="Http error code: "+volleyError.networkResponse.statusCode;
			response = null;
			EditPassWordRequest.this.dispatchResult();
		}
	};
}
