package sgt.utils.website.command;

import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;

import crypto.AesCipher;
import crypto.RsaEncryptor;

import codec.Base64Codec;

import parser.AesKeyParser;
import parser.LineUidParser;

import net.AuthenticatedRequest;
import net.FormRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.request.EncryptedPostRequest;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * Two-step exchange. GetKey.ashx supplies a session AES key and IV, then LineIdSignIn.ashx is
 * posted with code and uri, and its reply decrypted with that key.
 */
public class GetLineUidCommand extends NativeCommand {

    public interface LineUidListener {
        void onError (String error);

        void onSuccess (LineUidParser.LineUidInfo info);
    }

    private volatile LineUidListener listener = null;
    /**
     * The same instance puts the public key into the GetKey form and decrypts the returned key, so
     * it lasts for the whole command.
     */
    private final RsaEncryptor keyHolder = new RsaEncryptor();
    private AesCipher sessionKey = null;

    // for GetKey
    private FormRequest keyRequest = null;

    // for GetInfo
    private AuthenticatedRequest infoRequest = null;
    private String response = null;

    private String errorMessage = null;

    private String firstParameter = null;
    private String secondParameter = null;

    /**
     * Used by both requests. Without a Volley message the status is used, e.g. "Http error code:
     * 401". Without a network response, errorMessage stays null.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            errorMessage = volleyError.getMessage();
            if ((errorMessage == null || errorMessage.isEmpty()) &&
                volleyError.networkResponse != null) {
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            response = null;
            complete();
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
                complete();
                return;
            }

            AesKeyParser.decryptKey(keyHolder, encrptedKeys, key);
            // Key and IV each need at least 16 characters. A 15-character key fails even with a
            // valid IV.
            if (key.aesKey.isEmpty() || key.aesKey.length() < 16 ||
                key.aesIv.isEmpty() || key.aesIv.length() < 16) {
                errorMessage = "Data Parser Error !!";
                complete();
                return;
            }

            // The new key becomes the facade's key, and its cipher is kept for encrypting the
            // request and decrypting the reply.
            try {
                final WebsiteFacade facade = WebsiteFacade.getInstance();
                facade.setAesKey(key.aesKey, key.aesIv);
                facade.applyAesKey();
                sessionKey = facade.getAesCipher();
            } catch (RemoteException err) {
                errorMessage = err.getMessage();
                response = null;
                complete();
                return;
            }

            final HashMap<String, String> params = new HashMap<>();
            // code and uri from setParameter are read only here. Calling setParameter after
            // execute may be too late.
            LineUidParser.addParams(params, firstParameter, secondParameter);

            infoRequest = new EncryptedPostRequest (Request.Method.POST,
                WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/LineIdSignIn.ashx",
                infoListener,
                errorListener,
                params,
                sessionKey);
            // Queued only from the key callback, so infoRequest is null until a usable key
            // arrives.
            RequestQueueManager.getQueue().add(infoRequest);
        }
    };

    private Response.Listener<String> infoListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            Logger.debug("GetLineUidCommand response : \n" + s);
            response = s;
            complete();
        }
    };

    public GetLineUidCommand(LineUidListener l) {
        super(false);
        listener = l;
    }

    /**
     * The error is delivered through complete(), so the listener hears of a missing facade.
     */
    public void execute() {
        if (WebsiteFacade.getInstance() == null) {
            errorMessage = "website is not ready yet at GetLineUidCommand.execute().";
            complete();
            return;
        }
        final HashMap<String, String> params = new HashMap<>();
        AesKeyParser.putPublicKey(keyHolder, params);
        keyRequest = new FormRequest (
            Request.Method.POST,
            WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetKey.ashx",
            keyListener,
            errorListener,
            params,
            null);
        RequestQueueManager.getQueue().add(keyRequest);
    }

    @Override
    protected void parserAndTellListener () {
        // An error is reported before any response is examined, and the listener is released
        // afterwards.
        if (errorMessage != null) {
            listener.onError(errorMessage);
            listener = null;
            return;
        }

        // Also reached when the error callback had neither a message nor a status.
        if (response == null || response.length() == 0) {
            listener.onError("GetLineUidCommand has received an empty response.");
            return;
        }

        // A non-empty response exists only after sessionKey was set, because the info request is
        // sent after that.
        byte[] dec = sessionKey.decrypt(Base64Codec.decode(response));
        if (dec == null) {
            listener.onError("got an exception during doing decryption from line id info response string -\n" + response);
            return;
        }

        // Decoded with the platform default charset.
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
            response = null;
        }
    }

    public void setParameter(String code, String uri) {
        firstParameter = code;
        secondParameter = uri;
    }

    /**
     * Either request may be null if execute has not got that far.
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
