/*
 * Sends a code and a URI to LineIdSignIn.ashx and returns the parsed LineUidInfo, after a
 * GetKey.ashx exchange that provides the AES session key. execute posts the key request.
 * keyListener decodes the key with keyHolder, commits it to WebsiteFacade, takes the facade's
 * cipher as sessionKey and queues the encrypted second request with the setParameter values. Both
 * responses and all failures end in dispatchResult, after the callback has filled response or
 * errorMessage. parserAndTellListener decrypts the Base64 body and hands the parsed result or an
 * error text to the listener.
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
import parser.LineUidParser;

import sgt.utils.website.request.EncryptedPostRequest;
import sgt.utils.website.request.FormPostRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class GetLineUidCommand extends NativeCommand {

    public interface LineUidListener {
        void onError (String error);

        void onSuccess (LineUidParser.LineUidInfo info);
    }

    /**
     * Volatile because network callbacks and parserAndTellListener both touch it; it is cleared
     * after an error is delivered.
     */
    private volatile LineUidListener listener = null;
    /**
     * The same instance builds the key request parameters and later decodes the key from the
     * reply.
     */
    private final RsaEncryptor keyHolder = new RsaEncryptor();
    private AesCipher sessionKey = null;

    // for GetKey
    private FormPostRequest keyRequest = null;

    // for GetInfo
    private EncryptedPostRequest infoRequest = null;
    private String response = null;

    private String errorMessage = null;

    /**
     * These hold the code and the URI from setParameter, in that order.
     */
    private String firstParameter = null;
    private String secondParameter = null;

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            errorMessage = volleyError.getMessage();
            // Without a message, an HTTP status becomes text such as "Http error code: 403"; with
            // no response either, errorMessage may stay null and the command reports an empty
            // response.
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
                encrptedKeys = jsonObject.getString("Data");
            } catch (JSONException err) {
                errorMessage = err.getMessage();
                response = null;
                dispatchResult();
                return;
            }

            AesKeyParser.parseKey(keyHolder, encrptedKeys, key);
            // Rejects a key or IV shorter than 16 characters, for example an 8-character IV,
            // before anything is stored in the facade.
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
                // Read back only after commit, so the encrypted request uses the key just stored.
                sessionKey = facade.getCipher();
            } catch (RemoteException err) {
                errorMessage = err.getMessage();
                response = null;
                dispatchResult();
                return;
            }

            final HashMap<String, String> params = new HashMap<>();
            // The code and URI are read at this point, when the key reply arrives, not at execute
            // time.
            LineUidParser.addParams(params, firstParameter, secondParameter);

            infoRequest = new EncryptedPostRequest (Request.Method.POST,
                WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/LineIdSignIn.ashx",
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
            Logger.debug("GetLineUidCommand response : \n" + s);
            response = s;
            dispatchResult();
        }
    };

    public GetLineUidCommand(LineUidListener listener) {
        super(false);
        this.listener = listener;
    }

    public void execute() {
        // A facade that is not ready is reported as an error to the listener instead of being
        // silently skipped.
        if (WebsiteFacade.getInstance() == null) {
            errorMessage = "website is not ready yet at GetLineUidCommand.execute().";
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
        // Any non-null message, even an empty one, wins over the body.
        if (errorMessage != null) {
            listener.onError(errorMessage);
            listener = null;
            return;
        }

        if (response == null || response.length() == 0) {
            listener.onError("GetLineUidCommand has received an empty response.");
            return;
        }

        // The session key from the key step decrypts the Base64-decoded body; null means
        // decryption failed.
        byte[] dec = sessionKey.decrypt(Base64Codec.decode(response));
        if (dec == null) {
            listener.onError("got an exception during doing decryption from line id info response string -\n" + response);
            return;
        }

        // Decodes the bytes with the platform default charset.
        String decStr = new String(dec);
        Logger.debug("GetLineUidCommand response decryption : \n" + decStr);

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(decStr);
            final LineUidParser.LineUidInfo info = new LineUidParser.LineUidInfo();
            LineUidParser.parse(jsonObj, info);
            listener.onSuccess(info);
        }  catch (JSONException err1) {
            err1.printStackTrace();
            listener.onError("got an exception during parsing line id info result from a json string -\n" + decStr);
            // The body is cleared after the parse error has been reported.
            response = null;
        }
    }

    /**
     * Set both values before execute, since keyListener reads them when building the sign-in
     * request.
     */
    public void setParameter(String code, String uri) {
        firstParameter = code;
        secondParameter = uri;
    }

    /**
     * Cancels whichever request has been created; a step that never started is skipped.
     */
    public void terminate() {
        if (keyRequest != null) {
            keyRequest.cancel();
        }

        if (infoRequest != null) {
            infoRequest.cancel();
        }
    }
}
