package sgt.utils.website.command;

import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;

import sgt.utils.website.request.EncryptedPostRequest;
import sgt.utils.website.request.FormPostRequest;

import crypto.AesCipher;
import crypto.RsaEncryptor;

import protocol.AesKeyParser;
import protocol.PasswordParams;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

import codec.Base64Codec;

public final class DoRetrievePasswordCommand extends NativeCommand {

	public interface RetrievePasswordListener {
		void onError(String message);

		void onResult(int result, String message);
	}

	private volatile RetrievePasswordListener listener = null;
	private final RsaEncryptor keyHolder = new RsaEncryptor();
	private AesCipher sessionKey = null;
	private FormPostRequest keyRequest = null;
	private EncryptedPostRequest resetRequest = null;
	private String responseBody = null;
	private String errorText = null;
	private String email = null;
	private String phone = null;
	private String account = null;
	private int type = 0;
	private int code = 0;

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			errorText = error.getMessage();

			if ((errorText == null || errorText.isEmpty()) && error.networkResponse != null) {
				errorText = "Http error code: " + error.networkResponse.statusCode;
			}

			responseBody = null;
			dispatchResult();
		}
	};

	private Response.Listener<JSONObject> keyListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {

			Logger.debug("GetAESKey response : \n" + json.toString());

			// parse key
			String dataString;
			AesKeyParser.AesKeyPair key = new AesKeyParser.AesKeyPair();

			try {
				dataString = json.getString("Data");
			} catch (JSONException e) {
				errorText = e.getMessage();
				responseBody = null;
				dispatchResult();
				return;
			}

			AesKeyParser.parseKey(keyHolder, dataString, key);

			if (key.aesKey.isEmpty() || key.aesKey.length() < 16 || key.aesIv.isEmpty() || key.aesIv.length() < 16) {
				errorText = "Data Parser Error !!";
				dispatchResult();
				return;
			}

			// set encryption key into website
			try {
				WebsiteFacade website = WebsiteFacade.getInstance();
				website.setAesKey(key.aesKey, key.aesIv);
				website.commit();

				sessionKey = website.getCipher();
			} catch (RemoteException e) {
				errorText = e.getMessage();
				responseBody = null;
				dispatchResult();
				return;
			}

			// reset password
			HashMap<String, String> form = new HashMap<String, String>();

			if (phone!= null && phone.length() > 0)
				PasswordParams.putPhoneParams(form, account, email, phone, type, code);
			else
				PasswordParams.putEmailParams(form, account, email, type, code);
			resetRequest = new EncryptedPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/ReSetPassword.ashx", resetListener, errorListener, form, sessionKey);
			RequestQueueManager.getInstance().add(resetRequest);
		}
	};

	private Response.Listener<String> resetListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Logger.debug("DoRetrievePasswordCommand response : \n" + response);

			responseBody = response;
			dispatchResult();
		}
	};

	public DoRetrievePasswordCommand(RetrievePasswordListener listener) {
		super(false);
		this.listener = listener;
	}

	public void execute() {

		// check if WebsiteFacade is ready
		if (WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at DoRetrievePasswordCommand.execute().");
			return;
		}

		// key request
		HashMap<String, String> params = new HashMap<String, String>();
		AesKeyParser.putKeyRequestParams(keyHolder, params);
		keyRequest = new FormPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetKey.ashx", keyListener, errorListener, params, null);
		RequestQueueManager.getInstance().add(keyRequest);
	}

	@Override
	protected void parserAndTellListener() {
		if (errorText != null) {
			listener.onError(errorText);
			listener = null;
		} else if (responseBody == null || responseBody.length() == 0) {
			listener.onError("DoRetrievePasswordCommand has received an empty response.");
		} else {
			byte[] rawData = sessionKey.decrypt(Base64Codec.decode(responseBody));

			if (rawData == null) {
				listener.onError("got an exception during doing decryption from DoRetrievePasswordCommand response string -\n" + responseBody);
				return;
			}

			String resetResponse = new String(rawData);

			Logger.debug("DoRetrievePasswordCommand response : \n" + resetResponse);

			try {
				JSONObject json = new JSONObject(resetResponse);

				PasswordParams.PasswordResult result = new PasswordParams.PasswordResult();
				PasswordParams.parseResult(json, result);
				listener.onResult(result.code, result.message);
			} catch (JSONException e) {
				listener.onError("got an exception during parsing json object in response:\n" + responseBody.toString());
				responseBody = null;
			}
		}
	}

	public void setParameter(String id, String mail, String mobilePhone, int authType, int queryType) {
		account = id;
		email = mail;
		phone = mobilePhone;
		type = authType;
		code = queryType;
	}
	
	public void terminate() {
		if (keyRequest != null) {
			keyRequest.cancel();
		}

		if (resetRequest != null) {
			resetRequest.cancel();
		}
	}

	public void setParameter(String id, String mail, int authType, int queryType) {
		account = id;
		email = mail;
		type = authType;
		code = queryType;
	}

}
