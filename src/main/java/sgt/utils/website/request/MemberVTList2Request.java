package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import protocol.MemberVTList2Data;
import protocol.MemberVTList2Data.MemberVTList2Result;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 *
 * API: MemberVTList2.ashx
 * the raw message is in JSON format
 */
public class MemberVTList2Request extends NativeRequest {

	/**
	 * MemberVTList2Request回傳結果callback介面。
	 */
	public interface MemberVTList2Listener {
		/**
		 * MemberVTList2Request 回傳正確結果時之callback
		 * @param result 取得的屬於MemberVTList2Result的物件
		 */
		public void onSuccess(MemberVTList2Result result);
		/**
		 * MemberVTList2Request 發生問題時之callback
		 * @param errorMessage 錯誤訊息
		 */
		public void onError(String errorMessage);
	}

	// listener weak reference
	private WeakReference<MemberVTList2Listener> listenerRef = null; 

	// request sent to website
	private FormPostRequest request = null;

	// the JSON response from website
	private JSONObject result = null;

	// error message
	private String errorMessage = null;

	// post form data parameters
	private int memberId = 0;
	private int type = 0;
	private String keyword = null;

	/**
	 * Constructor
	 * @param listener listener to receive result of the request
	 */
	public MemberVTList2Request(MemberVTList2Listener listener) {
		super(false);
		// The listener is held weakly. If the caller is collected before the reply, the result is
		// dropped with a warning.
		listenerRef = new WeakReference<MemberVTList2Listener>(listener);
	}

	/**
	 * 解析json字串，並透過callback傳回給caller。
	 */
	@Override
	protected void parserAndTellListener() {
		MemberVTList2Listener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("MemberVTList2Request::parserAndTellListener listener no longer existed.");
			return;
		}

		// first, check if an error occurs
		if(errorMessage != null && errorMessage.length() > 0) {
			// An error message wins over any stored result. With no message and a null result,
			// neither callback fires.
			listener.onError(errorMessage);
		} else if(result != null) {
			try {
				MemberVTList2Result result2 = new MemberVTList2Result();
				// The parsed result is passed whole to onSuccess.
				MemberVTList2Data.parse(result, result2);
				listener.onSuccess(result2);

			} catch (JSONException e) {
				// The message is built before result is cleared. Only JSONException is turned into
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
		// If the website is not ready, this only logs. No request is queued and the listener is
		// never told.
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at MemberVTList2Request.send().");
			return;
		}

		// post form data parameters
		HashMap<String, String> params = new HashMap<String, String>();
		// These values are read at send time. Without setParameter(), memberId and type are 0 and
		// keyword is null.
		MemberVTList2Data.buildParams(params, memberId, type, keyword);

		// fire a POST request
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/MemberVTList2.ashx", 
				responseListener, 
				errorListener,
				params,
				null);
		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * Set Parameter for the request
	 */
	public void setParameter(int inMemberId, int inType, String inKeyword) {
		// This only stores the values; call it before send().
		memberId = inMemberId;
		type = inType;
		keyword = inKeyword;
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
			Logger.debug("MemberVTList2Request response :\n" + response);
			// the response should JSON string
			MemberVTList2Request.this.result = response;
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
			MemberVTList2Request.this.errorMessage = error.getMessage();
			if((MemberVTList2Request.this.errorMessage == null || MemberVTList2Request.this.errorMessage.isEmpty()) && 
					error.networkResponse != null) {
				// This is the fallback used only when the error has no message but a network
				// response exists.
				MemberVTList2Request.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			MemberVTList2Request.this.result = null;
			// parsing and tell listener
			dispatchResult();
		}
	};
}
