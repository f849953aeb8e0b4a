/*
 * Fetches transfer records from TransferMaster.ashx through an encrypted post, filtered by four
 * parameters, and returns a record count plus the records. setParameter stores the include-all
 * flag, type, status and count. send takes the AES cipher from the facade, passes it with those
 * fields to an EncryptedPostRequest and queues it. The success callback stores the raw string.
 * parserAndTellListener Base64-decodes and decrypts it with the same cipher, parses the plain text
 * as a JSON object into TransferMasterData.Result, and hands its masterCount and records to the
 * weakly held listener. A missing facade is only logged.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import websitedata.TransferMasterData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** (加密) TransferMaster.ashx */
public class TransferMasterRequest extends NativeRequest
{
    /**
     * Held weakly so that a pending request does not keep its caller alive.
     */
    private WeakReference<TransferMasterListener> listenerRef = null;
    /**
     * Kept so that terminate can cancel the pending call.
     */
    private EncryptedPostRequest request = null;

    /**
     * Raw reply text, still Base64-encoded and encrypted.
     */
    private String response = null;
    /**
     * Assigned in send and reused to decrypt the reply, so the request and the decoding share one
     * cipher object.
     */
    private crypto.AesCipher decryptor = null;

    /**
     * Set only by the error callback and checked first in parserAndTellListener.
     */
    private String errorMessage = null;

    /** 设定参数 - 是否包含全部 */
    private boolean includeAll = false;
    /** 设定参数 - 搜寻类型 */
    private int masterType = 0;
    /** 设定参数 - 转帐纪录状态 */
    private int masterStatus = 0;
    /** 设定参数 - 回传资料的笔数 */
    private int masterCount = 0;

    public TransferMasterRequest(TransferMasterListener listener)
    {
        super(false);
        listenerRef = new WeakReference<>(listener);
    }

    private Response.Listener<String> responseListener = new Response.Listener<String>()
    {
        @Override
        public void onResponse(String response)
        {
            Logger.debug("TransferMasterRequest response :\n" + response);
            TransferMasterRequest.this.response = response;
            dispatchResult();
        }
    };

    /**
     * Falls back to "Http error code: " plus the status when the exception message is empty, and
     * clears the raw body.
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
     * An error text, then a null or empty body, each produce an error callback; otherwise the body
     * is decoded, decrypted and parsed.
     */
    @Override
    protected void parserAndTellListener()
    {
        TransferMasterListener l = listenerRef.get();
        if (l == null)
        {
            Logger.warn("TransferMasterRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        if (errorMessage != null && errorMessage.length() > 0)
            l.onTransferMasterError(errorMessage);
        else if (response == null || response.length() == 0)
        {
            String errMessage = "TransferMasterRequest reqeust has received an empty response.";
            l.onTransferMasterError(errMessage);
        }
        else
        {
            // 进行解码
            byte[] bytes = codec.Base64Codec.decode(response);
            // decrypt replaces the decoded bytes with plaintext, or with null on failure, which
            // the next check reports.
            bytes = decryptor.decrypt(bytes);

            // 验证讯息
            if (bytes == null)
            {
                l.onTransferMasterError("got an exception during doing decryption from transfer master response string -\n" + response);
                return;
            }

            // String to JSONObject
            String decrypted = new String(bytes);
            // The plaintext String uses the platform default charset; the log shows it before JSON
            // parsing.
            Logger.debug("TransferMasterRequest response decryption:\n" + decrypted);
            try
            {
                // The plaintext must be a JSON object. The count passed to the listener comes from
                // the parsed result, not from the masterCount field sent in the request.
                JSONObject jObj = new JSONObject(decrypted);
                TransferMasterData.Result result = new TransferMasterData.Result();
                TransferMasterData.parse(jObj, result);
                l.onTransferMasterSuccess(result.masterCount, result.records);
            }
            catch (JSONException ex)
            {
                // Unlike the decryption failure, this message carries the decrypted text, which
                // shows the content that failed to parse.
                l.onTransferMasterError("got an exception during parsing json object in response:\n" + decrypted);
                response = null;
            }
        }
    }

    /** 设置参数
     * @param isIncludeAll - 是否包含全部
     * @param type  - 搜寻类型
     * @param status - 转帐纪录状态
     * @param count - 回传资料的笔数 */
    public void setParameter(boolean isIncludeAll, int type, int status, int count)
    {
        // Values are only stored here, and nothing is sent until send is called.
        includeAll = isIncludeAll;
        masterType = type;
        masterStatus = status;
        masterCount = count;
    }

    /** 向 Server 送出 request */
    public void send()
    {
        final WebsiteFacade site = WebsiteFacade.getInstance();
        if (site == null)
        {
            Logger.warn("website is not ready yet at TransferMasterRequest.send().");
            return;
        }

        // This must precede building the request, because the same cipher both goes into
        // EncryptedPostRequest and decrypts the reply.
        decryptor = site.getCipher();

        // 组合参数
        HashMap<String, String> prms = new HashMap<>();
        websitedata.TransferMasterData.putParams(prms, includeAll, masterType, masterStatus, masterCount);

        String url = site.getUrl(1);
        request = new EncryptedPostRequest(Request.Method.POST, url + "/MobileApp/TransferMaster.ashx", responseListener, errorListener, prms, decryptor);

        RequestQueueManager.getInstance().add(request);
    }

    /** 终止未到达的 request */
    public void terminate()
    {
        // This does nothing before send, because request is only assigned there.
        if (request != null)
            request.cancel();
    }

    public interface TransferMasterListener
    {
        void onTransferMasterSuccess(int masterCount, List<TransferMasterData.TransferRecord> records);
        void onTransferMasterError(String errMessage);
    }
}
