/*
 * Logs the member out on slot 1 of the website and reports the member id named in the reply. send
 * posts an empty form to AppLogout. The Volley listeners keep the JSON reply or the error text and
 * call dispatchResult, so parserAndTellListener runs on the main thread. An error, a Code other
 * than 1, or a parse failure goes to onError, and Code 1 goes to onLogoutResult.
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
 * AppLogout.ashx: ends the member's login on the website (the token stops working); the reply names the member logged out.
 */
public final class LogoutRequest extends NativeRequest {

	public interface LogoutListener {
		void onLogoutResult(int memberId);
		void onError(String errorMessage);
	}

	/**
	 * Weak, and may wrap null when the no-argument constructor is used; both cases end in the
	 * logging branch of parserAndTellListener.
	 */
	private WeakReference<LogoutListener> listenerRef = null;
	private FormPostRequest request = null;
	/**
	 * Never filled, so the logout form is posted with no fields.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public LogoutRequest(LogoutListener listener) {
		super(false);
		listenerRef = new WeakReference<LogoutListener>(listener);
	}

	/** Sent without a listener: the outcome is only logged. */
	public LogoutRequest() {
		this(null);
	}

	@Override
	protected void parserAndTellListener() {
		LogoutListener listener = listenerRef.get();
		if(listener == null) {
			// Logs the error if there is one, else the reply; String.valueOf prints "null" when
			// neither was set.
			Logger.info("LogoutRequest: " + (errorMessage != null ? errorMessage : String.valueOf(result)));
			return;
		}
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				// Code 1 means success. A missing Code throws and is reported as a parse error;
				// for example, {"Code":0,"Message":"x"} leads to onError("x").
				if(result.getInt("Code") == 1) {
					// optInt gives 0 when MemberID is absent.
					listener.onLogoutResult(result.optInt("MemberID"));
				} else {
					listener.onError(result.optString("Message"));
				}
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				result = null;
			}
		}
	}

	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at LogoutRequest.send().");
			return;
		}
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/AppLogout.ashx",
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
			Logger.debug("LogoutRequest response :\n" + response.toString());
			LogoutRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			LogoutRequest.this.errorMessage = error.getMessage();
			// With no Volley message, the HTTP status code becomes the error text; the reply is
			// then cleared so only the error is reported.
			if((LogoutRequest.this.errorMessage == null || LogoutRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				LogoutRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			LogoutRequest.this.result = null;
			dispatchResult();
		}
	};
}
