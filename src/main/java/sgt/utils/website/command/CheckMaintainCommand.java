package sgt.utils.website.command;

import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;

import sgt.utils.website.request.FormPostRequest;

import crypto.AesCipher;
import crypto.RsaEncryptor;

import protocol.AesKeyParser;
import protocol.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public final class CheckMaintainCommand extends NativeCommand {

	public interface CheckMaintainListener {
		void onError(String message);

		void onStatusChanged(boolean on);

		void onResponse(String response);
	}

	private final RsaEncryptor keyHolder = new RsaEncryptor();
	private AesCipher sessionKey = null;
	private FormPostRequest keyRequest = null;
	private WeakReference<CheckMaintainListener> listenerRef = null;
	private FormPostRequest keepOnlineRequest = null;
	private JSONObject responseJson = null;
	private String errorText = null;

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			errorText = error.getMessage();

			if ((errorText == null || errorText.isEmpty()) && error.networkResponse != null) {
				errorText = "Http error code: " + error.networkResponse.statusCode;
			}

			responseJson = null;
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
				responseJson = null;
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
				responseJson = null;
				dispatchResult();
				return;
			}

			// startUserKeepOnline
			keepOnlineRequest = new FormPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/UserKeepOnline.ashx", maintainListener, errorListener);
			RequestQueueManager.getInstance().add(keepOnlineRequest);
		}
	};

	private Response.Listener<JSONObject> maintainListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			Logger.debug("CheckMaintainCommand response : \n" + json);

			responseJson = json;
			dispatchResult();
		}
	};

	public CheckMaintainCommand(CheckMaintainListener listener) {
		super(false);
		this.listenerRef = new WeakReference<CheckMaintainListener>(listener);
	}

	public void execute() {

		// check if WebsiteFacade is ready
		if (WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at CheckMaintainCommand.execute().");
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
		CheckMaintainListener listener = listenerRef.get();

		if (listener == null) {
			Logger.warn("CheckMaintainCommand::parserAndTellListener listener no longer existed.");
			return;
		}

		if (errorText != null && errorText.length() > 0) {
			listener.onError(errorText);
		} else if (responseJson != null) {
			listener.onResponse(responseJson.toString());
			listener.onStatusChanged(ResponseParser.parseStatus(responseJson));
		}
	}

	public void terminate() {
		if (keyRequest != null) {
			keyRequest.cancel();
		}

		if (keepOnlineRequest != null) {
			keepOnlineRequest.cancel();
		}
	}

}
