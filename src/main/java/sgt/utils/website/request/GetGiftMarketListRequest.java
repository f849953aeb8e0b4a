/*
 * Fetches the gift market list for a gift type and classification. setParameter stores the two
 * values, and send turns them into form fields through GiftMarketApi.putParameters, then posts
 * them to "/MobileApp/GetGiftMarketList.ashx" on the base URL from getUrl(1). The Volley listeners
 * store the JSON reply or an error text and call the inherited dispatchResult.
 * parserAndTellListener then reports the result of GiftMarketApi.parse or the error.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import data.GiftMarketApi;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class GetGiftMarketListRequest extends NativeRequest
{
	/**
	 * Weak, so the listener can be collected while the request is pending.
	 */
	private WeakReference<Listener> listener = null;
	private FormPostRequest request = null;
	private JSONObject response = null;
	private String errorMessage = null;
	/**
	 * Gift type; it is 0 until setParameter is called.
	 */
	private int type = 0;
	/**
	 * Gift classification; it is 0 until setParameter is called.
	 */
	private int subType = 0;

	/**
	 * 伺服器回應事件註冊
	 */
	public interface Listener
	{
		void onSuccess(GiftMarketApi.GiftMarketListResult giftMarketListResult);

		void onError(String errorMessage);
	}

	/**
	 * 取得禮物市集清單
	 *
	 * @param listener 取得禮物市集清單事件註冊
	 */
	public GetGiftMarketListRequest(GetGiftMarketListRequest.Listener listener)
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
			Logger.debug("GetGiftMarketListRequest response :\n" + response);
			GetGiftMarketListRequest.this.response = response;

			// parser and tell UI from listener.
			GetGiftMarketListRequest.this.dispatchResult();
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
			// Volley's message, or "Http error code: N" when that message is empty and a network
			// response exists.
			GetGiftMarketListRequest.this.errorMessage = error.getMessage();

			if (GetGiftMarketListRequest.this.errorMessage == null || GetGiftMarketListRequest.this.errorMessage.isEmpty())
				if (error.networkResponse != null)
					GetGiftMarketListRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;

			// undo any changes that have been changed before.
			GetGiftMarketListRequest.this.response = null;

			// parser and tell UI from listener.
			GetGiftMarketListRequest.this.dispatchResult();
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
			Logger.warn("GetGiftMarketListRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// No empty-reply check. A "{}" reply goes to GiftMarketApi.parse, and with no error and no
		// reply, nothing is reported.
		if (errorMessage != null && errorMessage.length() > 0)
			listener.onError(errorMessage);
		else if (response != null)
		{
			try
			{
				// parse returns the result object directly, rather than filling one that was
				// passed in.
				listener.onSuccess(GiftMarketApi.parse(response));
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
	 * do GetGiftMarketListRequest request by volley.
	 */
	public void send()
	{
		WebsiteFacade webFacade = WebsiteFacade.getInstance();

		// check content
		if (webFacade == null)
		{
			// Returns with no listener callback; only the log records the failure.
			Logger.warn("website is not ready yet at GetGiftMarketListRequest.send().");
			return;
		}

		// A new map per send holds the current type and subType; the map is not stored on the
		// object.
		Map<String, Object> params = new HashMap<>();
		GiftMarketApi.putParameters(params, type, subType);

		// Parameters go in the form body. The last argument is passed as null.
		request = new FormPostRequest(
				Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetGiftMarketList.ashx",
				responseListener, errorListener, params, null);

		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * Register parameter.
	 *
	 * @param giftType     禮物類型
	 * @param giftClassify 禮物分類
	 */
	public void setParameter(int giftType, int giftClassify)
	{
		// Only stores the values, so setParameter must be called before send to take effect.
		type = giftType;
		subType = giftClassify;
	}

	/**
	 * terminate current processing class.
	 */
	public void terminate()
	{
		if (request != null)
		{
			// Does nothing if send has not queued a request.
			request.cancel();
		}
	}
}
