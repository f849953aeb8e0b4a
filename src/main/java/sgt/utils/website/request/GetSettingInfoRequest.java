/*
 * Posts an empty form to GetSettingInfo.ashx and delivers the member's settings to a weakly held
 * listener, first as raw text and then parsed. send builds the request on WebsiteFacade.getUrl(1)
 * and queues it. The Volley callbacks store the reply or an error text and call dispatchResult.
 * parserAndTellListener reports the error, or calls onRawResponse and then parses into
 * SettingInfoResponse.SettingsData for onSuccess. terminate cancels the queued request.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import data.SettingInfoResponse;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * GetSettingInfo.ashx: the member's saved app settings.
 */
public final class GetSettingInfoRequest extends NativeRequest {

	public interface SettingInfoListener {
		void onRawResponse(String rawResponse);
		void onSuccess(SettingInfoResponse.SettingsData data);
		void onError(String errorMessage);
	}

	/**
	 * Weak, so a pending request does not keep the listener alive; a collected listener means the
	 * result is only logged.
	 */
	private WeakReference<SettingInfoListener> listenerRef = null;
	private FormPostRequest request = null;
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public GetSettingInfoRequest(SettingInfoListener listener) {
		super(false);
		listenerRef = new WeakReference<SettingInfoListener>(listener);
	}

	@Override
	protected void parserAndTellListener() {
		SettingInfoListener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("GetSettingInfoRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		// Error text takes priority; with neither field set, the listener hears nothing.
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				// onRawResponse fires before parsing, so the listener receives the raw text even
				// when parse throws and onError follows.
				listener.onRawResponse(result.toString());
				// SettingInfoResponse.parse fills this empty object in place and throws
				// JSONException on a malformed reply.
				SettingInfoResponse.SettingsData data = new SettingInfoResponse.SettingsData();
				SettingInfoResponse.parse(result, data);
				listener.onSuccess(data);
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				// The unparseable reply is dropped after it has been reported.
				result = null;
			}
		}
	}

	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at GetSettingInfoRequest.send().");
			return;
		}
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetSettingInfo.ashx",
				responseListener, errorListener, params, null);
		RequestQueueManager.getInstance().add(request);
	}

	public void terminate() {
		if(request != null) {
			request.cancel();
		}
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("GetSettingInfoRequest response :\n" + response.toString());
			GetSettingInfoRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Volley's message is used when present; otherwise the status code gives e.g. "Http
			// error code: 401".
			GetSettingInfoRequest.this.errorMessage = error.getMessage();
			if((GetSettingInfoRequest.this.errorMessage == null || GetSettingInfoRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				GetSettingInfoRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			// result is cleared so that only the error path can be taken after a failure.
			GetSettingInfoRequest.this.result = null;
			dispatchResult();
		}
	};
}
