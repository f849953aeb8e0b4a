package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import data.GetGiftResponse;
import data.GetGiftResponse.GetGiftResult;
import sgt.utils.website.model.Gift;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * API for getting all gifts
 * the messages are in JSON format                                                               
 * 取得所有贈與資料。
 */
public class GetAllGiftsRequest extends NativeRequest {

	/**
	 * GetAllGiftsRequest回傳結果callback介面。
	 */
	public interface GetAllGiftsListener {
		/**
		 * GetAllGifts 回傳正確結果時之callback
		 * @param result 回傳結果
		 */
		public void onSuccess(GetGiftResult result);
		/**
		 * GetAllGifts 發生問題時之callback
		 * @param errorMessage 錯誤訊息
		 */
		public void onError(String errorMessage);
	}

	// listener weak reference
	private WeakReference<GetAllGiftsListener> listenerRef = null;

	// request sent to website
	private FormPostRequest request = null;

	// the JSON response from website
	private JSONObject result = null;

	// error message
	private String errorMessage = null;

	/**
	 * The listener is held weakly, so a pending request does not keep the caller alive. A
	 * collected caller means the reply is dropped with a warning.
	 */
	public GetAllGiftsRequest(GetAllGiftsListener listener) {
		super(false);
		listenerRef = new WeakReference<GetAllGiftsListener>(listener);
	}

	/**
	 * 解析json字串，並透過callback傳回給caller。
	 */
	@Override
	protected void parserAndTellListener() {
		GetAllGiftsListener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("GetAllGiftsRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// first, check if an error occurs
		if(errorMessage != null && errorMessage.length() > 0) {
			// An error message wins over any stored result. With no message and a null result,
			// neither callback fires.
			listener.onError(errorMessage);
		} else if(result != null){
			try {
				GetGiftResult result2 = new GetGiftResult();
				GetGiftResponse.parse(result, result2);

				listener.onSuccess(result2);
			} catch (JSONException e) {
				// The message is built before result is cleared. Only JSONException becomes
				// onError.
				listener.onError("got an exception during parsing json object in response:\n" + result.toString());
				result = null;
			}
		}
	}

	/**
	 * Called by the caller to send the request
	 */
	public void send() {
		if(WebsiteFacade.getInstance() == null) {
			// When the website is not ready, the caller hears about it through onError. Nothing is
			// queued.
			errorMessage = "website is not ready yet at GetAllGiftsRequest.send().";
			dispatchResult();
			return;
		}

		// fire a POST request
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetAllGifts.ashx", 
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

	private List<Gift> gifts;

	public void setParameter(List<Gift> gifts) {
		this.gifts = gifts;
	}

	/**
	 * response handler callback
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject> (){
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("GetAllGiftsRequest response :\n" + response);
			// the response should JSON string
			GetAllGiftsRequest.this.result = response;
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
			GetAllGiftsRequest.this.errorMessage = error.getMessage();
			if((GetAllGiftsRequest.this.errorMessage == null || GetAllGiftsRequest.this.errorMessage.isEmpty()) &&
					error.networkResponse != null) {
				// This is the fallback used only when the error has no message and a network
				// response exists.
				GetAllGiftsRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GetAllGiftsRequest.this.result = null;
			// parsing and tell listener
			dispatchResult();
		}
	};
}
