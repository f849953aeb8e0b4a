/*
 * Queries expression credit points. send fills a form with ExpressionCreditData.putParameters for
 * the current type and posts it to "/MobileApp/ExpressionCredit.ashx" on the base URL from
 * getUrl(1). The Volley listeners store the JSON reply or an error text in shared fields and call
 * the inherited dispatchResult. parserAndTellListener then reads those fields and builds an
 * ExpressionCreditResult through ExpressionCreditData.parse. setParameter has to run before send
 * for any type other than 0 to be sent.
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

import data.ExpressionCreditData;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * 表情點數查詢請求
 */
public class ExpressionCreditRequest extends NativeRequest
{
	/**
	 * Weak, so a pending request does not keep the listener alive; once the listener is collected,
	 * results are only logged.
	 */
	private WeakReference<Listener> listener = null;
	private FormPostRequest request = null;
	/**
	 * Volley delivers an already parsed JSONObject here, not a raw string.
	 */
	private JSONObject response = null;
	private String errorMessage = null;
	/**
	 * Query type handed to putParameters; it stays 0 when setParameter is never called.
	 */
	private int type = 0;

	/**
	 * 伺服器回應事件註冊
	 */
	public interface Listener
	{
		/**
		 * 伺服器回應點數查詢成功
		 *
		 * @param data 查詢結果
		 */
		void onSuccess(ExpressionCreditData.ExpressionCreditResult data);

		/**
		 * 伺服器回應點數查詢失敗
		 *
		 * @param message 錯誤訊息
		 */
		void onError(String message);
	}

	/**
	 * 表情點數查詢事件註冊
	 *
	 * @param listener 表情點數查詢事件註冊
	 */
	public ExpressionCreditRequest(Listener listener)
	{
		super(false);
		this.listener = new WeakReference<>(listener);
	}

	/**
	 * 回應事件註冊
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
	{
		// Stores the reply for parserAndTellListener. errorMessage is not cleared here.
		@Override
		public void onResponse(JSONObject response)
		{
			Logger.debug("ExpressionCreditRequest response :\n" + response);
			ExpressionCreditRequest.this.response = response;

			// parser and tell UI from listener.
			ExpressionCreditRequest.this.dispatchResult();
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
			// Uses Volley's message, or "Http error code: N" when that message is empty and a
			// network response exists. With neither, the later empty-response branch reports the
			// failure.
			ExpressionCreditRequest.this.errorMessage = error.getMessage();

			if (ExpressionCreditRequest.this.errorMessage == null || ExpressionCreditRequest.this.errorMessage.isEmpty())
				if (error.networkResponse != null)
					ExpressionCreditRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;

			// undo any changes that have been changed before.
			ExpressionCreditRequest.this.response = null;

			// parser and tell UI from listener.
			ExpressionCreditRequest.this.dispatchResult();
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
			Logger.warn("ExpressionCreditRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// Checks run in a fixed order: error text, then an empty reply, then parsing. length()
		// counts keys, so a "{}" reply counts as empty.
		if (errorMessage != null && errorMessage.length() > 0)
			listener.onError(errorMessage);
		else if (response == null || response.length() == 0)
			listener.onError("ExpressionCreditRequest reqeust has received an empty response.");
		else
			try
			{
				// parse fills this result in place. A JSONException sends the raw reply to onError
				// instead of onSuccess.
				ExpressionCreditData.ExpressionCreditResult result = new ExpressionCreditData.ExpressionCreditResult();
				ExpressionCreditData.parse(response, result);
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
	 * do ExpressionCreditRequest request by volley.
	 */
	public void send()
	{
		WebsiteFacade webFacade = WebsiteFacade.getInstance();

		// check content
		if (webFacade == null)
		{
			// On this path the listener gets no callback at all; only the log line records the
			// failure.
			Logger.warn("website is not ready yet at ExpressionCreditRequest.send().");
			return;
		}

		// A fresh map is built on every send, so a later setParameter only affects the next send.
		Map<String, Object> params = new HashMap<>();
		ExpressionCreditData.putParameters(params, type);
		request = new FormPostRequest(
				Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/ExpressionCredit.ashx",
				responseListener, errorListener, params, null);

		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * Only stores the type; send reads it when it builds the parameters.
	 */
	public void setParameter(int type)
	{
		this.type = type;
	}

	/**
	 * terminate current processing class.
	 */
	public void terminate()
	{
		// Does nothing before the first successful send.
		if (request != null)
		{
			request.cancel();
		}
	}
}
