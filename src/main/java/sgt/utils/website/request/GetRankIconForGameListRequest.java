/*
 * Fetches the list of games for rank icons by posting to "/MobileApp/GetRankActivityGameList.ashx"
 * on the base URL from getUrl(1). The Volley listeners store the JSON reply or an error text and
 * call the inherited dispatchResult. parserAndTellListener checks for an error, then for an empty
 * reply, then fills a RankIconResult through RankIconData.parse. A missing facade is reported
 * through the same dispatch path as a network failure.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import data.RankIconData;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * 取得段位游戏列表请求
 */
public class GetRankIconForGameListRequest extends NativeRequest
{
	/**
	 * Weak, so the request does not keep the listener alive.
	 */
	private WeakReference<Listener> listener = null;
	private FormPostRequest request = null;
	/**
	 * Parsed reply; it is cleared on a Volley error or a parse failure.
	 */
	private JSONObject response = null;
	/**
	 * A non-empty value is reported in place of any reply.
	 */
	private String errorMessage = null;

	/**
	 * 伺服器回應事件註冊
	 */
	public interface Listener
	{
		/**
		 * 伺服器回應查詢成功
		 *
		 * @param data 查詢結果
		 */
		void onSuccess(RankIconData.RankIconResult data);

		/**
		 * 伺服器回應查詢失敗
		 *
		 * @param message 錯誤訊息
		 */
		void onError(String message);
	}

	/**
	 * 段位游戏列表查詢事件註冊
	 *
	 * @param listener 段位游戏列表查詢事件註冊
	 */
	public GetRankIconForGameListRequest(Listener listener)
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
			Logger.debug("GetRankIconForGameListRequest response :\n" + response);
			GetRankIconForGameListRequest.this.response = response;

			// parser and tell UI from listener.
			GetRankIconForGameListRequest.this.dispatchResult();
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
			// Volley's message, or "Http error code: N" when it is empty and a network response
			// exists. If neither is available, the empty-reply branch reports the failure.
			GetRankIconForGameListRequest.this.errorMessage = error.getMessage();

			if (GetRankIconForGameListRequest.this.errorMessage == null || GetRankIconForGameListRequest.this.errorMessage.isEmpty())
				if (error.networkResponse != null)
					GetRankIconForGameListRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;

			// undo any changes that have been changed before.
			GetRankIconForGameListRequest.this.response = null;

			// parser and tell UI from listener.
			GetRankIconForGameListRequest.this.dispatchResult();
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
			Logger.warn("GetRankIconForGameListRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// Fixed order: error text, then a null or key-less reply such as "{}", then parsing. Each
		// path ends in one callback.
		if (errorMessage != null && errorMessage.length() > 0)
			listener.onError(errorMessage);
		else if (response == null || response.length() == 0)
			listener.onError("GetRankIconForGameListRequest request has received an empty response.");
		else
			try
			{
				// The result is filled in place by parse; a JSONException reports the raw reply
				// through onError.
				RankIconData.RankIconResult result = new RankIconData.RankIconResult();
				RankIconData.parse(response, result);
				listener.onSuccess(result);
			} catch (JSONException e)
			{
				// parsing error.
				listener.onError("got an exception during parsing json object in response:\n" + response.toString());

				// undo any changes that have been changed before.
				response = null;
			}
	}

	/**
	 * do GetRankIconForGameListRequest request by volley.
	 */
	public void send()
	{
		WebsiteFacade webFacade = WebsiteFacade.getInstance();

		// check content
		if (webFacade == null)
		{
			// No request is created here, so a later terminate has nothing to cancel.
			errorMessage = "website is not ready yet at GetRankIconForGameListRequest.send().";

			// parser and tell UI from listener.
			GetRankIconForGameListRequest.this.dispatchResult();
		}
		else
		{
			// The four-argument constructor sends no explicit parameter map.
			request = new FormPostRequest(
					Request.Method.POST,
					WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetRankActivityGameList.ashx",
					responseListener, errorListener);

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
