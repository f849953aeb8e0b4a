/*
 * Asks slot 1 whether this member may enter during game maintenance and passes the parsed result
 * to a Listener. send posts an empty form. The Volley listeners keep the JSON reply or error text
 * and call dispatchResult, so parserAndTellListener runs on the main thread. There an error goes
 * to onError; otherwise the raw reply goes to onRawResponse and MaintainIpData fills a
 * MaintainIpResult for onSuccess.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import df.MaintainIpData;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * MaintainIPCheck.ashx: whether this member may enter while the games are under maintenance.
 */
public final class MaintainIpCheckRequest extends NativeRequest {

	/**
	 * onRawResponse is called before parsing, so it runs even when parsing then fails and onError
	 * follows.
	 */
	public interface Listener {
		void onRawResponse(String rawResponse);
		void onSuccess(MaintainIpData.MaintainIpResult data);
		void onError(String errorMessage);
	}

	private WeakReference<Listener> listenerRef = null;
	private FormPostRequest request = null;
	/**
	 * Never filled, so the check is posted with no form fields.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public MaintainIpCheckRequest(Listener listener) {
		super(false);
		listenerRef = new WeakReference<Listener>(listener);
	}

	@Override
	protected void parserAndTellListener() {
		Listener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("MaintainIpCheckRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		// An error wins; if neither an error nor a reply is stored, no callback runs.
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				// The order matters: the raw text is handed over first, then a fresh result object
				// is filled by MaintainIpData.parse and only passed on if that parse did not
				// throw.
				listener.onRawResponse(result.toString());
				MaintainIpData.MaintainIpResult data = new MaintainIpData.MaintainIpResult();
				MaintainIpData.parse(result, data);
				listener.onSuccess(data);
			} catch (JSONException e) {
				// The raw reply is put in the message so a malformed answer can be read from the
				// error text.
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				result = null;
			}
		}
	}

	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at MaintainIpCheckRequest.send().");
			return;
		}
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/MaintainIPCheck.ashx",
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
			Logger.debug("MaintainIpCheckRequest response :\n" + response.toString());
			MaintainIpCheckRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			MaintainIpCheckRequest.this.errorMessage = error.getMessage();
			// With no Volley message, the HTTP status stands in, e.g. "Http error code: 503".
			if((MaintainIpCheckRequest.this.errorMessage == null || MaintainIpCheckRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				MaintainIpCheckRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			MaintainIpCheckRequest.this.result = null;
			dispatchResult();
		}
	};
}
