/*
 * Forwards a call from a slot game's page to the website and wraps the reply for that page.
 * setParameter records the event name and copies the page's fields into a map. send resolves the
 * AG or OP address and queues either an EncryptedPostRequest that uses the facade's cipher or a
 * plain FormPostRequest over that same map. Both success callbacks write the shared response
 * field; parserAndTellListener decrypts it when needed and calls onSuccess or onError.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import codec.Base64Codec;
import crypto.AesCipher;
import response.AgApiConfig;
import response.OpApiConfig;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * A website call a slot game's page asks the lobby to make for it: the address its SDK last named
 * (AgApiConfig / OpApiConfig; a path is taken on slot 1), the page's parameters as form fields,
 * encrypted with the session's AES key when the page says so. The reply goes back to the page as
 * {"EventName", "data"}.
 */
public class CommonRequest extends NativeRequest {

    public enum Env {AG, OP}

    public interface RequestListener {
        void onError(String message);
        void onSuccess(JSONObject result);
    }

    private final Env env;
    private final boolean encrypted;
    private final RequestListener listener;
    private final Map<String, Object> params = new HashMap<>();
    private String eventName = "";
    /**
     * Taken from the facade in send and reused in parserAndTellListener, so the reply is decrypted
     * with the same cipher that encrypted the form.
     */
    private AesCipher cipher = null;
    private Request<?> request = null;
    /**
     * Typed Object because the encrypted path stores the reply text and the plain path stores a
     * JSONObject; the encrypted flag decides which form parserAndTellListener expects.
     */
    private Object response = null;
    private String error = null;

    public CommonRequest(Env env, boolean encrypted, RequestListener listener) {
        super(false);
        this.env = env;
        this.encrypted = encrypted;
        this.listener = listener;
    }

    public void setParameter(String eventName, JSONObject parameters) {
        this.eventName = eventName;
        // Each call replaces the earlier fields rather than adding to them, and a null parameters
        // object leaves the form empty. Values are copied as opt returns them, so a JSON null
        // arrives as JSONObject.NULL. Call this before send, which hands this same map to the
        // request.
        params.clear();
        if (parameters != null) {
            for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, parameters.opt(key));
            }
        }
    }

    @Override
    protected void parserAndTellListener() {
        if (error != null && !error.isEmpty()) {
            listener.onError(error);
            return;
        }
        try {
            Object data = response;
            // An encrypted reply is Base64 text: it is decoded, decrypted with the session cipher,
            // and the UTF-8 plaintext is read as a JSON object. A null plaintext is reported as a
            // decryption failure instead of being parsed.
            if (encrypted) {
                byte[] plain = cipher.decrypt(Base64Codec.decode((String) response));
                if (plain == null) {
                    listener.onError("can not decrypt the reply of " + eventName);
                    return;
                }
                data = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            }
            JSONObject result = new JSONObject();
            result.put("EventName", eventName);
            result.put("data", data);
            listener.onSuccess(result);
        } catch (JSONException e) {
            // Plaintext that is not a JSON object ends here, and the raw reply is appended to the
            // message.
            listener.onError("got an exception during parsing the reply of " + eventName + ":\n" + response);
        }
    }

    public void send() {
        WebsiteFacade facade = WebsiteFacade.getInstance();
        if (facade == null) {
            Logger.warn("website is not ready yet at CommonRequest.send().");
            return;
        }
        // An address starting with "http", which also covers https, is used as is. Otherwise it is
        // joined to slot 1, adding a slash only when missing: "api/x" and "/api/x" both become the
        // slot-1 base plus "/api/x".
        String url = env == Env.AG ? AgApiConfig.url : OpApiConfig.url;
        if (!url.startsWith("http")) {
            url = facade.getUrl(1) + (url.startsWith("/") ? "" : "/") + url;
        }
        if (encrypted) {
            cipher = facade.getCipher();
            request = new EncryptedPostRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String reply) {
                    response = reply;
                    error = null;
                    dispatchResult();
                }
            }, errorListener, params, cipher);
        } else {
            request = new FormPostRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject reply) {
                    response = reply;
                    error = null;
                    dispatchResult();
                }
            }, errorListener, params, null);
        }
        RequestQueueManager.getInstance().add(request);
    }

    public void terminate() {
        if (request != null) {
            request.cancel();
        }
    }

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError.getMessage();
            if ((error == null || error.isEmpty()) && volleyError.networkResponse != null) {
                error = "Http error code: " + volleyError.networkResponse.statusCode;
            }
            // An error with neither a message nor an HTTP reply still gets a text here, e.g.
            // "network error: TimeoutError", so parserAndTellListener always takes the error path
            // after a failure.
            if (error == null || error.isEmpty()) {
                error = "network error: " + volleyError.getClass().getSimpleName();
            }
            response = null;
            dispatchResult();
        }
    };
}
