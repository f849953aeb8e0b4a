/*
 * Sends a POST with no form fields to the ChangeVL1 endpoint and reports the server's code and
 * message to a listener. send builds the request and queues it. The Volley callbacks store either
 * the JSON body or an error text in fields and then call the inherited dispatchResult.
 * parserAndTellListener later reads those fields and picks exactly one listener call. terminate
 * cancels the request if one was built.
 */
package sgt.utils.website.request;

import api.ChangeVL1Response;
import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class ChangeVL1Request extends NativeRequest {

	public interface ChangeVL1Listener {
		void onSuccess(int code, String message);
		void onError(String message);
	}
	
	/**
	 * Held weakly, so a pending request does not keep the listener alive; once it has been
	 * collected, the result is dropped with a warning.
	 */
	private WeakReference<ChangeVL1Listener> listenerRef = null;
	private FormPostRequest request = null;
	
	private JSONObject response = null;
	private String errorMessage = null;
	
	public ChangeVL1Request(ChangeVL1Listener listener) {
		super(false);
		this.listenerRef = new WeakReference<>(listener);
	}
	
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("ChangeVL1Request response :\n" + response);
			ChangeVL1Request.this.response = response;
			
			dispatchResult();
		}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			ChangeVL1Request.this.errorMessage = error.getMessage();
			// Falls back to the HTTP status when Volley gives no message, so a 503 reply without a
			// message becomes "Http error code: 503". With neither a message nor a network
			// response, the text stays null or empty.
			if ((ChangeVL1Request.this.errorMessage == null || ChangeVL1Request.this.errorMessage.isEmpty())
					&& error.networkResponse != null) {
				ChangeVL1Request.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			ChangeVL1Request.this.response = null;
			dispatchResult();
		}
	};
	
	@Override
	protected void parserAndTellListener() {
		ChangeVL1Listener listener = this.listenerRef.get();
		if (listener == null) {
			Logger.warn("ChangeVL1Request::parserAndTellListener listener no longer existed.");
			return;
		}
		
		// A non-empty error text takes precedence over any stored body. An empty JSON object also
		// counts as failure, so a reply of {} reaches onError rather than onSuccess.
		if (this.errorMessage != null && this.errorMessage.length() > 0) {
			listener.onError(this.errorMessage);
		} else if (this.response == null || this.response.length() == 0) {
			listener.onError("ChangeVL1Request reqeust has received an empty response.");
		} else {
			try {
				ChangeVL1Response.Result result = new ChangeVL1Response.Result();
				ChangeVL1Response.parse(this.response, result);
				listener.onSuccess(result.code, result.message);
			} catch (JSONException ex) {
				// The raw body is quoted in the message before the field is cleared.
				listener.onError("got an exception during parsing json object in response:\n" + this.response.toString());
				this.response = null;
			}
		}
	}
	
	public void send() {
		
		WebsiteFacade website = WebsiteFacade.getInstance();
		if (website == null) {
			// An unavailable facade is reported through the same dispatch path, so the listener
			// still gets onError even though nothing was sent.
			this.errorMessage = "website is not ready yet at ChangeVL1Request.send().";
			dispatchResult();
			return;
		}
		
		String url = website.getUrl(1) + "/MobileApp/ChangeVL1.ashx";
		this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener);
		RequestQueueManager.getInstance().add(this.request);
	}

	public void terminate() {
		if (this.request != null) {
			this.request.cancel();
		}
	}
}
