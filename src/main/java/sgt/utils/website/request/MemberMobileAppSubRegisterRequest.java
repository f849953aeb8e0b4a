/*
 * Registers a member account by posting a form to "/MobileApp/AppSubRegister.ashx" on the base URL
 * from getUrl(1). setParameter builds the form map of Account, Password, SourceId, UUID, DeviceId
 * and AdSourceId, and send passes that map as it stands. If send runs first, the map is still
 * null. The Volley listeners store the JSON reply or an error text and call the inherited
 * dispatchResult. parserAndTellListener then fills a MemberAppSubRegisterResult through
 * MemberAppSubRegisterData.parse or reports the error.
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

import data.MemberAppSubRegisterData;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * 註冊會員
 */
public class MemberMobileAppSubRegisterRequest extends NativeRequest
{
	/**
	 * Set only when send finds a facade; terminate cancels it.
	 */
	private FormPostRequest request = null;
	/**
	 * Parsed reply; it is cleared on a Volley error or a parse failure.
	 */
	private JSONObject response = null;
	private String errorMessage = null;
	/**
	 * Final and weak, so the listener is fixed at construction but can still be collected.
	 */
	private final WeakReference<Listener> listener;
	/**
	 * Package-private. It stays null until setParameter runs, and each setParameter call replaces
	 * the whole map.
	 */
	Map<String, Object> params = null;

	/**
	 * 伺服器連線回應事件註冊
	 */
	public interface Listener
	{
		/**
		 * 伺服器回應已成功將新會員註冊完成
		 *
		 * @param data 註冊的結果
		 */
		void onSuccess(MemberAppSubRegisterData.MemberAppSubRegisterResult data);

		/**
		 * 伺服器回應註冊失敗
		 *
		 * @param errorMessage 錯誤訊息
		 */
		void onError(String errorMessage);
	}

	/**
	 * 註冊會員事件註冊
	 *
	 * @param listener 註冊會員事件註冊
	 */
	public MemberMobileAppSubRegisterRequest(Listener listener)
	{
		super(false);
		this.listener = new WeakReference<>(listener);
	}

	/**
	 * 回應事件註冊
	 */
	private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			Logger.debug("MemberMobileGroupListRequest response :\n" + response);
			MemberMobileAppSubRegisterRequest.this.response = response;
			// Clearing the error lets a success that follows an earlier failure be reported as a
			// success, because the error text is checked first.
			MemberMobileAppSubRegisterRequest.this.errorMessage = null;

			// parser and tell UI from listener.
			MemberMobileAppSubRegisterRequest.this.dispatchResult();
		}
	};

	/**
	 * 錯誤事件註冊
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			// Volley's message, or "Http error code: N" when that message is empty and a network
			// response exists.
			MemberMobileAppSubRegisterRequest.this.errorMessage = error.getMessage();

			if (MemberMobileAppSubRegisterRequest.this.errorMessage == null || MemberMobileAppSubRegisterRequest.this.errorMessage.isEmpty())
				if (error.networkResponse != null)
					MemberMobileAppSubRegisterRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;

			// undo any changes that have been changed before.
			MemberMobileAppSubRegisterRequest.this.response = null;

			// parser and tell UI from listener.
			MemberMobileAppSubRegisterRequest.this.dispatchResult();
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
			Logger.warn("MemberMobileAppSubRegisterRequest:parserAndTellListener listener no longer existed.");
			return;
		}

		// No empty-reply check. With no error and a null reply, the try block does nothing and no
		// callback runs.
		if (errorMessage != null && errorMessage.length() > 0)
			listener.onError(errorMessage);
		else
		{
			try
			{
				if (response != null)
				{
					// Logs the whole reply before parsing.
					Logger.debug("Response : " + response.toString());
					MemberAppSubRegisterData.MemberAppSubRegisterResult result = new MemberAppSubRegisterData.MemberAppSubRegisterResult();
					// parse fills the result in place. A JSONException reports the raw reply
					// through onError and then drops it.
					MemberAppSubRegisterData.parse(response, result);
					listener.onSuccess(result);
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
	 * do Register request by volley.
	 */
	public void send()
	{
		WebsiteFacade webFacade = WebsiteFacade.getInstance();

		// check content
		if (webFacade == null)
		{
			// Only logs. The listener gets no callback, and request keeps whatever value it had
			// before.
			Logger.warn("website is not ready yet at MemberMobileAppSubRegisterRequest.send().");
		}
		else
		{
			// Reuses the checked local facade instead of calling getInstance again.
			String url = webFacade.getUrl(1) + "/MobileApp/AppSubRegister.ashx";

			request = new FormPostRequest(
					Request.Method.POST,
					url,
					responseListener, errorListener, params, null);


			// When there is no queue manager, the request is built but never queued, and no
			// callback follows.
			if (RequestQueueManager.getInstance() != null)
				RequestQueueManager.getInstance().add(request);
		}

	}

	/**
	 * Register parameter.
	 *
	 * @param Account   會員帳號名稱
	 * @param Password  會員登入密碼
	 * @param SourceId  來源代號
	 * @param UUID      裝置UUID
	 * @param DeviceId  裝置代號
	 * @param AdSourceId  廣告異動
	 */
	public void setParameter(String Account, String Password, int SourceId, String UUID, String DeviceId, int AdSourceId)
	{
		// A fresh map on each call, so values from an earlier call do not carry over. The int
		// arguments are stored boxed, next to the String values.
		params = new HashMap<>();
		params.put("Account", Account);
		params.put("Password", Password);
		params.put("SourceId", SourceId);
		params.put("UUID", UUID);
		params.put("DeviceId", DeviceId);
		params.put("AdSourceId", AdSourceId);
	}

	/**
	 * 終止目前的流程
	 */
	public void terminate()
	{
		// Does nothing if send has not built a request.
		if (request != null) request.cancel();
	}
}
