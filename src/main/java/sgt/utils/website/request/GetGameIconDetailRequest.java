/*
 * Posts an empty form to the game-icon-detail endpoint and hands the parsed list of
 * GameIconResponse.GameIconEntry to a weakly held listener. First send queues the request. One of
 * the two Volley listeners then stores either result or errorMessage and calls the inherited
 * dispatchResult. Finally parserAndTellListener chooses onError or onSuccess. terminate cancels
 * the last queued request, if there is one.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import data.GameIconResponse;
import java.util.List;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * GetGameIconDetail.ashx: how the lobby shows each game's icon.
 */
public final class GetGameIconDetailRequest extends NativeRequest {

	public interface Listener {
		void onSuccess(List<GameIconResponse.GameIconEntry> data);
		void onError(String errorMessage);
	}

	/**
	 * Only a weak reference: once the listener object is gone, the reply is dropped with a warning
	 * instead of being delivered.
	 */
	private WeakReference<Listener> listenerRef = null;
	private FormPostRequest request = null;
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public GetGameIconDetailRequest(Listener listener) {
		super(false);
		listenerRef = new WeakReference<Listener>(listener);
	}

	@Override
	protected void parserAndTellListener() {
		Listener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("GetGameIconDetailRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		// errorMessage is checked first, so if both fields were set the error is reported; with
		// neither set, nothing is reported.
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				// GameIconResponse.parse builds the whole list before onSuccess is called, so on a
				// JSONException the listener gets only onError.
				listener.onSuccess(GameIconResponse.parse(result));
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				result = null;
			}
		}
	}

	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at GetGameIconDetailRequest.send().");
			return;
		}
		// Each send builds a fresh FormPostRequest and overwrites request, so terminate cancels
		// only the latest one.
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetGameIconDetail.ashx",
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
			Logger.debug("GetGameIconDetailRequest response :\n" + response.toString());
			GetGameIconDetailRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			GetGameIconDetailRequest.this.errorMessage = error.getMessage();
			if((GetGameIconDetailRequest.this.errorMessage == null || GetGameIconDetailRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				GetGameIconDetailRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GetGameIconDetailRequest.this.result = null;
			dispatchResult();
		}
	};
}
