/*
 * Runs a keyed account command as two requests in order. execute posts GetKey.ashx, and
 * keyListener puts the returned AES key in force on WebsiteFacade. Only then does it ask the
 * subclass for its form and post it encrypted to path(). Any reply or failure ends in
 * dispatchResult, after which parserAndTellListener decrypts the Base64 body for onReply or
 * reports a message to onFailure.
 */
package sgt.utils.website.command;

import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import codec.Base64Codec;
import crypto.AesCipher;
import crypto.RsaEncryptor;
import protocol.AesKeyParser;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.request.EncryptedPostRequest;
import sgt.utils.website.request.FormPostRequest;

/**
 * The account commands sent before a login holds a session: a GetKey exchange, then one form
 * posted encrypted under the new key to {@link #path()}; the decrypted JSON reply reaches
 * {@link #onReply(JSONObject)}, a failure {@link #onFailure(String)} (main thread).
 */
abstract class KeyedPostCommand extends NativeCommand {
	/**
	 * The same instance builds the GetKey parameters and unpacks the key from that reply, so it
	 * must last for the whole command.
	 */
	private final RsaEncryptor keyHolder = new RsaEncryptor();
	/**
	 * Set from the facade after commit, and used both to encrypt the form and to decrypt the
	 * reply. It stays null until a GetKey reply is accepted, so parserAndTellListener reaches it
	 * only when errorText is still null.
	 */
	private AesCipher sessionKey = null;
	private FormPostRequest keyRequest = null;
	private EncryptedPostRequest postRequest = null;
	private String responseBody = null;
	private String errorText = null;

	KeyedPostCommand() {
		super(false);
	}

	/** The endpoint under URL slot 1, e.g. "/MobileApp/CheckPhone.ashx". */
	abstract String path();

	abstract void putParams(Map<String, String> form);

	abstract void onReply(JSONObject json) throws JSONException;

	abstract void onFailure(String message);

	/**
	 * Shared by both requests. The message falls back from the error's own text to its HTTP
	 * status, then to the error's string form.
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			errorText = error.getMessage();
			if ((errorText == null || errorText.isEmpty()) && error.networkResponse != null) {
				errorText = "Http error code: " + error.networkResponse.statusCode;
			}
			if (errorText == null) {
				errorText = String.valueOf(error);
			}
			dispatchResult();
		}
	};

	private final Response.Listener<JSONObject> keyListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			AesKeyParser.AesKeyPair key = new AesKeyParser.AesKeyPair();
			AesKeyParser.parseKey(keyHolder, json.optString("Data"), key);
			// A key or IV under 16 characters counts as a failed parse, and the form is never
			// sent.
			if (key.aesKey.length() < 16 || key.aesIv.length() < 16) {
				errorText = "Data Parser Error !!";
				dispatchResult();
				return;
			}
			try {
				WebsiteFacade website = WebsiteFacade.getInstance();
				// setAesKey only stages the pair; commit makes getCipher return it. Because the
				// facade is shared, later callers of getCipher get this key too.
				website.setAesKey(key.aesKey, key.aesIv);
				website.commit();
				sessionKey = website.getCipher();
			} catch (RemoteException e) {
				errorText = e.getMessage();
				dispatchResult();
				return;
			}
			// The subclass fills the form only now, after the key exchange has succeeded.
			HashMap<String, String> form = new HashMap<String, String>();
			putParams(form);
			postRequest = new EncryptedPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + path(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							responseBody = response;
							dispatchResult();
						}
					}, errorListener, form, sessionKey);
			RequestQueueManager.getInstance().add(postRequest);
		}
	};

	public void execute() {
		if (WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at " + getClass().getSimpleName() + ".execute().");
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		AesKeyParser.putKeyRequestParams(keyHolder, params);
		keyRequest = new FormPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetKey.ashx",
				keyListener, errorListener, params, null);
		RequestQueueManager.getInstance().add(keyRequest);
	}

	/**
	 * Cancels whichever of the two requests has been created so far.
	 */
	public void terminate() {
		if (keyRequest != null) {
			keyRequest.cancel();
		}
		if (postRequest != null) {
			postRequest.cancel();
		}
	}

	@Override
	protected void parserAndTellListener() {
		String name = getClass().getSimpleName();
		// The checks run in order: request error, empty body, failed decryption, then bad JSON.
		// Each goes to onFailure with its own message.
		if (errorText != null) {
			onFailure(errorText);
			return;
		}
		if (responseBody == null || responseBody.isEmpty()) {
			onFailure(name + " has received an empty response.");
			return;
		}
		byte[] raw = sessionKey.decrypt(Base64Codec.decode(responseBody));
		if (raw == null) {
			onFailure("got an exception during doing decryption from " + name + " response string -\n" + responseBody);
			return;
		}
		String text = new String(raw);
		Logger.debug(name + " response : \n" + text);
		try {
			onReply(new JSONObject(text));
		} catch (JSONException e) {
			onFailure("got an exception during parsing json object in response:\n" + text);
		}
	}
}
