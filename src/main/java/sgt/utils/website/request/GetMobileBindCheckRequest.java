/*
 * Posts an empty form to GetMobileBindCheck.ashx and reports the reply's Code to a listener. send
 * builds a FormPostRequest on the base URL from WebsiteFacade.getUrl(1) and adds it to the
 * RequestQueueManager queue. The Volley success or error callback stores the reply or an error
 * text on this object and then calls dispatchResult. parserAndTellListener reads those two fields
 * and calls either onSuccess or onError, and terminate cancels the last queued request.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * GetMobileBindCheck.ashx: whether the member has bound a phone number (code 1) or not (0).
 */
public final class GetMobileBindCheckRequest extends NativeRequest {

	public interface Listener {
		void onSuccess(int code);
		void onError(String errorMessage);
	}

	/**
	 * Held weakly so that a pending request does not keep the listener alive; if it has been
	 * collected by the time the result is handled, the result is dropped with a warning.
	 */
	private WeakReference<Listener> listenerRef = null;
	private FormPostRequest request = null;
	/**
	 * Never filled, so the posted form carries no fields.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public GetMobileBindCheckRequest(Listener listener) {
		super(false);
		listenerRef = new WeakReference<Listener>(listener);
	}

	@Override
	protected void parserAndTellListener() {
		Listener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("GetMobileBindCheckRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		// A non-empty error text takes priority over a stored reply; when neither is set, no
		// callback fires at all.
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				// getInt throws JSONException when Code is missing or not a number, and the catch
				// turns that into onError with the raw reply.
				listener.onSuccess(result.getInt("Code"));
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				result = null;
			}
		}
	}

	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at GetMobileBindCheckRequest.send().");
			return;
		}
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetMobileBindCheck.ashx",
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
			Logger.debug("GetMobileBindCheckRequest response :\n" + response.toString());
			GetMobileBindCheckRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Volley's message can be null or empty, for example on a bare HTTP 500; the next
			// lines then fall back to "Http error code: 500" when a network response exists.
			GetMobileBindCheckRequest.this.errorMessage = error.getMessage();
			if((GetMobileBindCheckRequest.this.errorMessage == null || GetMobileBindCheckRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				GetMobileBindCheckRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			// A failure without any text leaves both fields empty, so parserAndTellListener
			// reports nothing rather than an old reply.
			GetMobileBindCheckRequest.this.result = null;
			dispatchResult();
		}
	};
}
