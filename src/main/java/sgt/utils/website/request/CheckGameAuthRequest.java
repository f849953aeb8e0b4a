package sgt.utils.website.request;

import codec.Base64Codec;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import crypto.AesCipher;
import protocol.CheckGameAuthData;
import protocol.CheckGameAuthData.CheckGameAuthResult;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * API: CheckGameAuth.ashx
 *
 * 封包為chiper   
 */
public class CheckGameAuthRequest extends NativeRequest {
	
	/**
	 * CheckGameAuthRequest回傳結果callback介面，回傳是否檢查通過還有錯誤訊息。
	 */
	public interface CheckGameAuthListener {
		/**
		 * CheckGameAuthRequest 回傳正確結果時之callback
		 * @param result 回傳結果
		 */
		public void onSuccess(CheckGameAuthResult result);
		/**
		 * CheckGameAuthRequest 有問題時之callback
		 * @param errorMessage 錯誤訊息
		 */
		public void onError(String errorMessage);
	}
	
	// listener weak reference
	private WeakReference<CheckGameAuthListener> listenerRef = null; 
	
	// request for checking game auth
	private EncryptedPostRequest request = null;

	// the response string get from website, should be decrypted by AesCipher to get the result string
	private String response = null;
	
	// the cipher for encryption and decryption of messages
	private AesCipher decryptor = null;
	
	// error message
	private String errorMessage = null;

	// request parameter
	private int mode = 0;
	
	// request parameter
	private int type = 0;

	/**
	 * Constructor
	 * @param listener listener to get result of checking game auth request
	 */
	public CheckGameAuthRequest(CheckGameAuthListener listener) {
		super(false);
		// The listener is held weakly, so a pending request never keeps the caller alive. If the
		// caller is collected before the reply arrives, the result is dropped and only a warning
		// is logged.
		listenerRef = new WeakReference<CheckGameAuthListener>(listener);
	}

	/**
	 * 解析json字串，並透過callback傳回給caller。
	 */
	@Override
	protected void parserAndTellListener() {
		CheckGameAuthListener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("CheckGameAuthRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// first, check if an error occurs
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
			return;
		} else if(response == null || response.length() == 0) {
			// The error listener clears response. An error that has no message and no network
			// response therefore ends here and is reported as an empty response.
			listener.onError("CheckGameAuthRequest reqeust has received an empty response.");
			return;
		}

		// The body is Base64 text of ciphertext. It is decrypted with the cipher captured in
		// send(), which is the same cipher handed to the request. A null result from decrypt is
		// treated as failure.
		byte [] result = decryptor.decrypt(Base64Codec.decode(response));
		if(result == null) {
			listener.onError("got an exception during doing decryption from CheckGameAuthRequest response string -\n" + response);
			return;
		}
		String responseStr = new String(result);
		Logger.debug("CheckGameAuthRequest response decryption:\n" + responseStr);

		try {
			JSONObject jsonObj = new JSONObject(responseStr);
			CheckGameAuthResult result2 = new CheckGameAuthResult();
			CheckGameAuthData.parse(jsonObj, result2);
			listener.onSuccess(result2);

		} catch (JSONException e) {
			// The message quotes the raw encrypted body, not the decrypted text. It is built
			// before response is cleared. Only JSONException is turned into onError.
			listener.onError("got an exception during parsing json object in response:\n" + response.toString());
			response = null;
		}
	}

	/**
	 * Called by the caller to send the request
	 */
	public void send() {
		// If the website is not ready, send() only logs. No request is queued and neither callback
		// fires.
		WebsiteFacade website = WebsiteFacade.getInstance();
		if(website == null) {
			Logger.warn("website is not ready yet at CheckGameAuthRequest.send().");
			return;
		}

		decryptor = website.getCipher();

		// post form data parameters
		HashMap<String, String> params = new HashMap<String, String>();
		// Parameters are read at send time, so setParameter() must be called before send().
		// Otherwise mode and type go out as 0.
		CheckGameAuthData.buildParams(params, mode, type);

		// fire a POST request
		request = new EncryptedPostRequest(1,
						WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/CheckGameAuth.ashx",
						responseListener, 
						errorListener,
						params,
						decryptor);
		RequestQueueManager.getInstance().add(request);
	}
	
	/**
	 * This only stores the values; they take effect on the next send().
	 */
	public void setParameter(int inMode, int inType) {
		mode = inMode;
		type = inType;
	}
	
	/**
	 * Kill current worker
	 */
	public void terminate() {
		// Before send() has built a request, there is nothing to act on.
		if(request != null) {
			request.cancel();
		}
	}

	/**
	 * response handler callback
	 */
	private Response.Listener<String> responseListener = new Response.Listener<String> (){
		@Override
		public void onResponse(String response) {
			Logger.debug("CheckGameAuthRequest response :\n" + response);
			// the response should be encrypted by AesCipher and base64-encoded
			CheckGameAuthRequest.this.response = response;
			// parsing and update data
			dispatchResult();
		}
	};

	/**
	 * an error handler callback
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			CheckGameAuthRequest.this.errorMessage = error.getMessage();
			if((CheckGameAuthRequest.this.errorMessage == null || CheckGameAuthRequest.this.errorMessage.isEmpty()) && 
					error.networkResponse != null) {
				// This is used only when the error has no message but the server did answer. With
				// neither, errorMessage stays null or empty.
				CheckGameAuthRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			CheckGameAuthRequest.this.response = null;
			// parsing and tell listener
			dispatchResult();
		}
	};
}
