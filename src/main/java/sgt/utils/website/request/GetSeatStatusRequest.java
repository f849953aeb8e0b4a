package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import protocol.SeatStatusData;
import protocol.SeatStatusData.SeatStatusResult;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 *
 * API for getting the seating status of a table
 * the messages are in JSON format
 *
 * 取得牌桌座位狀態
 */
public class GetSeatStatusRequest extends NativeRequest {

	/**
	 * GetSeatStatusRequest回傳結果callback介面，回傳取得的資料還有是否發生錯誤。
	 */
	public interface GetSeatStatusListener {
		/**
		 * GetSeatStatusRequest 回傳正確結果時之callback
		 * @param result 取得的屬於SeatStatusResult的物件
		 */
		public void onSuccess(SeatStatusResult result);
		/**
		 * GetSeatStatusRequest 發生問題時之callback
		 * @param errorMessage 錯誤訊息
		 */
		public void onError(String errorMessage);
	}

	// listener weak reference
	private WeakReference<GetSeatStatusListener> listenerRef = null; 

	// request sent to website
	private ArrayPostRequest request = null;

	// the JSON response from website
	private JSONArray result = null;

	// error message
	private String errorMessage = null;

	// post form data parameter
	private int tableId = 0;

	// post form data parameter
	private int roomId = 0;

	// post form data parameter
	private String filter = null;

	/**
	 * Constructor
	 * @param listener listener to receive result of the request
	 */
	public GetSeatStatusRequest(GetSeatStatusListener listener) {
		super(false);
		// The listener is held weakly, so a pending request does not keep the caller alive. A
		// collected caller means the reply is dropped with a warning.
		listenerRef = new WeakReference<GetSeatStatusListener>(listener);
	}

	/**
	 * 解析json字串，並透過callback傳回給caller。
	 */
	@Override
	protected void parserAndTellListener() {
		GetSeatStatusListener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("GetSeatStatusRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// first, check if an error occurs
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
			return;
		} else if(result == null || result.length() == 0) {
			// An empty array is reported as an error, the same as a missing one. This also catches
			// the error listener's null result when it could build no message.
			listener.onError("GetSeatStatusRequest reqeust has received an empty response.");
			return;
		}

		try {
			SeatStatusResult result2 = new SeatStatusResult();
			// Only non-empty arrays reach this point.
			SeatStatusData.parse(result, result2);
			listener.onSuccess(result2);

		} catch (JSONException e) {
			// The message is built before result is cleared. Only JSONException becomes onError.
			listener.onError("got an exception during parsing json object in response:\n" + result.toString());
			result = null;
		}
	}

	/**
	 * Called by the caller to send the request
	 */
	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			// If the website is not ready, this only logs. No request is queued and neither
			// callback fires.
			Logger.warn("website is not ready yet at GetSeatStatusRequest.send().");
			return;
		}

		// post form data parameters
		HashMap<String, String> params = new HashMap<String, String>();
		// These values are read at send time. Without setParameter(), tableId and roomId are 0 and
		// filter is null.
		SeatStatusData.buildParams(params, tableId, roomId, filter);

		// fire a POST request
		request = new ArrayPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetSeatStatus.ashx", 
				responseListener, 
				errorListener,
				params,
				null);
		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * Set Parameter
	 */
	public void setParameter(int inTableId, int inRoomId, String inFilter) {
		// This only stores the values; it must precede send() to have any effect.
		tableId = inTableId;
		roomId = inRoomId;
		filter = inFilter;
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
	private Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray> (){
		@Override
		public void onResponse(JSONArray response) {
			Logger.debug("GetSeatStatusRequest response :\n" + response);
			// the response should JSON string
			GetSeatStatusRequest.this.result = response;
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
			GetSeatStatusRequest.this.errorMessage = error.getMessage();
			if((GetSeatStatusRequest.this.errorMessage == null || GetSeatStatusRequest.this.errorMessage.isEmpty()) && 
					error.networkResponse != null) {
				// This is used only when the error has no message and a network response exists.
				GetSeatStatusRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GetSeatStatusRequest.this.result = null;
			// parsing and tell listener
			dispatchResult();
		}
	};
}
