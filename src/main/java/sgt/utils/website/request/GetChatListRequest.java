/*
 * Fetches the member's chat rooms and reports both the raw reply text and the parsed room list to
 * a weakly held listener. send posts an empty plain form to the slot 1 address. The Volley
 * listeners store the reply in result or an error text in errorMessage, then call dispatchResult.
 * parserAndTellListener turns each element of the reply's "List" array into a ChatRoomInfo.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import sgt.utils.website.model.ChatRoomInfo;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * GetChatList.ashx: the chat rooms (groups) the member belongs to.
 */
public final class GetChatListRequest extends NativeRequest {

	public interface Listener {
		void onRawResponse(String rawResponse);
		void onSuccess(List<ChatRoomInfo> chatRoomList);
		void onError(String errorMessage);
	}

	/**
	 * Weakly held, so a listener nobody else references can be collected while a request is
	 * pending. Its result is then skipped.
	 */
	private WeakReference<Listener> listenerRef = null;
	private FormPostRequest request = null;
	/**
	 * Never filled, so the form is always posted with no fields.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public GetChatListRequest(Listener listener) {
		super(false);
		listenerRef = new WeakReference<Listener>(listener);
	}

	@Override
	protected void parserAndTellListener() {
		Listener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("GetChatListRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		// An error is reported first. With no error and no result, no listener method is called.
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				// The raw text is delivered before parsing, so the listener receives it even when
				// parsing then fails and onError follows.
				listener.onRawResponse(result.toString());
				// "List" must be present as an array, and each element must be an object. Any
				// failure discards the partial list and reports the whole reply instead.
				JSONArray rooms = result.getJSONArray("List");
				List<ChatRoomInfo> list = new ArrayList<ChatRoomInfo>();
				for(int i = 0; i < rooms.length(); i++) {
					list.add(ChatRoomInfo.parse(rooms.getJSONObject(i)));
				}
				listener.onSuccess(list);
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				// The unparseable reply is dropped once it has been reported.
				result = null;
			}
		}
	}

	public void send() {
		// Returns quietly with a warning when the website facade is not available yet.
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at GetChatListRequest.send().");
			return;
		}
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetChatList.ashx",
				responseListener, errorListener, params, null);
		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * Has no effect until send has stored a request.
	 */
	public void terminate() {
		if(request != null) {
			request.cancel();
		}
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("GetChatListRequest response :\n" + response.toString());
			GetChatListRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			GetChatListRequest.this.errorMessage = error.getMessage();
			if((GetChatListRequest.this.errorMessage == null || GetChatListRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				GetChatListRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			// Clearing result keeps an older reply from being parsed after this failure.
			GetChatListRequest.this.result = null;
			dispatchResult();
		}
	};
}
