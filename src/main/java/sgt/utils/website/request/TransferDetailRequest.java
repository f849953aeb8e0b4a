/*
 * Fetches transfer detail records of a given type from TransferDetail.ashx through an encrypted
 * post and decrypts the reply before parsing it. send takes the AES cipher from the facade, builds
 * an EncryptedPostRequest with it and queues the request. The success callback receives the raw
 * body as a string. parserAndTellListener Base64-decodes that string, decrypts it with the same
 * cipher and reads the plain text as a JSON array. It converts the array into a list of
 * TransferDetailData.TransferDetailItem for the weakly held listener. If the facade is missing,
 * send only logs a warning.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import websitedata.TransferDetailData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** (加密) TransferDetail.ashx */
public class TransferDetailRequest extends NativeRequest
{
    /**
     * Held weakly so that the request does not keep the caller alive; a collected listener means
     * the reply is dropped.
     */
    private WeakReference<TransferDetailListener> listenerRef = null;
    /**
     * Kept so that terminate can cancel the pending call.
     */
    private EncryptedPostRequest request = null;

    /**
     * Raw reply text, still Base64-encoded and encrypted.
     */
    private String response = null;
    /**
     * Assigned in send from the facade and reused in parserAndTellListener to decrypt, so the
     * request and the decoding use the same cipher object.
     */
    private crypto.AesCipher decryptor = null;

    private String errorMessage = null;

    /**
     * This value is sent when setParameter is never called.
     */
    private int transferType = 0;

    public TransferDetailRequest(TransferDetailListener listener)
    {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private Response.Listener<String> responseListener = new Response.Listener<String>()
    {
        @Override
        public void onResponse(String response)
        {
            Logger.debug("TransferDetailRequest response :\n" + response);
            TransferDetailRequest.this.response = response;
            dispatchResult();
        }
    };

    /**
     * Falls back to the HTTP status code when the exception message is empty, and clears the raw
     * body.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            errorMessage = volleyError.getMessage();
            if (errorMessage == null || errorMessage.isEmpty())
            {
                if (volleyError.networkResponse != null)
                    errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }

            response = null;
            dispatchResult();
        }
    };


    /**
     * The error text comes first, then an empty or null body; only a non-empty string goes through
     * decoding, decryption and JSON parsing.
     */
    @Override
    protected void parserAndTellListener()
    {
        TransferDetailListener l = listenerRef.get();
        if (l == null)
        {
            Logger.warn("TransferDetailRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        if (errorMessage != null && errorMessage.length() > 0)
            l.onTransferDetailError(errorMessage);
        else if (response == null || response.length() == 0)
        {
            String errMessage = "TransferDetailRequest reqeust has received an empty response.";
            l.onTransferDetailError(errMessage);
        }
        else
        {
            // 进行解码
            byte[] bytes = codec.Base64Codec.decode(response);
            // The decoded bytes are replaced by the plaintext; a null result is the failure signal
            // checked next.
            bytes = decryptor.decrypt(bytes);

            // 验证讯息
            if (bytes == null)
            {
                l.onTransferDetailError("got an exception during doing decryption from TransferDetailRequest response string -\n" + response);
                return;
            }

            // String to JSONArray
            String decrypted = new String(bytes);
            // The plaintext was turned into a String with the platform default charset, and this
            // log shows it before parsing.
            Logger.debug("TransferDetailRequest response decryption: \n" + decrypted);
            try
            {
                // The decrypted text must be a top-level JSON array; a JSONException here or in
                // TransferDetailData.parse goes to the error callback.
                JSONArray jArr = new JSONArray(decrypted);
                List<TransferDetailData.TransferDetailItem> result = websitedata.TransferDetailData.parse(jArr);
                l.onTransferDetailSuccess(result);
            }
            catch (JSONException ex)
            {
                // This error text carries the still-encrypted body, not the decrypted text.
                l.onTransferDetailError("got an exception during parsing json object in response:\n" + response.toString());
                response = null;
            }
        }
    }

    public interface TransferDetailListener
    {
        void onTransferDetailSuccess(List<TransferDetailData.TransferDetailItem> data);
        void onTransferDetailError(String errMessage);
    }

    /** 向 Server 送出 request */
    public void send()
    {
        final WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null)
        {
            Logger.warn("website is not ready yet at GetTransferDetailRequest.send().");
            return;
        }

        // This must come before the request is built, since the same cipher is handed to
        // EncryptedPostRequest and later used for decryption.
        decryptor = site.getCipher();

        // 组合参数
        HashMap<String, String> prms = new HashMap<>();
        websitedata.TransferDetailData.putParams(prms, transferType);

        String url = site.getUrl(1);
        request = new EncryptedPostRequest(Request.Method.POST, url + "/MobileApp/TransferDetail.ashx", responseListener, errorListener, prms, decryptor);

        RequestQueueManager.getInstance().add(request);
    }

    /** 终止未到达的 request */
    public void terminate()
    {
        // This does nothing before send, because request is only assigned there.
        if (request != null)
            request.cancel();
    }

    /** 设置参数
     * @param type - 取出的类型, 缺省值为 0 */
    public void setParameter(int type)
    {
        transferType = type;
    }
}
