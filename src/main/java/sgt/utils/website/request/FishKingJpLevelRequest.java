/*
 * Fetches the fish king JP level. send posts a FormPostRequest, with no parameter map passed, to
 * "/MobileApp/GetFishKingEX1WL.ashx" on the base URL from getUrl(1). The Volley listeners store
 * the JSON reply or an error text and call the inherited dispatchResult. parserAndTellListener
 * then fills a FishKingJpLevelResult through FishKingJpLevelData.parse and reports it, or reports
 * the error text. The listener is weakly held and is looked up again at report time.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import data.FishKingJpLevelData;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class FishKingJpLevelRequest extends NativeRequest
{
	/**
	 * Weak, so the request does not keep its caller alive.
	 */
	private WeakReference<Listener> listener = null;
	private FormPostRequest request = null;
	/**
	 * Parsed JSON reply; it is set to null on a Volley error or after a parse failure.
	 */
	private JSONObject response = null;
	private String errorMessage = null;

	/**
	 * 伺服器回應事件註冊
	 */
	public interface Listener
	{
		void onSuccess(FishKingJpLevelData.FishKingJpLevelResult fishKingJpLevelResult);

		void onError(String errorMessage);
	}

	/**
	 * 取得魚王JP等級
	 *
	 * @param listener 取得魚王JP等級事件註冊
	 */
	public FishKingJpLevelRequest(Listener listener)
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
			// Logs the full reply before it is stored.
			Logger.debug("FishKingJpLevelRequest response :\n" + response.toString());
			FishKingJpLevelRequest.this.response = response;

			// parser and tell UI from listener.
			FishKingJpLevelRequest.this.dispatchResult();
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
			// Fallback order: Volley's message first, then "Http error code: N" when a network
			// response exists. Otherwise the message stays null or empty.
			FishKingJpLevelRequest.this.errorMessage = error.getMessage();

			if (FishKingJpLevelRequest.this.errorMessage == null || FishKingJpLevelRequest.this.errorMessage.isEmpty())
				if (error.networkResponse != null)
					FishKingJpLevelRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;

			// undo any changes that have been changed before.
			FishKingJpLevelRequest.this.response = null;

			// parser and tell UI from listener.
			FishKingJpLevelRequest.this.dispatchResult();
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
			Logger.warn("FishKingJpLevelRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// This class has no empty-reply check. A "{}" reply goes straight to parse, and when both
		// errorMessage and response are null, neither callback runs.
		if (errorMessage != null && errorMessage.length() > 0)
			listener.onError(errorMessage);
		else if (response != null)
		{
			try
			{
				// parse fills the result in place; a JSONException turns into onError carrying the
				// raw reply.
				FishKingJpLevelData.FishKingJpLevelResult result = new FishKingJpLevelData.FishKingJpLevelResult();
				FishKingJpLevelData.parse(response, result);
				listener.onSuccess(result);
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
	 * do FishKingJpLevelRequest request by volley.
	 */
	public void send()
	{
		WebsiteFacade webFacade = WebsiteFacade.getInstance();

		// check content
		if (webFacade == null)
		{
			// Returns without any listener callback, so the caller gets no result from this call.
			Logger.warn("website is not ready yet at FishKingJpLevelRequest.send().");
			return;
		}

		// The four-argument constructor sends no explicit parameter map.
		request = new FormPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetFishKingEX1WL.ashx", responseListener, errorListener);

		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * terminate current processing class.
	 */
	public void terminate()
	{
		// Does nothing if no request was queued.
		if (request != null)
		{
			request.cancel();
		}
	}
}
