/*
 * Signs in with a Google id through two chained POSTs under slot 1 of the facade's URLs. The first
 * goes to GetKey.ashx and returns an encrypted AES key and IV; the second is an encrypted POST to
 * GoogleIdSignIn.ashx that carries the id from setParameter. keyListener links the two steps: it
 * decodes the key with keyHolder, commits it to WebsiteFacade, keeps the facade's cipher in
 * sessionKey and queues the second request. Each callback stores its result in errorMessage or
 * response and calls dispatchResult, and parserAndTellListener decrypts, parses and reports a
 * GoogleIdInfo.
 */
package sgt.utils.website.command;

import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;

import crypto.AesCipher;
import crypto.RsaEncryptor;

import codec.Base64Codec;

import protocol.AesKeyParser;
import parser.GoogleIdParser;

import sgt.utils.website.request.EncryptedPostRequest;
import sgt.utils.website.request.FormPostRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public final class GetGoogleIdInfoCommand extends NativeCommand {

    public interface GoogleIdListener {
        void onError (String error);

        void onSuccess (GoogleIdParser.GoogleIdInfo info);
    }

    /**
     * Volatile because the callbacks read it; it is set to null after an error has been delivered.
     */
    private volatile GoogleIdListener listener = null;
    private final RsaEncryptor keyHolder = new RsaEncryptor();
    private AesCipher sessionKey = null;

    // for GetKey
    private FormPostRequest keyRequest = null;

    // for GetInfo
    private EncryptedPostRequest infoRequest = null;
    private String response = null;

    private String errorMessage = null;
    /**
     * Set by setParameter and read only when keyListener builds the sign-in request.
     */
    private String googleId = null;

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // An empty message becomes text such as "Http error code: 401" when an HTTP response
            // exists; otherwise it may remain null.
            errorMessage = volleyError.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) &&
                volleyError.networkResponse != null) {
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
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
                // The encrypted keys must arrive under "Data"; if that field is missing, the
                // command ends with the JSON error message.
                encrptedKeys = jsonObject.getString("Data");
            } catch (JSONException err) {
                errorMessage = err.getMessage();
                response = null;
                dispatchResult();
                return;
            }
            AesKeyParser.parseKey(keyHolder, encrptedKeys, key);
            // Key and IV must each be at least 16 characters long; exactly 16 passes, 15 fails.
            if (key.aesKey.isEmpty() || key.aesKey.length() < 16 ||
                key.aesIv.isEmpty() || key.aesIv.length() < 16) {
                errorMessage = "Data Parser Error !!";
                dispatchResult();
                return;
            }

            try {
                final WebsiteFacade facade = WebsiteFacade.getInstance();
                facade.setAesKey(key.aesKey, key.aesIv);
                facade.commit();
                // sessionKey is read from the facade only after commit, so it matches the stored
                // key.
                sessionKey = facade.getCipher();
            } catch (RemoteException err) {
                errorMessage = err.getMessage();
                response = null;
                dispatchResult();
                return;
            }
            final HashMap<String, String> params = new HashMap<>();
            GoogleIdParser.addParams(params, googleId);

            infoRequest = new EncryptedPostRequest (Request.Method.POST,
                WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GoogleIdSignIn.ashx",
                infoListener,
                errorListener,
                params,
                sessionKey);
            RequestQueueManager.getInstance().add(infoRequest);
        }
    };

    private Response.Listener<String> infoListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            Logger.debug("GetGoogleIdInfoCommand response : \n" + s);
            response = s;
            dispatchResult();
        }
    };

    public GetGoogleIdInfoCommand (GoogleIdListener listener) {
        super(false);
        this.listener = listener;
    }

    public void execute() {
        // An unready facade is reported to the listener as an error through dispatchResult rather
        // than only being logged.
        if (WebsiteFacade.getInstance() == null) {
            errorMessage = "website is not ready yet at GetGoogleIdInfoCommand.execute().";
            dispatchResult();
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
        // Any non-null message, even an empty one, counts as an error here.
        if (errorMessage != null) {
            listener.onError(errorMessage);
            listener = null;
            return;
        }

        if (response == null || response.length() == 0) {
            listener.onError("GetGoogleIdInfoCommand has received an empty response.");
            return;
        }

        // The body is Base64 ciphertext and is decrypted with the session key from the key step;
        // null signals failure.
        byte[] dec = sessionKey.decrypt(Base64Codec.decode(response));
        if (dec == null) {
            listener.onError("got an exception during doing decryption from google id info response string -\n" + response);
            return;
        }

        // Decodes the bytes with the platform default charset.
        String decStr = new String(dec);
        Logger.debug("GetGoogleIdInfoCommand response decryption : \n" + decStr);

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(decStr);
            final GoogleIdParser.GoogleIdInfo info = new GoogleIdParser.GoogleIdInfo();
            GoogleIdParser.parse(jsonObj, info);
            listener.onSuccess(info);
        }  catch (JSONException err1) {
            err1.printStackTrace();
            listener.onError("got an exception during parsing google id info result from a json string -\n" + decStr);
            response = null;
        }
    }

    /**
     * Cancels whichever of the two requests has been built; null fields are skipped.
     */
    public void terminate() {
        if (keyRequest != null) {
            keyRequest.cancel();
        }

        if (infoRequest != null) {
            infoRequest.cancel();
        }
    }

    /**
     * The id is read when the key reply arrives, so set it before execute.
     */
    public void setParameter(String id) {
        googleId = id;
    }
}
