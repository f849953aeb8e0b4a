/*
 * Fetches the member's chat account details with an empty form POST. A weakly held listener gets
 * both the raw reply text and an ImInfoData.ImInfoResult parsed from it. send queues the request
 * only when WebsiteFacade is available. The Volley listeners store either the reply or an error
 * text and call the inherited dispatchResult, and parserAndTellListener then reports if the
 * listener is still reachable. terminate cancels the pending request.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import df.ImInfoData;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * GetIMInfo.ashx: the member's chat account (IM user, password, server and port).
 */
public final class GetImInfoRequest extends NativeRequest {

	public interface Listener {
		void onRawResponse(String rawResponse);
		void onSuccess(ImInfoData.ImInfoResult result);
		void onError(String errorMessage);
	}

	/**
	 * Weak, so if the listener has been garbage-collected, the result is logged and discarded.
	 */
	private WeakReference<Listener> listenerRef = null;
	private FormPostRequest request = null;
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public GetImInfoRequest(Listener listener) {
		super(false);
		listenerRef = new WeakReference<Listener>(listener);
	}

	@Override
	protected void parserAndTellListener() {
		Listener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("GetImInfoRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		// An error text is reported in place of any result; if neither is set, nothing is
		// reported.
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				// onRawResponse fires before parsing, so the raw text reaches the listener even
				// when parsing then fails and onError follows.
				listener.onRawResponse(result.toString());
				// ImInfoData.parse fills this object in place; it is passed to onSuccess only if
				// parsing finished without a JSONException.
				ImInfoData.ImInfoResult data = new ImInfoData.ImInfoResult();
				ImInfoData.parse(result, data);
				listener.onSuccess(data);
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				result = null;
			}
		}
	}

	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at GetImInfoRequest.send().");
			return;
		}
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetIMInfo.ashx",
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
			Logger.debug("GetImInfoRequest response :\n" + response.toString());
			GetImInfoRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			GetImInfoRequest.this.errorMessage = error.getMessage();
			// The HTTP status becomes the message only if Volley's own message is null or empty
			// and a reply was received.
			if((GetImInfoRequest.this.errorMessage == null || GetImInfoRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				GetImInfoRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GetImInfoRequest.this.result = null;
			dispatchResult();
		}
	};
}
