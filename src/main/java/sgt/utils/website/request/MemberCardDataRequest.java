/*
 * Loads the member card data in two round trips. First, send posts a key request built from an
 * RsaEncryptor state through AesKeyParser. aesKeyListener then decodes the returned Data field
 * into an AES key and IV, stores them in WebsiteFacade, commits them and takes the facade's
 * cipher. Only after that is the encrypted member card request queued. Its Base64 reply is
 * decrypted with that cipher and parsed by MemberCardParser in parserAndTellListener. Both stages
 * share errorListener, and each failure along the way stores an error text and calls
 * dispatchResult before stopping.
 */
package sgt.utils.website.request;

import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import codec.Base64Codec;
import crypto.AesCipher;
import crypto.RsaEncryptor;
import protocol.AesKeyParser;
import protocol.MemberCardParser;
import protocol.MemberCardParser.MemberCardData;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import app.util.Logger;

public class MemberCardDataRequest extends NativeRequest {

    public interface MemberCardDataListener {
        void onSuccess(MemberCardData memberData);

        void onError(String message);
    }

    // constructor parameter
    private WeakReference<MemberCardDataListener> listenerRef = null;

    /**
     * The second-stage request. It stays null until a valid key reply has been handled.
     */
    private EncryptedPostRequest request = null;
    private String responseText = null;
    private String errorMessage = null;

    // private members
    private final RsaEncryptor cryptoState = new RsaEncryptor();
    /**
     * Null until the key reply is handled. A body can only arrive through the second request,
     * which is built after this is set.
     */
    private AesCipher decryptor = null;
    /**
     * The first-stage key request, assigned in send.
     */
    private FormPostRequest aesKeyRequest = null;

    public MemberCardDataRequest(MemberCardDataListener l) {
        super(false);
        listenerRef = new WeakReference<MemberCardDataListener>(l);
    }

    @Override
    protected void parserAndTellListener() {

        MemberCardDataListener l = listenerRef.get();
        if(l == null) {
            Logger.warn("MemberCardDataRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        if(errorMessage != null && errorMessage.length() > 0) {
            l.onError(errorMessage);
            return;
        } else if(responseText == null || responseText.length() == 0) {
            l.onError("MemberCardDataRequest has received an empty response.");
            return;
        }

        // Decrypts the Base64-decoded body with the cipher from the key stage; a null result is
        // reported as a decryption failure.
        byte[] decrypted = decryptor.decrypt(Base64Codec.decode(responseText));
        if(decrypted == null)
        {
            l.onError("got an exception during doing decryption from MemberCardDataRequest response string -\n" + responseText);
            return;
        }

        String resonseBody = new String(decrypted);
        Logger.debug("MemberCardDataRequest response : \n" + resonseBody);

        try {
            JSONObject response = new JSONObject(resonseBody);
            MemberCardData memberData = new MemberCardData();
            MemberCardParser.parse(response, memberData);
            l.onSuccess(memberData);
        }
        catch(JSONException e) {
            e.printStackTrace();
            l.onError("got an exception during parsing login result from a json string -\n" + resonseBody);
            // Cleared after a parse failure, so a repeated run reports an empty response instead.
            responseText = null;
        }
    }

    public void send() {

        WebsiteFacade facade = WebsiteFacade.getInstance();

        if(facade == null) {
            Logger.warn("website is not ready yet at ChangePasswordSubmitCommand.execute().");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // Only the key-exchange fields derived from cryptoState are sent at this stage; no member
        // card fields go out yet.
        AesKeyParser.putKeyRequestParams(cryptoState, params);

        String url = facade.getUrl(1) + "/MobileApp/GetKey.ashx";
        // The reply is a JSON object handled by aesKeyListener, while failures go to the same
        // errorListener that the second stage uses.
        aesKeyRequest = new FormPostRequest(Request.Method.POST, url, aesKeyListener, errorListener, params, null);
        RequestQueueManager.getInstance().add(aesKeyRequest);
    }

    /**
     * Before the key reply arrives, request is still null, so nothing is cancelled at that point.
     */
    public void terminate() {
        if(request != null) {
            request.cancel();
        }
    }

    private com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>() {

        @Override
        public void onResponse(String s) {
            Logger.debug("MemberCardDataRequest response :\n" + s);
            responseText = s;
            dispatchResult();
        }
    };

    private com.android.volley.Response.Listener<JSONObject> aesKeyListener = new com.android.volley.Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject jsonObject) {

            Logger.debug("GetAESKey response : \n" + jsonObject.toString());
            AesKeyParser.AesKeyPair keyPair = new AesKeyParser.AesKeyPair();

            try {
                // A missing Data field throws JSONException, which ends the flow with that
                // exception's message.
                String data = jsonObject.getString("Data");
                AesKeyParser.parseKey(cryptoState, data, keyPair);
            } catch (JSONException e) {
                errorMessage = e.getMessage();
                responseText = null;    // just a clean up
                dispatchResult();
                return;
            }

            // Both the key and the IV must be at least 16 characters long. For example, a
            // 12-character key stops the flow with "Data Parser Error !!", and no second request
            // is sent.
            if (keyPair.aesKey.isEmpty() || keyPair.aesKey.length() < 16 ||
                    keyPair.aesIv.isEmpty() || keyPair.aesIv.length() < 16) {
                errorMessage = "Data Parser Error !!";
                dispatchResult();
                return;
            }

            WebsiteFacade facade;
            try {
                // setAesKey and commit can throw RemoteException. The cipher is read only after
                // commit, so it is taken once the new key has been stored.
                facade = WebsiteFacade.getInstance();
                facade.setAesKey(keyPair.aesKey, keyPair.aesIv);
                facade.commit();
                decryptor = facade.getCipher();
            }
            catch (RemoteException e) {
                errorMessage = e.getMessage();
                responseText = null;    // just a clean up
                dispatchResult();
                return;
            }

            // Do the real request after we got the key and preparation is done
            request = new EncryptedPostRequest(Request.Method.POST, facade.getUrl(1) + "/MobileApp/MemberCardDataNew2.ashx", responseListener, errorListener, null, decryptor);
            RequestQueueManager.getInstance().add(request);

        }
    };

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            errorMessage = volleyError.getMessage();
            // This handler serves both the key request and the member card request, so a status
            // fallback such as "Http error code: 500" can come from either stage.
            if((errorMessage == null || errorMessage.isEmpty()) && volleyError.networkResponse != null) {
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            responseText = null;    // just a clean up
            dispatchResult();
        }
    };

}
