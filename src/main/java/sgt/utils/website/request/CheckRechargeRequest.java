/*
 * Asks the website for the member's pending gift order and reports its fields or an error message
 * to a strongly held callback. send queues a form post, the Volley callbacks store the reply or
 * error and call dispatchResult, and parserAndTellListener turns the stored fields into a
 * callback.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * CheckRecharge.ashx: the member's pending gift order (status, its page and image path).
 */
public final class CheckRechargeRequest extends NativeRequest {

	public interface RechargeCallback {
		void onSuccess(int status, String url, String domain, String path, String rechargeId, String paringCode);
		void onError(String errorMessage);
	}

	/** Held strongly: the callers hand inline listeners that nothing else holds. */
	private RechargeCallback listener;
	private FormPostRequest request = null;
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public CheckRechargeRequest(RechargeCallback listener) {
		super(false);
		this.listener = listener;
	}

	@Override
	protected void parserAndTellListener() {
		// A non-empty error message wins over a reply. Status is required, while the other five
		// fields read as empty strings when missing, so {"Status": 2} gives onSuccess(2, "", "",
		// "", "", "").
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				listener.onSuccess(result.getInt("Status"), result.optString("Url"), result.optString("Domain"),
						result.optString("Path"), result.optString("RechargeID"), result.optString("ParingCode"));
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				// Clearing result after a failed parse means a second parserAndTellListener call
				// reports nothing rather than repeating the error.
				result = null;
			}
		}
	}

	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at CheckRechargeRequest.send().");
			return;
		}
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/CheckRecharge.ashx",
				responseListener, errorListener, params, null);
		RequestQueueManager.getInstance().add(request);
	}

	public void terminate() {
		if(request != null) {
			// Before send the request is null and nothing happens. A canceled request delivers
			// neither reply nor error.
			request.cancel();
		}
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("CheckRechargeRequest response :\n" + response.toString());
			CheckRechargeRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			CheckRechargeRequest.this.errorMessage = error.getMessage();
			if((CheckRechargeRequest.this.errorMessage == null || CheckRechargeRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				// Falls back to the HTTP status, as in "Http error code: 404". The result is
				// cleared so a previous reply cannot be reported as this call's success.
				CheckRechargeRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			CheckRechargeRequest.this.result = null;
			dispatchResult();
		}
	};
}
