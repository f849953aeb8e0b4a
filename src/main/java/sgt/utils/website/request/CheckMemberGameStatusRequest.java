package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import protocol.CheckMemberGameStatusData;
import protocol.CheckMemberGameStatusData.CheckMemberGameStatusResult;
import app.util.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 *
 * API for checking game player's status
 * the messages are in JSON format                                                                                            
 * 確認使用者狀態。
 */
public class CheckMemberGameStatusRequest extends NativeRequest {

	/**
	 * CheckMemberGameStatusRequest回傳結果callback介面。
	 */
	public interface CheckMemberGameStatusListener {
		/**
		 * CheckMemberGameStatusRequest 回傳正確結果時之callback
		 */
		public void onSuccess(int InCoin, String MarkDaily);
		/**
		 * CheckMemberGameStatusRequest 發生問題時之callback
		 * @param errorMessage 錯誤訊息
		 */
		public void onError(String errorMessage);
	}

	// listener weak reference
	private WeakReference<CheckMemberGameStatusListener> listenerRef = null; 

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
	public CheckMemberGameStatusRequest(CheckMemberGameStatusListener listener) {
		super(false);
		// The listener is held weakly. If the caller is collected before the reply, the result is
		// dropped with a warning.
		listenerRef = new WeakReference<CheckMemberGameStatusListener>(listener);
	}

	/**
	 * 解析json字串，並透過callback傳回給caller。
	 */
	@Override
	protected void parserAndTellListener() {
		CheckMemberGameStatusListener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("CheckMemberGameStatusRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// first, check if an error occurs
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
			return;
		} else if(result == null || result.length() == 0) {
			// A JSON object with no keys is reported as an error, as is a null one. This also
			// covers an error listener call that could build no message.
			listener.onError("CheckMemberGameStatusRequest reqeust has received an empty response.");
			return;
		}

		try {
			CheckMemberGameStatusResult result2 = new CheckMemberGameStatusResult();
			CheckMemberGameStatusData.parse(result, result2);
			// The parsed result is unpacked, so the listener receives inCoin and markDaily rather
			// than the result object.
			listener.onSuccess(result2.inCoin, result2.markDaily);

		} catch (JSONException e) {
			// The message is built before result is cleared. Only JSONException is turned into
			// onError.
			listener.onError("got an exception during parsing json object in response:\n" + result.toString());
			result = null;
		}
	}

	/**
	 * Called by the caller to send the request
	 */
	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			// When the website is not ready, the failure is reported through onError. No request
			// is queued.
			errorMessage = "website is not ready yet at CheckMemberGameStatusRequest.send().";
			dispatchResult();
			return;
		}

		// fire a POST request
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/CheckMemberGameStatus.ashx", 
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
			// This does nothing until send() has built a request.
			request.cancel();
		}
	}

	/**
	 * response handler callback
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject> (){
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("CheckMemberGameStatusRequest response :\n" + response);
			// the response should JSON string
			CheckMemberGameStatusRequest.this.result = response;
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
			CheckMemberGameStatusRequest.this.errorMessage = error.getMessage();
			if((CheckMemberGameStatusRequest.this.errorMessage == null || CheckMemberGameStatusRequest.this.errorMessage.isEmpty()) && 
					error.networkResponse != null) {
				// This is used only when the error has no message but a network response exists.
				CheckMemberGameStatusRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			CheckMemberGameStatusRequest.this.result = null;
			// parsing and tell listener
			dispatchResult();
		}
	};
}
