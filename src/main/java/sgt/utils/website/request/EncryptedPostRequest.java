package sgt.utils.website.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

import codec.Base64Codec;
import crypto.AesCipher;

/**
 * Encrypted post: the form goes out encrypted with the AesCipher it is given - the fields as one
 * JSON object, AES-encrypted, Base64, in the single form field "Data" - or plain without one. The
 * reply is handed over as text: for an encrypted post the Base64 of the AES ciphertext of JSON,
 * which the caller decrypts with the same cipher.
 */
public class EncryptedPostRequest extends Request<String> {
    static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    private final Response.Listener<String> listener;
    private final Map<String, ?> params;
    private final AesCipher cipher;

    public EncryptedPostRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        this(method, url, listener, errorListener, null, null);
    }

    public EncryptedPostRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener, Map<String, ?> params, AesCipher cipher) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
        this.cipher = cipher;
    }

    /** The form body: the fields url-encoded, or with a cipher their encrypted JSON as "Data". */
    static byte[] encodeForm(Map<String, ?> params, AesCipher cipher) {
        if (params == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        try {
            if (cipher != null) {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, ?> e : params.entrySet()) {
                    json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
                }
                byte[] encrypted = cipher.encrypt(json.toString().getBytes(StandardCharsets.UTF_8));
                body.append("Data=").append(URLEncoder.encode(Base64Codec.encode(encrypted), "UTF-8"));
            } else {
                for (Map.Entry<String, ?> e : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String bodyText(NetworkResponse response) {
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data, StandardCharsets.UTF_8);
        }
    }

    @Override
    public String getBodyContentType() {
        return FORM_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        return encodeForm(params, cipher);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(bodyText(response), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    /** An error with neither a message nor a reply (a timeout) gets its name as the message. */
    static VolleyError named(VolleyError error) {
        String message = error.getMessage();
        return (message == null || message.isEmpty()) && error.networkResponse == null
                ? new VolleyError(error.toString(), error) : error;
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(named(error));
    }
}
