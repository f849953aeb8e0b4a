/*
 * Sends a pair of breakpoint coordinates to the site through an encrypted POST and reports the
 * parsed result object. setParameter stores the coordinates, and send takes the facade's cipher,
 * builds the parameters and queues an EncryptedPostRequest. The reply is a Base64 string that
 * parserAndTellListener decodes, decrypts with the same cipher and parses into a
 * BreakpointsResponse.Result. The callbacks only record the body or an error text and call
 * dispatchResult, so all decoding happens in parserAndTellListener. terminate cancels the request
 * if one exists.
 */
package sgt.utils.website.request;

import api.BreakpointsResponse;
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

public class SetBreakpointsRequest extends NativeRequest {

	public interface SetBreakpointsListener {
		void onSuccess(BreakpointsResponse.Result result);
		void onError(String message);
	}
	
	private WeakReference<SetBreakpointsListener> listenerRef = null;
	private EncryptedPostRequest request = null;
	
	private String response = null;
	private String errorMessage = null;
	
	/**
	 * Set in send and reused in parserAndTellListener to decrypt the reply, so send must run
	 * before a reply is handled.
	 */
	private AesCipher cipher = null;
	private String key = null;
	
	/**
	 * Both coordinates are sent as -1 if setParameter is not called before send.
	 */
	private int breakpointX = -1;
	private int breakpointY = -1;
	
	public SetBreakpointsRequest(SetBreakpointsListener listener) {
		super(false);
		this.listenerRef = new WeakReference<>(listener);
	}
	
	private Response.Listener<String> responseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Logger.debug("SetBreakpointsRequest response :\n" + response);
			
			SetBreakpointsRequest.this.response = response;
			dispatchResult();
		}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			SetBreakpointsRequest.this.errorMessage = error.getMessage();
			// Falls back to the HTTP status when the Volley error has no message.
			if ((SetBreakpointsRequest.this.errorMessage == null || SetBreakpointsRequest.this.errorMessage.isEmpty())
					&& error.networkResponse != null) {
				SetBreakpointsRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			SetBreakpointsRequest.this.response = null;
			dispatchResult();
		}
	};
	
	@Override
	protected void parserAndTellListener() {
		SetBreakpointsListener listener = this.listenerRef.get();
		if (listener == null) {
			Logger.warn("DoRegisterRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		
		// Errors are checked in this order: a transport error text first, then a missing or empty
		// body, and only then decryption and parsing.
		if (this.errorMessage != null && this.errorMessage.length() > 0) {
			listener.onError(this.errorMessage);
		} else if (this.response == null || this.response.length() == 0) {
			listener.onError("SetBreakpointsRequest has received an empty response.");
		} else {
			// Base64 text becomes bytes, which are then decrypted; a null result from decrypt
			// counts as failure.
			byte[] bytes = cipher.decrypt(Base64Codec.decode(this.response));
			if (bytes == null) {
				listener.onError("got an exception during doing decryption from SetBreakpointsRequest response string -\n" + this.response);
			} else {
				String jsonString = new String(bytes);
				Logger.debug("SetBreakpointsRequest response decryption: \n" + jsonString);

				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					BreakpointsResponse.Result result = new BreakpointsResponse.Result();
					BreakpointsResponse.parse(jsonObject, result);
					listener.onSuccess(result);
				} catch (JSONException ex) {
					// This message quotes the decrypted JSON text rather than the encrypted body.
					listener.onError("got an exception during parsing SetBreakpointsRequest result from a json string -\n" + jsonString);
				}
			}
		}
	}
	
	public void send() {
		
		WebsiteFacade website = WebsiteFacade.getInstance();
		if (website == null) {
			// An unavailable facade is only logged, so the listener gets no callback.
			Logger.warn("website is not ready yet at SetBreakpointsRequest.send().");
			return;
		}
		this.cipher = website.getCipher(); 
		Map<String, Object> params = new HashMap<>();

		// addParams receives the coordinates as they are stored when send runs.
		BreakpointsResponse.addParams(params, this.breakpointX, this.breakpointY);
		
		this.request = new EncryptedPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/SetBreakPointAPI.ashx", this.responseListener, this.errorListener, params, this.cipher);
		
		RequestQueueManager.getInstance().add(this.request);
	}
	
	public void setParameter(int breakpointX, int breakpointY) {
		this.breakpointX = breakpointX;
		this.breakpointY = breakpointY;
	}
	
	public void terminate() {
		if (this.request != null) {
			this.request.cancel();
		}
	}
}
