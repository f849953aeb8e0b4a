/*
 * Completes a waiting transfer by sending the SMS code back through the encrypted
 * VerifyTransfer.ashx call. setParameter stores the transfer ID, code, receiver nickname and
 * amount. send reads them, takes the cipher from WebsiteFacade, posts them through
 * EncryptedPostRequest and keeps the request for terminate. The string reply is Base64-decoded,
 * decrypted with the same cipher and parsed as JSON. TransferConfirmApi.parse then gives the
 * amount, confirmation flag and message passed to onSuccess, and each failing step goes to onError
 * instead.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import api.TransferConfirmApi;
import app.util.Logger;
import codec.Base64Codec;
import crypto.AesCipher;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** (加密) VerifyTransfer.ashx: sends a waiting transfer once the SMS code sent by SendSMSCode.ashx is given back. */
public class VerifyTransferRequest extends NativeRequest {
    public interface Listener {
        /**
         * onSuccess only means the reply was read; the boolean says whether the transfer was
         * confirmed.
         */
        void onSuccess(int amount, boolean success, String message);
        void onError(String message);
    }

    private final WeakReference<Listener> listenerRef;
    private EncryptedPostRequest request = null;
    private String response = null;
    private String error = null;
    private AesCipher cipher = null;
    /**
     * These defaults are what gets posted if setParameter is skipped: ID 0, empty code and
     * nickname, amount 0.
     */
    private int transferId = 0;
    private String code = "";
    private String nickname = "";
    private double amount = 0;

    public VerifyTransferRequest(Listener listener) {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private final Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Logger.debug("VerifyTransferRequest response :\n" + response);
            VerifyTransferRequest.this.response = response;
            dispatchResult();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // A blank Volley message falls back to the HTTP status, e.g. "Http error code: 401";
            // response is then cleared so only the error is seen.
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null)
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            response = null;
            dispatchResult();
        }
    };

    @Override
    protected void parserAndTellListener() {
        Listener listener = listenerRef.get();
        if (listener == null) {
            Logger.warn("VerifyTransferRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        if (error != null && error.length() > 0) {
            listener.onError(error);
            return;
        }
        // A null or empty reply string is rejected before decoding.
        if (response == null || response.length() == 0) {
            listener.onError("VerifyTransferRequest reqeust has received an empty response.");
            return;
        }
        // The body is Base64 text that is decoded and then decrypted; a null result marks a failed
        // decryption, and the raw string is reported.
        byte[] bytes = cipher.decrypt(Base64Codec.decode(response));
        if (bytes == null) {
            listener.onError("got an exception during doing decryption from VerifyTransferRequest response string -\n" + response);
            return;
        }
        String text = new String(bytes);
        try {
            JSONObject json = new JSONObject(text);
            TransferConfirmApi.TransferConfirmResult result = new TransferConfirmApi.TransferConfirmResult();
            TransferConfirmApi.parse(json, result);
            // result.amount is the int from the reply, separate from the double amount that was
            // posted.
            listener.onSuccess(result.amount, result.confirmed, result.message);
        } catch (JSONException e) {
            listener.onError("got an exception during parsing json object in response:\n" + text);
            response = null;
        }
    }

    /**
     * Call before send, since send copies these values into the form when it runs.
     */
    public void setParameter(int transferId, String code, String nickname, double amount) {
        this.transferId = transferId;
        this.code = code;
        this.nickname = nickname;
        this.amount = amount;
    }

    public void send() {
        WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null) {
            Logger.warn("website is not ready yet at VerifyTransferRequest.send().");
            return;
        }
        cipher = site.getCipher();
        HashMap<String, Object> params = new HashMap<>();
        params.put("TransferID", transferId);
        params.put("Code", code);
        params.put("NickName", nickname);
        params.put("Amount", amount);
        request = new EncryptedPostRequest(Request.Method.POST, site.getUrl(1) + "/MobileApp/VerifyTransfer.ashx",
                responseListener, errorListener, params, cipher);
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Cancels the last queued request; does nothing before send.
     */
    public void terminate() {
        if (request != null)
            request.cancel();
    }
}
