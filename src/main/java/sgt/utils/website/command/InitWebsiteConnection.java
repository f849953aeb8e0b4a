package sgt.utils.website.command;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;


import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.request.FormPostRequest;

/**
 * Opens the logged-in member's connection to the website (ConnectWebsite.ashx): once the website
 * accepts the session, the request queue counts as initialized and onConnected is told; a refusal
 * or a network failure gives onError.
 */
public final class InitWebsiteConnection extends NativeCommand {

	public interface Listener {
		void onConnected();
		void onError(String errorMessage);
		void onDisconnected();
		void onMessage(String message);
		void onClosed();
		void onWarning(String warning);
		void onProgress(String progressMessage);
	}

	/** Held strongly: InitializeActivity hands an inline listener that nothing else holds. */
	private final Listener listener;
	private final String host;
	private FormPostRequest request = null;
	private JSONObject result = null;
	private String errorMessage = null;

	/**
	 * @param host the connection's address; null uses the website's slot 1
	 */
	public InitWebsiteConnection(Listener listener, String host) {
		super(false);
		this.listener = listener;
		this.host = host;
	}

	public void execute() {
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at InitWebsiteConnection.execute().");
			return;
		}
		String base = host != null ? host : WebsiteFacade.getInstance().getUrl(1);
		request = new FormPostRequest(Request.Method.POST, base + "/MobileApp/ConnectWebsite.ashx",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						result = response;
						dispatchResult();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						errorMessage = error.getMessage();
						if((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
							errorMessage = "Http error code: " + error.networkResponse.statusCode;
						}
						if(errorMessage == null || errorMessage.isEmpty()) {
							errorMessage = error.toString();
						}
						dispatchResult();
					}
				});
		RequestQueueManager.getInstance().add(request);
	}

	public void terminate() {
		if(request != null) {
			request.cancel();
		}
	}

	@Override
	protected void parserAndTellListener() {
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			if(result.optInt("Code") == 1) {
				RequestQueueManager.getInstance().init();
				listener.onConnected();
			} else {
				listener.onError(result.optString("Message"));
			}
		}
	}
}
