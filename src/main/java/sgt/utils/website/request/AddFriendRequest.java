/*
 * Sends an add-friend call for one target and reports the outcome to a listener. The caller sets
 * the target with setParameter and then calls send. send takes the shared cipher from
 * WebsiteFacade, builds the form fields through AddFriendParser and queues an
 * EncryptedPostRequest. The Volley callbacks store either the raw body or an error text and then
 * call dispatchResult. parserAndTellListener reads those fields, Base64-decodes the body and
 * decrypts it with the same cipher, then hands the parsed result code and ContactInfo to the
 * listener; terminate cancels the queued request once send has created it.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import codec.Base64Codec;
import crypto.AesCipher;
import protocol.AddFriendParser;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.ContactInfo;
import app.util.Logger;

public final class AddFriendRequest extends NativeRequest {

    /**
     * At most one of these is called each time parserAndTellListener runs, and neither is called
     * when the weakly held listener has already been collected.
     */
    public interface AddFriendListener {
        void onSuccess(int result, ContactInfo info);
        void onError(String message);
    }

    // constructor parameter
    private WeakReference<AddFriendListener> listenerRef = null;

    /**
     * Set in send and passed to the outgoing request, then reused in parserAndTellListener to
     * decrypt the reply, so results can be decoded only after send has run.
     */
    private AesCipher cipher = null;
    private EncryptedPostRequest request = null;
    private String responseBody = null;
    private String errorMessage = null;

    /**
     * These stay at zero or null until setParameter is called, and send passes them to
     * AddFriendParser exactly as they stand.
     */
    private int friendId = 0;
    private int friendCategory = 0;
    private String greeting = null;

    public AddFriendRequest(AddFriendListener listener) {
        super(false);
        listenerRef = new WeakReference<AddFriendListener>(listener);
    }

    @Override
    protected void parserAndTellListener() {

        AddFriendListener listener = listenerRef.get();

        if(listener == null) {
            Logger.warn("AddFriendRequest::parserAndTellListener listener no longer existed.");
            return;
        }

        // A transport error is checked first; the error callback also clears responseBody, so a
        // failed call never reaches the decryption step.
        if(errorMessage != null && errorMessage.length() > 0) {
            listener.onError(errorMessage);
            return;
        }

        if(responseBody == null || responseBody.length() == 0) {
            listener.onError("AddFriend reqeust has received an empty response.");
            return;
        }

        // The body is Base64 text of ciphertext, so it is decoded first and then decrypted to
        // recover the JSON text.
        byte[] plainTextBytes = cipher.decrypt(Base64Codec.decode(responseBody));

        String plainText = new String(plainTextBytes);
        Logger.debug("AddFriendRequest response decryption:\n" + plainText);
        try {
            JSONObject jsonResponse = new JSONObject(plainText);

            ContactInfo validatedInfo = new ContactInfo();
            // The parser fills validatedInfo in place and returns the result code, which is
            // forwarded to the listener unchanged.
            int result = AddFriendParser.parse(jsonResponse, validatedInfo);
            listener.onSuccess(result, validatedInfo);
        }
        catch(JSONException e) {
            // The message quotes the still-encrypted body, not the decrypted plain text.
            listener.onError("got an exception during parsing add friend result from a json string -\n" + responseBody);
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();

        if(facade == null) {
            Logger.warn("website is not ready yet at AddFriendRequest.send().");
            return;
        }

        // The cipher must be read before the request is built, because the same object is handed
        // to EncryptedPostRequest and later decrypts the reply.
        cipher = facade.getCipher();

        Map<String, String> params = new HashMap<String, String>();
        AddFriendParser.fillParams(params, friendId, friendCategory, greeting);
        String url = facade.getUrl(1) + "/MobileApp/AddFriend.ashx";
        request = new EncryptedPostRequest(Request.Method.POST, url, responseListener, errorListener, params, cipher);
        RequestQueueManager.getInstance().add(request);
    }

    private com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            Logger.debug("AddFriend response : \n" + s);
            responseBody = s;
            dispatchResult();
        }
    };

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            errorMessage = volleyError.getMessage();
            // When Volley gives no message, the HTTP status is used instead, so a 404 reply
            // becomes "Http error code: 404". If there is neither a message nor a response,
            // errorMessage stays empty and parserAndTellListener falls through to the
            // empty-response error.
            if((errorMessage == null || errorMessage.isEmpty()) && volleyError.networkResponse != null) {
                errorMessage = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            responseBody = null;    // just a clean up
            dispatchResult();
        }
    };

    /**
     * Call this before send; the fields are read only when send builds the parameters, so later
     * changes don't affect a request that is already queued.
     */
    public void setParameter(int friendId, int friendCategory, String greeting) {
        this.friendId = friendId;
        this.friendCategory = friendCategory;
        this.greeting = greeting;
    }

    /**
     * Does nothing when send returned early or was never called, because request is still null.
     */
    public void terminate() {
        if(request != null) {
            request.cancel();
        }
    }
}
