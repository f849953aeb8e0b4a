package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import protocol.SetMemberTalkCountData;
import protocol.SetMemberTalkCountData.SetMemberTalkCountResult;
import app.util.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * API: SetMemberTalkCount.ashx
 * the messages are in JSON format
 */
public final class SetMemberIMInfoRequest extends NativeRequest {

	/**
	 * SetMemberIMInfoRequest回傳結果callback介面。
	 */
	public interface SetMemberIMInfoListener {
		/**
		 * SetMemberIMInfoRequest 回傳正確結果時之callback
		 * @param result 取得的屬於SetMemberTalkCountResult的物件
		 */
		public void onSuccess(SetMemberTalkCountResult result);
		/**
		 * SetMemberIMInfoRequest 發生問題時之callback
		 * @param errorMessage 錯誤訊息
		 */
		public void onError(String errorMessage);
	}

	// listener
	private SetMemberIMInfoListener listener = null; 

	// request sent to website
	private FormPostRequest request = null;

	// the JSON response from website
	private JSONObject result = null;

	// error message
	private String errorMessage = null;

	// post form data parameters: the member's sent chat counts (private, sub, one-on-one)
	private int privateCount = 0;
	private int subCount = 0;
	private int oneOnOneCount = 0;

	/**
	 * Constructor
	 * @param listener listener to receive result of the request
	 */
	public SetMemberIMInfoRequest(SetMemberIMInfoListener listener) {
		super(false);
		// This is a strong reference, so the listener stays alive as long as this request does.
		// The null check below only catches a null passed here.
		this.listener = listener;
	}

	/**
	 * 解析json字串，並透過callback傳回給caller。
	 */
	@Override
	protected void parserAndTellListener() {
		if(listener == null) {
			Logger.warn("SetMemberIMInfoRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// first, check if an error occurs
		if(errorMessage != null && errorMessage.length() > 0) {
			// An error message wins over any stored result. With no message and a null result,
			// neither callback fires.
			listener.onError(errorMessage);
		} else if(result != null) {
			// then, try to extract the information in the response
			try {
				// call onSuccess callback
				SetMemberTalkCountResult result2 = new SetMemberTalkCountResult();
				// The parsed result is passed whole to onSuccess.
				SetMemberTalkCountData.parse(result, result2);
				listener.onSuccess(result2);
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
		if(WebsiteFacade.getInstance() == null) {
			// When the website is not ready, the caller gets onError instead of silence. No
			// request is queued.
			errorMessage = "website is not ready yet at SetMemberIMInfoRequest.send().";
			dispatchResult();
			return;
		}

		// post form data parameters
		HashMap<String, String> params = new HashMap<String, String>();
		// These values are read at send time. Without setParameter(), the counts are sent as 0.
		SetMemberTalkCountData.buildParams(params, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID),
				privateCount, subCount, oneOnOneCount);

		// fire a POST request
		request = new FormPostRequest(Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/SetMemberTalkCount.ashx", 
				responseListener, 
				errorListener,
				params,
				null);
		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * Set parameter for the request
	 */
	public void setParameter(int inPrivateCount, int inSubCount, int inOneOnOneCount) {
		// This only stores the values; it must precede send().
		privateCount = inPrivateCount;
		subCount = inSubCount;
		oneOnOneCount = inOneOnOneCount;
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
			Logger.debug("SetMemberIMInfoRequest response :\n" + response.toString());
			// the response should JSON string
			SetMemberIMInfoRequest.this.result = response;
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
			SetMemberIMInfoRequest.this.errorMessage = error.getMessage();
			if((SetMemberIMInfoRequest.this.errorMessage == null || SetMemberIMInfoRequest.this.errorMessage.isEmpty()) && 
					error.networkResponse != null) {
				// This is the fallback used only when the error has no message and a network
				// response exists.
				SetMemberIMInfoRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			SetMemberIMInfoRequest.this.result = null;
			// parsing and tell listener
			dispatchResult();
		}
	};
}
