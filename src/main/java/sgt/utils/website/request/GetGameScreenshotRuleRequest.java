/*
 * Loads the limits for saved game screenshots by posting to
 * "/MobileApp/GetUploadHallOfFameLogRule.ashx" on the base URL from getUrl(1). The Volley
 * listeners store the JSON reply or an error text and call the inherited dispatchResult.
 * parserAndTellListener reads the reply's ResultCode and Data object and reports either two
 * integer limits through onRuleLoaded or a message through onError. A missing facade is reported
 * through the same dispatch path, so the listener still hears back.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * 取得遊戲截圖存取限制請求
 */
public class GetGameScreenshotRuleRequest extends NativeRequest
{
	/**
	 * Weak, so a pending request does not keep the listener alive.
	 */
	private WeakReference<Listener> listener = null;
	private FormPostRequest request = null;
	/**
	 * JSON reply; it is set to null on a Volley error or a parse failure.
	 */
	private JSONObject response = null;
	private String errorMessage = null;

	/**
	 * 伺服器連線回應事件註冊
	 */
	public interface Listener
	{
		/**
		 * 遊戲截圖存取限制設定讀取完成
		 *
		 * @param winLoseMaxSavedNumOfRecord 輸贏紀錄儲存上限
		 * @param gameRankMaxSavedNumOfRecord 天梯分數儲存上限
		 */
		void onRuleLoaded(int winLoseMaxSavedNumOfRecord, int gameRankMaxSavedNumOfRecord);

		/**
		 * 取得遊戲截圖存取限制失敗
		 *
		 * @param errorMessage 錯誤訊息
		 */
		void onError(String errorMessage);
	}

	/**
	 * 取得遊戲截圖存取限制事件註冊
	 *
	 * @param listener 取得遊戲截圖存取限制事件註冊
	 */
	public GetGameScreenshotRuleRequest(Listener listener)
	{
		super(false);
		this.listener = new WeakReference<>(listener);
	}

	/**
	 * 回應事件註冊
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			Logger.debug("GetGameScreenshotRuleRequest response :\n" + response);
			GetGameScreenshotRuleRequest.this.response = response;

			// parser and tell UI from listener.
			GetGameScreenshotRuleRequest.this.dispatchResult();
		}
	};

	/**
	 * 錯誤事件註冊
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			// Prefers Volley's message, then "Http error code: N" if a network response exists.
			GetGameScreenshotRuleRequest.this.errorMessage = error.getMessage();

			if (GetGameScreenshotRuleRequest.this.errorMessage == null || GetGameScreenshotRuleRequest.this.errorMessage.isEmpty())
				if (error.networkResponse != null)
					GetGameScreenshotRuleRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;

			// undo any changes that have been changed before.
			GetGameScreenshotRuleRequest.this.response = null;

			// parser and tell UI from listener.
			GetGameScreenshotRuleRequest.this.dispatchResult();
		}
	};

	/**
	 * parse data and then tell upper layer.
	 */
	@Override
	protected void parserAndTellListener()
	{
		Listener listener = this.listener.get();
		if (listener == null)
		{
			Logger.warn("GetGameScreenshotRuleRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// No empty-reply check here. When errorMessage and response are both null, no callback
		// runs.
		if (errorMessage != null && errorMessage.length() > 0)
			listener.onError(errorMessage);
		else if (response != null)
		{
			try
			{
				// Data is read before ResultCode. A reply with no "Data" object therefore lands in
				// the catch as a parsing error, even when it only carries a failure code.
				JSONObject data = response.getJSONObject("Data");
				int resultCode = response.getInt("ResultCode");

				// Only ResultCode 1 counts as success. For example,
				// {"ResultCode":1,"Data":{"BetRule":30,"WinRateRule":10}} leads to
				// onRuleLoaded(30, 10).
				if (resultCode == 1)
				{
					// request successfully
					int winLoseMaxSavedNumOfRecord = data.getInt("BetRule");
					// BetRule fills the first listener argument and WinRateRule fills the second,
					// in that order.
					int gameRankMaxSavedNumOfRecord = data.getInt("WinRateRule");

					listener.onRuleLoaded(winLoseMaxSavedNumOfRecord, gameRankMaxSavedNumOfRecord);
				}
				else
				{
					// request failed
					String resultMessage = data.getString("ResultMsg");
					// The failure text is read from Data.ResultMsg, not from the top level. A
					// missing ResultMsg also ends in the catch.
					listener.onError("GetGameScreenshotRuleRequest error :" + resultMessage);
				}
			} catch (JSONException e)
			{
				// parsing error.
				listener.onError("got an exception during parsing json object in response:\n" + response.toString());

				// undo any changes that have been changed before.
				response = null;
			}
		}
	}

	/**
	 * do GetGameScreenshotRuleRequest request by volley.
	 */
	public void send()
	{
		WebsiteFacade webFacade = WebsiteFacade.getInstance();

		// check content
		if (webFacade == null)
		{
			// Setting the message and dispatching makes the listener receive onError without any
			// network call.
			errorMessage = "website is not ready yet at GetGameScreenshotRuleRequest.send().";

			// parser and tell UI from listener.
			GetGameScreenshotRuleRequest.this.dispatchResult();
		}
		else
		{
			// Both the parameter map and the last argument are passed as null.
			request = new FormPostRequest(
					Request.Method.POST,
					WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetUploadHallOfFameLogRule.ashx",
					responseListener, errorListener, null, null);

			RequestQueueManager.getInstance().add(request);
		}
	}

	/**
	 * terminate current processing class.
	 */
	public void terminate()
	{
		if (request != null)
		{
			// Does nothing before a request is queued.
			request.cancel();
		}
	}
}
