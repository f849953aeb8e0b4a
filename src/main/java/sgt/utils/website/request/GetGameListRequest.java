/*
 * Requests the lobby's game list by form-POSTing an optional ListType field. A weakly held
 * listener gets first the raw JSON text and then a parsed GetGameList.GameListResult. Parameters
 * live in the params map, which persists across sends, so setParameter must come before send. The
 * Volley listeners store replies and failures, and parserAndTellListener reports them once
 * dispatchResult is called.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import sgt.utils.website.api.GetGameList;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * GetGameList.ashx: the games of the lobby, with the hot and new lists.
 */
public final class GetGameListRequest extends NativeRequest {

	public interface Listener {
		void onRawResponse(String rawResponse);
		void onSuccess(GetGameList.GameListResult data);
		void onError(String errorMessage);
	}

	private WeakReference<Listener> listenerRef = null;
	private FormPostRequest request = null;
	/**
	 * Kept for the object's life: a ListType set once is sent on every later send, and none is
	 * sent if setParameter was never called.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public GetGameListRequest(Listener listener) {
		super(false);
		listenerRef = new WeakReference<Listener>(listener);
	}

	/** The list type: 2 for VIP members, 1 for the others. */
	public void setParameter(int listType) {
		// Stored as text, so 2 becomes "2"; a second call replaces the first value.
		params.put("ListType", String.valueOf(listType));
	}

	@Override
	protected void parserAndTellListener() {
		Listener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("GetGameListRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				// The raw text goes out before parsing, so for the same reply the listener may get
				// onRawResponse and then onError if parsing fails.
				listener.onRawResponse(result.toString());
				GetGameList.GameListResult data = new GetGameList.GameListResult();
				GetGameList.parse(result, data);
				listener.onSuccess(data);
			} catch (JSONException e) {
				// After a parse failure onSuccess is not called, and result is set to null.
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				result = null;
			}
		}
	}

	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at GetGameListRequest.send().");
			return;
		}
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetGameList.ashx",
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
			Logger.debug("GetGameListRequest response :\n" + response.toString());
			GetGameListRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// An empty Volley message falls back to the HTTP status, for example "Http error code:
			// 500", when a reply was received.
			GetGameListRequest.this.errorMessage = error.getMessage();
			if((GetGameListRequest.this.errorMessage == null || GetGameListRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				GetGameListRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GetGameListRequest.this.result = null;
			dispatchResult();
		}
	};
}
