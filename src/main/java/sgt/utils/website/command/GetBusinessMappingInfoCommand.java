/*
 * Fetches business mapping info with two chained POSTs under slot 1 of the facade's URLs: a key
 * exchange at GetKey.ashx, then an encrypted request to GetBusinessMappingInfo.ashx. execute sends
 * the first request. keyListener decodes the returned AES key and IV with keyHolder, commits them
 * to WebsiteFacade, keeps the facade's cipher in sessionKey and queues the second request. Each
 * callback records its outcome in errorMessage or response before calling dispatchResult, and
 * parserAndTellListener turns those fields into a single onError or onSuccess.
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
import parser.BusinessMappingParser;

import sgt.utils.website.request.EncryptedPostRequest;
import sgt.utils.website.request.FormPostRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public final class GetBusinessMappingInfoCommand extends NativeCommand {

    public interface BusinessMappingListener {
        void onError (String error);

        void onSuccess (BusinessMappingParser.BusinessMappingInfo dpsInfo);
    }

    /**
     * Volatile because the network callbacks read it and parserAndTellListener clears it; it is
     * set to null once an error has been delivered.
     */
    private volatile BusinessMappingListener listener = null;
    /**
     * The same instance is passed to putKeyRequestParams and to parseKey, which ties the key
     * request to the decoding of its answer.
     */
    private final RsaEncryptor keyHolder = new RsaEncryptor();
    /**
     * Stays null until keyListener commits a key; after that it encrypts the info request and
     * decrypts its reply.
     */
    private AesCipher sessionKey = null;

    // for GetKey
    private FormPostRequest keyRequest = null;

    // for GetInfo
    private EncryptedPostRequest infoRequest = null;
    private String response = null;

    private String errorMessage = null;

    private String firstParameter = null;
    private String secondParameter = null;

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Uses Volley's message. When that is null or empty and an HTTP response exists, it
            // becomes text such as "Http error code: 500". With neither, errorMessage can stay
            // null, and parserAndTellListener then reports an empty response.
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
                encrptedKeys = jsonObject.getString("Data");
            } catch (JSONException err) {
                errorMessage = err.getMessage();
                response = null;
                dispatchResult();
                return;
            }

            AesKeyParser.parseKey(keyHolder, encrptedKeys, key);
            // Both key and IV need at least 16 characters, so a 12-character key fails here and no
            // info request is sent.
            if (key.aesKey.isEmpty() || key.aesKey.length() < 16 ||
                key.aesIv.isEmpty() || key.aesIv.length() < 16) {
                errorMessage = "Data Parser Error !!";
                dispatchResult();
                return;
            }

            try {
                final WebsiteFacade facade = WebsiteFacade.getInstance();
                // The key is committed before the cipher is read back, so sessionKey reflects what
                // the facade now holds.
                facade.setAesKey(key.aesKey, key.aesIv);
                facade.commit();
                sessionKey = facade.getCipher();
            } catch (RemoteException err) {
                errorMessage = err.getMessage();
                response = null;
                dispatchResult();
                return;
            }

            final HashMap<String, String> params = new HashMap<>();
            // The setParameter values are read at this moment, not when execute ran.
            BusinessMappingParser.addParams(params, firstParameter, secondParameter);

            infoRequest = new EncryptedPostRequest (Request.Method.POST,
                WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetBusinessMappingInfo.ashx",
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
            Logger.debug("GetBusinessMappingInfoCommand response : \n" + s);
            response = s;
            dispatchResult();
        }
    };

    public GetBusinessMappingInfoCommand(BusinessMappingListener listener) {
        super(false);
        this.listener = listener;
    }

    public void execute() {
        if (WebsiteFacade.getInstance() == null) {
            errorMessage = "website is not ready yet at GetBusinessMappingInfoCommand.execute().";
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
        // An error takes priority over any stored body.
        if (errorMessage != null) {
            listener.onError(errorMessage);
            listener = null;
            return;
        }

        if (response == null || response.length() == 0) {
            listener.onError("GetBusinessMappingInfoCommand has received an empty response.");
            return;
        }

        // The body is Base64 text of ciphertext; decryption uses the session key from the key
        // step, and a null result means it failed.
        byte[] dec = sessionKey.decrypt(Base64Codec.decode(response));
        if (dec == null) {
            listener.onError("got an exception during doing decryption from business info response string -\n" + response);
            return;
        }

        // Decodes the bytes with the platform default charset.
        String decStr = new String(dec);
        Logger.debug("GetBusinessMappingInfoCommand response decryption : \n" + decStr);

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(decStr);
            final BusinessMappingParser.BusinessMappingInfo info = new BusinessMappingParser.BusinessMappingInfo();
            BusinessMappingParser.parse(jsonObj, info);
            listener.onSuccess(info);
        }  catch (JSONException err1) {
            err1.printStackTrace();
            listener.onError("got an exception during parsing business info result from a json string -\n" + decStr);
            response = null;
        }
    }

    /**
     * The two values go into the info request, which is built when the key reply arrives, so set
     * them before execute.
     */
    public void setParameter(String pNo, String pDate) {
        firstParameter = pNo;
        secondParameter = pDate;
    }

    /**
     * Cancels whichever of the two requests has been created; a step that never started leaves its
     * field null and is skipped.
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
