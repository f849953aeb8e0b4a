package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import protocol.ADByPointData;
import protocol.ADByPointData.ADByPointItem;
import protocol.ADByPointData.ADByPointResult;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 *
 * API for getting ad by point
 * 向網站索取廣告相關資料
 */
public class GetADByPointRequest extends NativeRequest {

	/**
	 * GetADByPointRequest回傳結果callback介面。
	 */
	public interface GetADByPointListener {
		/**
		 * GetADByPointRequest 回傳正確結果時之callback
		 */
		public void onSuccess(int position, String adURL, List<ADByPointItem> iconPaths);
		/**
		 * GetADByPointRequest 發生問題時之callback
		 * @param errorMessage 錯誤訊息
		 */
		public void onError(String errorMessage);
	}

	// listener weak reference
	private WeakReference<GetADByPointListener> listenerRef = null; 

	// request sent to website
	private FormPostRequest request = null;

	// the JSON response from website
	private JSONObject result = null;

	// error message
	private String errorMessage = null;

	// post form data parameters
	private int adType = 0;
	private int positionX = 0;
	private int positionY = 0;
	private int zoneId = 0;

	/**
	 * Constructor
	 * @param listener listener to get result of getting ad by point request
	 */
	public GetADByPointRequest(GetADByPointListener listener) {
		super(false);
		// The listener is held weakly, so the caller is not kept alive by a pending request. Once
		// the caller is collected, the reply is dropped with a warning.
		listenerRef = new WeakReference<GetADByPointListener>(listener);
	}

	/**
	 * 解析json字串，並透過callback傳回給caller。
	 */
	@Override
	protected void parserAndTellListener() {
		GetADByPointListener listener = listenerRef.get();
		if(listener == null) {
			Logger.warn("GetADByPointRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// first, check if an error occurs
		if(errorMessage != null && errorMessage.length() > 0) {
			listener.onError(errorMessage);
		} else if(result != null) {
			// There is no error-message check on result being null here. An error with no message
			// and no network response leaves both null, and then neither callback fires.
			try {
				ADByPointResult result2 = new ADByPointResult();
				ADByPointData.parse(result, result2);
				// The parsed result is unpacked, so the listener receives position, adUrl and
				// items rather than the result object.
				listener.onSuccess(result2.position, result2.adUrl, result2.items);
			} catch (JSONException e) {
				// The message is built before result is cleared. Only JSONException is caught.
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
		// never called.
		if(WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at GetADByPointRequest.send().");
			return;
		}

		// post form data parameters
		HashMap<String, String> params = new HashMap<String, String>();
		// These values are read at send time. Fields not set through setParameter() are sent as 0.
		ADByPointData.buildParams(params, adType, positionX, positionY, zoneId);

		// fire a POST request
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetADByPoint.ashx", 
				responseListener, 
				errorListener,
				params,
				null);
		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * This only stores the values; call it before send().
	 */
	public void setParameter(int inAdType, int inPositionX, int inPositionY, int inZoneId) {
		adType = inAdType;
		positionX = inPositionX;
		positionY = inPositionY;
		zoneId = inZoneId;
	}

	/**
	 * Kill current worker
	 */
	public void terminate() {
		// This does nothing until send() has built a request.
		if(request != null) {
			request.cancel();
		}
	}

	/**
	 * response handler callback
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject> (){
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("GetADByPointRequest response :\n" + response);
			// the response should JSON string
			GetADByPointRequest.this.result = response;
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
			GetADByPointRequest.this.errorMessage = error.getMessage();
			if((GetADByPointRequest.this.errorMessage == null || GetADByPointRequest.this.errorMessage.isEmpty()) && 
					error.networkResponse != null) {
				// This is the fallback used only when the error has no message and a network
				// response exists.
				GetADByPointRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GetADByPointRequest.this.result = null;
			// parsing and tell listener
			dispatchResult();
		}
	};
}
