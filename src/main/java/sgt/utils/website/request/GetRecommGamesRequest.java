/*
 * Posts an empty form to GetRecommGames.ashx and hands the whole JSON reply to a listener. send
 * builds the request on WebsiteFacade.getUrl(1) and queues it. The Volley callbacks store the
 * reply or an error text and call dispatchResult. parserAndTellListener reports the error or,
 * after checking that Code is present, passes on the reply. terminate cancels the queued request.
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
 * GetRecommGames.ashx: the games recommended to this member (the reply as it came).
 */
public final class GetRecommGamesRequest extends NativeRequest {

	public interface Listener {
		void onSuccess(JSONObject responseJson);
		void onError(String errorMessage);
	}

	/** Held strongly: the callers hand inline listeners that nothing else holds. */
	private Listener listener;
	private FormPostRequest request = null;
	/**
	 * Never filled, so the form carries no fields.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public GetRecommGamesRequest(Listener listener) {
		super(false);
		this.listener = listener;
	}

	@Override
	protected void parserAndTellListener() {
		// A non-empty error text is reported first; with no error and no reply, no callback fires.
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				// The value is discarded; the call only checks that Code exists and is numeric, so
				// a reply without it goes to onError instead of onSuccess.
				result.getInt("Code");
				// The JSONObject is passed as received, and the listener reads its own fields.
				listener.onSuccess(result);
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				// The rejected reply is dropped after it has been reported.
				result = null;
			}
		}
	}

	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at GetRecommGamesRequest.send().");
			return;
		}
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetRecommGames.ashx",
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
			Logger.debug("GetRecommGamesRequest response :\n" + response.toString());
			GetRecommGamesRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			GetRecommGamesRequest.this.errorMessage = error.getMessage();
			if((GetRecommGamesRequest.this.errorMessage == null || GetRecommGamesRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				GetRecommGamesRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			// Clearing result means a failure without text produces no callback rather than a
			// stale success.
			GetRecommGamesRequest.this.result = null;
			dispatchResult();
		}
	};
}
