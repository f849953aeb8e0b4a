/*
 * Sends the member's edited profile fields to EditMemberDetailData.ashx as an encrypted POST and
 * passes the server's result code and message to a callback. Callers call setParameter and then
 * send. send takes the AES cipher from WebsiteFacade, builds the parameter map through
 * MemberDetailModel and queues an EncryptedPostRequest. The Volley listeners store either the raw
 * reply text or an error message in shared fields and call dispatchResult. parserAndTellListener
 * then Base64-decodes the text, decrypts it with the same cipher, parses the JSON and calls
 * onSuccess or onError.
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
import protocol.MemberDetailModel;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

/**
 * EditMemberDetailData.ashx by native request EditMemberDetailDataRequest
 */
public class EditMemberDetailDataRequest extends NativeRequest{
	/**
	 * onSuccess receives the server's code and message as parsed, whatever that code says; this
	 * class does not check it.
	 */
	public interface EditMemberDetailDataCallback {
		void onSuccess(int resultCode, String resultMessage);
		void onError(String message);
	}
	/**
	 * Held weakly so a pending request does not keep the callback's owner alive; once the owner is
	 * collected, the result is dropped with a warning.
	 */
	private WeakReference<EditMemberDetailDataCallback> listener = null;
	private EncryptedPostRequest request = null;
	/**
	 * Raw Base64 text from the server, set by responseListener and cleared by errorListener.
	 */
	private String response = null;
	/**
	 * Set only in send, so a reply can be decrypted only after send has run with a ready facade.
	 */
	private AesCipher cipher = null;
	/**
	 * A non-empty value here takes precedence over any stored response in parserAndTellListener.
	 */
	private String error = null;

	private String nickname = null;
	private String birthday = null;
	private String email = null;
	private int receiptType = 0;
	private String name = null;
	private String phone = null;
	private String gender = null;
	private String tel = null;
	private String address = null;
	private String zoneId = null;

	public EditMemberDetailDataRequest(EditMemberDetailDataCallback listener){
		super(false);

		this.listener = new WeakReference<EditMemberDetailDataCallback>(listener);
	}

	/**
	 * Makes at most one callback, checking in order for a stored error, an empty reply, a failed
	 * decryption and a JSON parse failure. For example, an error of "Http error code: 500" goes
	 * straight to onError and the response is never read.
	 */
	@Override
	protected void parserAndTellListener() {
		EditMemberDetailDataCallback currentListener = this.listener.get();
		if(currentListener == null) {
			Logger.warn("EditMemberDetailDataRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		if(error != null && error.length()>0) {
			currentListener.onError(error);
		} else {
			if(response == null || response.length() == 0) {
				currentListener.onError("EditMemberDetailDataRequest reqeust has received an empty response.");
				return;
			}

			// The reply is Base64 text of AES-encrypted bytes, so it is decoded first and then
			// decrypted with the cipher taken in send. A null result is treated as failure below.
			byte[] decryptStringByteArray = this.cipher.decrypt(
							Base64Codec.decode(response));
			if(decryptStringByteArray == null) {
				currentListener.onError("got an exception during doing decryption from change Profile response string -\n" + response);
				return;
			}

			// The bytes become text using the platform default charset.
			String decryptString = new String(decryptStringByteArray);
			Logger.debug("EditMemberDetailDataRequest response decryption:\n" + decryptString);

			try{
				JSONObject decryptJson = new JSONObject(decryptString);
				MemberDetailModel.MemberDetailResult currResult =new MemberDetailModel.MemberDetailResult();
				MemberDetailModel.parseResponse(decryptJson, currResult);
				currentListener.onSuccess(currResult.resultCode, currResult.resultMessage);
			}catch (JSONException e) {
				// The message carries the raw encrypted text rather than the decrypted text, and
				// response is cleared afterwards.
				currentListener.onError("got an exception during parsing json object in response:\n" + response.toString());
				response = null;
			}
		}

	}

	/**
	 * If WebsiteFacade has no instance, send only logs, so no callback fires.
	 */
	public void send() {
		WebsiteFacade ref = WebsiteFacade.getInstance();
		if(ref == null) {
			Logger.warn("website is not ready yet at EditMemberDetailDataRequest.send().");
			return;
		}

		this.cipher = ref.getCipher();

		HashMap<String, Object> params = new HashMap<String, Object>();
		// The ten values are passed in the order setParameter received them. receiptType is the only
		// int and stays 0 if setParameter is never called.
		MemberDetailModel.fillParameters(params, nickname, birthday, email, receiptType, name, phone, gender, tel, address, zoneId);
		
        // The cipher passed here is the one parserAndTellListener later uses to decrypt the reply.
        this.request = new EncryptedPostRequest(
    	  Request.Method.POST, 
    	  WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/EditMemberDetailData.ashx", 
    			  this.responseListener,
    			  this.errorListener, 
    	  params, 
    	  this.cipher);

        RequestQueueManager.getInstance().add(this.request);
	}
	/**
	 * Call this before send, because the values are read only when send builds the parameter map.
	 */
	public void setParameter(String nickname, String birthday,String email, int receiptType, String name, String phone, 
		String gender, String tel, String address,String zoneId){
		this.nickname = nickname;
		this.birthday = birthday;
		this.email = email;
		this.receiptType = receiptType;
		this.name = name;
		this.phone = phone;
		this.gender = gender;
		this.tel = tel;
		this.address = address;
		this.zoneId = zoneId;
	}

	/**
	 * Cancels only a request that send has created; before send this does nothing.
	 */
	public void terminate() {
		if(request != null)
			request.cancel();
	}

	private Response.Listener<String> responseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Logger.debug("EditMemberDetailDataRequest response :\n" + response);

			// Only stores the text; decoding, decryption and parsing happen in
			// parserAndTellListener.
			EditMemberDetailDataRequest.this.response = response;
			EditMemberDetailDataRequest.this.dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener(){
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			// Falls back to the HTTP status when Volley gives no message, so a 404 with a null
			// message becomes "Http error code: 404". If there is neither a message nor a status,
			// error stays empty and the null response leads to the empty-response error.
			error=volleyError.getMessage();
			if((error==null||error.isEmpty())&&volleyError.networkResponse!=null)
				error="Http error code: "+volleyError.networkResponse.statusCode;
			response = null;
			EditMemberDetailDataRequest.this.dispatchResult();
		}
	};
}
