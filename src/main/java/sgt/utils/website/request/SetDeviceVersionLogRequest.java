/*
 * Posts the FlashVer, BrowserName and BrowserVer form fields to a logging endpoint and gives the
 * raw JSON reply to a listener without parsing it. setParams stores the three values, and send
 * puts them into a form map and queues the request at the address from getUrl. The callbacks store
 * the body or an error text and call dispatchResult, and parserAndTellListener then reports one or
 * the other. getUrl is protected, so a subclass can direct the same request to another address.
 */
package sgt.utils.website.request;

import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class SetDeviceVersionLogRequest extends NativeRequest {
	public interface SetDeviceVersionLogListener {
		void onSuccess(JSONObject data);
		void onError(String message);
	}
	
	private final WeakReference<SetDeviceVersionLogListener> listenerRef;
	private FormPostRequest request = null;
	
	private JSONObject response = null;
	private String errorMessage = null;
	
	/**
	 * These fields stay null until setParams is called, and send puts them into the map even when
	 * they are null.
	 */
	private String flashVer = null;
	private String browserName = null;
	private String browserVer = null;
	
	public SetDeviceVersionLogRequest(SetDeviceVersionLogListener listener) {
		super(false);
		this.listenerRef = new WeakReference<>(listener);
	}
	
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("SetDeviceVersionLogRequest response :\n" + response);
			
			SetDeviceVersionLogRequest.this.response = response;
			dispatchResult();
		}

	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			SetDeviceVersionLogRequest.this.errorMessage = error.getMessage();
			// Uses the HTTP status as the message when Volley supplies none.
			if ((SetDeviceVersionLogRequest.this.errorMessage == null || SetDeviceVersionLogRequest.this.errorMessage.isEmpty())
					&& error.networkResponse != null) {
				SetDeviceVersionLogRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			SetDeviceVersionLogRequest.this.response = null;
			dispatchResult();
		}
	};

	@Override
	protected void parserAndTellListener() {
		SetDeviceVersionLogListener listener = this.listenerRef.get();
		if (listener == null) {
			Logger.warn("SetMemberIMInfoRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		
		// With no error text and no stored body, the listener is not called.
		if (this.errorMessage != null && this.errorMessage.length() > 0) {
			listener.onError(this.errorMessage);
		} else if (this.response != null) {
			try {
				// Only the listener's own onSuccess can throw inside this try block, so if
				// onSuccess throws, the same listener then also receives onError.
				listener.onSuccess(this.response);
			} catch (Exception ex) {
				listener.onError("got an exception during parsing json object in response:\n"+this.response.toString());
				this.response = null;
			}
		}
	}

	public void send() {
		
		WebsiteFacade website = WebsiteFacade.getInstance();
		if (website == null) {
			Logger.warn("website is not ready yet at SetDeviceVersionLogRequest.send().");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("FlashVer", flashVer);
		params.put("BrowserName", browserName);
		params.put("BrowserVer", browserVer);
		
		// getUrl is called here, after send has confirmed that the facade exists.
		this.request = new FormPostRequest(Request.Method.POST,
				getUrl(), this.responseListener, this.errorListener, params, null);
		RequestQueueManager.getInstance().add(this.request);
	}
	
	public void setParams(String flashVer, String browserName, String browserVer) {
		this.flashVer = flashVer;
		this.browserName = browserName;
		this.browserVer = browserVer;
	}

	public void terminate() {
		if (this.request != null) {
			this.request.cancel();
		}
	}

	/**
	 * Does not check for a missing facade itself; it relies on send having made that check before
	 * calling it.
	 */
	protected String getUrl() {
		return WebsiteFacade.getInstance().getUrl(1)
				+ "/DataInfo/SetDeviceVersionLog.ashx";
	}

}
