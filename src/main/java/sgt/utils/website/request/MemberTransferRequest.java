/*
 * Transfers an amount to another member account through an encrypted POST and reports the server's
 * code and message. Callers set the target, amount and type with setParameter, then call send.
 * send takes the site's AES cipher, builds the form parameters and queues an EncryptedPostRequest
 * that uses that cipher. The reply arrives as a Base64 string, which parserAndTellListener
 * decodes, decrypts with the same cipher and parses as JSON before calling the listener. The
 * cipher is only set in send, so a reply can be handled only after send has run.
 */
package sgt.utils.website.request;

import api.MemberTransferResponse;
import app.util.Logger;
import codec.Base64Codec;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import crypto.AesCipher;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class MemberTransferRequest extends NativeRequest {

	public interface MemberTransferListener {
		void onError(String message);
		void onSuccess(int code, String message);
	}

	private WeakReference<MemberTransferListener> listenerRef = null;
	private EncryptedPostRequest request = null;

	private String response = null;
	/**
	 * Captured from the facade in send, so the reply is decrypted by the same cipher object that
	 * encrypted the request.
	 */
	private AesCipher cipher = null;
	private String errorMessage = null;

	/**
	 * Unset transfer fields are sent as null, 0 and 0, because send reads them as they are.
	 */
	private String targetAccount = null;
	private double amount = 0;
	private int transferType = 0;

	public MemberTransferRequest(MemberTransferListener listener) {
		super(false);
		this.listenerRef = new WeakReference<>(listener);
	}

	private Response.Listener<String> responseListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			Logger.debug("MemberTransferRequest response :\n" + response);

			MemberTransferRequest.this.response = response;

			dispatchResult();
		}

	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			MemberTransferRequest.this.errorMessage = error.getMessage();
			// Uses the HTTP status as the message when Volley supplies none.
			if ((MemberTransferRequest.this.errorMessage == null || MemberTransferRequest.this.errorMessage
					.isEmpty()) && error.networkResponse != null) {
				MemberTransferRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			MemberTransferRequest.this.response = null;
			dispatchResult();
		}
	};

	@Override
	protected void parserAndTellListener() {
		MemberTransferListener listener = this.listenerRef.get();
		if (listener == null) {
			Logger.warn("MemberTransferRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		if (this.errorMessage != null && this.errorMessage.length() > 0) {
			listener.onError(this.errorMessage);
		} else if (this.response == null || this.response.length() == 0) {
			listener.onError("MemberTransferRequest reqeust has received an empty response.");
		} else {
			// The body is decoded from Base64 to bytes and then decrypted; a null result from
			// decrypt is reported as a decryption failure.
			byte[] bytes = cipher.decrypt(Base64Codec.decode(this.response));
			if (bytes == null) {
				listener.onError("got an exception during doing decryption from MemberTransferRequest response string -\n" + this.response);
			} else {
				// The bytes are decoded with the platform default charset before JSON parsing.
				String jsonString = new String(bytes);
				try {
					Logger.debug("MemberTransferRequest response :\n" + jsonString);
					JSONObject jsonObject = new JSONObject(jsonString);
					MemberTransferResponse.Result result = new MemberTransferResponse.Result();
					MemberTransferResponse.parse(jsonObject, result);
					listener.onSuccess(result.code, result.message);
				} catch (JSONException ex) {
					// The message quotes the encrypted reply text, not the decrypted JSON.
					listener.onError("got an exception during parsing json object in response:\n" + this.response.toString());
					this.response = null;
				}
			}
		}
	}

	public void send() {
		WebsiteFacade website = WebsiteFacade.getInstance();
		if (website == null) {
			// An unavailable facade is only logged; the listener receives no callback.
			Logger.warn("website is not ready yet at MemberTransferRequest.send().");
			return;
		}
		this.cipher = website.getCipher();
		Map<String, Object> params = new HashMap<>();
		MemberTransferResponse.addParams(params, this.targetAccount, this.amount, this.transferType);

		this.request = new EncryptedPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1)
						+ "/MobileApp/MemberTransfer.ashx",
				this.responseListener, this.errorListener, params,
				this.cipher);

		RequestQueueManager.getInstance().add(this.request);
	}

	/**
	 * Must be called before send, because send copies these values into the form parameters when
	 * it runs.
	 */
	public void setParameter(String targetAccount, double amount, int transferType){
		this.targetAccount = targetAccount;
		this.amount = amount;
		this.transferType = transferType;
	}

	public void terminate() {
		if (this.request != null) {
			this.request.cancel();
		}
	}
}
