/*
 * Posts a chat update as an encrypted request and decrypts the reply with the same AES cipher
 * before parsing it into a ChatUpdate. setParameter stores the session id, message, type and extra
 * fields. send copies the facade's cipher into cryptoKey, builds the form with
 * UpdateChatParser.putParams and queues an EncryptedPostRequest that carries that cipher. The
 * callbacks store the string reply or the error message and call dispatchResult.
 * parserAndTellListener Base64-decodes and decrypts the reply, parses the JSON and calls the
 * weakly held listener.
 */
package sgt.utils.website.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import api.UpdateChatParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import crypto.AesCipher;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/** Request for updating chat. */ 
public final class UpdateChatRequest extends NativeRequest {
	
    public interface UpdateChatListener {
        void onResult(UpdateChatParser.ChatUpdate chatObject);
        void onError(String errorMessage);
    }
    
    /**
     * Held weakly; if the caller is collected, the result is dropped with a warning.
     */
    private WeakReference<UpdateChatListener> listenerRef = null;
    private EncryptedPostRequest request = null;

    /**
     * Captured from the facade in send and kept for decrypting this request's reply, so a later
     * replacement of the facade's cipher doesn't affect this request.
     */
    private AesCipher cryptoKey = null;
    /**
     * Raw reply text, decoded below as Base64 of the encrypted JSON.
     */
    private String response = null;
    private String error = null;

    
    private String sessionId = null;
    private String message = null;
    private int messageType = 0;
    /**
     * Defaults to an empty string, while the other text parameters default to null.
     */
    private String extraData = "";
    private String extraInfo = null;
 
    public UpdateChatRequest(UpdateChatListener listener) {
        super(false);
        this.listenerRef = new WeakReference<UpdateChatListener>(listener);
    }
    
    @Override
    protected void parserAndTellListener() {
        final UpdateChatListener listener = this.listenerRef.get();
        if (listener == null) {
            Logger.warn("UpdateChatRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // An error wins. Because the error callback nulls response, an error without a message is
        // reported through the empty-response branch.
        if (this.error != null && this.error.length() > 0) {
             listener.onError(this.error);
        } else if (this.response == null || this.response.length() == 0) {
            listener.onError("UpdateChatRequest has received an empty response.");
        } else {
            // The reply is Base64-decoded, then decrypted with cryptoKey. A null result from
            // decrypt is reported as a decryption failure together with the raw reply.
            byte[] plainText = this.cryptoKey.decrypt(codec.Base64Codec.decode(this.response));
            if (plainText == null) {
                listener.onError("got an exception during doing decryption from UpdateChatRequest response string -\n" + this.response);
            } else {
                // The bytes are turned into text using the platform default charset.
                String jsonString = new String(plainText);
                Logger.debug("UpdateChatRequest response decryption: \n" + jsonString);
                try {
                    // Malformed decrypted text throws here and is reported the same way as a parse
                    // failure.
                    JSONObject jsonObject = new JSONObject(jsonString);
                    UpdateChatParser.ChatUpdate chatObject = new UpdateChatParser.ChatUpdate();
                    UpdateChatParser.parse(jsonObject, chatObject);
                    listener.onResult(chatObject);
                } catch (JSONException e) {
                    e.printStackTrace(); // for debug
                    listener.onError("got an exception during parsing json object in response:\n" + this.response.toString());
                    this.response = null; // set a failed state prevent this parsing again
                } // end of catch
            }// end of else
        }// end of else if
    }

    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        // callback when response comes back from web.
        public void onResponse(String response) {
            Logger.debug("UpdateChatRequest response : \n" + response);
            UpdateChatRequest.this.response = response;
            UpdateChatRequest.this.dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        // callback when an erorr occurs when calls http api.
        public void onErrorResponse(VolleyError error) {
            // Uses Volley's message, or the HTTP status such as "Http error code: 403" when the
            // message is empty and a reply exists.
            UpdateChatRequest.this.error = error.getMessage();
            if ((UpdateChatRequest.this.error == null || UpdateChatRequest.this
                    .error.isEmpty()) && error.networkResponse != null) {
                UpdateChatRequest.this.error = "Http error code: "
                        + error.networkResponse.statusCode;
            }
            UpdateChatRequest.this.response = null;
            UpdateChatRequest.this.dispatchResult();
        }
    };

    public void send() {
        WebsiteFacade webFacade = WebsiteFacade.getInstance();
        // Without the facade nothing is sent and the listener is never called.
        if(webFacade == null) {
            Logger.warn("website is not ready yet at UpdateChatRequest.send().");
            return;
        }
        // Taken at send time; it is passed to EncryptedPostRequest and later used to decrypt the
        // reply.
        this.cryptoKey = webFacade.getCipher();
        
        Map<String,String> params = new HashMap<String,String>();
        // Reads the fields set by setParameter, so setParameter must be called before send.
        api.UpdateChatParser.putParams(params, 
                this.sessionId, 
                this.message, 
                this.messageType,
                this.extraData,
                this.extraInfo);
        
        final String url = webFacade.getUrl(1) + "/MobileApp/UpdateChat.ashx";
        this.request = new EncryptedPostRequest(com.android.volley.Request.Method.POST, url,
                responseListener, errorListener, params, cryptoKey);
        RequestQueueManager.getInstance().add(this.request);
    }
    
    public void setParameter(String sessionId, String message, int messageType,
            String extraData, String extraInfo) {
        this.sessionId = sessionId;
        this.message = message;
        this.messageType = messageType;
        this.extraData = extraData;
        this.extraInfo = extraInfo;
    }

    /** You can call this to cancel this request if desired. */
    public void terminate() {
        // Does nothing before send; after send it cancels the queued request.
        if (this.request != null) {
            this.request.cancel();
        }
    }
}
