/*
 * Fetches a list of limited gift pack entries with a POST that has no form fields, and maps the
 * JSON reply onto Gson model classes before telling a listener. send queues a form request. The
 * success callback keeps the body and clears any earlier error, while the failure callback keeps
 * an error text and clears the body; both then call dispatchResult. parserAndTellListener binds
 * the stored body with Gson and passes the result code and list to onSuccess.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.gson.GetLimEventListAndCheck;
import sgt.utils.website.internal.RequestQueueManager;

public class GetLimEventListAndCheckRequest extends NativeRequest {

	public interface GetLimEventListAndCheckListener {
		void onSuccess(int code, List<GetLimEventListAndCheck.ResponseData.LimGiftPackList> records);
		void onError(String message);
	}
	
	private WeakReference<GetLimEventListAndCheckListener> listenerRef = null;
	private FormPostRequest request = null;
	
	private JSONObject response = null;
	private String errorMessage = null;
	
	public GetLimEventListAndCheckRequest(GetLimEventListAndCheckListener listener) {
		super(false);
		this.listenerRef = new WeakReference<>(listener);
	}
	
	Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("GetLimEventListAndCheckRequest response : \n" + response);
			GetLimEventListAndCheckRequest.this.response = response;
			// Clearing the error lets a successful reply replace a failure left by an earlier send
			// on the same instance, because parserAndTellListener checks the error first.
			GetLimEventListAndCheckRequest.this.errorMessage = null;
			dispatchResult();
		}
	};
	
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			GetLimEventListAndCheckRequest.this.errorMessage = error.getMessage();
			// Falls back to the HTTP status when the Volley error has no message.
			if ((GetLimEventListAndCheckRequest.this.errorMessage == null || GetLimEventListAndCheckRequest.this.errorMessage
					.isEmpty()) && error.networkResponse != null) {
				GetLimEventListAndCheckRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GetLimEventListAndCheckRequest.this.response = null;
			dispatchResult();
		}
	};
	
	@Override
	protected void parserAndTellListener() {
		GetLimEventListAndCheckListener listener = this.listenerRef.get();
		if (listener == null) {
			Logger.warn("GetLimEventListAndCheckRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		
		// With no error text and no stored body, no listener method is called.
		if (this.errorMessage != null && this.errorMessage.length() > 0) {
			listener.onError(this.errorMessage);
		} else if (this.response != null) {
			try {
				// The JSONObject is turned back into text so that Gson can bind it. Fields that
				// are absent from the JSON keep their Java defaults, so a reply without a list
				// passes null to onSuccess.
				GetLimEventListAndCheck.ResponseData response = new Gson().fromJson(String.valueOf(this.response), GetLimEventListAndCheck.ResponseData.class);
				listener.onSuccess(response.ResultCode, response.LimGiftPackList);
			} catch (JsonSyntaxException ex) {
				ex.printStackTrace();
				Logger.error("got an exception during parsing json object in response:\n" + this.response.toString());
				// The listener receives only Gson's exception message; the full body goes to the
				// log instead.
				listener.onError(ex.getMessage());
			}
		}
	}
	
	public void send() {
		
		WebsiteFacade website = WebsiteFacade.getInstance();
		if (website == null) {
			// Routed through dispatchResult, so the listener gets onError even though no request
			// was queued.
			this.errorMessage = "website is not ready yet at GetFriendListForbiddenRequest.send().";
			dispatchResult();
			return;
		}
		
		String url = website.getUrl(1) + "/MobileApp/GetLimEventListAndCheck.ashx";
		this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener);
		RequestQueueManager.getInstance().add(this.request);
	}
	
	public void terminate() {
		if (this.request != null) {
			this.request.cancel();
		}
	}
}
