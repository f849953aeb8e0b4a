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
import protocol.LoginParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

import codec.Base64Codec;

public final class DoLoginCommand extends NativeCommand {

	public interface LoginListener {
		void onError(String message);

		void onLoginSuccess();

		void onLoginResponse(String json);

		void onLoginResult(LoginParams.LoginResult result);
	}

	private volatile LoginListener listener = null;
	private final RsaEncryptor keyHolder = new RsaEncryptor();
	private AesCipher sessionKey = null;
	private FormPostRequest keyRequest = null;
	private EncryptedPostRequest loginRequest = null;
	private String responseBody = null;
	private String errorText = null;
	private String username = null;
	private String password = null;
	private String token = null;
	private int loginType = 0;
	private String appVersion = null;
	private String serverTime = null;
	private String serverNonce = null;
	private String clientId = null;
	private String clientSecret = null;
	private String loginSign = null;
	private String osVersion = null;
	private String channelId = null;
	private String deviceIdV2 = null;
	private boolean logoutFlag = false;
	/** The last login sent, repeated by ReloginCommand. */
	private static volatile DoLoginCommand lastLogin = null;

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
				listener.onLoginSuccess();
			} catch (RemoteException e) {
				errorText = e.getMessage();
				responseBody = null;
				dispatchResult();
				return;
			}

			// login
			serverTime = key.timestamp;
			serverNonce = key.nonce;
			if (clientId != null && serverNonce != null) {
				loginSign = md5Sign(serverTime, clientId, serverNonce, clientSecret);
			}

			HashMap<String, String> params = new HashMap<String, String>();

			params.put("DeviceIdV2", deviceIdV2);
			if (token == null) {
				LoginParams.putAccountParams(params, username, password, loginType, appVersion, Long.parseLong(serverTime), clientId, loginSign, osVersion, channelId, deviceIdV2);
			} else {
				LoginParams.putTokenParams(params, token, appVersion, Long.parseLong(serverTime), clientId, loginSign, osVersion, channelId, deviceIdV2);
			}
			if (logoutFlag) {
				loginRequest = new EncryptedPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/AppLogoutWithLogin.ashx", loginListener, errorListener, params, sessionKey);
			} else {
				loginRequest = new EncryptedPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/AppLogin.ashx", loginListener, errorListener, params, sessionKey);
			}
			RequestQueueManager.getInstance().add(loginRequest);
		}
	};

	private Response.Listener<String> loginListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Logger.debug("DoLoginCommand response : \n" + response);

			responseBody = response;
			dispatchResult();
		}
	};

	private String md5Sign(String serverTime, String clientId, String nonce, String PartnerKey) {
		String sign = null;
		String mString = serverTime + clientId + nonce + PartnerKey;
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(mString.getBytes());

			byte[] b = md5.digest();
			return toHex(b);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sign;
	}

	private String toHex(byte[] b) {
		StringBuffer encodeStr = new StringBuffer();
		for (int i = 0; i < b.length; ++i) {
			if (Integer.toHexString(0xff & b[i]).length() == 1)
			{
				encodeStr.append("0");
			}

			encodeStr.append(Integer.toHexString(0xff & b[i]));
		}

		return encodeStr.toString();
	}

	public DoLoginCommand(LoginListener listener) {
		super(false);
		this.listener = listener;
	}

	public void execute() {

		// check if WebsiteFacade is ready
		if (WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at DoLoginCommand.execute().");
			return;
		}

		lastLogin = this;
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
			listener.onError("DoLoginCommand has received an empty response.");
		} else {
			byte[] rawData = sessionKey.decrypt(Base64Codec.decode(responseBody));

			if (rawData == null) {
				listener.onError("got an exception during doing decryption from login response string -\n" + responseBody);
				return;
			}

			String loginResponse = new String(rawData);

			Logger.debug("DoLoginCommand response decryption : \n" + loginResponse);

			try {

				listener.onLoginResponse(loginResponse);

				JSONObject loginJson = new JSONObject(loginResponse);
				LoginParams.LoginResult result = new LoginParams.LoginResult();
				LoginParams.parseResult(loginJson, result);

				if (result.code == 1) {
					try {
						// set web urls that we want
						WebsiteFacade website = WebsiteFacade.getInstance();

						if (!result.primaryUrl.isEmpty() && result.primaryUrl.contains("http:")) {
					String host = "https:" + result.primaryUrl.substring(5, result.primaryUrl.length());
							website.setUrl(1, host);
						} else if (!result.primaryUrl.isEmpty() && result.primaryUrl.contains("https")) {
							website.setUrl(1, result.primaryUrl);
						}

						if (!result.secondaryUrl.isEmpty() && result.secondaryUrl.contains("http:")) {
					String host = "https:" + result.secondaryUrl.substring(5, result.secondaryUrl.length());
							website.setUrl(2, host);
						} else if (!result.secondaryUrl.isEmpty() && result.secondaryUrl.contains("https")) {
							website.setUrl(2, result.secondaryUrl);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				// done whether or not the login succeeded
				WebsiteFacade.getInstance().commit();

				listener.onLoginResult(result);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onError("got an exception during parsing login result from a json string -\n" + loginResponse);
				responseBody = null;
			}
		}
	}

	public void setParameter(String user, String pw, int type, String appVer, String PartnerKey, String clientId, String OSVersion, String ChannelId, String DeviceId) {
		username = user;
		password = pw;
		loginType = type;
		appVersion = appVer;
		clientSecret = PartnerKey;
		this.clientId = clientId;
		osVersion = OSVersion;
		channelId = ChannelId;
		deviceIdV2 = DeviceId;
	}

	public void terminate() {
		if (keyRequest != null) {
			keyRequest.cancel();
		}

		if (loginRequest != null) {
			loginRequest.cancel();
		}
	}

	public void setParameter(String tk, String appVer, String PartnerKey, String clientId, String OSVersion, String ChannelId, String DeviceId) {
		token = tk;
		appVersion = appVer;
		clientSecret = PartnerKey;
		this.clientId = clientId;
		osVersion = OSVersion;
		channelId = ChannelId;
		deviceIdV2 = DeviceId;
	}
	
	/** The last login's parameters again, pushing out the login elsewhere; null when no login was sent. */
	static DoLoginCommand repeatLast(LoginListener listener) {
		DoLoginCommand last = lastLogin;
		if (last == null) {
			return null;
		}
		DoLoginCommand again = new DoLoginCommand(listener);
		again.username = last.username;
		again.password = last.password;
		again.token = last.token;
		again.loginType = last.loginType;
		again.appVersion = last.appVersion;
		again.clientId = last.clientId;
		again.clientSecret = last.clientSecret;
		again.osVersion = last.osVersion;
		again.channelId = last.channelId;
		again.deviceIdV2 = last.deviceIdV2;
		again.logoutFlag = true;
		return again;
	}

	public void doLogout(boolean logoutBeforeLogin){
		logoutFlag = logoutBeforeLogin;
	}
}
