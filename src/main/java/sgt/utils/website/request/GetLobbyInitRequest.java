package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import protocol.LobbyInitData;
import protocol.LobbyInitData.LobbyInitResult;
import app.util.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**         
 *
 * Api for getting lobby init data from server.
 * the messages are in JSON format                                                                                                                    
 * 向網站索取大廳內相關資料。
 */
public final class GetLobbyInitRequest extends NativeRequest {

	/**
	 * GetLobbyInitRequest回傳結果callback介面。
	 */
	public interface GetLobbyInitListener {
		/**
		 * GetLobbyInitRequest 回傳正確結果時之callback - JSON Format
		 * @param rawResponse 取得內容的整個字串
		 */
		public void onRawResponse(String rawResponse);
		/**
		 * GetLobbyInitRequest 回傳正確結果時之callback
		 * @param result 取得的屬於LobbyInitResult的物件
		 */
		public void onSuccess(LobbyInitResult result);
		/**
		 * GetLobbyInitRequest 發生問題時之callback
		 * @param errorMessage 錯誤訊息
		 */
		public void onError(String errorMessage);
	}

	// listener weak reference
	private WeakReference<GetLobbyInitListener> listenerRef = null; 

	// request sent to website
	private FormPostRequest request = null;

	// the JSON response from website
	private JSONObject result = null;

	// error message
	private String errorMessage = null;

	/**
	 * Constructor
	 * @param listener listener to receive result of the request
	 */
	public GetLobbyInitRequest(GetLobbyInitListener listener) {
		super(false);
		// The listener is held weakly. If the caller is collected before the reply, the result is
		// dropped with a warning.
		listenerRef = new WeakReference<GetLobbyInitListener>(listener);
	}

	/**
	 * 解析json字串，並透過callback傳回給caller。
	 */
	@Override
	protected void parserAndTellListener() {
		GetLobbyInitListener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("GetLobbyInitRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// first, check if an error occurs
		if(errorMessage != null && errorMessage.length() > 0) {
			// An error message takes precedence over any stored result. If both are empty, neither
			// callback fires.
			listener.onError(errorMessage);
		} else if(result != null) {
			// then, try to extract the information in the response
			try {
				// call onRawResponse callback
				listener.onRawResponse(result.toString());
				// call onSuccess callback
				LobbyInitResult result2 = new LobbyInitResult();
				// onRawResponse has already run by this point. A JSONException from parse
				// therefore gives the listener onRawResponse followed by onError.
				LobbyInitData.parse(result, result2);
				listener.onSuccess(result2);
			} catch (JSONException e) {
				// The message is built from result before it is cleared. Only JSONException is
				// reported this way.
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				result = null;
			}
		}
	}

	/**
	 * Called by the caller to send the request
	 */
	public void send() {
		// If the website is not ready, this only logs. Nothing is queued and the listener hears
		// nothing.
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at GetLobbyInitRequest.send().");
			return;
		}

		// fire a POST request
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetLobbyInitData.ashx", 
				responseListener, 
				errorListener);
		// No form parameters are sent for this request.
		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * Kill current worker
	 */
	public void terminate() {
		if(request != null) {
			// This does nothing when send() has not yet built a request.
			request.cancel();
		}
	}

	/**
	 * response handler callback
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject> (){
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("GetLobbyInitRequest response :\n" + response.toString());
			// the response should JSON string
			GetLobbyInitRequest.this.result = response;
			// parsing and update data
			dispatchResult();
		}
	};

	/**
	 * an error handler callback
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			GetLobbyInitRequest.this.errorMessage = error.getMessage();
			if((GetLobbyInitRequest.this.errorMessage == null || GetLobbyInitRequest.this.errorMessage.isEmpty()) && 
					error.networkResponse != null) {
				// This is the fallback used only when the error has no message but a network
				// response exists. Otherwise errorMessage stays empty and no callback fires.
				GetLobbyInitRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GetLobbyInitRequest.this.result = null;
			// parsing and tell listener
			dispatchResult();
		}
	};
}
