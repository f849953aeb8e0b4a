/*
 * Requests the member's mobile group list with a POST that has no form fields, parses the JSON
 * reply into a CorrelateAccountResponse.Data, and passes it to a listener. send queues the request
 * only when both the facade and the queue manager are available. The success callback keeps the
 * body and clears any earlier error, and the failure callback does the reverse; both call
 * dispatchResult. parserAndTellListener then reports an error or the parsed data.
 */
package sgt.utils.website.request;

import api.CorrelateAccountResponse;
import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class MemberMobileGroupListRequest extends NativeRequest {
	
	public interface MemberMobileGroupListListener {
		void onSuccess(CorrelateAccountResponse.Data data);
		void onError(String message);
	}
	
	/**
	 * The listener and both callbacks are final, so a single instance always reports to the same
	 * listener.
	 */
	private final WeakReference<MemberMobileGroupListListener> listenerRef;
	private FormPostRequest request = null;
	
	private JSONObject response = null;
	private String errorMessage = null;
	
	public MemberMobileGroupListRequest(MemberMobileGroupListListener listener) {
		super(false);
		this.listenerRef = new WeakReference<>(listener);
	}
	
	private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("MemberMobileGroupListRequest response :\n" + response);
			MemberMobileGroupListRequest.this.response = response;
			// Clears an earlier error so that this reply is the one reported, since the error is
			// checked first.
			MemberMobileGroupListRequest.this.errorMessage = null;
			dispatchResult();
		}
	};
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			MemberMobileGroupListRequest.this.errorMessage = error.getMessage();
			// Falls back to the HTTP status when the Volley error has no message.
			if ((MemberMobileGroupListRequest.this.errorMessage == null || MemberMobileGroupListRequest.this.errorMessage
					.isEmpty()) && error.networkResponse != null) {
				MemberMobileGroupListRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			MemberMobileGroupListRequest.this.response = null;
			dispatchResult();
		}
	};
	
	@Override
	protected void parserAndTellListener() {
		MemberMobileGroupListListener listener = this.listenerRef.get();
		if (listener == null) {
			Logger.warn("MemberMobileGroupListRequest:parserAndTellListener listener no longer existed.");
			return;
		}
		
		if (this.errorMessage != null && this.errorMessage.length() > 0) {
			listener.onError(this.errorMessage);
		} else {
			try{
				// The null check sits inside the try block; with no error and no body, no listener
				// method is called.
				if (this.response != null) {
					Logger.debug("Response : " + this.response);
					CorrelateAccountResponse.Data data = new CorrelateAccountResponse.Data();
					CorrelateAccountResponse.parse(this.response, data);
					listener.onSuccess(data);
				}
			}catch (JSONException ex){
				// The body is always non-null here, because parsing only starts after the null
				// check.
				listener.onError("got an exception during parsing json object in response:\n"+this.response.toString());
				this.response = null;
			}
		}
	}
	
	public void send() {
		
		WebsiteFacade website = WebsiteFacade.getInstance();
		if (website == null) {
			Logger.warn("website is not ready yet at MemberMobileGroupListRequest.send().");
			return;
		}
		String url = website.getUrl(1) + "/MobileApp/MemberMobileGroupList.ashx";
		this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener);
		RequestQueueManager queue = RequestQueueManager.getInstance();
		// If the queue manager is not yet available, the request is built but never queued, and
		// the listener receives no callback.
		if (queue != null) {
			queue.add(this.request);
		}
	}
	
	public void terminate() {
		if (this.request != null) {
			this.request.cancel();
		}
	}
}
