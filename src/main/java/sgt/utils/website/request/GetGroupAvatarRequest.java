/*
 * Asks the website which members' avatars make up each listed chat group's icon, sending all
 * groups as one JSON text field. The parsed GroupAvatarData.GroupAvatarResult list goes to the
 * listener. setParameter must run before send, since it fills the params map that send posts. The
 * Volley listeners store the reply or an error text and call the inherited dispatchResult, and
 * parserAndTellListener reports to the listener.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import df.GroupAvatarData;
import java.util.List;
import org.json.JSONArray;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * GetGroupAvatar.ashx: the members whose avatars make each chat group's icon.
 */
public final class GetGroupAvatarRequest extends NativeRequest {

	public interface Listener {
		void onSuccess(List<GroupAvatarData.GroupAvatarResult> dataList);
		void onError(String errorMessage);
	}

	/** Held strongly: the callers hand inline listeners that nothing else holds. */
	private Listener listener;
	private FormPostRequest request = null;
	private final Map<String, String> params = new HashMap<String, String>();
	private JSONObject result = null;
	private String errorMessage = null;

	public GetGroupAvatarRequest(Listener listener) {
		super(false);
		this.listener = listener;
	}

	/** The groups to ask about, sent as "Groups": [{"GroupID", "Members": [...]}]. */
	public void setParameter(List<GroupAvatarData.GroupAvatarItem> items) {
		// Each item becomes one object, in list order; two items give a two-element array, and an
		// empty list posts the text [].
		JSONArray groups = new JSONArray();
		for(GroupAvatarData.GroupAvatarItem item : items) {
			JSONObject group = new JSONObject();
			try {
				group.put("GroupID", item.groupId);
				group.put("Members", new JSONArray(item.members));
			} catch (JSONException e) {
				// A failed put is only logged and the object is still appended, so that group may
				// be sent without Members.
				Logger.warn("GetGroupAvatarRequest::setParameter " + e.getMessage());
			}
			groups.put(group);
		}
		// The array is posted as text under one form key; calling setParameter again replaces it.
		params.put("Groups", groups.toString());
	}

	@Override
	protected void parserAndTellListener() {
		// The error text takes precedence; if neither field was set, no callback fires.
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				listener.onSuccess(GroupAvatarData.parse(result));
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				result = null;
			}
		}
	}

	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at GetGroupAvatarRequest.send().");
			return;
		}
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetGroupAvatar.ashx",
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
			Logger.debug("GetGroupAvatarRequest response :\n" + response.toString());
			GetGroupAvatarRequest.this.result = response;
			dispatchResult();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// When Volley supplies no message but an HTTP reply exists, the status code becomes
			// the message.
			GetGroupAvatarRequest.this.errorMessage = error.getMessage();
			if((GetGroupAvatarRequest.this.errorMessage == null || GetGroupAvatarRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				GetGroupAvatarRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GetGroupAvatarRequest.this.result = null;
			dispatchResult();
		}
	};
}
