/*
 * Fetches the country code list after the same GetKey.ashx key exchange that the sibling commands
 * run. execute posts the key request. keyListener decodes and commits the AES key and IV through
 * WebsiteFacade, then queues a POST to GetCountryCodeList.ashx whose JSON array lands in
 * countryCodes. Callbacks set errorMessage or countryCodes and call dispatchResult, and
 * parserAndTellListener parses the array into CountryCode objects for the listener. The listener
 * is held through a weak reference, so a caller that has been garbage-collected receives nothing.
 */
package sgt.utils.website.command;

import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;

import crypto.AesCipher;
import crypto.RsaEncryptor;

import protocol.AesKeyParser;
import parser.CountryCodeParser;

import sgt.utils.website.request.ArrayPostRequest;
import sgt.utils.website.request.FormPostRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public final class GetCountryCodeListCommand extends NativeCommand {

    public interface CountryCodeListListener {
        void onError (String error);

        void onSuccess (final List<CountryCodeParser.CountryCode> countryCodes);
    }

	/**
	 * Passed both to the key request parameters and to the key decoding, which ties the two steps
	 * together.
	 */
	private final RsaEncryptor keyHolder = new RsaEncryptor();
    private AesCipher sessionKey = null;

    // for GetKey
    private FormPostRequest keyRequest = null;

    // for countries
    private WeakReference<CountryCodeListListener> listenerRef = null;
    /**
     * Built only after a valid key has been committed, so it stays null if the key step fails.
     */
    private ArrayPostRequest countryRequest = null;
    /**
     * Raw array from the server, parsed only in parserAndTellListener; the error paths set it to
     * null.
     */
    private JSONArray countryCodes = null;
	
	private String errorMessage = null;

    /**
     * An empty Volley message falls back to the status, e.g. "Http error code: 404". With no
     * network response, it falls back to the error's description.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
			errorMessage = volleyError.getMessage();
            if (errorMessage == null || errorMessage.isEmpty()) {
                if (volleyError.networkResponse != null) {
                    errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
                } else {
                    errorMessage = volleyError.toString();
                }
            }
            countryCodes = null;
            dispatchResult();
        }
    };

    private Response.Listener<JSONObject> keyListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject jsonObject) {
            Logger.debug("GetAESKey response : \n" + jsonObject.toString());
            final AesKeyParser.AesKeyPair key = new AesKeyParser.AesKeyPair();
            String encrptedKeys = null;
            try {
                encrptedKeys = jsonObject.getString("Data");
            } catch (JSONException err) {
                errorMessage = err.getMessage();
                countryCodes = null;
                dispatchResult();
                return;
            }

            AesKeyParser.parseKey(keyHolder, encrptedKeys, key);
            // Both key and IV need at least 16 characters; a 10-character IV fails and ends the
            // command with "Data Parser Error !!".
            if (key.aesKey.isEmpty() || key.aesKey.length() < 16 ||
                key.aesIv.isEmpty() || key.aesIv.length() < 16) {
                errorMessage = "Data Parser Error !!";
                dispatchResult();
                return;
            }

            try {
                final WebsiteFacade facade = WebsiteFacade.getInstance();
                // Key and IV are committed to the facade before the cipher is read back from it.
                facade.setAesKey(key.aesKey, key.aesIv);
                facade.commit();
                sessionKey = facade.getCipher();
            } catch (RemoteException err) {
                errorMessage = err.getMessage();
                countryCodes = null;
                dispatchResult();
                return;
            }

            // Sent with no form parameters and no cipher argument, unlike the info requests of the
            // sibling commands.
            countryRequest = new ArrayPostRequest (Request.Method.POST,
                WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetCountryCodeList.ashx",
                countryListener,
                errorListener);
            RequestQueueManager.getInstance().add(countryRequest);
        }
    };

    private Response.Listener<JSONArray> countryListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray jsonArray) {
			Logger.debug("GetCountryCodeListCommand response : \n" + jsonArray);
            countryCodes = jsonArray;
            dispatchResult();
        }
    };
	
	public GetCountryCodeListCommand (CountryCodeListListener listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    public void execute() {
        // An unready facade is only logged here; dispatchResult is not called, so the listener
        // hears nothing.
        if (WebsiteFacade.getInstance() == null) {
            Logger.warn("website is not ready yet at GetCountryCodeListCommand.execute().");
            return;
        }
        final HashMap<String, String> params = new HashMap<>();
        AesKeyParser.putKeyRequestParams(keyHolder, params);
        keyRequest = new FormPostRequest (
            Request.Method.POST,
            WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetKey.ashx",
            keyListener,
            errorListener,
            params,
            null);
        RequestQueueManager.getInstance().add(keyRequest);
    }

    @Override
    protected void parserAndTellListener () {
        // If the caller has been collected, the reference is empty and the result is dropped after
        // a warning.
        CountryCodeListListener listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("GetCountryCodeListCommand::parserAndTellListener listener no longer existed.");
            return;
        }
        // An empty message counts as no error.
        if (errorMessage != null && errorMessage.length() > 0) {
            listener.onError(errorMessage);
        } else {
            try {
                final ArrayList<CountryCodeParser.CountryCode> ret = new ArrayList<>();
                // Fills ret from the stored array; a malformed entry raises JSONException, and its
                // message is reported through onError.
                CountryCodeParser.parseList(countryCodes, ret);
                listener.onSuccess(ret);
            } catch (JSONException err) {
                err.printStackTrace();
                listener.onError(err.getMessage());
            }
        }
    }

    /**
     * Cancels whichever requests exist; a step that never started leaves its field null and is
     * skipped.
     */
    public void terminate() {
        if (keyRequest != null) {
            keyRequest.cancel();
        }

        if (countryRequest != null) {
            countryRequest.cancel();
        }
    }
}
