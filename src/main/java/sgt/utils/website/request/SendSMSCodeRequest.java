/*
 * Asks the server to send an SMS code of the type stored by setParameter. send takes the AesCipher
 * from the facade, builds parameters with SmsCodeData.putParameters, and posts them with that
 * cipher through an EncryptedPostRequest to "/MobileApp/SendSMSCode.ashx". The reply string is
 * Base64-decoded, decrypted with the same cipher, parsed as JSON into an SmsCodeResult, and its
 * resend, prefixNumber and phoneNumber fields go to onSuccess. crypto is set only in send, so
 * decryption depends on send having run before a reply is dispatched.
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

import codec.Base64Codec;
import crypto.AesCipher;
import data.SmsCodeData;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * 發送簡訊物件
 */
public class SendSMSCodeRequest extends NativeRequest
{
	/**
	 * Weak, so the request does not keep the listener alive.
	 */
	private WeakReference<Listener> listener = null;
	private EncryptedPostRequest request = null;
	/**
	 * Still-encrypted reply text; it is only decoded in parserAndTellListener.
	 */
	private String response = null;
	/**
	 * Taken from the facade in send, passed to the request, and used again to decrypt the reply.
	 */
	private AesCipher crypto = null;
	private String errorMessage = null;
	/**
	 * SMS type handed to putParameters; it is 0 unless setParameter is called.
	 */
	private int type = 0;

	/**
	 * 伺服器回應事件註冊
	 */
	public interface Listener
	{
		/**
		 * 伺服器回應簡訊發送成功
		 *
		 * @param resend       重新發送剩餘時間
		 * @param prefixNumber 收件號碼前贅數字
		 * @param phoneNumber  收件號碼後贅數字
		 */
		void onSuccess(int resend, String prefixNumber, String phoneNumber);

		/**
		 * 伺服器回應簡訊發送失敗
		 *
		 * @param message 錯誤訊息
		 */
		void onError(String message);
	}

	/**
	 * 簡訊發送事件註冊
	 *
	 * @param listener 簡訊發送事件註冊
	 */
	public SendSMSCodeRequest(Listener listener)
	{
		super(false);
		this.listener = new WeakReference<>(listener);
	}

	/**
	 * 回應事件註冊
	 */
	private Response.Listener<String> responseListener = new Response.Listener<String>()
	{
		@Override
		public void onResponse(String response)
		{
			Logger.debug("SendSMSCodeRequest response :\n" + response);
			SendSMSCodeRequest.this.response = response;

			// parser and tell UI from listener.
			SendSMSCodeRequest.this.dispatchResult();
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
			SendSMSCodeRequest.this.errorMessage = error.getMessage();

			if (SendSMSCodeRequest.this.errorMessage == null || SendSMSCodeRequest.this.errorMessage.isEmpty())
				if (error.networkResponse != null)
					SendSMSCodeRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;

			// undo any changes that have been changed before.
			SendSMSCodeRequest.this.response = null;

			// parser and tell UI from listener.
			SendSMSCodeRequest.this.dispatchResult();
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
			Logger.warn("SendSMSCodeRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// Fixed order: error text, then a null or empty reply string, then decryption.
		if (errorMessage != null && errorMessage.length() > 0)
			listener.onError(errorMessage);
		else if (response == null || response.length() == 0)
			listener.onError("SendSMSCodeRequest reqeust has received an empty response.");
		else
		{
			// Base64 decoding comes first, then decryption. A null result from decrypt is the
			// failure signal checked just below.
			byte[] temp = crypto.decrypt(Base64Codec.decode(response));
			if (temp == null)
			{
				// failed during data decryption.
				listener.onError("got an exception during doing decryption from SendSMSCodeRequest response string -\n" + response);
			}
			else
			{
				// decryption successfully
				String text = new String(temp);

				// The decrypted text was built with the platform default charset, which is UTF-8
				// on Android.
				Logger.debug("SendSMSCodeRequest response decryption:\n" + text);

				try
				{
					// The decrypted text is parsed, but a parse failure reports the encrypted
					// reply string, not the decrypted text.
					JSONObject result = new JSONObject(text);
					SmsCodeData.SmsCodeResult data = new SmsCodeData.SmsCodeResult();
					SmsCodeData.parse(result, data);
					// Only these three fields of the parsed result reach the listener.
					listener.onSuccess(data.resend, data.prefixNumber, data.phoneNumber);
				} catch (JSONException e)
				{
					// parsing error.
					listener.onError("got an exception during parsing json object in response:\n" + response.toString());

					// undo any changes that have been changed before.
					response = null;
				}
			}
		}
	}

	/**
	 * do SendSMSCodeRequest request by volley.
	 */
	public void send()
	{
		WebsiteFacade webFacade = WebsiteFacade.getInstance();

		// check content
		if (webFacade == null)
		{
			// Returns with no listener callback and leaves crypto unset.
			Logger.warn("website is not ready yet at SendSMSCodeRequest.send().");
			return;
		}

		// The cipher is stored before the request is built, so the reply can be decrypted with the
		// same instance.
		crypto = webFacade.getCipher();

		// A new map per send, so a later setParameter affects only the next send.
		Map<String, Object> params = new HashMap<>();
		SmsCodeData.putParameters(params, type);
		request = new EncryptedPostRequest(
				Request.Method.POST,
				WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/SendSMSCode.ashx",
				responseListener, errorListener, params, crypto);

		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * Register parameter.
	 *
	 * @param type 簡訊類型
	 */
	public void setParameter(int type)
	{
		// Only stores the value; send reads it when it builds the parameters.
		this.type = type;
	}

	/**
	 * terminate current processing class.
	 */
	public void terminate()
	{
		if (request != null)
		{
			// Does nothing if send returned early or was never called.
			request.cancel();
		}
	}
}
